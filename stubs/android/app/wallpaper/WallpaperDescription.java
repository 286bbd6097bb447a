/*
 * Stand-in for the platform class android.app.wallpaper.WallpaperDescription (Android 16).
 * Robolectric 4.18.1's WallpaperManager shadow names it, and the SDK 35 jar that the tests
 * run on lacks it, so WallpaperManager cannot load without it. On the test class path only.
 */
package android.app.wallpaper;

/**
 * Declares no members, unlike the platform class, which describes a wallpaper through its own
 * accessors.
 */
public final class WallpaperDescription {
}
