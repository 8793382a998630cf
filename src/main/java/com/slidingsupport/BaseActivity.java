/*
 * Takes a title resource from the subclass constructor and applies it after SlidingActivity's own
 * onCreate has set up the screen.
 */
package com.slidingsupport;

import android.os.Bundle;

import com.jeremyfeinstein.slidingmenu.lib.app.SlidingActivity;

/**
 * The app's base screen: a SlidingMenu activity on ActionBarSherlock that shows the given title.
 */
public class BaseActivity extends SlidingActivity {
	private int mTitleRes;

	public BaseActivity(int titleRes) {
		mTitleRes = titleRes;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(mTitleRes);
	}
}
