/*
 * Holds no state, and registerAllExtensions leaves its registry unchanged.
 */
package data.speech.common;

public final class Rpcmeta {
    private Rpcmeta() {
    }

    public static void registerAllExtensions(
            com.google.protobuf.ExtensionRegistryLite registry) {
    }
}
