// Stand-in for Flutter's plug-in registry types (Flutter is a host program, not served).
package io.flutter.plugin.common;

import android.content.Context;
import android.content.Intent;

public interface PluginRegistry {
    /** The v1 embedding's registrar, handed to a plug-in's registerWith. */
    interface Registrar {
        Context context();
    }

    interface ActivityResultListener {
        boolean onActivityResult(int requestCode, int resultCode, Intent data);
    }

    interface RequestPermissionsResultListener {
        boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }

    interface NewIntentListener {
        boolean onNewIntent(Intent intent);
    }

    interface UserLeaveHintListener {
        void onUserLeaveHint();
    }
}
