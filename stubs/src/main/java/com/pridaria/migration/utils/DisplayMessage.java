// Stand-in for the upgrade framework's console output (not in this tree).
package com.pridaria.migration.utils;

public final class DisplayMessage {

    private DisplayMessage() {
    }

    public static void printInfo(String message) {
        System.out.println(message);
    }
}
