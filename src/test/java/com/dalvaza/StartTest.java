/*
 * Launches SplashActivity, follows the intent it fires to MainActivity, and checks which gimbal
 * Splash connects to and what Main then shows. started() yields the intent Splash sent for
 * MainActivity, and launch() opens that activity with it. The reconnect test adds two gimbals: one
 * stored as last connected but switched off, and one the system already lists as GATT-connected.
 * That setup checks the order in which Splash tries them.
 */
package com.dalvaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import com.dalvilia.BLEManager;
import com.dalvilia.MainUtil;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.Gimbal;

/** The app from its launcher: Splash reconnects to the gimbal and opens Main, which shows its state. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {

    @Test
    public void startFromLauncher() {
        // The intent a launcher sends, aimed at Splash.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, SplashActivity.class);
        SplashActivity splash = launch(SplashActivity.class, launcher);
        Intent next = started(splash, MainActivity.class);
        waitForSetup();
        MainActivity main = launch(MainActivity.class, next);
        // The assertion below needs these fields filled, so waiting on them keeps it from reading
        // Main while the gimbal's replies are still arriving.
        waitFor(() -> !text(main, R.id.tv_v_blesettings_modenow).isEmpty() && !text(main, R.id.tv_v_blesettings_exchangenow).isEmpty()
                && !text(main, R.id.tv_blesettings_hasnewversion).isEmpty());

        // Joined into one string so a mismatch shows every field at once, and printed to the test
        // log for reading.
        String shown = "Connection: " + text(main, R.id.tv_main_connect) + "\n"
                + "Device: " + text(main, R.id.tv_v_blesettings_devicename) + "\n"
                + "Version: " + text(main, R.id.tv_v_blesettings_version) + "\n"
                + "Working mode: " + text(main, R.id.tv_v_blesettings_modenow) + "\n"
                + "Motor speed: " + text(main, R.id.tv_v_blesettings_electricnow) + "\n"
                + "Joystick speed: " + text(main, R.id.tv_v_blesettings_speednow) + "\n"
                + "Joystick direction: " + text(main, R.id.tv_v_blesettings_exchangenow) + "\n"
                + "Firmware: " + text(main, R.id.tv_blesettings_hasnewversion) + " / " + text(main, R.id.tv_main_glpro) + "\n";
        System.out.println("\n== What Main shows ==\n" + shown);
        assertEquals("Connection: Connected\nDevice: Gimbal\nVersion: 59\nWorking mode: HL\nMotor speed: Fast\n"
                + "Joystick speed: Middle\nJoystick direction: Forward\n"
                + "Firmware: New firmware available / View the new firmware\n", shown);
    }

    @Test
    public void reconnectTriesTheLastConnectedThenTheConnectedDevice() {
        // Switched off, the last-connected gimbal takes a GATT attempt that never completes.
        Gimbal last = new Gimbal("C0:FF:EE:01:4B:49", "Gimbal 1", true);
        last.setOn(false);
        Gimbal connected = new Gimbal("C0:FF:EE:02:4B:49", "Gimbal 2", true);
        // The system lists this one as GATT-connected, which is where Splash is expected to land.
        shadowOf(app.getSystemService(BluetoothManager.class)).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, connected.getDevice());
        MainUtil.setDeviceParam(app, "connectedDevices", "lastConnectDevice", "C0:FF:EE:01:4B:49");

        SplashActivity splash = launch(SplashActivity.class);
        // Splash must try the stored last device first and leave the connected one alone at this
        // point.
        waitFor(() -> shadowOf(last.getDevice()).getBluetoothGatts().size() == 1);
        assertEquals(0, shadowOf(connected.getDevice()).getBluetoothGatts().size());
        // After three seconds Splash has moved on to the connected device and opened Main.
        pass(Duration.ofSeconds(3));
        started(splash, MainActivity.class);
        assertEquals("C0:FF:EE:02:4B:49", BLEManager.getInstance().getConnectedMac());
        // The default gimbal is never tried.
        assertEquals(0, shadowOf(gimbal.getDevice()).getBluetoothGatts().size());
    }

    @Test
    public void withoutLocationPermissionMainOpensAfterASecond() {
        // Without location permission Splash connects to nothing.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        long start = System.currentTimeMillis();
        SplashActivity splash = launch(SplashActivity.class);
        started(splash, MainActivity.class);
        // Measured on the wall clock: Main opens at least a second after launch.
        assertTrue(System.currentTimeMillis() - start >= 1000);
        assertEquals(0, shadowOf(gimbal.getDevice()).getBluetoothGatts().size());
    }
}
