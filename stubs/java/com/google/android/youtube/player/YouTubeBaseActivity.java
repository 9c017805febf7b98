/*
 * Plain stand-in for the video player library, which is not served here: the Activity that
 * hosts a YouTubePlayerView. The stand-in player needs nothing from it, so it is a plain Activity.
 */
package com.google.android.youtube.player;

import android.app.Activity;

/**
 * Unlike the library's activity, this one manages no player lifecycle.
 */
public class YouTubeBaseActivity extends Activity {
}
