/*
 * Scans for Bluetooth LE peripherals that advertise manufacturer data under one company
 * identifier, lists them as tappable rows, and starts a connection when a row is tapped. Startup
 * runs from onCreate through checkPermission; once location permission is held, init registers a
 * listener with the shared BLEManager and then either asks the system to enable Bluetooth or
 * starts a timed scan after layout. bleScanWithTimes runs a background countdown thread that ticks
 * scanCount once per second, and onPause or the first matching scan result cuts it short by
 * zeroing the count. scanResults maps addresses to devices and is shared by the listener callbacks
 * and the row click handler, which reads each row's hidden address text.
 */
package com.dalvaza;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.dalvaza.customview.BLEConnectAnimImageView;
import com.dalvaza.customview.BLEWaveViewManager;
import com.dalvilia.BLEManager;
import com.dalvilia.MainUtil;

import java.util.HashMap;

public class BLESerachActivity extends Activity implements OnClickListener {
    /**
     * Key passed to getManufacturerSpecificData; only advertisements carrying non-empty data under
     * this key are listed.
     */
    private static final int DEVICE_MANUFACTURE = 0x534B;
    /**
     * Checked before any scan; onRequestPermissionsResult treats the request as granted only when
     * the result count matches this array's length and every entry was granted.
     */
    public static final String[] NEED_PERMISSIONS = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    private final int MULTI_CLICK_INTERVAL = 1000;
    private final String PERMISSION_TIP = "GL PRO权限申请\n自Android6开始，使用蓝牙扫描需要位置权限";
    public static final int REQUEST_PERMISSIONS = 1;
    /**
     * Shares the value 1 with REQUEST_PERMISSIONS without clashing, because enable results come
     * through onActivityResult and permission results through onRequestPermissionsResult.
     */
    private final int REQUEST_ENABLE_BT = 1;// 蓝牙接口广播隐式意图启动请求码
    /**
     * Holds the countdown thread of the latest scan so the back button and back text can interrupt
     * its sleep.
     */
    private Thread scanThread;
    /**
     * Keyed by MAC address; serves as the dedupe set for both scan callbacks, as the source of the
     * device passed to connect, and as the emptiness test in showTip.
     */
    private HashMap<String, BluetoothDevice> scanResults = new HashMap<String, BluetoothDevice>();
    /**
     * Set true only by onActivityResult after the user enables Bluetooth; init does not set it, so
     * when the adapter was already on, a tap on the Bluetooth icon goes to openBLE.
     */
    private boolean bleOk = false;
    /**
     * Volatile because the countdown thread clears it while the UI thread reads it in the icon
     * click handler.
     */
    private volatile boolean scaning = false;
    /**
     * Seconds left in the current scan; the loop runs only while the value is between 1 and 15, so
     * writing 0 from another thread ends the scan after the current one-second sleep.
     */
    private volatile int scanCount = 15;

