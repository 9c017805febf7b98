/*
 * Checks the placeholders of catalog 20's pages. These are areas drawn as CustomAreaImageView and
 * icons loaded from files/ico, and each either moves the pager to a page or opens
 * GenericDialogActivity on an HTML page. The helpers open, show, page, pager, views, image and
 * catalogDir come from ReaderBase, and page(a, n) gives the page at pager item n, whose view holds
 * the placeholders. Links are checked by the pager's current item, and HTML pages by the dialog
 * intent's KEY_DATA and its WebView's last loaded url.
 */
package com.meldalia.android.widgetutils;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.meldalia.android.AppHost;
import com.meldalia.android.GenericDialogActivity;
import com.meldalia.android.R;
import com.meldalia.android.ReaderBase;
import com.meldalia.android.VideoEnabledWebChromeClient;
import com.meldalia.android.ViewPagerActivity;
import com.meldalia.server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

/** The area and icon placeholders of catalog 20's pages. */
@RunWith(RobolectricTestRunner.class)
public class PlaceholdersTest extends ReaderBase {

	@Test
	public void placeholdersGoToTheirPageOrOpenTheirHtmlPage() {
		final AppHost host = new AppHost();
		final StandInServer server = AppHost.server();
		ViewPagerActivity a = open(host);
		// page 1's area: red border, at its place scaled as the page (600 x 800 fitted to the
		// 320 px wide screen, 10 px down); it links to page 3
		PlaceHolder.CustomAreaImageView area = views(page(a, 1).getView(), PlaceHolder.CustomAreaImageView.class).get(0);
		assertEquals(Color.RED, area.getBorderColor());
		RelativeLayout.LayoutParams box = (RelativeLayout.LayoutParams) area.getLayoutParams();
		// The scale is 320 / 600, about 0.533, so the 42 px top margin is the 10 px offset plus 32
		// px scaled from the page.
		assertEquals(21, box.leftMargin);
		assertEquals(42, box.topMargin);
		assertEquals(117, box.width);
		assertEquals(74, box.height);
		// The area links straight to page 3, with no step needed.
		area.performClick();
		assertEquals(3, pager(a).getCurrentItem());

		// page 1's icon, from the skin, opens its HTML page and sends its statistic
		show(host, a, 1);
		// The icon is found by the image it shows, files/ico/info.png.
		image(page(a, 1).getView(), "files/ico/info.png").performClick();
		host.step();
		GenericDialogActivity dialog = host.current(GenericDialogActivity.class);
		String info = new File(catalogDir(), "pages/page_1/info.html").getAbsolutePath();
		assertEquals(info, dialog.getIntent().getStringExtra(GenericDialogActivity.KEY_DATA));
		WebView web = (WebView) dialog.findViewById(R.id.webView);
		// The WebView loads that same file as a file url built from its path.
		assertEquals("file:///" + info, shadowOf(web).getLastLoadedUrl());
		// The statistic names the catalog, the page and the placeholder's detail id.
		assertTrue(host.runUntil(() -> server.getStatsRequests().toString().contains("url=Spring+Collection%2FPage+1%2FDetail+2002&")));

		// the page's video goes full screen and back
		View nonVideo = dialog.findViewById(R.id.nonVideoLayout);
		View videoLayout = dialog.findViewById(R.id.videoLayout);
		VideoEnabledWebChromeClient chrome = (VideoEnabledWebChromeClient) shadowOf(web).getWebChromeClient();
		final boolean[] hidden = new boolean[1];
		// The callback only sets a flag, so the test can see when the page asks the full-screen
		// video to hide.
		chrome.onShowCustomView(new View(dialog), () -> hidden[0] = true);
		assertEquals(View.VISIBLE, videoLayout.getVisibility());
		assertEquals(View.INVISIBLE, nonVideo.getVisibility());
		assertTrue((dialog.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		// The first back press leaves full screen: it calls the callback, restores both layouts
		// and keeps the dialog open; only the second one finishes it.
		dialog.onBackPressed();
		assertTrue(hidden[0]);
		assertEquals(View.VISIBLE, nonVideo.getVisibility());
		assertEquals(View.INVISIBLE, videoLayout.getVisibility());
		assertFalse(dialog.isFinishing());
		dialog.onBackPressed();
		assertTrue(dialog.isFinishing());
		host.step();

		// page 4's icon goes back to page 2
		show(host, a, 4);
		image(page(a, 4).getView(), "files/ico/info.png").performClick();
		assertEquals(2, pager(a).getCurrentItem());
	}

	@Test
	public void anHtmlPageEmbeddingAWebAddressOpensThatAddress() {
		AppHost host = new AppHost();
		ViewPagerActivity a = open(host);
		// Page 2's area opens an HTML page that embeds a web address, and the dialog loads that
		// address instead of the file.
		views(show(host, a, 2).getView(), PlaceHolder.CustomAreaImageView.class).get(0).performClick();
		host.step();
		GenericDialogActivity dialog = host.current(GenericDialogActivity.class);
		assertEquals("http://127.0.0.1:8391/aboutus/aboutus.html", shadowOf((WebView) dialog.findViewById(R.id.webView)).getLastLoadedUrl());
	}

	@Test
	public void anIconWhoseFileIsNoImageStillGoesToItsPage() throws Exception {
		AppHost host = new AppHost();
		ViewPagerActivity a = open(host);
		// With invalid image data refused, the text bytes written next can't decode to a bitmap,
		// so the icon has no picture.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		Files.write(new File(catalogDir(), "files/ico/info.png").toPath(), "no image".getBytes(UTF_8));
		// page 4's icon shows no image, yet it still goes back to page 2
		PlaceHolder icon = show(host, a, 4).getWrapper().getPlaceholder().get(0);
		((View) ReflectionHelpers.getField(icon, "placeholderIcon")).performClick();
		// The icon was reached through its placeholderIcon field, since image() looks views up by
		// the picture they show, and it still moved the pager to page 2.
		assertEquals(2, pager(a).getCurrentItem());
	}

	@Test
	@Config(qualifiers = "land")
	public void inLandscapeAPageLinkGoesToTheSpreadHoldingThePage() {
		AppHost host = new AppHost();
		ViewPagerActivity a = open(host);
		// spread 1 is pages 1 and 2: the area of page 1 links to page 3, in spread 2
		views(show(host, a, 1).getView(), PlaceHolder.CustomAreaImageView.class).get(0).performClick();
		// Page 3 lies in spread 2, as (3 + 1) / 2 = 2.
		assertEquals(2, pager(a).getCurrentItem());
		// the icon of page 4, the right half of spread 2, links to page 2, in spread 1
		image(page(a, 2).getView(), "files/ico/info.png").performClick();
		// The pager is on spread 2 after the first click, so page(a, 2) is that spread, holding
		// page 4's icon.
		assertEquals(1, pager(a).getCurrentItem());
	}
}
