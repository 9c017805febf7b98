/*
 * Logs in through ProtectedCatalogTest.logIn and judges each attempt by three things: the menu
 * lock drawable, the alert shown, and the default preferences. A wrong password and an error
 * status both show the login alert and leave the lock closed. A right login adds Staff Preview to
 * the shelf, opens the lock and stores the user name. A new AppHost then starts the app again to
 * show the stored login applies once more.
 */
package com.meldalia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The menu lock logs a user in to the user's catalogs; the stored login logs in again at the next start. */
@RunWith(RobolectricTestRunner.class)
public class UserLoginTest {

	@Test
	public void rightLoginOpensTheLockAndShowsTheUsersCatalogsAlsoAtTheNextStart() {
		final AppHost host = AppHost.startToShelf();
		assertTrue(host.runUntil(() -> ShelfRows.lock(host) == R.drawable.login));
		assertFalse(ShelfRows.names(host).contains("Staff Preview"));

		ProtectedCatalogTest.logIn(host, "anna", "wrong");
		// alertShows also taps the alert's OK, so the next attempt starts with no alert showing.
		assertTrue(host.runUntil(() -> ShelfRows.alertShows(R.string.alert_login_message)));
		assertEquals(R.drawable.login, ShelfRows.lock(host));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(AppHost.app()).getBoolean("is_logged", false));

		// a login the server fails with an error status is no login either
		AppHost.server().setStatus("/s1/users/loginFromDeviceForUsersDevice", 500);
		ProtectedCatalogTest.logIn(host, "anna", "anna-pw");
		assertTrue(host.runUntil(() -> ShelfRows.alertShows(R.string.alert_login_message)));
		assertEquals(R.drawable.login, ShelfRows.lock(host));
		// Status 0 is written back before the right login, so that attempt is answered normally.
		AppHost.server().setStatus("/s1/users/loginFromDeviceForUsersDevice", 0);

		ProtectedCatalogTest.logIn(host, "anna", "anna-pw");
		assertTrue(host.runUntil(() -> ShelfRows.names(host).contains("Staff Preview")));
		assertEquals(R.drawable.login_open, ShelfRows.lock(host));
		// The stored user name and the is_logged flag are what a later start can log in with.
		assertEquals("anna", PreferenceManager.getDefaultSharedPreferences(AppHost.app()).getString("username_login", ""));
		assertTrue(ShelfRows.noDialogShows());

		host.current().finish();
		host.step();
		// only a new login at the start brings the user's list back
		assertTrue(AppHost.app().getFileStreamPath("catalog_login.xml").delete());
		final AppHost again = new AppHost();
		again.launch();
		again.advance(3100);
		assertTrue(again.runUntil(() -> again.current() instanceof ShelfActivity && ShelfRows.names(again).contains("Staff Preview")));
		assertEquals(R.drawable.login_open, ShelfRows.lock(again));
	}
}
