/*
 * Runs the main settings screen for a connected Bluetooth device and keeps its labels in step with
 * the device and with per-device values stored through MainUtil under the connected MAC. In
 * onResume it registers a manager listener and a status listener, redraws from the stored values,
 * and, when the link is fully set up, asks for a firmware update check and the live device status.
 * Status callbacks turn device values into labels, store them under the title text of the matching
 * row, and post the label to the screen. Tapping a setting row opens a radio-list dialog that
 * sends the chosen packet and stores the choice. onCreate also posts an app-version query that can
 * show a prompt. Both listeners are removed in onPause, so callbacks reach this screen only
 * between onResume and onPause.
 */
package com.dalvaza;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvaza.util.NetworkUtil;
import com.dalvilia.BLECheckStatus;
import com.dalvilia.BLEManager;
import com.dalvilia.BLEOperationList;
import com.dalvilia.BLESendPacket;
import com.dalvilia.CRC16;
import com.dalvilia.MainUtil;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks for every setting row itself, except the firmware text, which has its own click
 * handler.
 */
public class MainActivity extends Activity implements View.OnClickListener {

    /**
     * Sent as the dbg_mod field in both the firmware query and the app-version query.
     */
    public static final String DEBUG = "0";
    /**
     * Set once in onCreate from the singleton, so it is ready before onResume registers the
     * listener on it.
     */
    private BLEManager mBLEManager;

    private RelativeLayout rl_v_blesettings_mode;
    private RelativeLayout rl_v_blesettings_electric;
    private RelativeLayout rl_v_blesettings_speed;

    private RelativeLayout rl_v_blesettings_exchange;
    private RelativeLayout rl_v_blesettings_calibration;
    private RelativeLayout rl_v_blesettings_control;
    private RelativeLayout rl_v_blesettings_devicename;

    private TextView tv_v_blesettings_devicename;
    private TextView tv_v_blesettings_version;
    private TextView tv_blesettings_hasnewversion;
    private TextView tv_v_blesettings_modenow;
    private TextView tv_v_blesettings_electricnow;
    private TextView tv_v_blesettings_speednow;
    private TextView tv_v_blesettings_exchangenow;
    private RelativeLayout rl_main_conncetble;
    private TextView tv_main_connect,tv_main_glpro;
    private ImageView iv_main_connect;
    private LinearLayout detailView;

    /**
     * onClick compares the shown mode text with this exact string and opens no mode dialog when
     * they match.
     */
    private final String MODE_NONE = "模式不可用";

    /**
     * Positions match MODE_VALUE_LIST and the integer that getMode receives. For example, mode 2
     * shows "GL", and picking row 2 sends WORKMODE_GL. getMode indexes this array directly, so a
     * reported mode must be in the range 0 to 5.
     */
    private final String[] MODE_SHOW_LIST = {"PF","HL","GL","FPV","FL","VERTICAL"};

    /**
     * Built in onCreate, once string resources can be read. The order slow, middle, fast lines up
     * with ELECTRIC_VALUE_LIST and SPEED_VALUE_LIST.
     */
    private String[] SPEED_SHOW_LIST ;
    /**
     * Each entry is a whole byte[][] packet set. When row i is chosen in showChangeDetail, entry i
     * goes to BLESendPacket.sendWithoutResult.
     */
    private final byte[][][] ELECTRIC_VALUE_LIST = {BLEOperationList.MOTOR_SPEED_SLOW, BLEOperationList.MOTOR_SPEED_NORMAL, BLEOperationList.MOTOR_SPEED_HIGH};
    private final byte[][][] SPEED_VALUE_LIST = {BLEOperationList.PAD_SPEED_SLOW, BLEOperationList.PAD_SPEED_NORMAL, BLEOperationList.PAD_SPEED_HIGH};

