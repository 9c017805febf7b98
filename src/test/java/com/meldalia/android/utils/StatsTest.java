/*
 * Checks the app's statistics requests against the local server: which event labels each launch
 * sends, and how refused or offline events are kept in the Stats table and resent later. setUp()
 * resets the server before every test. kept() reads the stored urls from the database, and
 * labels() reads what the server received, asserting each query's form along the way. Tests launch
 * through AppHost.startToShelf() and poll with runUntil until the expected requests or rows
 * appear.
 */
package com.meldalia.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;

import com.meldalia.android.AppHost;
import com.meldalia.android.MainActivity;
import com.meldalia.android.ShelfActivity;
import com.meldalia.android.database.DatabaseHelper;
import com.meldalia.android.database.Stats;
import com.meldalia.server.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StatsTest {

	private static final String STATS = "http://127.0.0.1:8391/piwik.php?";

	private StandInServer server;

	@Before
	public void setUp() {
		server = AppHost.server();
		server.reset();
	}

	/** The urls kept in the Stats table. */
	private static List<String> kept() {
		List<String> urls = new ArrayList<String>();
		// Column 0 of the Stats cursor holds the full request url with its prefix, which is why
		// the refused-url test compares it with STATS.
		Cursor c = new Stats().getStats(DatabaseHelper.getInstance(AppHost.app()).getReadableDatabase());
		while (c.moveToNext()) {
			urls.add(c.getString(0));
		}
		c.close();
		return urls;
	}

	/** The event labels the server got, in order. */
	private List<String> labels() {
		List<String> labels = new ArrayList<String>();
		for (String query : server.getStatsRequests()) {
			// Each query must hold exactly site 3, rec 1, one url value and a numeric rand, in
			// that order. The label is then cut out still url-encoded, so "First start" reads as
			// "First+start".
			assertTrue(query, query.matches("idsite=3&rec=1&url=[^&]+&rand=\\d+"));
			labels.add(query.replaceAll(".*&url=([^&]+)&.*", "$1"));
		}
		return labels;
	}



	@Test
	public void firstStartStartAndRestartReachTheStatsAddressWithTheSiteId() {
		AppHost first = AppHost.startToShelf();
		assertTrue(first.runUntil(() -> labels().contains("First+start") && labels().contains("App+restart")));
		// Finishing the first launch and resetting the server lets the second launch's requests be
		// counted on their own.
		first.current().finish();
		first.step();
		server.reset();

		AppHost second = AppHost.startToShelf();
		// A later launch sends "App start" instead of "First start", exactly two requests in all,
		// and nothing stays kept when the server accepts them.
		assertTrue(second.runUntil(() -> labels().contains("App+start") && labels().contains("App+restart")));
		assertEquals(2, labels().size());
		assertEquals(0, kept().size());
	}

	@Test
	public void urlsTheServerRefusesAreKeptAndTheNextStartSendsAndRemovesThem() {
		server.setStatsStatus(500);
		AppHost first = AppHost.startToShelf();
		// With every request answered 500, both events of the first launch are kept, in the order
		// they were made.
		assertTrue(first.runUntil(() -> kept().size() == 2));
		List<String> refused = kept();
		assertTrue(refused.get(0).startsWith(STATS + "idsite=3&rec=1&url=First+start&rand="));
		assertTrue(refused.get(1).startsWith(STATS + "idsite=3&rec=1&url=App+restart&rand="));
		first.current().finish();
		first.step();

		server.reset();
		AppHost second = AppHost.startToShelf();
		// The resent queries equal the kept urls minus the STATS prefix, rand included, so a kept
		// event is sent unchanged; the table empties once the server accepts them.
		assertTrue(second.runUntil(() -> kept().isEmpty()
				&& server.getStatsRequests().contains(refused.get(0).substring(STATS.length()))
				&& server.getStatsRequests().contains(refused.get(1).substring(STATS.length()))));
	}

	@Test
	public void offlineEventsAreKeptAndSentWhenOnlineLeavingWhatTheServerRefused() {
		AppHost.online(false);
		AppHost host = new AppHost();
		// Offline, events 1 and 2 go to the table and checkBuffer() sends nothing; the last
		// assertion shows that 1 is "App start" and 2 is "App restart".
		new ManageStats(AppHost.app(), 1).sendStats();
		new ManageStats(AppHost.app(), 2).sendStats();
		new ManageStats(AppHost.app(), 1).checkBuffer();
		host.step();
		assertEquals(2, kept().size());
		assertEquals(0, server.getStatsRequests().size());

		// Online, but the server refuses: the buffer is sent and stays.
		AppHost.online(true);
		server.setStatsStatus(503);
		// A 503 reply counts as refused, just as 500 does.
		new ManageStats(AppHost.app(), 1).checkBuffer();
		assertTrue(host.runUntil(() -> server.getStatsRequests().size() == 2));
		host.step();
		assertEquals(2, kept().size());

		// The server takes them: each one is sent once more and removed.
		List<String> urls = kept();
		server.reset();
		new ManageStats(AppHost.app(), 1).checkBuffer();
		assertTrue(host.runUntil(() -> kept().isEmpty()));
		assertEquals(List.of("App+start", "App+restart"), labels());
		// The first request matches the first kept url exactly, so rows are sent in table order
		// and without changes.
		assertEquals(urls.get(0), STATS + server.getStatsRequests().get(0));
	}
}
