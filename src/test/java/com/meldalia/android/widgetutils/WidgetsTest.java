package com.meldalia.android.widgetutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.youtube.player.YouTubePlayerView;
import com.meldalia.android.AppHost;
import com.meldalia.android.FullScreenVideoActivity;
import com.meldalia.android.FullScreenYoutubeVideo;
import com.meldalia.android.R;
import com.meldalia.android.ReaderBase;
import com.meldalia.android.ViewPagerActivity;
import com.viewpagerindicator.CirclePageIndicator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

/** Job 12: the widgets on catalog 20's pages. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest extends ReaderBase {

	@Test
	public void pagesShowTheirTextGalleryVideosAndPinnedText() {
		final AppHost host = new AppHost();
		ViewPagerActivity a = open(host);
		// page 1: the text's HTML on its background colour
		WebView text = views(page(a, 1).getView(), WebView.class).get(0);
		assertTrue(shadowOf(text).getLastLoadData().data.contains("<h3>Welcome</h3>"));
		assertEquals(Color.rgb(250, 240, 220), shadowOf(text).getBackgroundColor());

		// page 2: the gallery's images from the page folder, in a pager with its indicator
		View page2 = show(host, a, 2).getView();
		ViewPager gallery = views(page2, ViewPager.class).get(0);
		assertEquals(3, gallery.getAdapter().getCount());
		ImageView image = (ImageView) gallery.getChildAt(0).findViewById(R.id.wgallery_img);
		assertTrue(picture(image).contains("/Meldalia/20/pages/page_2/g1.png scaled"));
		assertEquals(1, views(page2, CirclePageIndicator.class).size());

		// page 3: the local video, started as its start mode is auto; fullscreen plays the same file
		View page3 = show(host, a, 3).getView();
		VideoView video = views(page3, VideoView.class).get(0);
		String clip = shadowOf(video).getVideoURIString();
		assertTrue(clip.endsWith("/Meldalia/20/pages/page_3/clip.mp4"));
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
		MediaController controller = ReflectionHelpers.getField(video, "mMediaController");
		controller.getChildAt(controller.getChildCount() - 1).performClick();
		host.step();
		FullScreenVideoActivity full = host.current(FullScreenVideoActivity.class);
		assertEquals(clip, full.getIntent().getStringExtra(FullScreenVideoActivity.KEY_VIDEO_PATH));
		VideoView fullVideo = views(full.getWindow().getDecorView(), VideoView.class).get(0);
		assertEquals(clip, shadowOf(fullVideo).getVideoURIString());
		assertEquals(ShadowVideoView.START, shadowOf(fullVideo).getCurrentVideoState());
		full.finish();
		host.step();

		// the YouTube player stand-in cues the video; its fullscreen opens the fullscreen player
		TextView player = views(views(page3, YouTubePlayerView.class).get(views(page3, YouTubePlayerView.class).size() - 1), TextView.class).get(0);
		assertEquals("Qz3Xk7Lm2Pa", player.getText().toString());
		player.performClick();
		host.step();
		FullScreenYoutubeVideo youtube = host.current(FullScreenYoutubeVideo.class);
		assertEquals("Qz3Xk7Lm2Pa", youtube.getIntent().getStringExtra(FullScreenYoutubeVideo.KEY_VIDEO_ID));
		youtube.finish();
		host.step();

		// page 4: the pinned text starts hidden; the pin shows it and hides it again
		View page4 = show(host, a, 4).getView();
		WebView note = views(page4, WebView.class).get(0);
		assertEquals(View.GONE, note.getVisibility());
		ImageView pin = image(page4, "files/ico/pin.png");
		pin.performClick();
		assertEquals(View.VISIBLE, note.getVisibility());
		pin.performClick();
		assertEquals(View.GONE, note.getVisibility());
		// and a streamed video, which waits to be started
		VideoView stream = views(page4, VideoView.class).get(0);
		assertEquals("http://127.0.0.1:8391/catalogs/20/pages/p3/clip.mp4", shadowOf(stream).getVideoURIString());
		assertTrue(shadowOf(stream).getCurrentVideoState() != ShadowVideoView.START);
	}

	@Test
	public void anAutoVideoPausesWhenItsPageIsSwipedAwayAndStartsWhenItIsBack() {
		AppHost host = new AppHost();
		ViewPagerActivity a = open(host);
		VideoView video = views(show(host, a, 3).getView(), VideoView.class).get(0);
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
		swipe(host, a, -1);
		assertEquals(4, pager(a).getCurrentItem());
		assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());
		swipe(host, a, 1);
		assertEquals(3, pager(a).getCurrentItem());
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
	}

	@Test
	@Config(qualifiers = "land")
	public void aYoutubeVideoOnASmallAreaPlaysInAnEmbeddedPage() {
		AppHost host = new AppHost();
		ViewPagerActivity a = open(host);
		View spread = show(host, a, 2).getView();
		assertTrue(views(spread, YouTubePlayerView.class).isEmpty());
		WebView embedded = views(spread, WebView.class).get(0);
		assertTrue(shadowOf(embedded).getLastLoadDataWithBaseURL().data.contains("/embed/Qz3Xk7Lm2Pa?fs=0"));
	}

	/** Drags the pager by most of its width: -1 to the next page, 1 to the previous one. */
	static void swipe(AppHost host, ViewPagerActivity a, int direction) {
		ViewPager pager = pager(a);
		pager.beginFakeDrag();
		pager.fakeDragBy(direction * pager.getWidth() * 0.8f);
		pager.endFakeDrag();
		host.advance(1000);
	}
}
