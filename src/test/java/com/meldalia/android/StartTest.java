package com.meldalia.android;

import static org.junit.Assert.assertTrue;

import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherShowsSplashThenTheShelfWithTheServersCatalogs() {
		AppHost.server();
		final AppHost host = new AppHost();
		assertTrue(host.launch() instanceof MainActivity);
		host.advance(3100);
		assertTrue(host.runUntil(() -> host.current() instanceof ShelfActivity
				&& ((GridView) host.current().findViewById(R.id.listCatalog)).getChildCount() > 0));
	}
}
