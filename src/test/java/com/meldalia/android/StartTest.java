/*
 * Launches the app through AppHost with the server prepared, and expects MainActivity as the
 * launcher activity. After 3100 ms of main-looper time, it starts the single activity that
 * activity asked for. It then waits for a ShelfActivity whose catalog grid has laid out at least
 * one row.
 */
package com.meldalia.android;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherShowsSplashThenTheShelfWithTheServersCatalogs() {
		AppHost.server();
		final AppHost host = new AppHost();
		assertTrue(host.launch() instanceof MainActivity);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
		// the splash opens the catalog screen once
		Intent next = shadowOf(AppHost.app()).getNextStartedActivity();
		// A second started intent would mean the catalog screen was asked for twice.
		assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
		host.start(next);
		host.step();
		assertTrue(host.runUntil(() -> host.current() instanceof ShelfActivity
				&& ((GridView) host.current().findViewById(R.id.listCatalog)).getChildCount() > 0));
	}
}
