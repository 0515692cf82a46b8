/*
 * Runs three IMU calibration modes for the connected BLE device: a flat static calibration, a
 * horizontal angle offset, and a six-face calibration that walks the user through each face.
 * Buttons send command packets through BLESendPacket. The listener, registered in onResume, reads
 * a 16-bit status word from each long write result to finish or advance whichever calibration is
 * active. The flags calibrationStart and calibrationSixStart and the counter step are shared by
 * the click handlers, the listener and onPause. The horizontal value nowValue is kept between -5
 * and 5 and is stored per connected MAC under the key "hcvalue".
 */
package com.dalvaza;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvilia.BLEManager;
import com.dalvilia.BLEOperationList;
import com.dalvilia.BLESendPacket;
import com.dalvilia.MainUtil;

import java.math.BigDecimal;

/**
 * 校准界面
 *
 */
public class CalibrationActivity extends Activity {
    private TextView tv_calibration_back;
    private TextView tv_calibration_start;
    private TextView tv_calibration_starthigh;

    private SeekBar sb_calibration_horizontal;
    private ImageView iv_calibration_hreduce;
    private ImageView iv_calibration_hadd;
    private TextView tv_calibration_hvalue;
    private TextView tv_calibration_hsave;

    private ImageView iv_calibration_high;

    private TextView tv_calibration_static;
    private RelativeLayout rl_calibration_static;
    private TextView tv_calibration_horizontal;
    private RelativeLayout rl_calibration_horizontal;
    private TextView tv_calibration_highlevel;
    private RelativeLayout rl_calibration_highlevel;

    /**
     * Horizontal calibration angle in the range -5 to 5. It is seeded in initView from the stored
     * value and then changed by the slider and the step buttons.
     */
    private float nowValue = 0.0f;
    private BLEManager mBLEManager;

