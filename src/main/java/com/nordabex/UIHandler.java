/*
 * Handler subclass that carries a settable Context and defines HIT_WEBSERVICE, the what code
 * AsyncTaskForTowerToLoc uses when posting its result.
 */
package com.nordabex;

import android.content.Context;
import android.os.Handler;

public class UIHandler extends Handler{
	public static final int HIT_WEBSERVICE = 100;
	Context applicationContext ;
	
	public void setApplicationContext(Context applicationContext) {
		this.applicationContext = applicationContext;
	}
	public Context getApplicationContext() {
		return applicationContext;
	}

}
