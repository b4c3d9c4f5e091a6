// Stand-in for the VK Android SDK 1.x (not served by the registries): scope names and their VK permission bits.
package com.vk.sdk;

import java.util.ArrayList;

public class VKScope {

    static final String[] NAMES = {
            "notify", "friends", "photos", "audio", "video", "pages", "status", "notes", "messages",
            "wall", "ads", "offline", "docs", "groups", "notifications", "stats", "email"};
    static final int[] BITS = {
            1, 2, 4, 8, 16, 128, 1024, 2048, 4096,
            8192, 32768, 65536, 131072, 262144, 524288, 1048576, 4194304};

    private VKScope() {
    }

    public static ArrayList<String> parseVkPermissionsFromInteger(int permissions) {
        ArrayList<String> result = new ArrayList<>();
        for (int i = 0; i < NAMES.length; i++) {
            if ((permissions & BITS[i]) != 0) {
                result.add(NAMES[i]);
            }
        }
        return result;
    }

    /** The permission bits of the given scope names (unknown names are ignored). */
    public static int toInteger(Iterable<String> scope) {
        int permissions = 0;
        for (String name : scope) {
            for (int i = 0; i < NAMES.length; i++) {
                if (NAMES[i].equals(name)) {
                    permissions |= BITS[i];
                }
            }
        }
        return permissions;
    }
}
