// Stand-in for Flutter's shell arguments (Flutter is a host program, not served): the engine flags an intent asks for.
package io.flutter.embedding.engine;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class FlutterShellArgs {
    private static final String[] FLAGS = {"trace-startup", "start-paused", "enable-dart-profiling", "verbose-logging"};

    private final List<String> args = new ArrayList<>();

    public FlutterShellArgs(String[] args) {
        for (String arg : args) {
            this.args.add(arg);
        }
    }

    /** The flags set to true among the intent's boolean extras, as "--flag". */
    public static FlutterShellArgs fromIntent(Intent intent) {
        List<String> args = new ArrayList<>();
        for (String flag : FLAGS) {
            if (intent.getBooleanExtra(flag, false)) {
                args.add("--" + flag);
            }
        }
        return new FlutterShellArgs(args.toArray(new String[0]));
    }

    public String[] toArray() {
        return args.toArray(new String[0]);
    }
}
