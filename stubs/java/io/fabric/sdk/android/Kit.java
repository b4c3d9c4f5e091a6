// Stand-in for Fabric (not served by the registries): base type of the kits passed to Fabric.with.
package io.fabric.sdk.android;

public abstract class Kit {
}
