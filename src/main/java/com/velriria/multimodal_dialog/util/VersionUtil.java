/*
 * Returns fixed version and build-time strings written into the code.
 */
package com.velriria.multimodal_dialog.util;

public class VersionUtil {
    public static String getVersion() {

        return "1.0.8";
    }

    public static String getCompileTime() {
        return "2026-03-02 11:01:36";
    }
}
