package com.tallalix.wpsdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import com.tallalix.workphone.services.IWosService;
import com.tallalix.wpsdk.io.WosSocketFactory;
import com.tallalix.wpsdk.util.AppUtils;

import java.net.Socket;

public class Application extends android.app.Application {

	static {
		try {
			System.loadLibrary("io");
			if(Build.VERSION.SDK_INT < 16 && Build.VERSION.SDK_INT >= 14) {		// for Android 4.0
				System.loadLibrary("database40");
			} else if(Build.VERSION.SDK_INT < 18 && Build.VERSION.SDK_INT >= 16) { // for Android 4.1/4.2
				System.loadLibrary("database4142");
			} else if(Build.VERSION.SDK_INT ==18) { 							// for Android 4.3
				System.loadLibrary("database443");
			} else if(Build.VERSION.SDK_INT > 18) {  							// for Android 4.4 and above version
				System.loadLibrary("database44");
			}
			System.loadLibrary("wpsdk");
			// Wait for the service binding, then check the license and configure networking
			new Thread(new Runnable() {
				@Override
				public void run() {
					while (true) {
						try {
							if (mService != null) {
								if (mService.isAppAllowed(mPackageName)
										&& mService
												.isSDKValid("v1.4-10-xxxxxx")) {
									Log.e("Application",
											"app allowed and SDK valid");
								} else {
									Log.e("Application",
											"app not allowed or SDK invalid");
									try {
									    mContext.unbindService(mConnection);
										System.exit(0);
									} catch (Throwable throwable) {
										throwable.printStackTrace();
										System.exit(0);
									}
								}
            					if (mService.isEnterprise()) {
            						Socket.setSocketImplFactory(new WosSocketFactory());
            					} else {
            						Log.e("Application", "personal");
            					}
								isOnTablet = mService.isTablet();
								break;
							} else {
								Thread.sleep(1000);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		AppUtils.setPackageName(getPackageName().toString());

		AppUtils.setExternalStoragePath(Environment.getExternalStorageDirectory().getAbsolutePath());

		Intent serviceIntent = new Intent();
		serviceIntent.setAction("com.tallalix.workphone.services.WosService");
		bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
		mPackageName = getPackageName();
		mContext = getApplicationContext();
	}

	@Override
	public void onTerminate() {
		unbindService(mConnection);
        super.onTerminate();
	}

	public boolean isOnTablet() {
		return isOnTablet;
	}

	private static IWosService mService;
	private static String mPackageName;
	private static Context mContext;
	private static boolean isOnTablet = false;
	private static ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			mService = IWosService.Stub.asInterface(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			mService = null;
		}
	};
}
