/*
 * Exercises the main screen and the rename screen: status read from the gimbal's registers, a
 * setting picked in a dialog, and prompts to connect when there is no link. It also covers the
 * firmware and app update checks against the update server, and renaming over Bluetooth. Registers
 * are set before connecting so that setup and the screen read them, and server queries are
 * inspected as JSON through lastQuery.
 */
package com.dalvaza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.dalvilia.MainUtil;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import standin.Gimbal;
import standin.UpdateServer;

/** The main screen: status, settings, firmware and app update checks, and the Bluetooth name. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppTest {

    @Test
    public void mainShowsTheStatusReadFromTheGimbal() {
        // Motor speed 0 shows Slow, pad speed 2 Fast, direction 1 Reverse and work mode 5 (0x50)
        // VERTICAL; the four bytes at 0x16 are the little-endian bits of 2.35f.
        gimbal.setRegister(Gimbal.MODULE_A, 0x02, 0x10, 0);
        gimbal.setRegister(Gimbal.MODULE_A, 0x02, 0x0c, 2);
        gimbal.setRegister(Gimbal.MODULE_A, 0x02, 0x0e, 1);
        gimbal.setRegister(Gimbal.MODULE_A, 0x01, 0x00, 0, 0, 0, 0, 0x50);
        gimbal.setRegister(Gimbal.MODULE_A, 0x02, 0x16, 0x1f, (byte) 0x85, 0x16, 0x40);
        // Built before connecting, so the screen first shows not connected; pause and resume make
        // it read the gimbal again once the link is up.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        assertEquals(app.getString(R.string.bt_notconnect), text(main, R.id.tv_main_connect));

        connect();
        controller.pause().resume();
        // Waits for both the direction label and the stored angle, since both arrive after the
        // resume.
        waitFor(() -> !text(main, R.id.tv_v_blesettings_exchangenow).isEmpty() && MainUtil.getDeviceParamsFloat(app, ADDRESS, "hcvalue") != 0);
        assertEquals(app.getString(R.string.mainpage_connected), text(main, R.id.tv_main_connect));
        assertEquals("Gimbal", text(main, R.id.tv_v_blesettings_devicename));
        assertEquals("59", text(main, R.id.tv_v_blesettings_version));
        assertEquals("VERTICAL", text(main, R.id.tv_v_blesettings_modenow));
        assertEquals("Slow", text(main, R.id.tv_v_blesettings_electricnow));
        assertEquals("Fast", text(main, R.id.tv_v_blesettings_speednow));
        assertEquals("Reverse", text(main, R.id.tv_v_blesettings_exchangenow));
        assertEquals(2.35f, MainUtil.getDeviceParamsFloat(app, ADDRESS, "hcvalue"), 0);
    }

    @Test
    public void aSettingTapSendsStoresAndShowsTheChoice() {
        connect();
        MainActivity main = launch(MainActivity.class);
        waitFor(() -> text(main, R.id.tv_v_blesettings_modenow).equals("HL"));
        click(main, R.id.rl_v_blesettings_mode);
        LinearLayout rows = (LinearLayout) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // Rows follow the mode index: row 1, HL, is marked and row 3, FPV, is not.
        assertEquals(R.drawable.radio_select, icon(rows, 1));
        assertEquals(R.drawable.radio_unselect, icon(rows, 3));

        rows.getChildAt(3).performClick();
        // Tapping row 3 sends mode 3 as 0x30, then marks the row, updates the label and stores the
        // mode's name.
        waitFor(() -> gimbal.getRegister(Gimbal.MODULE_A, 0x01, 0x00)[4] == 0x30);
        assertEquals(R.drawable.radio_select, icon(rows, 3));
        assertEquals("FPV", text(main, R.id.tv_v_blesettings_modenow));
        assertEquals("FPV", MainUtil.getDeviceParamsString(app, ADDRESS, app.getString(R.string.mainpage_workingmode)));
    }

    @Test
    public void withoutAConnectionTheGimbalRowsAskToConnect() {
        MainActivity main = launch(MainActivity.class);
        for (int row : new int[]{R.id.rl_v_blesettings_mode, R.id.rl_v_blesettings_calibration, R.id.rl_v_blesettings_control, R.id.rl_v_blesettings_deadzone}) {
            click(main, row);
            AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(app.getString(R.string.bt_notconnect), shadowOf(prompt).getMessage().toString());
            // The positive button opens the search screen; clearing the started intents lets the
            // next row's check see only its own.
            prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            started(main, BLESerachActivity.class);
            shadowOf(main).clearNextStartedActivities();
        }
    }

    @Test
    public void theFirmwareCheckSendsTheStoredVersions() throws Exception {
        connect();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // With the full release on the server, both the button and the notice offer new firmware.
        waitFor(() -> text(main, R.id.tv_main_glpro).equals(app.getString(R.string.view_newversion)));
        assertEquals(app.getString(R.string.new_firmversion), text(main, R.id.tv_blesettings_hasnewversion));
        // The new_rom query carries the stored values: versionBle as ble_a, versionBootBle as
        // ble_b, versionA as imu_a, versionBootA as imu_b, and the serial as hw_sn.
        JSONObject query = lastQuery("new_rom");
        assertEquals(59, query.getInt("hw_ver"));
        assertEquals(40, query.getInt("ble_a"));
        assertEquals(3, query.getInt("ble_b"));
        assertEquals(12, query.getInt("imu_a"));
        assertEquals(10, query.getInt("imu_b"));
        assertEquals("202612170042", query.getString("hw_sn"));

        // Once the BLE image is gone the release no longer leads to an offer: after a fresh query
        // the button shows the OTA label and the notice is empty.
        Files.delete(new File(release, "BLE-41.bin").toPath());
        int queries = server.getQueries().size();
        controller.pause().resume();
        waitFor(() -> server.getQueries().size() > queries && text(main, R.id.tv_main_glpro).equals(app.getString(R.string.mainpage_ota)));
        assertEquals("", text(main, R.id.tv_blesettings_hasnewversion));
    }

    @Test
    public void aNewerAppIsOfferedUntilIgnored() throws Exception {
        // Replaces the server from startHost with one announcing app version 1.4.3.
        server.stop();
        server = new UpdateServer(release.getParentFile(), "1.4.3");
        launch(MainActivity.class);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.newappversion_alert), shadowOf(offer).getMessage().toString());
        // The negative button ignores the offer, and the next launch makes no query, so the server
        // still holds one.
        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();

        launch(MainActivity.class);
        // Gives any query from the new launch time to arrive before the count is checked.
        Thread.sleep(500);
        idle();
        assertEquals(1, server.getQueries().size());
    }

    @Test
    public void theNameScreenKeepsAsciiAndSendsTheName() {
        connect();
        MainActivity main = launch(MainActivity.class);
        click(main, R.id.rl_v_blesettings_devicename);
        ChangeBTNameActivity screen = launch(ChangeBTNameActivity.class, started(main, ChangeBTNameActivity.class));
        EditText name = screen.findViewById(R.id.et_changebtname_name);
        // The non-ASCII Ω is removed and the text cut to its first 18 characters.
        name.setText("Gimbal Ωmega 1234567890");
        assertEquals("Gimbal mega 123456", name.getText().toString());
        click(screen, R.id.bt_changebtname_change);
        // The BLE module's name register then holds the name's bytes.
        waitFor(() -> new String(gimbal.getRegister(Gimbal.MODULE_BLE, 0x00, 0x04)).equals("Gimbal mega 123456"));
        assertEquals(app.getString(R.string.save_completed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutAConnectionTheNameButtonAsksToConnect() {
        ChangeBTNameActivity screen = launch(ChangeBTNameActivity.class);
        // Without a link the button shows the connect prompt instead of sending.
        click(screen, R.id.bt_changebtname_change);
        assertEquals(app.getString(R.string.bt_notconnect), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /**
     * Returns the newest query whose q field equals the given name, and fails if there is none.
     */
    private JSONObject lastQuery(String q) throws Exception {
        List<JSONObject> queries = server.getQueries();
        for (int i = queries.size() - 1; i >= 0; i--) {
            if (queries.get(i).getString("q").equals(q)) return queries.get(i);
        }
        throw new AssertionError("no " + q + " query");
    }
}