    /**
     * These fades are played when the six-face image is swapped. They are built in onCreate after
     * initView, but they are only used from listener callbacks, which start after onResume.
     */
    private AlphaAnimation dismiss;
    private AlphaAnimation show;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_calibration);
        // Keeps the display on so the screen does not turn off while the user is holding the
        // device through a calibration.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mBLEManager = BLEManager.getInstance();

        initView();

        dismiss = new AlphaAnimation(1, 0);
        dismiss.setDuration(1000);

        show = new AlphaAnimation(0, 1);
        show.setDuration(1000);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is added here and removed in onPause, so status packets are only handled
        // while this screen is in the foreground.
        mBLEManager.addListener(listener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        System.out.println("onPause");
        // The six-face run reaches step 7 only on completion, and calibrationSixStart stays true
        // after that. So step <= 6 picks out a run that is still in progress, and leaving the
        // screen then sends getRebootBytes(2). A run reset by an accelerometer error has the flag
        // cleared and sends nothing.
        if (calibrationSixStart && step <= 6) {
            BLESendPacket.getInstance().sendWithoutResult(BLEOperationList.getRebootBytes(2));
        }
        mBLEManager.removeListener(listener);
    }

    private void initView() {
        //返回
        tv_calibration_back = findViewById(R.id.tv_calibration_back);
        tv_calibration_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //开始平面校准
        tv_calibration_start = findViewById(R.id.tv_calibration_start);
        tv_calibration_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This ignores repeated taps. The flag is cleared only by the listener, once it
                // sees the completion bit.
                if (calibrationStart) {
                    return;
                }
                calibrationStart = true;
                tv_calibration_start.setText(R.string.calibrating);
                // The device's progress for this command is handled in the listener's
                // calibrationStart branch.
                BLESendPacket.getInstance().sendWithoutResult(BLEOperationList.IMU_STATIC_START);
            }
        });

        //开始六面校准
        tv_calibration_starthigh = findViewById(R.id.tv_calibration_starthigh);
        tv_calibration_starthigh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Completion leaves calibrationSixStart set, so after a finished run this button
                // does nothing for the rest of this activity. Only an accelerometer error clears
                // the flag and allows a restart.
                if (calibrationSixStart) {
                    return;
                }
                String notify = getResources().getString(R.string.advanced_calibration_alert);
                new AlertDialog.Builder(CalibrationActivity.this).setMessage(notify).setPositiveButton(R.string.start, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int arg1) {
                        // State changes and the start command happen only on the positive button.
                        // Cancel just closes the dialog.
                        calibrationSixStart = true;
                        tv_calibration_starthigh.setText(R.string.six_calibration_first);
                        BLESendPacket.getInstance().sendWithoutResult(BLEOperationList.IMU_CUBE_START);
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {}
                }).create().show();
            }
        });

        //横着校准滑动条
        sb_calibration_horizontal = findViewById(R.id.sb_calibration_horizontal);
        sb_calibration_horizontal.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                //progress映射到-5到5
                nowValue = (progress - 500) / 100f;
                setShowValueAndSend(false);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        //横着校准减
        iv_calibration_hreduce = findViewById(R.id.iv_calibration_hreduce);
        iv_calibration_hreduce.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap moves the angle by 0.01, clamped at -5. The true argument in the next
                // call moves the slider, which re-enters onProgressChanged. That sends the angle
                // again and replaces nowValue with the value derived from the truncated progress.
                nowValue = nowValue - 0.01f;
                if (nowValue < -5) {
                    nowValue = -5;
                }
                setShowValueAndSend(true);
            }
        });

        //横着校准增
        iv_calibration_hadd = findViewById(R.id.iv_calibration_hadd);
        iv_calibration_hadd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nowValue = nowValue + 0.01f;
                if (nowValue > 5) {
                    nowValue = 5;
                }
                setShowValueAndSend(true);
            }
        });

        //横着校准数值
        tv_calibration_hvalue = findViewById(R.id.tv_calibration_hvalue);
        // Reads the saved angle for the MAC of the currently connected device.
        nowValue = MainUtil.getDeviceParamsFloat(this, mBLEManager.getConnectedMac(), "hcvalue");
        // This shows the raw float text; later changes show a value rounded to two decimals by
        // setShowValueAndSend.
        tv_calibration_hvalue.setText("" + nowValue);
        // This is the inverse of the slider mapping, truncated to an int: 1.5 gives 650. The seek
        // listener is already attached, so a changed progress fires onProgressChanged and sends
        // the angle to the device.
        sb_calibration_horizontal.setProgress((int) ((nowValue + 5) * 100));

        //六面图片
        iv_calibration_high = findViewById(R.id.iv_calibration_high);

        //点击平面校准
        tv_calibration_static = findViewById(R.id.tv_calibration_static);
        rl_calibration_static = findViewById(R.id.rl_calibration_static);
        // Each of the three tab labels colours itself blue and the others grey, then shows only
        // its own panel. These handlers use views assigned further down, which is fine because
        // clicks arrive only after initView has returned.
        tv_calibration_static.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tv_calibration_static.setTextColor(Color.parseColor("#1d98f6"));
                tv_calibration_horizontal.setTextColor(Color.parseColor("#333333"));
                tv_calibration_highlevel.setTextColor(Color.parseColor("#333333"));

                rl_calibration_static.setVisibility(View.VISIBLE);
                rl_calibration_horizontal.setVisibility(View.GONE);
                rl_calibration_highlevel.setVisibility(View.GONE);
            }
        });

        //点击横着校准
        tv_calibration_horizontal = findViewById(R.id.tv_calibration_horizontal);
        rl_calibration_horizontal = findViewById(R.id.rl_calibration_horizontal);
        tv_calibration_horizontal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tv_calibration_static.setTextColor(Color.parseColor("#333333"));
                tv_calibration_horizontal.setTextColor(Color.parseColor("#1d98f6"));
                tv_calibration_highlevel.setTextColor(Color.parseColor("#333333"));

                rl_calibration_static.setVisibility(View.GONE);
                rl_calibration_horizontal.setVisibility(View.VISIBLE);
                rl_calibration_highlevel.setVisibility(View.GONE);
            }
        });

        //点击高级校准
        tv_calibration_highlevel = findViewById(R.id.tv_calibration_highlevel);
        rl_calibration_highlevel = findViewById(R.id.rl_calibration_highlevel);
        tv_calibration_highlevel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tv_calibration_static.setTextColor(Color.parseColor("#333333"));
                tv_calibration_horizontal.setTextColor(Color.parseColor("#333333"));
                tv_calibration_highlevel.setTextColor(Color.parseColor("#1d98f6"));

                rl_calibration_static.setVisibility(View.GONE);
                rl_calibration_horizontal.setVisibility(View.GONE);
                rl_calibration_highlevel.setVisibility(View.VISIBLE);
            }
        });

        //点击横着校准保存
        tv_calibration_hsave = findViewById(R.id.tv_calibration_hsave);
        tv_calibration_hsave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This saves the displayed text, not nowValue, so the stored value is the
                // two-decimal rounded one after any change. On a fresh screen it is the raw float
                // string.
                MainUtil.setDeviceParam(CalibrationActivity.this, mBLEManager.getConnectedMac(),
                        "hcvalue", Float.parseFloat(tv_calibration_hvalue.getText().toString()));
                BLESendPacket.getInstance().sendWithoutResult(BLEOperationList.IMU_HORIZONTAL_SAVE);
                Toast.makeText(CalibrationActivity.this, getResources().getString(R.string.save_completed), Toast.LENGTH_SHORT).show();
            }
        });
    }

    //显示并发送横着校准角度
    private void setShowValueAndSend(boolean moveSlider) {
        // new BigDecimal(float) takes the exact binary value and rounds it half-up to two places.
        // For example, -0.01f (exactly -0.0099999997...) becomes "-0.01", and 1.5f becomes "1.50".
        String nv = new BigDecimal(nowValue).setScale(2, BigDecimal.ROUND_HALF_UP).toString();
        tv_calibration_hvalue.setText(nv);
        if (moveSlider) {
            // The slider passes false because the slider is already in place, and moving it again
            // would only re-enter its own callback.
            sb_calibration_horizontal.setProgress((int) ((nowValue + 5) * 100));
        }
        // The angle goes to the device on every change, not only when the user saves.
        BLESendPacket.getInstance().sendWithoutResult(BLEOperationList.getHCalibrationAngleBytes(nowValue));
    }


    /**
     * Set by the static start button and cleared by the listener on completion.
     */
    private boolean calibrationStart;
    private boolean calibrationSixStart;
    /**
     * The six-face stage, from 1 to 6, showing which face is expected next. It is set to 7 once
     * the run is done, and reset to 1 after an accelerometer error.
     */
    private int step = 1;
    /**
     * Every UI change in this listener goes through runOnUiThread, so it runs on the main thread
     * whichever thread delivers the callback.
     */
    private BLEManager.BTManagerListener listener = new BLEManager.BTManagerListener() {
        @Override
        public void scanResult(ScanResult arg0) {
        }

        @Override
        public void scanResultForSystemConnected(BluetoothDevice obj){
        }

        @Override
        public void removeDevice(BluetoothDevice obj) {
        }

        @Override
        public void getWriteResult(byte[] data) {
            // The static branch wins. While it is active, six-face packets are not examined even
            // if that flag is also set.
            if (calibrationStart) {
                // Only packets longer than 40 bytes carry the status. It is taken from the fourth-
                // and third-to-last bytes as a 16-bit value.
                if (data.length > 40) {
                    byte[] t = {data[data.length - 4], data[data.length - 3]};
                    int i = MainUtil.bytesToInt16(t, 0);
                    if ((i & 0x2000) != 0) { //完成
                        // On completion the same stop command as the six-face run is sent, and the
                        // button text is updated.
                        BLESendPacket.getInstance().sendWithoutResult(BLEOperationList.IMU_CUBE_STOP);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tv_calibration_start.setText(R.string.calibration_completed);
                            }
                        });
                        calibrationStart = false;
                    }
                }
            } else if (calibrationSixStart) {
                if (data.length > 40) {
                    byte[] b = {data[data.length - 4], data[data.length - 3]};
                    int imu_sr = MainUtil.bytesToInt16(b, 0);
                    System.out.println("imu_sr:" + imu_sr + "(" + MainUtil.byte2Hex(b) + ")");
                    // Bits are tested from highest to lowest, so a packet acts only on its highest
                    // recognised bit. Bit 13 is completion, but it counts only at step 6 and is
                    // ignored at earlier steps. Bit 7 signals an accelerometer error, and bit 5 is
                    // deliberately ignored.
                    if ((imu_sr & (1 << 13)) != 0) { //完成
                        if (step == 6) {
                            // Step 7 stops onPause from sending the reboot packet.
                            // calibrationSixStart stays true, which keeps the start button inert.
                            step = 7;
                            BLESendPacket.getInstance().sendWithoutResult(BLEOperationList.IMU_CUBE_STOP);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    tv_calibration_starthigh.setText(R.string.calibration_completed);
                                    // The fade-in is started straight after the fade-out and
                                    // replaces it, so the new image appears by fading in.
                                    iv_calibration_high.startAnimation(dismiss);
                                    iv_calibration_high.setImageResource(R.drawable.sixok);
                                    iv_calibration_high.startAnimation(show);
                                }
                            });
                        }
                    } else if ((imu_sr & (1 << 7)) != 0) { //加速度计校准错误
                        // The error stops the run and resets both step and the flag. A new run can
                        // then be started, and onPause will not send the reboot packet.
                        BLESendPacket.getInstance().sendWithoutResult(BLEOperationList.IMU_CUBE_STOP);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tv_calibration_starthigh.setText("加速计校准错误");
                            }
                        });
                        step = 1;
                        calibrationSixStart = false;
                    } else if ((imu_sr & (1 << 5)) != 0) {
                        //该状态不处理
                    } else if ((imu_sr & (1 << 4)) != 0) {
                        // Bits 4 down to 0 each confirm one face: bit n advances the run only when
                        // step equals n + 1, setting it to n + 2 and showing the next prompt and
                        // image. For example, bit 4 at step 5 gives step 6 and image six6. A
                        // repeated packet for an already-passed face changes nothing.
                        if (step == 5) {
                            step = 6;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    tv_calibration_starthigh.setText(R.string.six_calibration_sixth);
                                    iv_calibration_high.startAnimation(dismiss);
                                    iv_calibration_high.setImageResource(R.drawable.six6);
                                    iv_calibration_high.startAnimation(show);
                                }
                            });
                        }
                    } else if ((imu_sr & (1 << 3)) != 0) {
                        if (step == 4) {
                            step = 5;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    tv_calibration_starthigh.setText(R.string.six_calibration_fifth);
                                    iv_calibration_high.startAnimation(dismiss);
                                    iv_calibration_high.setImageResource(R.drawable.six5);
                                    iv_calibration_high.startAnimation(show);
                                }
                            });
                        }
                    } else if ((imu_sr & (1 << 2)) != 0) {
                        if (step == 3) {
                            step = 4;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    tv_calibration_starthigh.setText(R.string.six_calibration_fourth);
                                    iv_calibration_high.startAnimation(dismiss);
                                    iv_calibration_high.setImageResource(R.drawable.six4);
                                    iv_calibration_high.startAnimation(show);
                                }
                            });
                        }
                    } else if ((imu_sr & (1 << 1)) != 0) {
                        if (step == 2) {
                            step = 3;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    tv_calibration_starthigh.setText(R.string.six_calibration_third);
                                    iv_calibration_high.startAnimation(dismiss);
                                    iv_calibration_high.setImageResource(R.drawable.six3);
                                    iv_calibration_high.startAnimation(show);
                                }
                            });
                        }
                    } else if ((imu_sr & (1 << 0)) != 0) {
                        if (step == 1) {
                            step = 2;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    tv_calibration_starthigh.setText(R.string.six_calibration_second);
                                    iv_calibration_high.startAnimation(dismiss);
                                    iv_calibration_high.setImageResource(R.drawable.six2);
                                    iv_calibration_high.startAnimation(show);
                                }
                            });
                        }
                    }
                }
            }
        }

        @Override
        public void connectOk(BluetoothDevice obj) {
        }

        @Override
        public void connectTimeout(BluetoothDevice obj) {
        }

        @Override
        public void disconnect() {
        }

        @Override
        public void onWriteEnd(byte[] arg0) {
        }
    };
}
