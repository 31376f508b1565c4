/*
 * setBitmap only keeps the bitmap in a static field, sending nothing to the wallpaper service.
 */
package com.android.DateTimeSetup.stubs;

import android.app.WallpaperManager;
import android.graphics.Bitmap;

import java.util.Objects;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the system's wallpaper service: setBitmap(Bitmap) keeps the bitmap as the
 * wallpaper.
 */
@Implements(WallpaperManager.class)
public class ShadowWallpaperManager {
    public static Bitmap wallpaper;

    @Implementation
    protected void setBitmap(Bitmap bitmap) {
        wallpaper = Objects.requireNonNull(bitmap);
    }
}
