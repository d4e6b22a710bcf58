// Host fix for the tests, not app code: Robolectric 4.18.1's wallpaper shadow names this class of
// Android 16, which SDK 35 lacks, so WallpaperManager fails to load without it. Nothing uses it.
package android.app.wallpaper;

/**
 * Only its presence matters, so it needs no members.
 */
public final class WallpaperDescription {
}
