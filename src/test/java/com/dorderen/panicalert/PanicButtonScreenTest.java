/*
 * Drives PanicButtonScreen through Robolectric with the geocoder and SMS shadows from Device. Each
 * test resets Device, seeds preferences such as the terms flag, the contact slots and the feature
 * switches, then launches the screen. Tests then check views, started and stopped services,
 * toasts, notifications, the SMS log and the next started activity. Looper idling and
 * Device.waitForTasks decide when posted or background work has run, so their order within each
 * test matters.
 */
package com.dorderen.panicalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.nordabex.BackgroundService;
import com.oblatix.preferencehelper.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Device.Geo.class, Device.Sms.class })
public class PanicButtonScreenTest {
	Application app;
	// The controller of the latest launch, kept so tests can pause, resume or destroy that screen.
	ActivityController<PanicButtonScreen> launched;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		Device.reset();
	}

	PanicButtonScreen launch() {
		return (launched = Robolectric.buildActivity(PanicButtonScreen.class).setup()).get();
	}

	/** Slots 1 and 3 hold good numbers, slot 2 keeps its placeholder; a network fix in Mumbai. */
	PanicButtonScreen ready() {
		// Sets the terms flag, so no disclaimer dialog blocks the screen.
		PreferenceHelper.setTermsAndCondition(app, true);
		PreferenceHelper.setEmrgncyNo1(app, "9820012345\nAsha");
		// The spaces and leading + still pass Utils.isGood, with 12 digits.
		PreferenceHelper.setEmrgncyNo3(app, "+91 98200 54321\nRavi");
		Device.fix(19.0760, 72.8777);
		return launch();
	}

	void feature(int n, boolean on) {
		// Writes the key read by Utils.getStatusOfFeature; commit writes synchronously, so the
		// next read sees the new value.
		app.getSharedPreferences(PreferenceHelper.SHARED_PREFERENCE, Context.MODE_PRIVATE).edit()
				.putBoolean(com.utils.Utils.FEATURE + n, on).commit();
	}

	void assertLayout(PanicButtonScreen a, View shown) {
		// Exactly one panel is visible, and the other two must be GONE, not INVISIBLE.
		for (View v : new View[] { a.linearLayout_panic, a.button_stop, a.relative_thanks })
			assertEquals(v == shown ? View.VISIBLE : View.GONE, v.getVisibility());
	}

	Intent nextActivity() {
		// Each call takes one entry off the started-activity queue, so successive calls walk
		// through launches in order.
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void disclaimerShowsUntilAgreed() {
		PanicButtonScreen first = launch();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Disclaimer..", shadowOf(dialog).getTitle());
		// Not cancelable, so back or an outside tap cannot skip the choice.
		assertFalse(shadowOf(dialog).isCancelable());
		assertEquals("Standard SMS charges are applicable for message sending through Panic button.",
				ShadowToast.getTextOfLatestToast());

		// Disagreeing leaves the flag false and finishes the screen.
		dialog.findViewById(R.id.dialogButtonDisaree).performClick();
		assertFalse(PreferenceHelper.getTermsAndCondition(app));
		assertTrue(first.isFinishing());

		launch();
		Dialog again = ShadowDialog.getLatestDialog();
		// The next launch shows a new dialog, because the refusal was not stored as agreement.
		assertTrue(again != dialog && again.isShowing());
		again.findViewById(R.id.dialogButtonOK).performClick();
		assertFalse(again.isShowing());
		assertTrue(PreferenceHelper.getTermsAndCondition(app));

		launch();
		// Once agreed, a launch shows no dialog, so the latest dialog is still the old one.
		assertTrue(ShadowDialog.getLatestDialog() == again);
	}

	/** A network fix as the location provider reports it. */
	void moveTo(double lat, double lon) throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Location update = new Location(LocationManager.NETWORK_PROVIDER);
		update.setLatitude(lat);
		update.setLongitude(lon);
		update.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(update);
		// Drains the lookup the update starts, so its result is on screen before the assertion.
		Device.waitForTasks();
	}

	@Test
	public void showsWhereIAm() throws Exception {
		PreferenceHelper.setTermsAndCondition(app, true);
		PanicButtonScreen a = launch();
		// With no fix, button_anim keeps an animation running; it is cleared once a location is
		// known.
		assertNotNull(a.button_anim.getAnimation());

		Device.fix(19.0760, 72.8777);
		a = launch();
		// At launch the last fix shows as "lat,lon" with no spaces, and Double formatting drops
		// the trailing zero, so 19.0760 shows as 19.076.
		assertEquals("19.076,72.8777", a.textViewAddress.getText().toString());
		assertNull(a.button_anim.getAnimation());

		Device.address("Marine Drive, Mumbai");
		moveTo(19.0760, 72.8777);
		// An update with a geocoded address shows that address.
		assertEquals("Marine Drive, Mumbai", a.textViewAddress.getText().toString());

		Device.address(null);
		moveTo(19.0760, 72.8777);
		// With no address, an update shows the coordinates with spaces around the comma, unlike
		// the launch format.
		assertEquals("19.076 , 72.8777", a.textViewAddress.getText().toString());

		Device.address("Marine Drive, Mumbai");
		Device.offline();
		moveTo(19.0760, 72.8777);
		// Offline, the address is not used even though the geocoder has one.
		assertEquals("19.076 , 72.8777", a.textViewAddress.getText().toString());

		launched.pause();
		moveTo(18.9388, 72.8354);
		// Updates that arrive while paused are not shown; the earlier coordinates stay.
		assertEquals("19.076 , 72.8777", a.textViewAddress.getText().toString());
		launched.resume();
		// Resuming reads the latest fix, here the one sent while paused, in the launch format.
		assertEquals("18.9388,72.8354", a.textViewAddress.getText().toString());
	}

	@Test
	public void panicPressAlertsTheGoodNumbers() throws Exception {
		// Switch 3 off, so the press starts no calls.
		feature(3, false);
		Device.address("Marine Drive, Mumbai");
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// Starts silent, so the test can check that this mode is restored after the siren.
		audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		PanicButtonScreen a = ready();

		a.findViewById(R.id.button_panic).performClick();
		assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
		assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
		// During the alarm only button_stop is visible.
		assertLayout(a, a.button_stop);
		String text = "I am in trouble,I am at  Marine Drive, Mumbai";
		// Slot 2 holds no number, so only slots 1 and 3 get texts, in slot order.
		assertEquals("[9820012345: " + text + ", +91 98200 54321: " + text + "]", Device.sms.toString());

		Intent siren;
		// Polls because the siren start is not yet recorded when the click returns.
		while ((siren = shadowOf(app).getNextStartedService()) == null)
			Thread.sleep(10);
		assertEquals(BackgroundService.class.getName(), siren.getComponent().getClassName());
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL); // as the siren does
		// Draining tasks lets the alarm finish: the siren service is stopped and the thanks panel
		// appears.
		Device.waitForTasks();
		assertEquals(BackgroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertLayout(a, a.relative_thanks);
		// The thanks panel stays for three seconds of looper time before the panic panel returns.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertLayout(a, a.linearLayout_panic);
		// The mode saved before the press (silent) is put back, overriding the normal mode set in
		// between.
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
	}

	@Test
	public void panicMessageWithoutAddressOrNumbers() throws Exception {
		PreferenceHelper.setTermsAndCondition(app, true);
		// "12-34" has only 4 digits, so no slot is valid.
		PreferenceHelper.setEmrgncyNo3(app, "12-34\nShort");
		PanicButtonScreen a = launch();
		a.panicButtonPressed(null);
		assertEquals("No Emeregncy Numbers added", ShadowToast.getTextOfLatestToast());
		assertLayout(a, a.linearLayout_panic);
		// No notification is raised when no number is valid.
		assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());

		feature(3, false);
		Device.offline();
		a = ready();
		a.panicButtonPressed(null);
		// Offline, the message carries a map URL built from the fix instead of an address.
		assertEquals("9820012345: I am in trouble,I am at  http://maps.google.com/maps?q=19.076,72.8777", Device.sms.get(0));

		Device.sms.clear();
		Device.fix(null, null);
		a.panicButtonPressed(null);
		// Without any fix, the place becomes "Unknown Location".
		assertEquals("9820012345: I am in trouble,I am at  Unknown Location", Device.sms.get(0));

		Device.sms.clear();
		// Switch 2 off: no SMS is sent at all.
		feature(2, false);
		a.panicButtonPressed(null);
		assertTrue(Device.sms.isEmpty());
		// Drains the remaining work before the test ends.
		Device.waitForTasks();
	}

	@Test
	public void stopSirenShowsThanksThenIdle() throws Exception {
		feature(3, false);
		PanicButtonScreen a = ready();
		a.panicButtonPressed(null);
		a.findViewById(R.id.button_stop).performClick();
		// Stop shows the thanks panel at once and stops the siren service.
		assertLayout(a, a.relative_thanks);
		assertEquals(BackgroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertLayout(a, a.linearLayout_panic);
		// Once the background work drains, the idle layout must stay in place.
		Device.waitForTasks();
		assertLayout(a, a.linearLayout_panic);
	}

	@Test
	public void ringsTheNumbersInTurn() throws Exception {
		PanicButtonScreen a = ready();
		a.panicButtonPressed(null);
		// With switch 3 on, the first valid number, slot 1, is called.
		Device.waitForTasks();
		Intent call = nextActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:9820012345", call.getDataString());

		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// Going off-hook moves on to the next valid number; slot 2 is passed over because it holds
		// none.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("tel:+91 98200 54321", nextActivity().getDataString());

		PreferenceHelper.setLine(app, 1);
		launched.pause().stop().destroy();
		// After the screen is destroyed, a further off-hook change must start no call.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(nextActivity());
	}

	@Test
	public void menuSharesAndOpensSettings() {
		PanicButtonScreen a = ready();
		// Builds the options menu into a RoboMenu, so its items can be clicked.
		a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, new RoboMenu(a));
		shadowOf(a).clickMenuItem(R.id.share);
		Intent chooser = nextActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The share text carries the app's package name.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("com.dorderen.panicalert"));

		shadowOf(a).clickMenuItem(R.id.settings);
		assertEquals(SettingsScreen.class.getName(), nextActivity().getComponent().getClassName());
		// Opening settings leaves the main screen running.
		assertFalse(a.isFinishing());
	}

	@Test
	public void settingsButtonOpensSettings() {
		PanicButtonScreen a = ready();
		a.findViewById(R.id.button_settings).performClick();
		assertEquals(SettingsScreen.class.getName(), nextActivity().getComponent().getClassName());
	}
}
