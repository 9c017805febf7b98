/*
 * Tests downloads that need a server check first: catalog 22 through a PIN dialog and catalog 23
 * through the user list after a login. A wrong PIN, a user not on the list, or a check answered
 * with an error status each show the PIN alert and leave no progress and no catalog folder. The
 * right PIN or user then downloads the catalog and shows browse.
 */
package com.meldalia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * A PIN-protected catalog and a user-list catalog are checked on the server, then
 * downloaded with the session cookie the check set (the server sends their files only with it).
 */
@RunWith(RobolectricTestRunner.class)
public class ProtectedCatalogTest {

	/**
	 * Fills the newest dialog's PIN field and presses its check button.
	 */
	private static void enterPin(String pin) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.pin_password)).setText(pin);
		dialog.findViewById(R.id.pin_check).performClick();
	}

	/**
	 * Selects the login item by calling onOptionsItemSelected directly, not through the menu. It
	 * then fills the newest dialog and presses its login button.
	 */
	static void logIn(final AppHost host, String user, String password) {
		host.current().onOptionsItemSelected(new RoboMenuItem(R.id.menu_login));
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.login_username)).setText(user);
		((EditText) dialog.findViewById(R.id.login_password)).setText(password);
		dialog.findViewById(R.id.login_login).performClick();
	}

	@Test
	public void pinCatalogDownloadsAfterTheRightPinOnlyAndAWrongOneShowsThePinAlert() {
		final AppHost host = AppHost.startToShelf();
		View row = ShelfRows.row(host, "Private Showroom");
		assertEquals(View.VISIBLE, row.findViewById(R.id.lock).getVisibility());

		row.findViewById(R.id.button1).performClick();
		enterPin("1111");
		assertTrue(host.runUntil(() -> ShelfRows.alertShows(R.string.alert_pin_message)));
		assertEquals(0, ShelfRows.saved("22"));
		// peekNextStartedService returns null here, so the wrong PIN started no service.
		assertNull(shadowOf(AppHost.app()).peekNextStartedService());
		assertFalse(ShelfRows.folder("22").exists());

		row.findViewById(R.id.button1).performClick();
		enterPin("2468");
		assertTrue(host.runUntil(() -> ShelfRows.saved("22") == 100 && ShelfRows.shows(host, "Private Showroom", R.id.button2)));
		assertTrue(new File(ShelfRows.folder("22"), "catalog.xml").isFile());
		assertTrue(new File(ShelfRows.folder("22"), "pages/page_2/page2.png").isFile());
		assertTrue(new File(ShelfRows.folder("22"), "skin/ico/pin.png").isFile());
		assertTrue(ShelfRows.noDialogShows());
		// Once downloaded, the row no longer shows the lock.
		assertFalse(ShelfRows.shows(host, "Private Showroom", R.id.lock));
	}

	@Test
	public void userListCatalogDownloadsForALoggedUserOnItsListOnly() {
		final AppHost host = AppHost.startToShelf();
		logIn(host, "marco", "marco-pw");
		// Waits for the lock icon to turn to login_open, which happens only after the login
		// completes.
		assertTrue(host.runUntil(() -> ShelfRows.lock(host) == R.drawable.login_open));
		ShelfRows.row(host, "Partner Price List").findViewById(R.id.button1).performClick();
		// This user is not on catalog 23's list, so the check fails like a wrong PIN.
		assertTrue(host.runUntil(() -> ShelfRows.alertShows(R.string.alert_pin_message)));
		assertEquals(0, ShelfRows.saved("23"));
		assertFalse(ShelfRows.folder("23").exists());

		logIn(host, "anna", "anna-pw");
		// The second login is complete once the shelf lists "Staff Preview".
		assertTrue(host.runUntil(() -> ShelfRows.names(host).contains("Staff Preview")));
		// a check the server fails with an error status downloads nothing
		AppHost.server().setStatus("/s1/services.php/api/checkCatalogPasswordXML", 500);
		ShelfRows.row(host, "Partner Price List").findViewById(R.id.button1).performClick();
		assertTrue(host.runUntil(() -> ShelfRows.alertShows(R.string.alert_pin_message)));
		assertFalse(ShelfRows.folder("23").exists());
		// With the status set back to 0 the check answers normally, as the download that follows
		// shows.
		AppHost.server().setStatus("/s1/services.php/api/checkCatalogPasswordXML", 0);
		ShelfRows.row(host, "Partner Price List").findViewById(R.id.button1).performClick();
		assertTrue(host.runUntil(() -> ShelfRows.saved("23") == 100 && ShelfRows.shows(host, "Partner Price List", R.id.button2)));
		assertTrue(new File(ShelfRows.folder("23"), "pages/page_1/page1.png").isFile());
		assertTrue(ShelfRows.noDialogShows());
	}
}
