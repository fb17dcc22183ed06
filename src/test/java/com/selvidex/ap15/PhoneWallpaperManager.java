package com.selvidex.ap15;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWallpaperManager;

/**
 * The phone's WallpaperManager: like a phone's, it keeps a copy of the bitmap it is given and hands
 * the wallpaper out as a drawable, which Robolectric's does not.
 */
@Implements(WallpaperManager.class)
public class PhoneWallpaperManager extends ShadowWallpaperManager {
    @Implementation
    protected int setBitmap(Bitmap fullImage, Rect visibleCropHint, boolean allowBackup, int which) {
        return super.setBitmap(fullImage.copy(fullImage.getConfig(), false), visibleCropHint, allowBackup, which);
    }

    @Implementation
    protected Drawable getDrawable() {
        Bitmap bitmap = getBitmap(WallpaperManager.FLAG_SYSTEM);
        return bitmap == null ? null : new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), bitmap);
    }
}
