package com.jeremyfeinstein.slidingmenu.lib.app;

import com.actionbarsherlock.app.SherlockActivity;

/**
 * Stand-in for the SlidingMenu library's activity, which no package registry serves. It is the
 * ActionBarSherlock activity with only the member the app calls; no side menu is drawn.
 */
public class SlidingActivity extends SherlockActivity {
	private boolean slidingActionBarEnabled = true;

	/** Whether the action bar slides with the content when the (absent) menu opens. */
	public void setSlidingActionBarEnabled(boolean enabled) {
		// In this stub the value is only stored, whereas in SlidingMenu it makes the action bar
		// slide with the content.
		slidingActionBarEnabled = enabled;
	}
}
