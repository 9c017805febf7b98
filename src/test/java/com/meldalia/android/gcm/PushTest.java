/*
 * Checks push registration against the server. RegistrationIDService gets an id, stores it with
 * app version 1 in its own preferences, and registers it on the server under app id "7". The GCM
 * library's registered-on-server flag records the server side. setUp resets the server before each
 * test. The tests cover later starts with a matching or changed stored version, offline failures
 * that schedule a retry alarm whose delay doubles, and a REGISTRATION broadcast whose id is taken
 * only when none is stored.
 */
package com.meldalia.android.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gcm.GCMRegistrar;
import com.meldalia.android.AppHost;
import com.meldalia.android.ShelfActivity;
import com.meldalia.server.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private StandInServer server;

	@Before
	public void setUp() {
		server = AppHost.server();
		// Resetting clears push ids left by an earlier test, so getPushIds lists only this test's
		// registrations.
		server.reset();
	}

	private static SharedPreferences prefs() {
		return AppHost.app().getSharedPreferences(RegistrationIDService.KEY_SHARED_PREFERENCES, 0);
	}

	private static String storedId() {
		// null, not an empty string, marks that no id is stored, which the tests check with
		// assertNull.
		return prefs().getString(RegistrationIDService.PROPERTY_REG_ID, null);
	}


	@Test
	public void startGetsAnIdStoresItWithTheAppVersionAndRegistersItWithTheAppId() {
		AppHost host = AppHost.startToShelf();
		// Both must hold: an id stored locally, and the library's flag that the server
		// registration was done.
		assertTrue(host.runUntil(() -> storedId() != null && GCMRegistrar.isRegisteredOnServer(AppHost.app())));
		assertEquals(1, prefs().getInt(RegistrationIDService.PROPERTY_APP_VERSION, 0));
		// The stored id must be the one and only id the server lists.
		assertTrue(storedId().startsWith("100000000001:"));
		assertEquals(Collections.singletonList(storedId()), server.getPushIds());
		assertEquals("7", server.getPushAppId(storedId()));
	}

	@Test
	public void nextStartKeepsTheIdOfTheSameVersionAndRegistersOnlyWhatTheServerLacks() {
		AppHost first = AppHost.startToShelf();
		assertTrue(first.runUntil(() -> GCMRegistrar.isRegisteredOnServer(AppHost.app())));
		final String id = storedId();
		// Clearing the server after the first start lets the second start show that it sent
		// nothing.
		server.reset();

		// Same app version, already registered on the server: nothing is registered again.
		AppHost.startToShelf().step();
		// A single step passes here because nothing is expected: the id and version are kept and
		// the flag is already set.
		assertEquals(id, storedId());
		assertEquals(Collections.emptyList(), server.getPushIds());

		// The push library's id is not on the server: the start registers it.
		GCMRegistrar.setRegisteredOnServer(AppHost.app(), false);
		// With only the library's flag cleared, the start must register the library's id on the
		// server while the stored id stays the same.
		AppHost third = AppHost.startToShelf();
		assertTrue(third.runUntil(() -> GCMRegistrar.isRegisteredOnServer(AppHost.app())));
		assertEquals(Collections.singletonList(GCMRegistrar.getRegistrationId(AppHost.app())), server.getPushIds());
		assertEquals(id, storedId());

		// An id stored by another app version is replaced by a new registration.
		server.reset();
		// Version 0 differs from the app's version 1, so the next start treats the stored id as
		// stale, gets a new one, and stores version 1 again.
		prefs().edit().putInt(RegistrationIDService.PROPERTY_APP_VERSION, 0).commit();
		AppHost fourth = AppHost.startToShelf();
		assertTrue(fourth.runUntil(() -> !id.equals(storedId()) && server.getPushIds().contains(storedId())));
		assertEquals(1, prefs().getInt(RegistrationIDService.PROPERTY_APP_VERSION, 0));
	}

	@Test
	public void failedRegistrationSetsTheRetryAlarmWhoseRetryRegisters() {
		AppHost host = new AppHost();
		// With the network off the service stores no id. Instead it sets an RTC_WAKEUP alarm about
		// 5000 ms ahead.
		AppHost.online(false);
		long before = System.currentTimeMillis();
		AppHost.app().startService(new Intent(AppHost.app(), RegistrationIDService.class));
		host.step();
		assertNull(storedId());
		AlarmManager alarms = (AlarmManager) AppHost.app().getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		assertNotNull(alarm);
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		// The trigger is bounded by the time before the start and the time after the step. For
		// example, if before is 1000 and the step ends at 1200, the trigger must lie between 6000
		// and 6200.
		assertTrue(alarm.getTriggerAtMs() >= before + 5000 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 5000);

		// The alarm fires with the network back: the service registers.
		AppHost.online(true);
		// The alarm's PendingIntent holds the retry intent. Starting the service with it is how
		// the test fires the alarm.
		Intent retry = shadowOf(alarm.operation).getSavedIntent();
		AppHost.app().startService(retry);
		host.step();
		assertNotNull(storedId());
		assertEquals(Collections.singletonList(storedId()), server.getPushIds());
	}

	@Test
	public void eachRetryThatFailsAgainDoublesTheDelay() {
		AppHost host = new AppHost();
		AppHost.online(false);
		AppHost.app().startService(new Intent(AppHost.app(), RegistrationIDService.class));
		host.step();
		AlarmManager alarms = (AlarmManager) AppHost.app().getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		// The first failure set 5000 ms. Each retry that fails again with the network still off
		// doubles it: 10000, then 20000.
		for (long delay : new long[] { 10000, 20000 }) {
			long before = System.currentTimeMillis();
			AppHost.app().startService(shadowOf(alarm.operation).getSavedIntent());
			host.step();
			// The newest scheduled alarm is read after each retry, so the doubled delay comes from
			// the alarm that retry set.
			alarm = shadowOf(alarms).getNextScheduledAlarm();
			assertTrue(alarm.getTriggerAtMs() >= before + delay && alarm.getTriggerAtMs() <= System.currentTimeMillis() + delay);
		}
		assertNull(storedId());
	}

	@Test
	public void anIdDeliveredToTheReceiverIsStoredAndRegisteredOnlyWhenNoneIsStored() {
		AppHost host = new AppHost();
		// The REGISTRATION action, addressed to the app's package, carries the id in the
		// registration_id extra.
		Intent registration = new Intent("com.google.android.c2dm.intent.REGISTRATION")
				.setPackage(AppHost.app().getPackageName()).putExtra("registration_id", "delivered-1");
		AppHost.app().sendBroadcast(registration);
		host.step();
		assertEquals("delivered-1", storedId());
		assertEquals(1, prefs().getInt(RegistrationIDService.PROPERTY_APP_VERSION, 0));
		assertEquals("7", server.getPushAppId("delivered-1"));

		// putExtra changes the same intent to carry a second id. With an id already stored, it is
		// neither stored nor sent to the server.
		AppHost.app().sendBroadcast(registration.putExtra("registration_id", "delivered-2"));
		host.step();
		assertEquals("delivered-1", storedId());
		assertEquals(Collections.singletonList("delivered-1"), server.getPushIds());
	}
}
