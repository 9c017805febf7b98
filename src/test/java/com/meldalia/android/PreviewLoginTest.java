/*
 * Tests the preview variant's start: the cover-flow screen opens with a login popup. A wrong
 * password gives a toast and a fresh popup. The right one loads that user's catalogs into the flow
 * and stores the user name. The second test repeats the successful login with the server's cookie
 * sent with only a path attribute.
 */
package com.meldalia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.Adapter;
import android.widget.EditText;

import com.meldalia.android.arrayadapters.FancyCoverFlowSampleAdapter;
import com.meldalia.android.beans.CatalogPlaceholder;
import com.meldalia.android.coverflow.CoverFlow;
import com.meldalia.android.coverflow.ReflectingImageAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A preview build (the same sources with is_preview true, the resource variant selected by
 * mcc999) asks for a login at start and then lists the logged user's catalogs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc999")
public class PreviewLoginTest {

	/**
	 * Fills and submits the newest alert dialog after asserting it shows. It returns the dialog so
	 * the caller can check that a later popup is a different one.
	 */
	private static AlertDialog popup(String user, String password) {
		AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(popup.isShowing());
		((EditText) popup.findViewById(R.id.editText1)).setText(user);
		((EditText) popup.findViewById(R.id.editText2)).setText(password);
		popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return popup;
	}

	private static List<String> names(AppHost host) {
		List<String> names = new ArrayList<String>();
		Adapter adapter = ((CoverFlow) host.current().findViewById(R.id.coverflow)).getAdapter();
		// The flow's adapter may wrap the one holding the catalogs; unwrap it first.
		if (adapter instanceof ReflectingImageAdapter) {
			adapter = ((ReflectingImageAdapter) adapter).getLinkedAdapter();
		}
		// A missing adapter gives an empty list. Any adapter that is not a
		// FancyCoverFlowSampleAdapter throws ClassCastException.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			names.add(((FancyCoverFlowSampleAdapter) adapter).getCatalogs().get(i).getCatalogName());
		}
		return names;
	}

	@Test
	public void loginPopupReopensAfterAWrongPasswordThenTheLoggedUsersListShows() {
		AppHost.server();
		final AppHost host = new AppHost();
		host.launch();
		host.advance(3100);
		assertTrue(host.runUntil(() -> host.current() instanceof CoverFlowActivity && ShadowAlertDialog.getLatestAlertDialog() != null));

		AlertDialog wrong = popup("anna", "nope");
		assertTrue(host.runUntil(() -> host.current().getString(R.string.alert_wrong_email_psw).equals(ShadowToast.getTextOfLatestToast())));
		// After the failed login the popup shown is a new dialog, not the submitted one.
		assertNotSame(wrong, ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(names(host).isEmpty());

		popup("anna", "anna-pw");
		assertTrue(host.runUntil(() -> !names(host).isEmpty()));
		// "Staff Preview" is the catalog the logged user gets in addition to the two others.
		assertEquals(Arrays.asList("Spring Collection", "Garden Living", "Staff Preview"), names(host));
		assertEquals("anna", host.current().getSharedPreferences("CT_PREFERENCES", 0).getString("username", ""));
		// No dialog may still be showing once the list appears, including the first popup.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertFalse(dialog.isShowing());
		}
	}

	@Test
	public void aLoginCookieWithoutADomainAttributeLogsInForTheServersHost() {
		// The cookie is sent without a Domain attribute. The finally block resets it, because the
		// server from AppHost.server() is also used by later tests.
		AppHost.server().setCookieAttributes("; path=/");
		try {
			final AppHost host = new AppHost();
			host.launch();
			host.advance(3100);
			assertTrue(host.runUntil(() -> host.current() instanceof CoverFlowActivity && ShadowAlertDialog.getLatestAlertDialog() != null));
			popup("anna", "anna-pw");
			assertTrue(host.runUntil(() -> !names(host).isEmpty()));
			assertEquals(Arrays.asList("Spring Collection", "Garden Living", "Staff Preview"), names(host));
		} finally {
			AppHost.server().setCookieAttributes(null);
		}
	}
}
