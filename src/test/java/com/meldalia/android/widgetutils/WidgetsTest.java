/*
 * Checks the widgets drawn on catalog 20's pages: HTML text, galleries, local, streamed and
 * YouTube videos, pinned widgets toggled by a pin icon, and pinch zoom on a page. Each test opens
 * the reader through ReaderBase and looks views up inside a page's view. touch() builds
 * multi-finger MotionEvents, and swipe() drags the pager with a fake drag. One test edits
 * catalog.xml after downloaded() and before browse(), so the reader builds its pages from the
 * edited structure.
 */
package com.meldalia.android.widgetutils;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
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
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

/** The widgets on catalog 20's pages. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest extends ReaderBase {

	@Test
	public void pagesShowTheirTextGalleryVideosAndPinnedText() {
		final AppHost host = new AppHost();
		ViewPagerActivity a = open(host);
		// page 1: the text's HTML on its background colour
		WebView text = views(page(a, 1).getView(), WebView.class).get(0);
		// The text widget's HTML is passed to loadData, and its background colour is set on the
		// WebView.
		assertTrue(shadowOf(text).getLastLoadData().data.contains("<h3>Welcome</h3>"));
		assertEquals(Color.rgb(250, 240, 220), shadowOf(text).getBackgroundColor());

		// page 2: the gallery's images from the page folder, in a pager with its indicator
		View page2 = show(host, a, 2).getView();
		ViewPager gallery = views(page2, ViewPager.class).get(0);
		assertEquals(3, gallery.getAdapter().getCount());
		ImageView image = (ImageView) gallery.getChildAt(0).findViewById(R.id.wgallery_img);
		// The picture's description shows the image came from the page folder and was scaled to
		// fit.
		assertTrue(picture(image).contains("/Meldalia/20/pages/page_2/g1.png scaled"));
		assertEquals(1, views(page2, CirclePageIndicator.class).size());

		// page 3: the local video, started as its start mode is auto; fullscreen plays the same file
		View page3 = show(host, a, 3).getView();
		VideoView video = views(page3, VideoView.class).get(0);
		String clip = shadowOf(video).getVideoURIString();
		assertTrue(clip.endsWith("/Meldalia/20/pages/page_3/clip.mp4"));
		// Auto start mode means the video is already in START once the page is shown.
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
		MediaController controller = ReflectionHelpers.getField(video, "mMediaController");
		// The last child of the MediaController is pressed to ask for full screen.
		controller.getChildAt(controller.getChildCount() - 1).performClick();
		host.step();
		FullScreenVideoActivity full = host.current(FullScreenVideoActivity.class);
		// The full-screen activity gets the very uri string the page played, and starts it as
		// well.
		assertEquals(clip, full.getIntent().getStringExtra(FullScreenVideoActivity.KEY_VIDEO_PATH));
		VideoView fullVideo = views(full.getWindow().getDecorView(), VideoView.class).get(0);
		assertEquals(clip, shadowOf(fullVideo).getVideoURIString());
		assertEquals(ShadowVideoView.START, shadowOf(fullVideo).getCurrentVideoState());
		full.finish();
		host.step();

		// the YouTube player stand-in cues the video; its fullscreen opens the fullscreen player
		TextView player = views(views(page3, YouTubePlayerView.class).get(views(page3, YouTubePlayerView.class).size() - 1), TextView.class).get(0);
		// The last player view on the page holds a TextView showing the video id, which is also
		// the id the full-screen activity receives.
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
		// Pinned text starts GONE, and each pin click flips it between VISIBLE and GONE.
		assertEquals(View.GONE, note.getVisibility());
		ImageView pin = image(page4, "files/ico/pin.png");
		pin.performClick();
		assertEquals(View.VISIBLE, note.getVisibility());
		pin.performClick();
		assertEquals(View.GONE, note.getVisibility());
		// and a streamed video, which waits to be started
		VideoView stream = views(page4, VideoView.class).get(0);
		assertEquals("http://127.0.0.1:8391/catalogs/20/pages/p3/clip.mp4", shadowOf(stream).getVideoURIString());
		// The streamed video keeps the server url and is not started.
		assertTrue(shadowOf(stream).getCurrentVideoState() != ShadowVideoView.START);
	}

	@Test
	public void anAutoVideoPausesWhenItsPageIsSwipedAwayAndStartsWhenItIsBack() {
		AppHost host = new AppHost();
		ViewPagerActivity a = open(host);
		VideoView video = views(show(host, a, 3).getView(), VideoView.class).get(0);
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
		// -1 drags toward the next page, so the pager moves from 3 to 4 and the page 3 video
		// pauses; dragging back starts it again.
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
		// On this spread's small area no YouTubePlayerView is built; a WebView loads the embed
		// address with fs=0 instead.
		assertTrue(views(spread, YouTubePlayerView.class).isEmpty());
		WebView embedded = views(spread, WebView.class).get(0);
		assertTrue(shadowOf(embedded).getLastLoadDataWithBaseURL().data.contains("/embed/Qz3Xk7Lm2Pa?fs=0"));
	}

	@Test
	public void widgetsBuildFromAnImageOfTheGallerysSizeAPinThatIsNoImageAndAnEmptyGallery() throws Exception {
		AppHost host = new AppHost();
		downloaded(host);
		File dir = catalogDir();
		// page 2's first image already has the gallery's size on screen (480 x 360 fitted to 320 px)
		ImageIO.write(new BufferedImage(256, 192, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "pages/page_2/g1.png"));
		// page 3 gets a second YouTube player, page 4 a pinned gallery without images
		File xml = new File(dir, "catalog.xml");
		// Each new widget is spliced in before an existing widget element, so it lands on that
		// widget's page: 2011 goes before 2006, and 2012 before 2010.
		String structure = new String(Files.readAllBytes(xml.toPath()), UTF_8)
				.replace("<widget did=\"2006\"", "<widget did=\"2011\" type=\"wvideoyoutube\"><x>60</x><y>80</y><width>480</width>"
						+ "<height>270</height><videoweb>http://127.0.0.1:8391/watch?v=Ab1Cd2Ef3Gh</videoweb></widget><widget did=\"2006\"")
				.replace("<widget did=\"2010\"", "<widget did=\"2012\" type=\"wgallery\"><x>60</x><y>420</y><width>480</width>"
						+ "<height>270</height><activator><image>pin.png</image><x>40</x><y>60</y></activator></widget><widget did=\"2010\"");
		Files.write(xml.toPath(), structure.getBytes(UTF_8));
		// The reader opens only after the edited structure is written, so its pages are built from
		// it.
		ViewPagerActivity a = browse(host);

		ImageView image = (ImageView) views(show(host, a, 2).getView(), ViewPager.class).get(0).getChildAt(0).findViewById(R.id.wgallery_img);
		// The gallery's bitmap must still be live even though the image already has its on-screen
		// size: 480 × 320 / 600 = 256 and 360 × 320 / 600 = 192.
		assertFalse(((BitmapDrawable) image.getDrawable()).getBitmap().isRecycled());

		// the two players each fill their own place
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		// The pin image is made unreadable before page 4 is shown, for the pin checks below.
		Files.write(new File(dir, "files/ico/pin.png").toPath(), "no image".getBytes(UTF_8));
		Set<ViewParent> places = new HashSet<>();
		for (YouTubePlayerView player : views(show(host, a, 3).getView(), YouTubePlayerView.class)) {
			places.add(player.getParent());
		}
		// Two distinct parents mean the two players sit in separate containers rather than sharing
		// one.
		assertEquals(2, places.size());

		// page 4's pins show no image, yet each still shows its widget
		View page4 = show(host, a, 4).getView();
		Widget note = page(a, 4).getWrapper().getWidget().get(0);
		Widget gallery = page(a, 4).getWrapper().getWidget().get(1);
		// The note's pin shows only the note; the gallery stays GONE until its own pin is clicked.
		note.imageView.performClick();
		assertEquals(View.VISIBLE, views(page4, WebView.class).get(0).getVisibility());
		assertEquals(View.GONE, views(page4, ViewPager.class).get(0).getVisibility());
		gallery.imageView.performClick();
		assertEquals(View.VISIBLE, views(page4, ViewPager.class).get(0).getVisibility());
	}

	@Test
	public void twoFingersZoomOnlyOnceTheyPinchAndEachWidgetZoomsWithItsOwnImage() {
		AppHost host = new AppHost();
		ViewPagerActivity a = open(host);
		ZoomView zoom = (ZoomView) show(host, a, 2).getView();
		// a second finger lands 100 px from the first, then they move 10 px apart: no pinch yet
		touch(zoom, MotionEvent.ACTION_DOWN, 5, 5);
		// The action carries pointer index 1 in its index bits, so it reports the second finger
		// landing at (5, 105), 100 px from the first.
		touch(zoom, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 5, 5, 5, 105);
		touch(zoom, MotionEvent.ACTION_MOVE, 5, 5, 5, 115);
		// A 10 px change from the landing distance of 100 is below a pinch, so the zoom stays at
		// 1.
		assertEquals(1f, zoom.smoothZoom, 0f);
		// 40 px more is a pinch, by the ratio of the distances: 150 / 110
		touch(zoom, MotionEvent.ACTION_MOVE, 5, 5, 5, 155);
		// The ratio is measured from 110, the distance at the last move before the pinch, not from
		// the landing distance of 100.
		assertEquals(150f / 110f, zoom.smoothZoom, 0.001f);

		// while the page eases to that zoom, the gallery is drawn with its own image
		Bitmap frame = Bitmap.createBitmap(zoom.getWidth(), zoom.getHeight(), Bitmap.Config.ARGB_8888);
		zoom.draw(new Canvas(frame));
		// The frame is drawn while zoom is still between 1 and the target smoothZoom.
		assertTrue(zoom.zoom > 1f && zoom.zoom < zoom.smoothZoom);
		assertTrue(shadowOf(frame).getDescription().contains("page_2/g1.png"));
	}

	/** Sends the view a touch event with one finger at each x, y pair. */
	static void touch(View view, int action, float... xy) {
		// Integer division gives one finger per x, y pair, so a trailing odd value is ignored.
		MotionEvent.PointerProperties[] fingers = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[xy.length / 2];
		for (int i = 0; i < fingers.length; i++) {
			fingers[i] = new MotionEvent.PointerProperties();
			// Pointer ids follow the array index, so the index bits in the action refer to the
			// same finger.
			fingers[i].id = i;
			fingers[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			at[i] = new MotionEvent.PointerCoords();
			at[i].x = xy[2 * i];
			at[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		// The down time and event time are both now; meta state, button state, device id, edge
		// flags and flags are 0, and both precisions are 1.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, fingers.length, fingers, at, 0, 0, 1, 1, 0, 0,
				InputDevice.SOURCE_TOUCHSCREEN, 0));
	}

	/** Drags the pager by most of its width: -1 to the next page, 1 to the previous one. */
	static void swipe(AppHost host, ViewPagerActivity a, int direction) {
		ViewPager pager = pager(a);
		pager.beginFakeDrag();
		// The drag is 0.8 of the width times the direction, so -1 moves the content left, to the
		// next page.
		pager.fakeDragBy(direction * pager.getWidth() * 0.8f);
		pager.endFakeDrag();
		// Advances the host by 1000 ms so the pager settles before the caller reads its item.
		host.advance(1000);
	}
}
