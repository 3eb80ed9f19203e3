/*
 * Loads native libraries when the class is initialized, binds to a remote service in onCreate, and
 * starts a background thread that waits for that binding. Once the service is connected, the
 * thread checks whether this package and SDK are allowed and exits the process if not. In
 * enterprise mode it then installs a custom socket factory, records whether the device is a
 * tablet, and stops. Static fields carry state between the two: onCreate and the connection
 * callback fill them, and the thread reads them.
 */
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

/**
 * Application.
 */
public class Application extends android.app.Application
{
    // Service object
    private static IWosService mService;
    /**
     * Set in onCreate and read by the polling thread when it asks the service whether this app is
     * allowed.
     */
    private static String mPackageName;
    // Context
    private static Context mContext;
    // if the app on tablet
    private static boolean isOnTablet = false;
    /**
     * Runs once, before onCreate. An exception while loading a library skips everything after it,
     * including starting the polling thread.
     */
    static
    {
        try
        {
            System.loadLibrary("io");

            // load the database library matching the platform version
            if (Build.VERSION.SDK_INT < 16 && Build.VERSION.SDK_INT >= 14)
            {
                // Levels 14–15 load this variant, 16–17 the next, 18 the next, and above 18 the
                // last; below 14 no database library is loaded.
                System.loadLibrary("database40");
            }
            else if (Build.VERSION.SDK_INT < 18 && Build.VERSION.SDK_INT >= 16)
            {
                System.loadLibrary("database4142");
            }
            else if (Build.VERSION.SDK_INT == 18)
            {
                System.loadLibrary("database43");
            }
            else if (Build.VERSION.SDK_INT > 18)
            {
            	System.loadLibrary("database44");
            }
            
            //loadlibrary wpsdk
            System.loadLibrary("wpsdk");
            // Polls once a second until mService is non-null, makes one pass of checks, then
            // leaves the loop for good.
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    // wait for the service connection
                    while (true)
                    {
                        // If a service call throws, the exception is printed and the loop retries
                        // at once, because the sleep below is skipped.
                        try
                        {
                            if (mService != null)
                            {
                                // check sdk version and package permissions
                                if (!mService.isAppAllowed(mPackageName)
                                        || !mService.isSDKValid("v1.4-10-xxxxxx"))
                                {
                                    Log.e("Application",
                                            "app not allowed or SDK invalid");
                                    try
                                    {
                                        // Unbinds before exiting the process; if unbinding throws,
                                        // the catch still exits.
                                        mContext.unbindService(mConnection);
                                        System.exit(0);
                                    }
                                    catch (Throwable t)
                                    {
                                        t.printStackTrace();
                                        System.exit(0);
                                    }
                                }
                                else
                                {
                                    Log.e("Application",
                                            "app allowed and SDK valid");
                                }
                                // Route all sockets through WosSocketFactory
                                if (mService.isEnterprise())
                                {
                                    WosSocketFactory factory = new WosSocketFactory();
                                    // The socket factory can be set only once per process, and it
                                    // applies to sockets created after this call.
                                    Socket.setSocketImplFactory(factory);
                                }
                                else
                                {
                                    Log.e("Application", "personal");
                                }

                                // Until this assignment runs, isOnTablet() reports false.
                                isOnTablet = mService.isTablet();
                                
                                break;
                            }
                            Thread.sleep(1000);
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }
                    }
                }
            }).start();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // The polling thread reads mPackageName and mContext only after mService is set, and
        // mService arrives later through the connection callback.
        AppUtils.setPackageName(this.getPackageName().toString());
        AppUtils.setExternalStoragePath(Environment
                .getExternalStorageDirectory().getAbsolutePath());

        Intent intent = new Intent();
        // An action-only intent; BIND_AUTO_CREATE starts the service if it is not already running.
        intent.setAction("com.tallalix.workphone.services.WosService");
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

        mPackageName = this.getPackageName();
        mContext = this.getApplicationContext();
    }

    @Override
    public void onTerminate()
    {
        // Releases the same static connection that onCreate bound.
        unbindService(mConnection);
        super.onTerminate();
    }

    /**
     * A single static connection used by bindService, by onTerminate and by the polling thread's
     * unbind.
     */
    private static ServiceConnection mConnection = new ServiceConnection()
    {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            // Once this is non-null, the polling thread runs its checks on its next pass.
            mService = IWosService.Stub.asInterface(iBinder);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // If the polling thread has already finished, nothing repeats the checks after a
            // reconnect.
            mService = null;

        }

    };
    
    /**
     * Reads the flag that the polling thread sets from the service.
     */
    public boolean isOnTablet()
    {
        return isOnTablet;
    }


}
