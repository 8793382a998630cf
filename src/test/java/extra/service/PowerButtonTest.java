/*
 * Robolectric tests for the power button panic flow. Screen off and on broadcasts count as
 * presses. Three quick presses are expected to text the location to the saved number, post a
 * notification, start the siren and strobe services, then stop both and put the ringer back to its
 * earlier mode. The Device Geo and Sms shadows stand in for location and outgoing texts, and setUp
 * clears them before each test. Every test shares two helpers: press sends alternating screen
 * broadcasts, and nextService pops Robolectric's record of started or stopped services.
 */
package extra.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;

import com.dorderen.panicalert.Device;
import com.nordabex.BackgroundService;
import com.oblatix.preferencehelper.BackGroundService;
import com.oblatix.preferencehelper.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Device.Geo.class, Device.Sms.class })
public class PowerButtonTest {
	Application app;
	AudioManager audio;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		Device.reset();
		// The saved value is a number and a name separated by a newline. The SMS assertions expect
		// only the part before the newline, 9820012345, as the recipient.
		PreferenceHelper.setEmrgncyNo1(app, "9820012345\nAsha");
	}

	void press(int times) {
		for (int i = 0; i < times; i++) {
			// Even steps send screen off and odd steps send screen on, so press(3) sends off, on,
			// off. Each broadcast is delivered by idling the looper before the next one is sent,
			// and no fake time passes between them.
			app.sendBroadcast(new Intent(i % 2 == 0 ? Intent.ACTION_SCREEN_OFF : Intent.ACTION_SCREEN_ON));
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	String nextService(boolean started) {
		Intent i = started ? shadowOf(app).getNextStartedService() : shadowOf(app).getNextStoppedService();
		// Returns null when no entry is left. Each call consumes one entry, so repeated calls read
		// the record in order.
		return i == null ? null : i.getComponent().getClassName();
	}

	@Test
	public void bootStartsTheServiceAndArmsTheAlarm() throws Exception {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(PowerButtonService.class.getName(), nextService(true));
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		assertEquals(MyBroadcastreceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

		// Sending the pending intent by hand stands in for the alarm going off, and it must start
		// the service again.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(PowerButtonService.class.getName(), nextService(true));
	}

	@Test
	public void threeQuickPressesRaiseTheAlarm() throws Exception {
		Device.fix(19.0760, 72.8777);
		Device.address("Marine Drive, Mumbai");
		audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		// Only onCreate runs. The presses below are expected to work without any start command.
		ServiceController<PowerButtonService> service = Robolectric.buildService(PowerButtonService.class).create();
		press(3);
		assertEquals("[9820012345: I am in trouble,I am at  Marine Drive, Mumbai]", Device.sms.toString());
		assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size() > 0);
		String siren;
		// The siren start is not yet recorded right after the presses, so this loop polls every 10
		// ms. If the siren never starts, the loop never ends.
		while ((siren = nextService(true)) == null)
			Thread.sleep(10);
		assertEquals(BackgroundService.class.getName(), siren);
		// The siren's own code does not run here, so the ringer is raised by hand. This lets the
		// later check show that the ringer is put back to silent.
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL); // as the siren does
		Device.waitForTasks();
		assertEquals(StrobeLightConfig.class.getName(), nextService(true));
		assertEquals(BackgroundService.class.getName(), nextService(false));
		assertEquals(StrobeLightConfig.class.getName(), nextService(false));
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());

		Device.sms.clear();
		// With no address lookup, the message falls back to a maps link built from the fix, where
		// 19.0760 prints as 19.076. With no fix at all, the message says Unknown Location.
		Device.offline();
		press(3);
		Device.fix(null, null);
		press(3);
		assertEquals("[9820012345: I am in trouble,I am at  http://maps.google.com/maps?q=19.076,72.8777, "
				+ "9820012345: I am in trouble,I am at  Unknown Location]", Device.sms.toString());
		Device.waitForTasks();

		// After destroy, presses must send nothing. The count stays at the two texts from the
		// offline round and the no-fix round.
		service.destroy();
		press(3);
		assertEquals(2, Device.sms.size());
	}

	@Test
	public void slowPressesAndFalseAlarmsRaiseNothing() throws Exception {
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		shadowOf(sensors).addSensor(proximity);
		Robolectric.buildService(PowerButtonService.class).create();
		press(2);
		// Two presses are followed by a 3.1 s gap. The count is expected to lapse, so the single
		// press after the gap is not counted as a third.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
		press(1);
		// Without this event, the press before it and the two presses after it would make three
		// quick presses. The near reading (0) is expected to stop them from raising the alarm.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[] { 0 }).build());
		press(2);
		assertTrue(Device.sms.isEmpty());
		assertNull(nextService(true));
	}

	@Test
	public void sirenPlaysLoudUntilStopped() {
		// Every source reports a length of 1000 ms and no preparation delay, so the player can
		// prepare and start without real audio.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		ServiceController<BackgroundService> siren = Robolectric.buildService(BackgroundService.class).create().startCommand(0, 1);
		// Read by reflection from the field named player, so renaming that field breaks this test.
		MediaPlayer player = ReflectionHelpers.getField(siren.get(), "player");
		assertTrue(player.isPlaying() && player.isLooping());
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		siren.destroy();
		// END is the state that MediaPlayer enters after release, so destroy must release the
		// player.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}

	@SuppressWarnings("deprecation")
	@Test
	public void strobeFlashesUntilStopped() {
		ServiceController<StrobeLightConfig> strobe = Robolectric.buildService(StrobeLightConfig.class).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		Camera camera = strobe.get().camera;
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
		// Each FLASH_INTERVAL of fake time flips the torch, so the sequence is on, off, then on
		// again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(StrobeLightConfig.FLASH_INTERVAL));
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(StrobeLightConfig.FLASH_INTERVAL));
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
		strobe.destroy();
		// Destroy must leave the torch off.
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
	}

	@Test
	public void toastReceiverToastsThePress() {
		// The broadcast is addressed by component to the BackGroundService class, and that class
		// is expected to show the toast.
		app.sendBroadcast(new Intent(app, BackGroundService.class));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("power button clicked", ShadowToast.getTextOfLatestToast());
	}
}
