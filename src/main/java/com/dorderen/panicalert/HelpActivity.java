/*
 * Shows the static help screen layout and does nothing else.
 */
package com.dorderen.panicalert;

import android.app.Activity;
import android.os.Bundle;

public class HelpActivity extends Activity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_screen);
	}
}
