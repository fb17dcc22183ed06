package android.app.wallpaper;

import android.graphics.Rect;
import android.util.SparseArray;

/**
 * An SDK 36 class that Robolectric's WallpaperManager shadow names; empty, so that the shadow loads
 * on SDK 35.
 */
public class WallpaperDescription {
    public SparseArray<Rect> getCropHints() {
        return null;
    }
}