    /**
     * Forward and reverse labels, filled in onCreate. Their positions line up with
     * EXCHANGE_VALUE_LIST.
     */
    private String[] EXCHANGE_SHOW_LIST;
    private final byte[][][] EXCHANGE_VALUE_LIST = {BLEOperationList.EXCHANGE_ZHENG, BLEOperationList.EXCHANGE_FAN};
    /**
     * Parallel to MODE_SHOW_LIST, index for index.
     */
    private final byte[][][] MODE_VALUE_LIST = {BLEOperationList.WORKMODE_PF,BLEOperationList.WORKMODE_HL,BLEOperationList.WORKMODE_GL,BLEOperationList.WORKMODE_FPV,
            BLEOperationList.WORKMODE_FL,BLEOperationList.WORKMODE_VERTICAL};
    /**
     * show() first draws the stored values. When the link is fully set up, the update check runs,
     * then getStatus() asks the device for live values, and the status callbacks overwrite the
     * stored labels as answers arrive.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so callbacks never touch these views while the
        // screen is paused.
        BLECheckStatus.getInstance().addStatusListener(statusListener);
        mBLEManager.addListener(listener);
        show();
        if(mBLEManager.isAllInit()){
            checkUpdate();
        }
        if(mBLEManager.isAllInit()){
            // Answers come back through statusListener. Its callbacks post their view changes with
            // runOnUiThread.
            BLECheckStatus.getInstance().getStatus();
            iv_main_connect.setImageResource(R.drawable.main_connected);
            tv_main_connect.setTextColor(Color.parseColor("#20bf64"));
            tv_main_connect.setText(R.string.mainpage_connected);
        }else{
            iv_main_connect.setImageResource(R.drawable.main_notconnect);
            tv_main_connect.setTextColor(Color.parseColor("#3b3b3b"));
            tv_main_connect.setText(R.string.bt_notconnect);
        }
    }


    /**
     * The label arrays must be built before any status callback or dialog reads them. The
     * app-version query runs once per creation, not on each resume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        SPEED_SHOW_LIST = new String[]{getResources().getString(R.string.slow), getResources().getString(R.string.middle), getResources().getString(R.string.fast)};
        EXCHANGE_SHOW_LIST = new String[]{getResources().getString(R.string.forward), getResources().getString(R.string.reverse)};
        mBLEManager = BLEManager.getInstance();
        initView();
        appUpdateNetwork();
        // Computes a CRC over a fixed frame and prints its hex form. Nothing is sent to the device
        // here.
        System.out.println("SHUTTER_ON_NEW:"+ MainUtil.byte2Hex(CRC16.crc16ToByte(new byte[]{(byte)0xAA, 0x17, 0x04, (byte)0xC5, 0x00, 0x00, 0x00, 0x18, 0x10, 0x02, 0x01, 0x00, 0x03, 0x01, 0x01, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00
        })));
    }

    /**
     * Removes the same two listener objects that onResume added, which keeps the add and remove
     * calls paired.
     */
    @Override
    protected void onPause() {
        super.onPause();
        System.out.println("onPause");
        mBLEManager.removeListener(listener);
        BLECheckStatus.getInstance().removeStatusListener(statusListener);
    }

