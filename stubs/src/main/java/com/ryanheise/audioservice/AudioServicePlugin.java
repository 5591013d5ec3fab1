// Stand-in for audio_service's AudioServicePlugin: one shared FlutterEngine per process.
package com.ryanheise.audioservice;

import android.content.Context;
import io.flutter.embedding.engine.FlutterEngine;

public class AudioServicePlugin {
    private static FlutterEngine flutterEngine;

    public static synchronized FlutterEngine getFlutterEngine(Context context) {
        // Unlike audio_service, no Dart entrypoint is run here.
        if (flutterEngine == null) flutterEngine = new FlutterEngine(context.getApplicationContext());
        return flutterEngine;
    }
}
