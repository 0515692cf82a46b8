/*
 * Reads the current roll, pitch and yaw dead-zone values from the device and lets the user change
 * them with seek bars and minus/plus buttons. Right after the screen is built, a worker thread
 * sends three read commands. Each 17-byte reply is decoded into xValue, yValue or zValue and then
 * shown on the UI thread without being sent back. Every change made by the user goes through
 * setShowValueAndSend, which updates the views and writes the value times 100 to the device. Save
 * sends a separate save command.
 */
package com.dalvaza;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvilia.BLEManager;
import com.dalvilia.BLEOperationList;
import com.dalvilia.BLESendPacket;
import com.dalvilia.MainUtil;

public class DeadZoneActivity extends Activity {

    private SeekBar sb_deadzone_x, sb_deadzone_y, sb_deadzone_z;
    private TextView tv_deadzone_xvalue, tv_deadzone_yvalue, tv_deadzone_zvalue;
    /**
     * The current dead-zone value for each axis, in whole display units. The read callbacks, the
     * seek bars and the buttons write them, and setShowValueAndSend reads them. The buttons keep
     * them within 0..30.
     */
    private int xValue, yValue, zValue;
    private BLEManager mBLEManager;

    /**
     * Axis selectors for setShowValueAndSend. Any value other than 0 or 1 falls through to the yaw
     * branch.
     */
    private final int TYPE_ROLL_X = 0;
    private final int TYPE_PITCH_Y = 1;
    private final int TYPE_YAW_Z = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deadzone);

        mBLEManager = BLEManager.getInstance();
        init();

        // The three reads are sent from a worker thread so the UI thread is not held while the
        // device answers. Each callback goes back to the UI thread before it touches any view.
        new Thread() {
            @Override
            public void run() {
                BLESendPacket.getInstance().sendWithResult(BLEOperationList.DEADZONE_READ_ROLL, true, new BLESendPacket.RunCommadnEndListener() {
                    @Override
                    public void commandRunEnd(byte[] sendArray, final byte[] getArray) {
                        //判断是否是设置上报
                        if (getArray != null && getArray.length == 17) {
                            // Only a reply of exactly 17 bytes is taken as a value report. Bytes
                            // 13 and 14 hold a 16-bit value that is 100 times the displayed one,
                            // matching the times-100 scaling on the write path.
                            byte[] data = new byte[2];
                            data[0] = getArray[13];
                            data[1] = getArray[14];

                            // Integer division drops the fraction, so a raw 1550 shows as 15 and a
                            // raw -150 gives -1.
                            xValue = (MainUtil.bytesToInt16(data, 0)) / 100;
                            System.out.println("rollValue:" + xValue + ",b1:" + data[0] + ",b2:" + data[1]);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // This updates the text and the seek bar but does not send, so
                                    // a value just read is not echoed back to the device.
                                    setShowValueAndSend(true, false, TYPE_ROLL_X);
                                }
                            });
                        }
                    }
                });

                // Same decoding as the roll read, stored into yValue for the pitch axis.
                BLESendPacket.getInstance().sendWithResult(BLEOperationList.DEADZONE_READ_PITCH, true, new BLESendPacket.RunCommadnEndListener() {
                    @Override
                    public void commandRunEnd(byte[] sendArray, byte[] getArray) {
                        //判断是否是设置上报
                        if (getArray != null && getArray.length == 17) {
                            byte[] data = new byte[2];
                            data[0] = getArray[13];
                            data[1] = getArray[14];

                            yValue = (MainUtil.bytesToInt16(data, 0)) / 100;
                            System.out.println("pitchValue:" + yValue + ",b1:" + data[0] + ",b2:" + data[1]);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setShowValueAndSend(true, false, TYPE_PITCH_Y);
                                }
                            });
                        }
                    }
                });

                // Same decoding as the roll read, stored into zValue for the yaw axis.
                BLESendPacket.getInstance().sendWithResult(BLEOperationList.DEADZONE_READ_YAW, true, new BLESendPacket.RunCommadnEndListener() {
                    @Override
                    public void commandRunEnd(byte[] sendArray, byte[] getArray) {
                        //判断是否是设置上报
                        if (getArray != null && getArray.length == 17) {
                            byte[] data = new byte[2];
                            data[0] = getArray[13];
                            data[1] = getArray[14];

                            zValue = (MainUtil.bytesToInt16(data, 0)) / 100;
                            System.out.println("yawValue:" + zValue + ",b1:" + data[0] + ",b2:" + data[1]);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setShowValueAndSend(true, false, TYPE_YAW_Z);
                                }
                            });
                        }
                    }
                });

            }
        }.start();


    }

    private void init() {
        findViewById(R.id.tv_deadzone_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.tv_deadzone_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the save command is sent and no reply is awaited, so the toast appears
                // whether or not the device applied it.
                BLESendPacket.getInstance().sendWithoutResult(BLEOperationList.DEADZONE_SAVE);
                Toast.makeText(DeadZoneActivity.this, getResources().getString(R.string.save_completed), Toast.LENGTH_SHORT).show();
            }
        });

        tv_deadzone_zvalue = findViewById(R.id.tv_deadzone_zvalue);
        tv_deadzone_xvalue = findViewById(R.id.tv_deadzone_xvalue);
        tv_deadzone_yvalue = findViewById(R.id.tv_deadzone_yvalue);


        sb_deadzone_z = findViewById(R.id.sb_deadzone_z);
        sb_deadzone_z.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The value is committed only when the finger lifts, so a drag makes one write
                // rather than one per progress step. The seek bar already shows the value, so
                // isUpdateShow is false.
                zValue = seekBar.getProgress();
                setShowValueAndSend(false, true, TYPE_YAW_Z);
            }
        });

        sb_deadzone_y = findViewById(R.id.sb_deadzone_y);
        sb_deadzone_y.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                yValue = seekBar.getProgress();
                setShowValueAndSend(false, true, TYPE_PITCH_Y);
            }
        });

        sb_deadzone_x = findViewById(R.id.sb_deadzone_x);
        sb_deadzone_x.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                xValue = seekBar.getProgress();
                setShowValueAndSend(false, true, TYPE_ROLL_X);
            }
        });

        // Each minus/plus button steps its axis by one and clamps it to 0..30. It then moves the
        // seek bar to match and sends the value; for example, pressing plus at 30 resends 30.
        findViewById(R.id.iv_deadzone_xreduce).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                xValue--;
                if (xValue < 0)
                    xValue = 0;
                setShowValueAndSend(true, true, TYPE_ROLL_X);
            }
        });
        findViewById(R.id.iv_deadzone_xadd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                xValue++;
                if (xValue > 30)
                    xValue = 30;
                setShowValueAndSend(true, true, TYPE_ROLL_X);
            }
        });
        findViewById(R.id.iv_deadzone_yreduce).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                yValue--;
                if (yValue < 0)
                    yValue = 0;
                setShowValueAndSend(true, true, TYPE_PITCH_Y);
            }
        });
        findViewById(R.id.iv_deadzone_yadd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                yValue++;
                if (yValue > 30)
                    yValue = 30;
                setShowValueAndSend(true, true, TYPE_PITCH_Y);
            }
        });


        findViewById(R.id.iv_deadzone_zreduce).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zValue--;
                if (zValue < 0)
                    zValue = 0;

                setShowValueAndSend(true, true, TYPE_YAW_Z);
            }
        });
        findViewById(R.id.iv_deadzone_zadd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zValue++;
                if (zValue > 30)
                    zValue = 30;
                setShowValueAndSend(true, true, TYPE_YAW_Z);
            }
        });
    }

    /**
     * Picks the text view, seek bar and write header for the given axis. The value is always shown
     * as text; isUpdateShow also moves the seek bar, and isSend writes value * 100 to the device.
     * For example, yaw 12 is sent as 1200 with the yaw write header.
     */
    private void setShowValueAndSend(boolean isUpdateShow, boolean isSend, int type) {
        int value;
        TextView tv_value;
        SeekBar sb_value;
        byte[] header;

        if (type == TYPE_ROLL_X) {
            value = xValue;

            tv_value = tv_deadzone_xvalue;
            sb_value = sb_deadzone_x;
            header = BLEOperationList.DEADZONE_WRITE_ROLL_HEADER;
        } else if (type == TYPE_PITCH_Y) {
            value = yValue;
            tv_value = tv_deadzone_yvalue;
            sb_value = sb_deadzone_y;
            header = BLEOperationList.DEADZONE_WRITE_PITCH_HEADER;
        } else {

            value = zValue;
            tv_value = tv_deadzone_zvalue;
            sb_value = sb_deadzone_z;
            header = BLEOperationList.DEADZONE_WRITE_YAW_HEADER;
        }

        tv_value.setText(value + "");
        // setProgress is skipped when the seek bar itself is the source, because it already holds
        // the value.
        if (isUpdateShow)
            sb_value.setProgress(value);
        if (isSend)
            BLESendPacket.getInstance().sendWithoutResult(BLEOperationList.getDeadZoneWriteValue(header, value * 100));
    }

}