    private BLEManager mBLEManager;
    private ImageView iv_blesearch_wave1;
    private ImageView iv_blesearch_wave2;
    private BLEWaveViewManager waveViewManager;
    private ImageView iv_blesearch_bt;
    private LinearLayout ll_blesearch_devices;
    private TextView tv_blesearch_showtime;
    private TextView tv_blesearch_back;
    private BLEConnectAnimImageView connectImage;

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the foreground ends the countdown after its current sleep; nothing restarts the
        // scan on resume.
        scanCount = 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blesearch);
        initView();
        // When permission is not yet held, init runs later from onRequestPermissionsResult
        // instead.
        checkPermission();
    }

    private void initView() {
        iv_blesearch_wave1 = findViewById(R.id.iv_blesearch_wave1);
        iv_blesearch_wave2 = findViewById(R.id.iv_blesearch_wave2);
        waveViewManager = new BLEWaveViewManager(this, iv_blesearch_wave1, iv_blesearch_wave2);
        iv_blesearch_bt = findViewById(R.id.iv_blesearch_bt);
        iv_blesearch_bt.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Without permission the tap is ignored; no new permission request is made here.
                if (!hasPermissionsGranted(NEED_PERMISSIONS)) {
                    return;
                }
                if (bleOk == false) {
                    openBLE();
                } else {
                    if (scaning == false) {
                        bleScanWithTimes();
                    }
                }

            }
        });
        tv_blesearch_showtime = findViewById(R.id.tv_blesearch_showtime);
        ll_blesearch_devices = findViewById(R.id.ll_blesearch_devices);
        tv_blesearch_back = findViewById(R.id.tv_blesearch_back);
        tv_blesearch_back.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Interrupting wakes the countdown thread from its current sleep early.
                finish();
                if (scanThread != null && scanThread.isAlive()) {
                    scanThread.interrupt();
                }
            }
        });
    }

    private void init() {
        System.out.println("init");
        mBLEManager = BLEManager.getInstance();
        // 获取上次所连接的设备
        BluetoothDevice bluetoothDevice = mBLEManager.getConnectedDevice();
        // A previously connected device is listed first with the connected icon and recorded in
        // scanResults, so later scan callbacks for the same address do not add a second row.
        if (bluetoothDevice != null) {
            tv_blesearch_back.setText(R.string.complete);
            String name = bluetoothDevice.getName();
            System.out.println("------name:" + name);
            addDeviceView(name, bluetoothDevice.getAddress(), true);
            scanResults.put(bluetoothDevice.getAddress(), bluetoothDevice);
        }
        // Registered before any scan starts so the first results reach the listener; onDestroy
        // removes it.
        mBLEManager.addListener(mBTManagerListener);
        if (mBLEManager.BTAdapterOk() == false) {
            openBLE();
        } else {
            // Polling runs on a worker thread so the UI thread stays free to lay out; the sleep
            // comes before the width check, so the scan starts at least 500 ms later.
            new Thread() {
                @Override
                public void run() {
                    // 等待界面布局完成后再开始扫描
                    do {
                        try {
                            sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } while (iv_blesearch_bt.getWidth() <= 0);
                    bleScanWithTimes();
                }
            }.start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        bleScanStop();
        if (mBLEManager != null)
            mBLEManager.removeListener(mBTManagerListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the enable-Bluetooth request is handled here; unlike init, no layout wait precedes
        // this scan.
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == RESULT_OK) {
                // 说明打开了蓝牙
                bleOk = true;
                bleScanWithTimes();
            } else if (resultCode == RESULT_CANCELED) {
                // 用户拒绝打开蓝牙接口
                bleOk = false;
            }
        }
    }

    /**
     * 打开蓝牙接口
     */
    private void openBLE() {
        Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableBTIntent, REQUEST_ENABLE_BT);
    }

    /**
     * Synchronized together with the scaning check so that the UI click and the layout-wait thread
     * cannot both start a countdown.
     */
    private synchronized void bleScanWithTimes() {
        if (scaning) {
            return;
        }
        // Set before the thread starts, so a second call right after this one returns above.
        scaning = true;
        // Restored to the full 15 seconds on each run, since onPause or a scan result may have
        // left it at 0.
        scanCount = 15;
        waveViewManager.startWaveAnimation();
        scanThread = new Thread() {
            public void run() {
                // This body runs on the worker thread, so every view change is posted through
                // runOnUiThread.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        tv_blesearch_showtime.setVisibility(View.VISIBLE);
                    }
                });
                mBLEManager.startBTScan();
                while (scanCount > 0 && scanCount <= 15) {
                    // Captured as a final local because the Runnable runs later, when scanCount
                    // may already have changed; with 15 the label reads "( 15s )", then "( 14s )"
                    // a second later.
                    final int showCount = scanCount;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tv_blesearch_showtime.setText(getResources().getString(R.string.btscan_search) + "( " + showCount + "s )");
                        }
                    });
                    try {
                        sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Decrements even when the sleep was interrupted, so an interrupt shortens
                    // only the current second.
                    scanCount--;
                }
                // Cleanup and the tip come before the flag is cleared, so a new scan can begin
                // only after the old one has stopped.
                bleScanStop();
                showTip();
                scaning = false;
            }
        };
        scanThread.start();

    }

    private void bleScanStop() {
        waveViewManager.stopWaveAnimation();
        // Posted to the UI thread because bleScanStop is called from the countdown thread as well
        // as from onDestroy and row clicks.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                tv_blesearch_showtime.setVisibility(View.GONE);
            }
        });
        // mBLEManager stays null until init runs, which needs the location permission.
        if (mBLEManager != null)
            mBLEManager.stopBTScan();
    }

    private void showTip() {
        // The alert appears only when no device was recorded and the list holds at most one child,
        // and not once the screen is closing.
        if (!isFinishing() && scanResults.size() == 0 && ll_blesearch_devices.getChildCount() <= 1) {
            // Runs on the countdown thread after the scan ends; only the dialog, which touches
            // views, is built on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String string = getResources().getString(R.string.scanfail_alert);
                    // The OK handler is empty, so the button only dismisses the dialog.
                    new AlertDialog.Builder(BLESerachActivity.this).setMessage(string).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).create().show();
                }
            });
        }
    }

    /**
     * Builds one device row whose children are, in order, name, status icon, divider and hidden
     * address; onClick reads the icon at index 1 and the address at index 3, so this order must be
     * kept.
     */
    private void addDeviceView(final String name, final String mac, final boolean connect) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                RelativeLayout rl = new RelativeLayout(BLESerachActivity.this);
                LinearLayout.LayoutParams paramsrl = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.FILL_PARENT, 120);
                rl.setLayoutParams(paramsrl);
                rl.setGravity(Gravity.CENTER);
                RelativeLayout.LayoutParams paramsNameTV = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                paramsNameTV.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                paramsNameTV.addRule(RelativeLayout.CENTER_VERTICAL);
                TextView tvName = new TextView(BLESerachActivity.this);
                tvName.setLayoutParams(paramsNameTV);
                tvName.setText(name);
                tvName.setTextSize(20);
                tvName.setTextColor(Color.parseColor("#3b3b3b"));
                RelativeLayout.LayoutParams paramsIV = new RelativeLayout.LayoutParams(80, 80);
                paramsIV.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                paramsIV.addRule(RelativeLayout.CENTER_VERTICAL);
                BLEConnectAnimImageView iv = new BLEConnectAnimImageView(BLESerachActivity.this);
                iv.setLayoutParams(paramsIV);
                if(connect){
                	iv.setImageResource(R.drawable.blesearch_connectok);
                	// connectImage names the single icon that the connect callbacks later animate
                	// and update.
                	connectImage= iv;
                }else{
                	iv.setImageResource(R.drawable.blesearch_connect);
                }
                RelativeLayout.LayoutParams paramsLine = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1);
                paramsLine.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                View view = new View(BLESerachActivity.this);
                view.setLayoutParams(paramsLine);
                view.setBackgroundColor(Color.parseColor("#cccccc"));
                // 隐藏的地址文本，点击时按索引 3 读取
                TextView tv_mac = new TextView(BLESerachActivity.this);
                tv_mac.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                tv_mac.setText(mac);
                tv_mac.setVisibility(View.INVISIBLE);
                rl.addView(tvName);
                rl.addView(iv);
                rl.addView(view);
                rl.addView(tv_mac);
                // The activity itself handles row taps through its onClick.
                rl.setOnClickListener(BLESerachActivity.this);
                ll_blesearch_devices.addView(rl);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only device rows register this listener, so the cast holds.
        RelativeLayout rl = (RelativeLayout) v;
        TextView tv = (TextView) rl.getChildAt(3);
        // getChildAt returns null when the row has fewer than four children, and the address then
        // falls back to an empty string.
        String mac = (tv == null) ? "" : tv.getText().toString();
        // Passes the tapped address to MainUtil.setDeviceParam under the key "mac" before any
        // connection attempt.
        MainUtil.setDeviceParam(this, mac, "mac", mac);
        System.out.println("onClick mac:" + mac);
        if (mac.length() >= 0) {
            // Tapping an address BLEManager already reports as connected starts no new connection;
            // the scan is still stopped below.
            if(!mBLEManager.isConnect(mac)){
            	// The previously tracked icon is reset to the unconnected image, so only one row
            	// animates at a time.
            	if(connectImage != null){
    				connectImage.stopAnim();
    				connectImage.setImageResource(R.drawable.blesearch_connect);
    			}
            	connectImage= (BLEConnectAnimImageView)rl.getChildAt(1);
            	// The device comes from scanResults, filled by init or the scan callbacks, under
            	// the address read from the row.
            	mBLEManager.connect(scanResults.get(mac), this);
            	connectImage.startAnim();
            }
        }
        // Any row tap stops the radio scan and wave; the countdown thread still runs to zero and
        // then calls bleScanStop and showTip itself.
        bleScanStop();
    }

    /**
     * Registered in init and removed in onDestroy; only the scan and connect callbacks act, while
     * the rest are left empty.
     */
    private BLEManager.BTManagerListener mBTManagerListener = new BLEManager.BTManagerListener() {

        @Override
        public void disconnect() {

        }

        @Override
        public void scanResult(ScanResult result) {
            System.out.println("onScanResult:" + result.toString());
            /********************************************************************
             *   	flase为本程序扫描到的设备
             */
            String mac = result.getDevice().getAddress();
            System.out.println("mac1:" + mac);
            // Repeated advertisements from an address already recorded are ignored, so each device
            // gets one row.
            if (!scanResults.containsKey(mac)) {
                ScanRecord scanRecord = result.getScanRecord();
                byte[] bs = scanRecord.getManufacturerSpecificData(DEVICE_MANUFACTURE);
                if (bs != null && bs.length > 0) {
                    System.out.println("my mac:" + mac);
                    scanResults.put(mac, result.getDevice());
                    String deviceName = result.getDevice().getName();
                    // Devices without a name are shown by their address.
                    deviceName = (deviceName == null) ? mac : deviceName;
                    addDeviceView(deviceName, mac, false);
                    // The first matching device ends the countdown after the current second; other
                    // devices found within that second are still added.
                    scanCount = 0;
                }
            }
        }

        @Override
        public void scanResultForSystemConnected(BluetoothDevice device) {
            // 刚连接的设备多次扫到， 添加一次即可
            String mac = device.getAddress();
            System.out.println("mac2:" + mac);
            if (!scanResults.containsKey(mac)) {
                scanResults.put(mac, device);
                String deviceName = device.getName();
                // isAllInit is evaluated first, and getConnectedDevice is called only when it
                // returns true; a match shows the connected icon and makes this row's icon
                // connectImage.
                if(mBLEManager.isAllInit() && mBLEManager.getConnectedDevice().getAddress().equals(mac)){
                	addDeviceView(deviceName, mac, true);
                }else{
                	addDeviceView(deviceName, mac, false);
                }
            }
        }

        @Override
        public void connectOk(BluetoothDevice device) {
            // The animation is stopped on a worker thread, while the image swap and the "complete"
            // back text are posted to the UI thread; connectImage was set by onClick or
            // addDeviceView.
            new Thread() {
                @Override
                public void run() {
                	if(connectImage.isAnim()){
    					connectImage.stopAnim();
    				}
                    BLESerachActivity.this.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            connectImage.setImageResource(R.drawable.blesearch_connectok);
                            tv_blesearch_back.setText(R.string.complete);
                        }
                    });

                }
            }.start();

        }

		@Override
		public void connectTimeout(BluetoothDevice device) {
			// On timeout the icon returns to the unconnected image, the back text is reset, and an
			// alert with a dismiss-only OK button is shown.
			new Thread() {
                @Override
                public void run() {
                	if(connectImage.isAnim()){
    					connectImage.stopAnim();
    				}
                    BLESerachActivity.this.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            connectImage.setImageResource(R.drawable.blesearch_connect);
                            tv_blesearch_back.setText(R.string.btscan_back);
                            String string = getResources().getString(R.string.btscan_timeout_alert);
                            new AlertDialog.Builder(BLESerachActivity.this).setMessage(string).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).create().show();
                        }
                    });

                }
            }.start();
		}

        @Override
        public void getWriteResult(byte[] buffer) {

        }

        @Override
        public void onWriteEnd(byte[] data) {

        }

		@Override
		public void removeDevice(BluetoothDevice device) {
			
		}
    };

    /******************************
     * for Android 6.0权限获取
     *************************/

    private void checkPermission() {
        // init runs here only when permission is already held; otherwise the request result
        // decides.
        if (!hasPermissionsGranted(NEED_PERMISSIONS)) {
            requestLocationPermissions();
        } else {
            init();
        }
    }

    /**
     * Returns false at the first permission that is not granted, and true for an empty array.
     */
    private boolean hasPermissionsGranted(String[] permissions) {
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(this, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private void requestLocationPermissions() {
        // The explanatory dialog is shown only when the system reports that a rationale is due;
        // Cancel does nothing, so init stays unrun.
        if (shouldShowRequestPermissionRationale(NEED_PERMISSIONS)) {
            new AlertDialog.Builder(this)
                    .setMessage(PERMISSION_TIP)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(BLESerachActivity.this, NEED_PERMISSIONS, REQUEST_PERMISSIONS);
                        }
                    }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            }).create().show();
        } else {
            ActivityCompat.requestPermissions(this, NEED_PERMISSIONS, REQUEST_PERMISSIONS);
        }
    }

    /**
     * True when any listed permission needs a rationale.
     */
    private boolean shouldShowRequestPermissionRationale(String[] permissions) {
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (REQUEST_PERMISSIONS == requestCode) {
            // A result whose length differs from NEED_PERMISSIONS, such as an empty array from an
            // interrupted request, is ignored and init does not run.
            if (grantResults.length == NEED_PERMISSIONS.length) {
                boolean isPermissionGranted = true;
                for (int grantResult : grantResults) {
                    // &= keeps the flag false once any single result is a denial.
                    isPermissionGranted &= grantResult == PackageManager.PERMISSION_GRANTED;
                }
                if (isPermissionGranted) {
                    init();
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onBackPressed() {
        // Interrupts the countdown's current sleep before the default back handling finishes the
        // activity.
        if (scanThread != null && scanThread.isAlive()) {
            scanThread.interrupt();
        }
        super.onBackPressed();
    }

}
