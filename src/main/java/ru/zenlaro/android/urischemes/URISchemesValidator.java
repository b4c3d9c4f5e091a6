/*
 * Two-step contract: match tests a path and may store captured parts, then acts on it.
 */
package ru.zenlaro.android.urischemes;

public abstract class URISchemesValidator {
    protected abstract boolean match(String uri);
    protected abstract void then(String uri);
}
