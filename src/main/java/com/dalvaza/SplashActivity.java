/*
 * Shows a splash screen while trying to reconnect to one of the known devices, then always opens
 * the main screen. If the fine-location permission is granted, a worker thread builds a candidate
 * list: connected devices first, the last successfully connected device at the very front, at most
 * three entries. It then starts the first connection attempt on the UI thread. The registered
 * listener either opens the main screen on success or moves on to the next candidate after each
 * 3-second timeout. Without permission or candidates, the main screen opens after one second.
 */
package com.dalvaza;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import com.dalvilia.BLEManager;
import com.dalvilia.MainUtil;

import java.util.Iterator;
import java.util.List;

public class SplashActivity extends Activity {

    //所需权限
    public static final String[] NEED_PERMISSIONS = new String[]{
            //精准定位
            Manifest.permission.ACCESS_FINE_LOCATION,
    };
    private BLEManager mBLEManager;
    private SharedPreferences sp;
    /**
     * The remaining candidate devices. The worker thread takes the first attempt from it and
     * connectTimeout takes each later one.
     */
    private Iterator<BluetoothDevice> devices;
    /**
     * The start time of the current connection attempt, which connectOk uses to keep the splash
     * visible briefly.
     */
    private long connectStartTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //已在前台的任务被重新带到前台时，直接关闭
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }

        setContentView(R.layout.activity_splash);
        mBLEManager = BLEManager.getInstance();
        // If the BLE layer is already set up, there is no need to connect, so the main screen
        // opens straight away.
        if (mBLEManager.isAllInit()) {
            startActivity(new Intent(SplashActivity.this, MainActivity.class));
            finish();
            return;
        }
        // The listener must be registered before any connect call so that connectOk and
        // connectTimeout reach this activity; onDestroy removes it.
        mBLEManager.addListener(mBTManagerListener);
        new Thread() {
            @Override
            public void run() {
                boolean isHave = false;
                if (hasPermissionsGranted(NEED_PERMISSIONS)) {
                    //有权限
                    List<BluetoothDevice> settingsDevices = mBLEManager.getSettingsOurDevices();
                    System.out.println("step0:" + settingsDevices.size());
                    // Moves each connected device to the front. Adding at 0 shifts the original
                    // entry to i + 1, which is then removed, and the loop goes on to the next
                    // unvisited entry. For [A, B, C] with B connected, i = 1 gives [B, A, B, C]
                    // and then [B, A, C].
                    for (int i = 0; i < settingsDevices.size(); i++) {
                        if (mBLEManager.isDeviceConnect(settingsDevices.get(i))) {
                            //已连接的设备放在settingsDevices 最上
                            settingsDevices.add(0, settingsDevices.get(i));
                            settingsDevices.remove(i + 1);//因为add 到第一个，所以需要 remove 掉后面的
                        }
                    }
                    System.out.println("step1:" + settingsDevices.size());
                    //先取出之前连接成功的传感器mac
                    String lastConnectedMac = MainUtil.getDeviceParamsString(SplashActivity.this, "connectedDevices", "lastConnectDevice");
                    //根据mac，排序
                    if (lastConnectedMac != null && lastConnectedMac.length() > 0) {
                        for (int i = 0; i < settingsDevices.size(); i++) {
                            if (settingsDevices.get(i).getAddress().equals(lastConnectedMac)) {
                                //第0位保存上次连接成功的的设备
                                settingsDevices.add(0, settingsDevices.get(i));
                                settingsDevices.remove(i + 1);//因为add 到第一个，所以需要 remove 掉后面的
                                break;
                            }
                        }
                    }

                    System.out.println("step2:" + settingsDevices.size());

                    //只取前三个
                    for (int i = 3; i < settingsDevices.size(); i++) {
                        if (settingsDevices.size() > 3) {
                            settingsDevices.remove(3);
                            i--;
                        }
                    }
                    System.out.println("step3:" + settingsDevices.size());

                    devices = settingsDevices.iterator();
                    if (devices.hasNext()) {
                        connectStartTime = System.currentTimeMillis();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                System.out.println("step31:" + connectStartTime);
                                // Each attempt times out after 3 seconds, which leads to
                                // connectTimeout.
                                mBLEManager.connect(devices.next(), SplashActivity.this, 3 * 1000);
                            }
                        });
                        isHave = true;
                    }
                }
                // Reached without permission or with an empty candidate list: the splash stays for
                // one second, then the main screen opens.
                if(!isHave){
                    System.out.println("step1");
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    startActivity(new Intent(SplashActivity.this, MainActivity.class));
                    finish();
                }
            }
        }.start();
    }

    private BLEManager.BTManagerListener mBTManagerListener = new BLEManager.BTManagerListener() {
        @Override
        public void scanResultForSystemConnected(BluetoothDevice device) {

        }

        @Override
        public void scanResult(ScanResult result) {
        }

        @Override
        public void connectOk(BluetoothDevice device) {
            System.out.println("step4 connectOk");
            // A connection that succeeds in under one second is followed by a full one-second
            // sleep, not just the remainder.
            if (System.currentTimeMillis() - connectStartTime < 1000) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            startActivity(new Intent(SplashActivity.this, MainActivity.class));
            finish();
        }

        @Override
        public void connectTimeout(BluetoothDevice device) {
            System.out.println("splash timeout:" + devices.hasNext());
            // Tries the next of the at most three candidates; when none is left, the main screen
            // opens anyway.
            if (devices.hasNext()) {
                connectStartTime = System.currentTimeMillis();
                mBLEManager.connect(devices.next(), SplashActivity.this, 3 * 1000);
            } else {

                startActivity(new Intent(SplashActivity.this, MainActivity.class));
                finish();
            }
        }

        @Override
        public void disconnect() {

        }

        @Override
        public void onWriteEnd(byte[] message) {

        }

        @Override
        public void removeDevice(BluetoothDevice device) {

        }

        @Override
        public void getWriteResult(byte[] mess) {

        }


    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mBLEManager != null)
            mBLEManager.removeListener(mBTManagerListener);
    }

    private boolean hasPermissionsGranted(String[] permissions) {
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

}
