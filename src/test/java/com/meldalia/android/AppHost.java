/*
 * Test harness that drives the app under Robolectric, keeping an ActivityController for every
 * activity it starts, in start order. step idles the main looper, runs each queued IntentService
 * to completion and starts each queued activity. It repeats until a pass finds nothing new, then
 * tears down controllers whose activities are finishing. advance moves the looper clock and
 * runUntil polls step against real time, so tests call one of them after any action that posts
 * work.
 */
package com.meldalia.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import com.meldalia.server.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Runs the app under Robolectric as Android would: the manifest's launcher activity first, then each
 * activity and service that the app starts, with the main looper and the background work running.
 */
public final class AppHost {

	public static final int PORT = 8391;

	private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();

	/** A new host is a new app process: the app's singletons start empty. */
	public AppHost() {
		// Each field name must match its declaration exactly. A missing class or field makes the
		// constructor throw IllegalStateException.
		reset("com.meldalia.android.services.DownloadHelper", "instance", null);
		reset("com.meldalia.android.database.DatabaseHelper", "instance", null);
		reset("com.meldalia.android.utils.BitmapsCache", "instance", null);
		reset("com.meldalia.android.ShelfActivity", "alredyLogged", false);
		reset("com.meldalia.android.CoverFlowActivity", "alredyLogged", false);
	}

	private static void reset(String type, String field, Object value) {
		try {
			java.lang.reflect.Field f = Class.forName(type).getDeclaredField(field);
			// setAccessible lets private fields be written, and the null target works because
			// every field reset here is static.
			f.setAccessible(true);
			f.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The stand-in server on 127.0.0.1, serving stubs/server/data. */
	public static StandInServer server() {
		try {
			// The data folder path is relative to the working directory of the test run.
			return StandInServer.start(PORT, new File("stubs/server/data"));
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Launches the app and runs it past the splash until the shelf shows its catalogs. */
	public static AppHost startToShelf() {
		server();
		final AppHost host = new AppHost();
		host.launch();
		// Moves the app's clock by 3100 ms, then waits up to 60 s of real time for the shelf grid
		// to have a child. The assertion fails the test otherwise.
		host.advance(3100);
		org.junit.Assert.assertTrue(host.runUntil(() -> host.current() instanceof ShelfActivity
				&& ((android.widget.GridView) host.current().findViewById(R.id.listCatalog)).getChildCount() > 0));
		return host;
	}

	/** Turns the device's network on or off. */
	public static void online(boolean online) {
		android.net.ConnectivityManager cm = (android.net.ConnectivityManager) app().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		// A null active network makes getActiveNetworkInfo return null, so
		// ConnectionManager.isOnline reports false.
		shadowOf(cm).setActiveNetworkInfo(online ? org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
				android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED) : null);
	}

	/** Starts the manifest's launcher activity. */
	public Activity launch() {
		Application app = app();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return start(intent);
	}

	@SuppressWarnings("unchecked")
	public Activity start(Intent intent) {
		try {
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
			controllers.add(controller);
			// setup takes the activity through create, start, post-create, resume and visible, so
			// it is on screen when returned.
			controller.setup();
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The newest activity that is not finishing. */
	public Activity current() {
		// The scan runs from the newest controller down, so a later activity hides earlier ones
		// until it finishes.
		for (int i = controllers.size() - 1; i >= 0; i--) {
			Activity a = controllers.get(i).get();
			if (!a.isFinishing()) {
				return a;
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public <T extends Activity> T current(Class<T> type) {
		Activity a = current();
		return type.isInstance(a) ? (T) a : null;
	}

	/** Lets the app run for the given time of its clock. */
	public void advance(long millis) {
		// idleFor advances the looper's clock and runs every task due within that time. step then
		// handles the services and activities those tasks asked for.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		step();
	}

	/** Runs the app until the condition holds, 60 s at most; says whether it holds. */
	public boolean runUntil(Callable<Boolean> condition) {
		// The limit is wall-clock time, not the looper's clock, and the short sleeps give
		// background threads real time to finish. The condition is checked once more after the
		// deadline.
		long end = System.currentTimeMillis() + 60000;
		try {
			while (System.currentTimeMillis() < end) {
				step();
				if (condition.call()) {
					return true;
				}
				Thread.sleep(20);
			}
			return condition.call();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs what is due on the main looper and starts the activities and services asked for. */
	@SuppressWarnings("unchecked")
	public void step() {
		ShadowApplication shadowApp = shadowOf(app());
		boolean more = true;
		while (more) {
			shadowOf(Looper.getMainLooper()).idle();
			more = false;
			Intent service;
			// A service that is not an IntentService subclass is taken off the queue without being
			// run.
			while ((service = shadowApp.getNextStartedService()) != null) {
				more = true;
				try {
					Class<?> type = Class.forName(service.getComponent().getClassName());
					if (IntentService.class.isAssignableFrom(type)) {
						// Each IntentService runs create, handleIntent and destroy synchronously
						// here, so its work is done before the loop goes on.
						Robolectric.buildIntentService((Class<? extends IntentService>) type, service).create().handleIntent().destroy();
					}
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
			}
			Intent next;
			while ((next = shadowApp.getNextStartedActivity()) != null) {
				more = true;
				start(next);
			}
			for (ActivityController<? extends Activity> c : new ArrayList<>(controllers)) {
				if (c.get().isFinishing() && !c.get().isDestroyed()) {
					// Finishing activities are driven to destroyed so their teardown code runs.
					// The isDestroyed test keeps an activity from being torn down twice.
					c.pause().stop().destroy();
				}
			}
		}
	}
}
