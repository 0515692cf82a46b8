/*
 * Drives the calibration, dead-zone and joystick control screens on a connected gimbal. Each test
 * checks both what the screen shows and what the gimbal received or now holds in its registers,
 * polling with waitFor because the frames arrive later. The helpers at the end start a six-face
 * run, decode the horizontal angle register, and make pad presses, drags and taps out of
 * dispatched touch events.
 */
package com.dalvaza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import com.dalvilia.MainUtil;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import standin.Gimbal;

/** Calibration, dead zones, and camera and joystick control. */
@RunWith(RobolectricTestRunner.class)
public class GimbalScreensTest extends AppTest {
    /**
     * Label both calibration buttons show once a run finishes.
     */
    private static final String COMPLETED = "Calibration completed";

    @Test
    public void flatCalibrationAndTheHorizontalAngle() {
        connect();
        // A stored horizontal angle of 2.5 is what the angle panel first shows, as 2.50.
        MainUtil.setDeviceParam(app, ADDRESS, "hcvalue", 2.5f);
        CalibrationActivity screen = launch(CalibrationActivity.class);
        click(screen, R.id.tv_calibration_start);
        waitFor(() -> text(screen, R.id.tv_calibration_start).equals(COMPLETED));
        // A finished flat calibration is followed by exactly one group 3, register 3 command to
        // module A.
        waitFor(() -> gimbal.received(Gimbal.MODULE_A, 0x03, 0x03).size() == 1);

        click(screen, R.id.tv_calibration_horizontal);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rl_calibration_horizontal).getVisibility());
        assertEquals("2.50", text(screen, R.id.tv_calibration_hvalue));
        SeekBar slider = screen.findViewById(R.id.sb_calibration_horizontal);
        // From slider position 999 two presses go past the top, so the value rests at 5.00 with
        // the slider at its 1000 end; from position 1 two presses rest at -5.00.
        slider.setProgress(999);
        for (int i = 0; i < 2; i++) click(screen, R.id.iv_calibration_hadd);
        assertEquals("5.00", text(screen, R.id.tv_calibration_hvalue));
        assertEquals(1000, slider.getProgress());
        // angle() reads the float the gimbal holds in register 0x16, so this waits for the angle
        // to be sent, not only shown.
        waitFor(() -> angle() == 5f);
        slider.setProgress(1);
        for (int i = 0; i < 2; i++) click(screen, R.id.iv_calibration_hreduce);
        assertEquals("-5.00", text(screen, R.id.tv_calibration_hvalue));
        waitFor(() -> angle() == -5f);

        // Save stores the angle as hcvalue, sends register 0x17 to module A and shows the save
        // toast.
        click(screen, R.id.tv_calibration_hsave);
        assertEquals(-5f, MainUtil.getDeviceParamsFloat(app, ADDRESS, "hcvalue"), 0);
        waitFor(() -> gimbal.received(Gimbal.MODULE_A, 0x02, 0x17).size() == 1);
        assertEquals(app.getString(R.string.save_completed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sixFaceCalibrationStepsThroughTheFaces() {
        connect();
        CalibrationActivity screen = launch(CalibrationActivity.class);
        startSixFaces(screen);
        // After face n the screen shows the picture for the next face, and after the sixth the
        // finished picture.
        int[] pictures = {R.drawable.six2, R.drawable.six3, R.drawable.six4, R.drawable.six5, R.drawable.six6, R.drawable.sixok};
        for (int face = 1; face <= 6; face++) {
            gimbal.putOnFace(face);
            int picture = pictures[face - 1];
            waitFor(() -> shadowOf(((ImageView) screen.findViewById(R.id.iv_calibration_high)).getDrawable()).getCreatedFromResId() == picture);
        }
        assertEquals(COMPLETED, text(screen, R.id.tv_calibration_starthigh));
        waitFor(() -> gimbal.received(Gimbal.MODULE_A, 0x03, 0x03).size() == 1);
    }

    @Test
    public void anAccelerometerErrorStopsSixFacesAndLeavingMidRunReboots() {
        connect();
        // Built through a controller so the screen can be paused in the middle of a run below.
        ActivityController<CalibrationActivity> controller = Robolectric.buildActivity(CalibrationActivity.class).setup();
        CalibrationActivity screen = controller.get();
        startSixFaces(screen);
        gimbal.putOnFace(1);
        gimbal.reportAccelerometerError();
        // The label, Chinese for an accelerometer calibration error, ends the run, and one stop
        // command follows.
        waitFor(() -> text(screen, R.id.tv_calibration_starthigh).equals("加速计校准错误"));
        waitFor(() -> gimbal.received(Gimbal.MODULE_A, 0x03, 0x03).size() == 1);

        // startSixFaces counts earlier starts, so the start it waits for here is the second one.
        startSixFaces(screen);
        gimbal.putOnFace(1);
        waitFor(() -> text(screen, R.id.tv_calibration_starthigh).equals(app.getString(R.string.six_calibration_second)));
        // Pausing while the second face is awaited sends the reboot command (group 0, register 3)
        // to the BLE module.
        controller.pause();
        waitFor(() -> gimbal.received(Gimbal.MODULE_BLE, 0x00, 0x03).size() == 1);
    }

    @Test
    public void deadZonesAreReadChangedClampedAndSaved() {
        connect();
        DeadZoneActivity screen = launch(DeadZoneActivity.class);
        // Yaw's label is awaited; the gimbal starts with roll 15, pitch 8 and yaw 20, shown as x,
        // y and z.
        waitFor(() -> text(screen, R.id.tv_deadzone_zvalue).equals("20"));
        assertEquals("15", text(screen, R.id.tv_deadzone_xvalue));
        assertEquals("8", text(screen, R.id.tv_deadzone_yvalue));
        assertEquals(15, ((SeekBar) screen.findViewById(R.id.sb_deadzone_x)).getProgress());

        // 16 presses from 15 stop at 30, and 9 from 8 stop at 0, so the values are held at those
        // ends.
        for (int i = 0; i < 16; i++) click(screen, R.id.iv_deadzone_xadd);
        for (int i = 0; i < 9; i++) click(screen, R.id.iv_deadzone_yreduce);
        SeekBar yaw = screen.findViewById(R.id.sb_deadzone_z);
        yaw.setProgress(5);
        // The drag is ended by calling onStopTrackingTouch directly, as releasing the slider
        // would.
        shadowOf(yaw).getOnSeekBarChangeListener().onStopTrackingTouch(yaw);
        assertEquals("30", text(screen, R.id.tv_deadzone_xvalue));
        assertEquals("0", text(screen, R.id.tv_deadzone_yvalue));
        assertEquals("5", text(screen, R.id.tv_deadzone_zvalue));
        // Each register holds {axis, 0} and then the value times 100 as 16 bits, little-endian:
        // yaw 5 gives 500 = 0x01F4, roll 30 gives 3000 = 0x0BB8, and pitch 0 gives 0.
        waitFor(() -> Arrays.equals(gimbal.getRegister(Gimbal.MODULE_A, 0x02, 0x22), new byte[]{2, 0, (byte) 0xf4, 0x01}));
        assertArrayEquals(new byte[]{0, 0, (byte) 0xb8, 0x0b}, gimbal.getRegister(Gimbal.MODULE_A, 0x02, 0x20));
        assertArrayEquals(new byte[]{1, 0, 0, 0}, gimbal.getRegister(Gimbal.MODULE_A, 0x02, 0x21));

        click(screen, R.id.tv_deadzone_save);
        // Save sends register 0x23 once and shows the save toast.
        waitFor(() -> gimbal.received(Gimbal.MODULE_A, 0x02, 0x23).size() == 1);
        assertEquals(app.getString(R.string.save_completed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theControlScreenMovesShootsAndSetsTheMode() {
        connect();
        ControlGOPROActivity screen = launch(ControlGOPROActivity.class);
        // A drag 100 px to the right sends 16 as the last of the three 16-bit move values.
        drag(screen, 100, 5, new byte[]{0, 0, 0, 0, 0, 16});
        tap(screen);
        tap(screen);
        // The two taps and these buttons together lead to five camera frames to the BLE module
        // (group 2, register 1) and one return-to-centre frame (register 0x30).
        for (int button : new int[]{R.id.iv_controlgopro_photo, R.id.iv_controlgopro_video, R.id.iv_controlgopro_delay, R.id.iv_controlgopro_reset}) {
            click(screen, button);
        }
        click(screen, R.id.rl_controlgopro_wmFL);
        // FL is mode 4, sent as 4 << 4 = 0x40 in the last work-mode byte and stored by its name.
        waitFor(() -> gimbal.getRegister(Gimbal.MODULE_A, 0x01, 0x00)[4] == 0x40);
        assertEquals("FL", MainUtil.getDeviceParamsString(app, ADDRESS, app.getString(R.string.mainpage_workingmode)));
        waitFor(() -> gimbal.received(Gimbal.MODULE_A, 0x02, 0x30).size() == 1);
        List<byte[]> camera = gimbal.received(Gimbal.MODULE_BLE, 0x02, 0x01);
        assertEquals(5, camera.size());
        byte[][] expected = {{0, 3, 1, 1, 1}, {0, 3, 1, 1, 0}, {0, 3, 2, 1, 1}, {0, 3, 2, 1, 0}, {0, 3, 2, 1, 0x15}};
        // Only the first five bytes of each camera frame are compared, in the order received.
        for (int i = 0; i < 5; i++) assertArrayEquals(expected[i], Arrays.copyOf(camera.get(i), 5));

        View pad = screen.findViewById(R.id.rl_controlgopro_padback);
        float centre = pad.getWidth() / 2f;
        // A cancel instead of an up must still stop the pad, shown once no thread whose class is
        // named ControlThread is left.
        touch(pad, MotionEvent.ACTION_DOWN, centre, centre);
        touch(pad, MotionEvent.ACTION_MOVE, centre + 100, centre);
        touch(pad, MotionEvent.ACTION_CANCEL, centre + 100, centre);
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getClass().getSimpleName().equals("ControlThread")));
    }

    @Test
    public void theJoystickFollowsItsRegionsTheStoredDirectionAndTheBleVersion() {
        // The BLE version register is set before connecting, so setup stores it; the tap below
        // then sends {2, 0, 0, 0} instead of the camera frames of the control test.
        gimbal.setRegister(Gimbal.MODULE_BLE, 0x00, 0x02, 3, 0, 0, 0, 0x38);
        connect();
        ControlGOPROActivity screen = launch(ControlGOPROActivity.class);
        // The move bytes read as three big-endian 16-bit values: (30, -20) sends only the last, 6;
        // (-70, -70) sends -17 (0xFFEF) in both the first and the last; the mostly vertical drags
        // send only the first, -26 for (5, -140) and -17 for (0, -100).
        drag(screen, 30, -20, new byte[]{0, 0, 0, 0, 0, 6});
        drag(screen, -70, -70, new byte[]{(byte) 0xff, (byte) 0xef, 0, 0, (byte) 0xff, (byte) 0xef});
        drag(screen, 5, -140, new byte[]{(byte) 0xff, (byte) 0xe6, 0, 0, 0, 0});
        drag(screen, 0, -100, new byte[]{(byte) 0xff, (byte) 0xef, 0, 0, 0, 0});
        drag(screen, 100, 0, new byte[]{0, 0, 0, 0, 0, 16});
        tap(screen);
        waitFor(() -> gimbal.received(Gimbal.MODULE_BLE, 0x02, 0x01).size() == 1);
        assertArrayEquals(new byte[]{2, 0, 0, 0}, gimbal.received(Gimbal.MODULE_BLE, 0x02, 0x01).get(0));

        // With the stored joystick direction set to reverse, the same (30, -20) drag sends -7
        // (0xFFF9) as the last value instead of 6.
        MainUtil.setDeviceParam(app, ADDRESS, app.getString(R.string.mainpage_joydir), app.getString(R.string.reverse));
        ControlGOPROActivity reversed = launch(ControlGOPROActivity.class);
        drag(reversed, 30, -20, new byte[]{0, 0, 0, 0, (byte) 0xff, (byte) 0xf9});
    }

    /**
     * Counts the cube starts so far, taps start, confirms the dialog, and waits for one more start
     * frame (group 3, register 2).
     */
    private void startSixFaces(Activity screen) {
        int starts = gimbal.received(Gimbal.MODULE_A, 0x03, 0x02).size();
        click(screen, R.id.tv_calibration_starthigh);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(app.getString(R.string.six_calibration_first), text(screen, R.id.tv_calibration_starthigh));
        waitFor(() -> gimbal.received(Gimbal.MODULE_A, 0x03, 0x02).size() == starts + 1);
    }

    private float angle() {
        // Register 0x16 holds the angle's float bits as a little-endian int32 from offset 0.
        return Float.intBitsToFloat(MainUtil.bytesToInt32(gimbal.getRegister(Gimbal.MODULE_A, 0x02, 0x16), 0));
    }

    /** Presses the pad, drags it by (dx, dy) from the centre until the gimbal gets the move, and lets go. */
    private void drag(Activity screen, float dx, float dy, byte[] move) {
        View pad = screen.findViewById(R.id.rl_controlgopro_padback);
        float centre = pad.getWidth() / 2f;
        touch(pad, MotionEvent.ACTION_DOWN, centre, centre);
        touch(pad, MotionEvent.ACTION_MOVE, centre + dx, centre + dy);
        // Moves can repeat while the pad is held, so the wait is on the latest one received.
        waitFor(() -> {
            List<byte[]> moves = gimbal.received(Gimbal.MODULE_A, 0x04, 0x01);
            return !moves.isEmpty() && Arrays.equals(moves.get(moves.size() - 1), move);
        });
        touch(pad, MotionEvent.ACTION_UP, centre + dx, centre + dy);
    }

    private void tap(Activity screen) {
        View pad = screen.findViewById(R.id.rl_controlgopro_padback);
        float centre = pad.getWidth() / 2f;
        touch(pad, MotionEvent.ACTION_DOWN, centre, centre);
        touch(pad, MotionEvent.ACTION_UP, centre, centre);
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time and event time are both 0; the event is recycled after dispatch, and the main
        // looper is idled so the screen's handlers run.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        idle();
    }
}
