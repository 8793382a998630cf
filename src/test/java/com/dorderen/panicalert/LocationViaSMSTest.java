/*
 * Tests LocationViaSMSActivity, which takes a cell description in the "KEY" extra as {radio type,
 * MNC, MCC, LAC, cell id} and shows a trouble message built from it. A local server process is
 * started once per class and polled on port 80 until it accepts connections. open builds the
 * activity through resume and then drains tasks, so the shown text is final when it returns.
 */
package com.dorderen.panicalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.AsyncTask;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.Socket;
import java.util.concurrent.CountDownLatch;

/** Runs against the location-API stand-in in stubs/location-api, which this test starts. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.Geo.class)
public class LocationViaSMSTest {
	static Process locationApi;

	@BeforeClass
	public static void startLocationApi() throws Exception {
		locationApi = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"stubs/location-api/LocationApiServer.java").inheritIO().start();
		// Polls up to 300 times at 100 ms each, about 30 seconds in all.
		for (int i = 0; i < 300; i++) {
			try (Socket s = new Socket("127.0.0.1", 80)) {
				// A successful connect means the server is up; try-with-resources closes the probe
				// socket at once.
				return;
			} catch (java.io.IOException notYet) {
				Thread.sleep(100);
			}
		}
	}

	@AfterClass
	public static void stopLocationApi() {
		locationApi.destroy();
	}

	@Before
	public void setUp() {
		Device.reset();
	}

	LocationViaSMSActivity open(String... key) throws Exception {
		LocationViaSMSActivity a = Robolectric.buildActivity(LocationViaSMSActivity.class, new Intent().putExtra("KEY", key)).setup().get();
		Device.waitForTasks();
		return a;
	}

	@Test
	public void leavingWhileFetchingClosesTheDialog() throws Exception {
		CountDownLatch fetching = new CountDownLatch(1);
		// Holds the serial AsyncTask executor until the latch opens, so the activity's lookup
		// stays queued while the activity is torn down.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> { try { fetching.await(); } catch (InterruptedException e) {} });
		LocationViaSMSActivity a = Robolectric.buildActivity(LocationViaSMSActivity.class,
				new Intent().putExtra("KEY", new String[] { "gsm", "20", "404", "1234", "5678" })).setup().pause().stop().destroy().get();
		// Read before the latch is released: the dialog must already be gone when a mid-fetch
		// activity is destroyed.
		boolean showing = a.pdialg.isShowing();
		fetching.countDown();
		// Lets the held-back fetch run to completion after the activity has been destroyed.
		Device.waitForTasks();
		assertFalse(showing);
	}

	@Test
	public void cellTowerBecomesTheTroubleMessage() throws Exception {
		Device.address("Marine Drive, Mumbai");
		LocationViaSMSActivity a = open("gsm", "20", "404", "1234", "5678");
		assertEquals("I am in trouble, I am at Marine Drive, Mumbai", a.textView.getText().toString());
		assertFalse(a.pdialg.isShowing());
	}

	@Test
	public void shortAddressOfflineAndTooFewEntries() throws Exception {
		Device.address("Fort");
		// An address as short as "Fort" is not used; the message falls back to the coordinates.
		assertEquals("I am in trouble, I am at 19.0760,72.8777", open("gsm", "20", "404", "1234", "5678").textView.getText().toString());

		Device.offline();
		// Offline, the message lists the raw cell fields, cell id first, instead of a place.
		assertEquals("I am at Cell Tower id-5678,LAC - 1234,MNC - 20,MCC - 404,RAT- gsm",
				open("gsm", "20", "404", "1234", "5678").textView.getText().toString());

		// With only four entries the message stays empty.
		assertTrue(open("gsm", "20", "404", "1234").textView.getText().toString().isEmpty());
	}
}
