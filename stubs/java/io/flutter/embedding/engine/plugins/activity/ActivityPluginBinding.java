// Stand-in for Flutter's embedding, which no registry here serves: only what the plugin uses.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

public interface ActivityPluginBinding {
    Activity getActivity();
}
