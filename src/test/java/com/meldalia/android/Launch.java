/*
 * Runnable entry that starts the app the way the tests do, waits for the catalog grid to have
 * rows, then prints the visible texts and draws the decor view into target/catalog-screen.png.
 * NATIVE graphics mode makes drawing produce real pixels. The qualifiers fix a 360x640 dp portrait
 * screen at xhdpi, so the PNG is the same size on every run.
 */
package com.meldalia.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as Android launches it, with the stand-in server, and shows its catalog screen:
 * prints the screen's texts and saves target/catalog-screen.png. The README's start command; not a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class Launch {

	@Test
	public void run() throws Exception {
		AppHost.server();
		final AppHost host = new AppHost();
		host.launch();
		host.advance(3100);
		// Waits until the current screen is past MainActivity, shows some text and has a catalog
		// grid with at least one row. The result is not asserted.
		host.runUntil(() -> host.current() != null && !(host.current() instanceof MainActivity)
				&& texts(host.current().getWindow().getDecorView(), new StringBuilder()).length() > 0
				&& host.current().findViewById(R.id.listCatalog) != null
				&& ((ViewGroup) host.current().findViewById(R.id.listCatalog)).getChildCount() > 0);
		// Gives work on other threads a second of real time; step then runs what they posted to
		// the main thread.
		Thread.sleep(1000);
		host.step();
		Activity screen = host.current();
		View root = screen.getWindow().getDecorView();
		System.out.println("Screen: " + screen.getClass().getSimpleName());
		System.out.println(texts(root, new StringBuilder()));
		// The bitmap takes the decor view's laid-out size, so the view must have been measured
		// before this.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/catalog-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// The quality argument does not change PNG output, which is lossless.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}

	/**
	 * Depth-first walk that skips invisible and gone subtrees and appends each non-empty TextView
	 * text, two-space indented, one per line. Buttons are TextViews, so their labels are included.
	 * It returns the same builder, which lets the caller test its length directly.
	 */
	static StringBuilder texts(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return out;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append("  ").append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
		return out;
	}
}
