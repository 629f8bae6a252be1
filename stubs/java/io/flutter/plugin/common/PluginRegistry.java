// Stand-in for Flutter's embedding, which no registry here serves: only what the plugin uses.
package io.flutter.plugin.common;

import android.app.Activity;
import android.content.Context;

import io.flutter.view.TextureRegistry;

public interface PluginRegistry {
    /**
     * What the v1 embedding hands a plugin in registerWith.
     */
    class Registrar {
        private final BinaryMessenger messenger;
        private final Context context;
        private final TextureRegistry textures;
        private final Activity activity;

        public Registrar(BinaryMessenger messenger, Context context, TextureRegistry textures, Activity activity) {
            this.messenger = messenger;
            this.context = context;
            this.textures = textures;
            this.activity = activity;
        }

        public BinaryMessenger messenger() {
            return messenger;
        }

        public Context context() {
            return context;
        }

        public TextureRegistry textures() {
            return textures;
        }

        public Activity activity() {
            return activity;
        }
    }
}
