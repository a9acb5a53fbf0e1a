// Stand-in for the Flutter embedding: maps a Dart asset key to its path in the APK's assets.
package io.flutter.embedding.engine.loader;

public class FlutterLoader {
    public String getLookupKeyForAsset(String asset) {
        return "flutter_assets/" + asset;
    }
}
