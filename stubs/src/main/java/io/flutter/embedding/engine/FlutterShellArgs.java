// Stand-in for the Flutter embedding: the engine's start-up flags.
package io.flutter.embedding.engine;

import android.content.Intent;
import java.util.LinkedHashSet;
import java.util.Set;

public class FlutterShellArgs {
    private final Set<String> args = new LinkedHashSet<>();

    public static FlutterShellArgs fromIntent(Intent intent) {
        FlutterShellArgs shellArgs = new FlutterShellArgs();
        // Only the enable-impeller extra is read, while the embedding's fromIntent maps many more
        // extras.
        if (intent != null && intent.getBooleanExtra("enable-impeller", false)) {
            shellArgs.add("--enable-impeller");
        }
        return shellArgs;
    }

    public void add(String arg) {
        args.add(arg);
    }

    public void remove(String arg) {
        args.remove(arg);
    }

    public String[] toArray() {
        return args.toArray(new String[0]);
    }
}
