/*
 * Blinks the camera flash while the service runs. The first start opens the camera, starts a
 * preview and posts a self-rescheduling Runnable on the Handler, which flips the torch mode on
 * each tick. The camera field marks the running state. onDestroy removes the Runnable before
 * releasing the camera, so no later tick touches a released camera.
 */
package extra.service;

import android.app.Service;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Handler;
import android.os.IBinder;

/**
 * The strobe light: while started it switches the camera torch on and off every FLASH_INTERVAL
 * ms. Stopping the service turns the torch off and releases the camera.
 */
@SuppressWarnings("deprecation")
public class StrobeLightConfig extends Service {
	/**
	 * Milliseconds per toggle, so one full on-and-off blink takes 200 ms.
	 */
	public static final long FLASH_INTERVAL = 100;
	Camera camera;
	boolean torchOn = false;
	final Handler handler = new Handler();
	final Runnable strobe = new Runnable() {
		@Override
		public void run() {
			setTorch(!torchOn);
			handler.postDelayed(this, FLASH_INTERVAL);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (camera == null) {
			camera = Camera.open();
			camera.startPreview();
			handler.post(strobe);
		}
		return START_NOT_STICKY;
	}

	private void setTorch(boolean on) {
		Camera.Parameters parameters = camera.getParameters();
		parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
		camera.setParameters(parameters);
		torchOn = on;
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(strobe);
		if (camera != null) {
			setTorch(false);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onDestroy();
	}
}
