/*
 * Routes start-up to CoverFlowActivity when the menu_style resource is "coverflow" or the build is
 * a preview, and to ShelfActivity otherwise. Finishing afterwards keeps this screen out of the
 * back stack.
 */
package com.meldalia.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class MeldaliaActivity extends Activity {

	public static final String ACTION_RESP =
			"com.meldalia.intent.action.MESSAGE_PROCESSED";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		String menuStyle = getString(R.string.menu_style);

		if("coverflow".equals(menuStyle) || isPreview()) {
			Intent intent = new Intent(MeldaliaActivity.this,CoverFlowActivity.class);
			startActivity(intent); 
			finish();
		}
		else {
			Intent intent = new Intent(MeldaliaActivity.this,ShelfActivity.class);
			startActivity(intent); 
			finish();
		}


	}
	
	protected boolean isPreview() {
		return "true".equals(getString(R.string.is_preview));
	}
}
