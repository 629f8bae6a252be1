// Stand-in for Flutter's embedding, which no registry here serves: only what the plugin uses.
package io.flutter.view;

import android.graphics.SurfaceTexture;

public class TextureRegistry {
    private long nextId = 0;

    /**
     * A new SurfaceTexture for each entry, with increasing ids.
     */
    public SurfaceTextureEntry createSurfaceTexture() {
        return new SurfaceTextureEntry(nextId++, new SurfaceTexture(0));
    }

    public static class SurfaceTextureEntry {
        private final long id;
        private final SurfaceTexture surfaceTexture;

        SurfaceTextureEntry(long id, SurfaceTexture surfaceTexture) {
            this.id = id;
            this.surfaceTexture = surfaceTexture;
        }

        public long id() {
            return id;
        }

        public SurfaceTexture surfaceTexture() {
            return surfaceTexture;
        }
    }
}
