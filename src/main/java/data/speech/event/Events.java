/*
 * Holds no state, and registerAllExtensions leaves its registry unchanged.
 */
package data.speech.event;

public final class Events {
    private Events() {
    }

    public static void registerAllExtensions(
            com.google.protobuf.ExtensionRegistryLite registry) {
    }
}
