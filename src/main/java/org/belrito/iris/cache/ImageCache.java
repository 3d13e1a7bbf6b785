/*
 * Keeps decoded avatar drawables in memory under string keys, shared through one lazily created
 * instance. Once the total size of the stored images passes the budget set in the constructor, the
 * least recently used ones are evicted. Callers read with get and store with put; nothing here
 * loads an image.
 */
package org.belrito.iris.cache;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

/** An in-memory cache of images (avatars) by key, sized to an eighth of the app's memory. */
public class ImageCache {

    private static ImageCache instance;

    private final LruCache<String, BitmapDrawable> cache;

    private ImageCache() {
        // The budget is counted in kilobytes: with a 256 MB heap limit, 268435456 / 1024 / 8 gives
        // 32768 KB.
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        cache = new LruCache<String, BitmapDrawable>(maxKb) {
            @Override
            protected int sizeOf(String key, BitmapDrawable value) {
                // Measures each entry in the same kilobyte unit as the budget, so the limit counts
                // pixel bytes rather than the number of entries.
                return value.getBitmap().getByteCount() / 1024;
            }
        };
    }

    public static synchronized ImageCache getInstance(Context context) {
        if (instance == null) {
            instance = new ImageCache();
        }
        return instance;
    }

    public BitmapDrawable get(String key) {
        // A null key yields null without asking the cache, because LruCache rejects null keys.
        return key != null ? cache.get(key) : null;
    }

    /** Keeps the image under the key; the last three arguments (further cache attributes) are null from every caller. */
    public void put(String key, BitmapDrawable value, Object attr1, Object attr2, Object attr3) {
        cache.put(key, value);
    }
}
