/*
 * Initializes the shared BLE manager with the application context at process start.
 */
package com.dalvaza;

import android.app.Application;

import com.dalvilia.BLEManager;

public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        BLEManager.init(this);
    }
}
