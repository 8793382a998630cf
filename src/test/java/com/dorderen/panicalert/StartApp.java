/*
 * Boots the app inside Robolectric and prints a text snapshot of its launcher screen: the title,
 * each visible non-empty text view, the latest toast, any dialog that is showing, and the option
 * menu titles. main runs the single test through JUnit so that it can be started as a plain
 * program. start does the work and passes each view tree to print, which walks it depth first.
 */
package com.dorderen.panicalert;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app under Robolectric, the device's stand-in: opens the launcher activity named in
 * the manifest and prints what its screen shows. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	public static void main(String[] args) {
		// The exit code is 0 only when the test passed, so a calling script can detect a failed
		// start.
		System.exit(JUnitCore.runClasses(StartApp.class).wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Takes the first launcher match. If the package has no launcher activity, get(0) throws
		// and the run fails.
		String name = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0)
				.get(0).activityInfo.name;
		// setup() runs create, start, postCreate, resume and visible, so the views printed belong
		// to a resumed screen.
		Activity screen = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), launch).setup().get();
		System.out.println("== " + name + ": " + screen.getTitle());
		print(screen.getWindow().getDecorView(), "  ");
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		Dialog dialog = ShadowDialog.getLatestDialog();
		// getLatestDialog can return a dialog that was already dismissed, which is why isShowing
		// is checked.
		if (dialog != null && dialog.isShowing()) {
			System.out.println("dialog: " + ((ShadowDialog) org.robolectric.shadow.api.Shadow.extract(dialog)).getTitle());
			print(dialog.getWindow().getDecorView(), "  ");
		}
		RoboMenu menu = new RoboMenu(screen);
		// The menu is filled by calling the activity's panel menu hook directly, so only items
		// that the activity itself adds will appear.
		screen.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		for (int i = 0; i < menu.size(); i++)
			System.out.println("menu: " + menu.getItem(i).getTitle());
	}

	private static void print(View view, String indent) {
		// A view that is hidden or gone is skipped together with its whole subtree.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		// Children get the same indent, so the output is a flat list in tree order, not an
		// indented tree.
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent);
	}
}