    /**
     * Binds each row and the status text fields. All rows report to onClick, which tells them
     * apart by view id.
     */
    private void initView() {
        tv_main_glpro = findViewById(R.id.tv_main_glpro);
        tv_main_glpro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, OTAActivity.class));
            }
        });
        rl_v_blesettings_mode = findViewById(R.id.rl_v_blesettings_mode);
        rl_v_blesettings_mode.setOnClickListener(this);
        rl_v_blesettings_electric = findViewById(R.id.rl_v_blesettings_electric);
        rl_v_blesettings_electric.setOnClickListener(this);
        rl_v_blesettings_speed = findViewById(R.id.rl_v_blesettings_speed);
        rl_v_blesettings_speed.setOnClickListener(this);
        rl_v_blesettings_exchange = findViewById(R.id.rl_v_blesettings_exchange);
        rl_v_blesettings_exchange.setOnClickListener(this);
        rl_v_blesettings_calibration = findViewById(R.id.rl_v_blesettings_calibration);
        rl_v_blesettings_calibration.setOnClickListener(this);
        rl_v_blesettings_control = findViewById(R.id.rl_v_blesettings_control);
        rl_v_blesettings_control.setOnClickListener(this);
        rl_v_blesettings_devicename = findViewById(R.id.rl_v_blesettings_devicename);
        rl_v_blesettings_devicename.setOnClickListener(this);

        tv_v_blesettings_devicename = findViewById(R.id.tv_v_blesettings_devicename);
        tv_v_blesettings_version = findViewById(R.id.tv_v_blesettings_version);
        tv_blesettings_hasnewversion = findViewById(R.id.tv_blesettings_hasnewversion);
        tv_v_blesettings_modenow = findViewById(R.id.tv_v_blesettings_modenow);
        tv_v_blesettings_electricnow = findViewById(R.id.tv_v_blesettings_electricnow);
        tv_v_blesettings_speednow = findViewById(R.id.tv_v_blesettings_speednow);
        tv_v_blesettings_exchangenow = findViewById(R.id.tv_v_blesettings_exchangenow);

        rl_main_conncetble = findViewById(R.id.rl_main_conncetble);
        rl_main_conncetble.setOnClickListener(this);
        tv_main_connect = findViewById(R.id.tv_main_connect);
        iv_main_connect = findViewById(R.id.iv_main_connect);
        // Not kept in a field, because onClick identifies this row only by its id.
        findViewById(R.id.rl_v_blesettings_deadzone).setOnClickListener(this);
        ((TextView)findViewById(R.id.tv_main_appversion)).setText("APP V"+"1.4.2"+" ( "+"R"+" )");

    }

    /**
     * Reads the connected MAC and name from the manager, then fills the labels from the values
     * stored for that MAC. A status query started in onResume may replace these labels later.
     */
    public void show() {
        String mac = BLEManager.getInstance().getConnectedMac();
        String name = BLEManager.getInstance().getConnectedname();
        System.out.println("show:"+name);
        tv_v_blesettings_devicename.setText(name);
        int v_ble = MainUtil.getDeviceParamsInt(this,mac, "versionBle");

        int v_a = MainUtil.getDeviceParamsInt(this,mac, "versionA");
        int v_b = MainUtil.getDeviceParamsInt(this,mac, "versionB");
        // The shown version is the sum of three stored numbers. For example, 10, 20 and 30 show
        // "60", and a sum of 0 shows an empty string.
        int v = v_ble+v_a+v_b;
        System.out.println("BLE:"+v_ble+",A:"+v_a+",B:"+v_b+",v:"+v);
        tv_v_blesettings_version.setText(v==0?"":v+"");
        // The storage key is the text of the row's child at index 1. statusListener and
        // showChangeDetail write under that same key, so that child's position in the layout must
        // not change.
        tv_v_blesettings_modenow.setText(MainUtil.getDeviceParamsString(this,mac, ((TextView) rl_v_blesettings_mode.getChildAt(1)).getText().toString()));
        tv_v_blesettings_electricnow.setText(MainUtil.getDeviceParamsString(this,mac, ((TextView) rl_v_blesettings_electric.getChildAt(1)).getText().toString()));
        tv_v_blesettings_speednow.setText(MainUtil.getDeviceParamsString(this,mac, ((TextView) rl_v_blesettings_speed.getChildAt(1)).getText().toString()));
        tv_v_blesettings_exchangenow.setText(MainUtil.getDeviceParamsString(this,mac, ((TextView) rl_v_blesettings_exchange.getChildAt(1)).getText().toString()));

        // Cleared on every redraw. The firmware check sets it again only when the server reports a
        // higher version.
        tv_blesettings_hasnewversion.setText("");

    }


    /**
     * Only disconnect acts. The other callbacks are left empty on this screen.
     */
    private BLEManager.BTManagerListener listener = new BLEManager.BTManagerListener(){
        @Override
        public void scanResult(ScanResult result) {

        }

        @Override
        public void getWriteResult(byte[] result) {

        }

        @Override
        public void connectOk(BluetoothDevice device) {

        }

        @Override
        public void disconnect() {
            // The callback may arrive off the main thread, so the redraw and the link indicator
            // are posted to the UI thread. It uses the same connected and not-connected styling as
            // onResume.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    show();
                    if(mBLEManager.isAllInit()){
                        iv_main_connect.setImageResource(R.drawable.main_connected);
                        tv_main_connect.setTextColor(Color.parseColor("#20bf64"));
                        tv_main_connect.setText(R.string.mainpage_connected);
                    }else{
                        iv_main_connect.setImageResource(R.drawable.main_notconnect);
                        tv_main_connect.setTextColor(Color.parseColor("#3b3b3b"));
                        tv_main_connect.setText(R.string.bt_notconnect);
                    }
                }
            });
        }

        @Override
        public void connectTimeout(BluetoothDevice blueDevice) {

        }

        @Override
        public void scanResultForSystemConnected(BluetoothDevice device) {

        }

        @Override
        public void removeDevice(BluetoothDevice device) {

        }

        @Override
        public void onWriteEnd(byte[] end) {

        }
    };

    /**
     * Each callback maps a device value to a label, stores it for the connected MAC under the row
     * title so that show() and showChangeDetail can read it, and then posts the label to its text
     * field.
     */
    private BLECheckStatus.StatusListener statusListener = new BLECheckStatus.StatusListener() {
        @Override
        public void getName(final String name) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tv_v_blesettings_devicename.setText(name);
                }
            });
        }

        @Override
        public void getMode(int mode) {
            final String tvShow = MODE_SHOW_LIST[mode];
            // The store runs on the callback thread, before the UI update is posted. A later
            // show() reads it back through the same key.
            MainUtil.setDeviceParam(MainActivity.this,mBLEManager.getConnectedMac(), ((TextView) rl_v_blesettings_mode.getChildAt(1)).getText()
                    .toString(), tvShow);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tv_v_blesettings_modenow.setText(tvShow);
                }
            });
        }

        @Override
        public void getExchange(int exchange) {
            final String tvShow;
            // Only EXCHANGE_ZHENG maps to the first exchange label; every other value, including 0,
            // shows the second.
            if (exchange == BLECheckStatus.EXCHANGE_ZHENG) {
                tvShow = EXCHANGE_SHOW_LIST[0];
            } else {
                tvShow = EXCHANGE_SHOW_LIST[1];
            }
            MainUtil.setDeviceParam(MainActivity.this,mBLEManager.getConnectedMac(), ((TextView) rl_v_blesettings_exchange.getChildAt(1)).getText()
                    .toString(), tvShow);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tv_v_blesettings_exchangenow.setText(tvShow);
                }
            });

        }

        @Override
        public void getCHValue(float value) {
            // Stored under a fixed key, not a row title. Nothing on this screen shows this value.
            MainUtil.setDeviceParam(MainActivity.this,mBLEManager.getConnectedMac(),"hcvalue",value);
        }

        @Override
        public void getPadSpeed(int speed) {
            final String tvShow;
            // Slow and normal show slow and middle. Every other value falls through to fast.
            if (speed == BLECheckStatus.PAD_SPEED_SLOW) {
                tvShow = SPEED_SHOW_LIST[0];
            } else if (speed == BLECheckStatus.PAD_SPEED_NORMAL) {
                tvShow = SPEED_SHOW_LIST[1];
            } else {
                tvShow = SPEED_SHOW_LIST[2];
            }
            MainUtil.setDeviceParam(MainActivity.this,mBLEManager.getConnectedMac(), ((TextView) rl_v_blesettings_speed.getChildAt(1)).getText()
                    .toString(), tvShow);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tv_v_blesettings_speednow.setText(tvShow);
                }
            });

        }

        @Override
        public void getMotor(int motor) {
            final String tvShow;
            // Slow and normal show slow and middle. Every other value, including 0, shows fast.
            if (motor == BLECheckStatus.MOTOR_SPEED_SLOW) {
                tvShow = SPEED_SHOW_LIST[0];
            } else if (motor == BLECheckStatus.MOTOR_SPEED_NORMAL) {
                tvShow = SPEED_SHOW_LIST[1];
            } else {
                tvShow = SPEED_SHOW_LIST[2];
            }
            MainUtil.setDeviceParam(MainActivity.this,mBLEManager.getConnectedMac(), ((TextView) rl_v_blesettings_electric.getChildAt(1)).getText()
                    .toString(), tvShow);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tv_v_blesettings_electricnow.setText(tvShow);
                }
            });

        }
    };
    /**
     * Calibration, control and dead-zone check the connection here. The electric, speed, exchange
     * and mode rows are checked inside showChangeDetail. The device-name and connect rows open
     * without any check.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_v_blesettings_mode:
                String mode = tv_v_blesettings_modenow.getText().toString();
                if(!mode.equals(MODE_NONE)){
                    showChangeDetail(((TextView) rl_v_blesettings_mode.getChildAt(1)).getText()
                            .toString(), MODE_SHOW_LIST,MODE_VALUE_LIST);
                }
                break;
            case R.id.rl_main_conncetble:
                startActivity(new Intent(MainActivity.this, BLESerachActivity.class));
                break;
            case R.id.rl_v_blesettings_electric:
                showChangeDetail(((TextView) rl_v_blesettings_electric.getChildAt(1)).getText()
                        .toString(), SPEED_SHOW_LIST, ELECTRIC_VALUE_LIST);
                break;
            case R.id.rl_v_blesettings_speed:
                showChangeDetail(((TextView) rl_v_blesettings_speed.getChildAt(1)).getText()
                        .toString(), SPEED_SHOW_LIST, SPEED_VALUE_LIST);
                break;
            case R.id.rl_v_blesettings_exchange:
                showChangeDetail(((TextView) rl_v_blesettings_exchange.getChildAt(1)).getText()
                        .toString(), EXCHANGE_SHOW_LIST, EXCHANGE_VALUE_LIST);
                break;
            case R.id.rl_v_blesettings_calibration:
                if (!mBLEManager.isAllInit()) {
                    showConnectBTDialog();
                    // Returns at once, so the target screen is never started without a connection.
                    return;
                }
                startActivity(new Intent(MainActivity.this, CalibrationActivity.class));
                break;
            case R.id.rl_v_blesettings_control:
                if (!mBLEManager.isAllInit()) {
                    showConnectBTDialog();
                    return;
                }
                startActivity(new Intent(MainActivity.this, ControlGOPROActivity.class));
                break;
            case R.id.rl_v_blesettings_deadzone:
                if (!mBLEManager.isAllInit()) {
                    showConnectBTDialog();
                    return;
                }
                startActivity(new Intent(this, DeadZoneActivity.class));
                break;
            case R.id.rl_v_blesettings_devicename:
                startActivity(new Intent(MainActivity.this, ChangeBTNameActivity.class));
                break;
        }

    }

    /**
     * 电池、摇杆、模式、转向修改界面
     */
        private void showChangeDetail(final String title, final String[] params, final byte[][][] valueList) {
        // With no full connection, only the connect prompt is shown and no dialog is built.
        if (!mBLEManager.isAllInit()) {
            showConnectBTDialog();
            return;
        }
        AlertDialog dialogInfo = new AlertDialog.Builder(MainActivity.this).setTitle(title)
                .create();
        // Converts 40 dp to pixels with rounding. At density 2.0 this gives 80.5, which becomes
        // 80, so each row is 80 px tall, the margins are 40 px, and the radio icon is 40 by 40 px.
        int padding_px = (int) (40 * MainActivity.this.getResources().getDisplayMetrics().density + 0.5f);
        // Kept in a field because the row click handler walks its children. Each call replaces it
        // with the newest dialog's list.
        detailView = new LinearLayout(MainActivity.this);
        detailView.setOrientation(LinearLayout.VERTICAL);
        detailView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        detailView.setPadding(0, padding_px / 2, 0, padding_px / 2);
        LayoutParams divider_params = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
        divider_params.setMargins(padding_px / 2, 0, padding_px / 2, 0);
        // Adds one row per label, with the name TextView as child 0 and the radio ImageView as
        // child 1. Row i stands for params[i] and valueList[i], so the two arrays must be the same
        // length when valueList is not null.
        for (int i = 0; i < params.length; i++) {
            RelativeLayout layout = new RelativeLayout(MainActivity.this);
            LayoutParams layout_params = new LayoutParams(LayoutParams.MATCH_PARENT, padding_px);
            layout.setLayoutParams(layout_params);
            RelativeLayout.LayoutParams text_params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            text_params.setMargins(padding_px / 2, 0, 0, 0);
            text_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            text_params.addRule(RelativeLayout.CENTER_VERTICAL);
            TextView name = new TextView(MainActivity.this);
            name.setLayoutParams(text_params);
            name.setText(params[i]);
            name.setTextSize(15);
            name.setTextColor(Color.parseColor("#333333"));
            // Only an exact match of night-yes together with the normal UI type turns the text
            // white. A night mode with a different type value keeps the dark text.
            if(getApplicationContext().getResources().getConfiguration().uiMode == (Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_NORMAL)){
                name.setTextColor(Color.parseColor("#ffffff"));
            }
            RelativeLayout.LayoutParams image_params = new RelativeLayout.LayoutParams(padding_px / 2, padding_px / 2);
            image_params.setMargins(0, 0, padding_px / 2, 0);
            image_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            image_params.addRule(RelativeLayout.CENTER_VERTICAL);
            ImageView image = new ImageView(MainActivity.this);
            image.setLayoutParams(image_params);
            image.setImageResource(R.drawable.radio_unselect);
            // The stored label for this title. The row whose text equals it starts with a filled
            // radio, and with no match every radio starts empty.
            String sharedPref = MainUtil.getDeviceParamsString(this,mBLEManager.getConnectedMac(), title);
            if (sharedPref.equals(params[i])) {
                image.setImageResource(R.drawable.radio_select);
            }
            layout.addView(name);
            layout.addView(image);
            // Clears every radio, then, for the tapped row, fills its radio, sends its packet,
            // stores its label and updates the matching current-value field. The dialog stays open
            // after a choice.
            layout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // This i shadows the outer loop variable. Because rows were added in order,
                    // the child index here equals the index into params and valueList.
                    for (int i = 0; i < detailView.getChildCount(); i++) {
                        ImageView select_image = (ImageView) ((RelativeLayout) detailView.getChildAt(i)).getChildAt(1);
                        select_image.setImageResource(R.drawable.radio_unselect);
                        if (detailView.getChildAt(i).equals(v)) {
                            ImageView image = (ImageView) ((RelativeLayout) detailView.getChildAt(i)).getChildAt(1);
                            image.setImageResource(R.drawable.radio_select);
                            // With no value list the choice is only stored and shown, and no
                            // packet is sent.
                            if (null != valueList) {
                                BLESendPacket.getInstance().sendWithoutResult(valueList[i]);
                            }
                            MainUtil.setDeviceParam(MainActivity.this,mBLEManager.getConnectedMac(), title, params[i]);
                            // The dialog title decides which current-value field to update. It
                            // matches the row whose title text equals it.
                            if (title.equals(((TextView) rl_v_blesettings_electric.getChildAt(1)).getText()
                                    .toString())) {
                                tv_v_blesettings_electricnow.setText(params[i]);
                            } else if (title.equals(((TextView) rl_v_blesettings_speed.getChildAt(1)).getText()
                                    .toString())) {
                                tv_v_blesettings_speednow.setText(params[i]);
                            } else if (title.equals(((TextView) rl_v_blesettings_exchange.getChildAt(1)).getText()
                                    .toString())) {
                                tv_v_blesettings_exchangenow.setText(params[i]);
                            } else if (title.equals(((TextView) rl_v_blesettings_mode.getChildAt(1)).getText()
                                    .toString())) {
                                tv_v_blesettings_modenow.setText(params[i]);
                            }
                        }
                    }
                }
            });
            detailView.addView(layout);
        }
        dialogInfo.setView(detailView);
        dialogInfo.show();

    }

    private void showConnectBTDialog() {
        // The positive button opens the device search screen. Cancel has an empty handler, so it
        // only closes the dialog.
        AlertDialog bt_dialog = new AlertDialog.Builder(MainActivity.this).setMessage(R.string.bt_notconnect)
                .setPositiveButton(R.string.bt_notconnect_connect, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        startActivity(new Intent(MainActivity.this,BLESerachActivity.class));
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {

                    }
                }).create();
        bt_dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        bt_dialog.show();
    }


    /**
     * 服务器上的固件版本升级
     */
    private void checkUpdate() {
        // Reads the stored versions and serial for the connected MAC. If any boot version, either
        // of the two app versions, or their sum is 0, it returns before any network request.
        String mac = mBLEManager.getConnectedMac();
        int v_ble = MainUtil.getDeviceParamsInt(this,mac, "versionBle");
        int v_a = MainUtil.getDeviceParamsInt(this,mac, "versionA");
        int v_b = MainUtil.getDeviceParamsInt(this,mac, "versionB");
        int v = v_ble+v_a+v_b;
        String sn = MainUtil.getDeviceParamsString(this,mBLEManager.getConnectedMac(), "serial");
        System.out.println("versionBle");
        int v_boot_ble = MainUtil.getDeviceParamsInt(this,mac, "versionBootBle");
        int v_boot_a = MainUtil.getDeviceParamsInt(this,mac, "versionBootA");
        if(v_boot_ble==0 || v_boot_a==0){
            System.out.println("version boot error");
            return;
        }
        if(v_ble==0 || v_a==0 || v==0){
            System.out.println("version error");
            return;
        }
        updateNetwork(v, sn, v_a, v_boot_a, v_ble, v_boot_ble);

    }

    /**
     * Builds the firmware query as JSON and passes it as one string under the ONLYSENDWITHOUTKEYS
     * key. It then POSTs it through NetworkUtil and handles the reply in the load listener.
     */
    private void updateNetwork(final int version, String sn, int v_a, int v_boot_a, int v_ble, int v_boot_ble) {
        NetworkUtil networkUtil = new NetworkUtil();
        HashMap<String, Object> params = new HashMap<>();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("q", "new_rom");
            jsonObject.put("dbg_mod", DEBUG);
            jsonObject.put("hw_sn", sn);
            jsonObject.put("hw_ver", version);
            jsonObject.put("imu_b", v_boot_a);
            jsonObject.put("imu_a", v_a);
            jsonObject.put("ble_b", v_boot_ble);
            jsonObject.put("ble_a", v_ble);
            jsonObject.put("app_id", 61);
            // Drops the dots from the version text, so "1.4.2" becomes 142.
            jsonObject.put("app_ver", Integer.parseInt("1.4.2".replace(".","")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        params.put("ONLYSENDWITHOUTKEYS", jsonObject.toString());
        networkUtil.setOnDataLoadListener(new NetworkUtil.OnDataLoadListener() {
            @Override
            public void getData(JSONObject jsonObject, String ret, boolean isOK) {
                System.out.println("update:"+jsonObject);
                if(isOK){
                    try{
                        System.out.println("data:"+jsonObject.toString());
                        // Takes "ver" from the first entry of "ls" and compares it with the summed
                        // version. For example, "75" against 60 marks a new version, while "60"
                        // clears the notice. Any parse error falls into the empty catch and leaves
                        // the labels unchanged.
                        String serverGprVersion = jsonObject.getJSONArray("ls").getJSONObject(0).getString("ver");
                        if(Integer.parseInt(serverGprVersion)>version){
                            // Stores a new-version flag for this MAC, separate from the labels
                            // shown here.
                            MainUtil.setDeviceParam(getApplicationContext(),mBLEManager.getConnectedMac(), "hasNewVersion","1");
                            tv_blesettings_hasnewversion.setText(R.string.new_firmversion);
                            tv_main_glpro.setText(R.string.view_newversion);
                        }else{
                            tv_blesettings_hasnewversion.setText("");
                            tv_main_glpro.setText(R.string.mainpage_ota);
                        }
                    }catch (Exception e){
                    }
                }
            }
        });
        networkUtil.setParams(NetworkUtil.HTTPPOST_NETWORK, "https://update.example/q2.php", NetworkUtil.JSON, params);
        networkUtil.execute();
    }

    /**
     * Sent as app_id in the app-version query. The firmware query sends the number 61 instead.
     */
    private static final String appid = "com.dalvaza061";
    private void appUpdateNetwork(){
        // The ignore button stores 1 under this key, named after the app version. That choice
        // silences the prompt only for version 1.4.2.
        if(MainUtil.getDeviceParamsInt(this,"newversion-notip","1.4.2") == 1){
            return;
        }
        NetworkUtil networkUtil = new NetworkUtil();
        HashMap<String, Object> params = new HashMap<>();
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("q", "new_app");
            jsonObject.put("dbg_mod", DEBUG);
            jsonObject.put("app_id", appid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        params.put("ONLYSENDWITHOUTKEYS", jsonObject.toString());
        networkUtil.setOnDataLoadListener(new NetworkUtil.OnDataLoadListener() {
            @Override
            public void getData(JSONObject jsonObject, String ret, boolean isOK) {
                System.out.println("update:"+jsonObject);
                if(isOK){
                    try{
                        System.out.println("data:"+jsonObject.toString());
                        // Reads the version from the first entry of "ls". A missing field or a
                        // number that does not parse lands in the catch, which only prints a
                        // message.
                        JSONArray ls = jsonObject.getJSONArray("ls");
                        JSONObject app = ls.getJSONObject(0);
                        int serverAPP = Integer.parseInt(app.getString("ver"));
                        if(isNewVersion(serverAPP)){
                            AlertDialog dialog = new AlertDialog.Builder(MainActivity.this).setMessage(R.string.newappversion_alert)
                                    .setPositiveButton(R.string.newversion_alert_ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface arg0, int arg1) {
                                        }
                                    }).setNegativeButton(R.string.newversion_alert_ignore, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface arg0, int arg1) {
                                            // Saves the ignore choice that appUpdateNetwork checks
                                            // before sending any request.
                                            MainUtil.setDeviceParam(MainActivity.this,"newversion-notip", "1.4.2",1);
                                        }
                                    }).create();
                            // The window is marked not focusable before show(), the same way as
                            // the connect prompt.
                            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                            dialog.show();
                        }
                    }catch (Exception e){
                        System.out.println("获取新版本失败，请重试");
                    }
                }else{
                    System.out.println("网络故障,"+ret);
                }
            }
        });
        networkUtil.setParams(NetworkUtil.HTTPPOST_NETWORK, "https://update.example/q2.php", NetworkUtil.JSON, params);
        networkUtil.execute();
    }

    /**
     * Compares the server number with the local version with its dots removed. For example, 143 is
     * greater than 142 and returns true, while 142 returns false.
     */
    private boolean isNewVersion(int serverAPP){
        int localAPP = Integer.parseInt("1.4.2".replace(".",""));
        return serverAPP > localAPP;
    }
}
