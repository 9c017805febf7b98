/*
 * Plain stand-in for the video player library, which is not served here: the reason passed to
 * OnInitializedListener.onInitializationFailure. The stand-in player always initializes, so no
 * reason is ever passed and none is listed.
 */
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
}
