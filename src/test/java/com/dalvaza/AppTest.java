package com.dalvaza;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.dalvilia.BLECheckStatus;
import com.dalvilia.BLEManager;
import com.dalvilia.BLESendPacket;
import com.dalvilia.MainUtil;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import standin.Gimbal;
import standin.UpdateServer;

/**
 * The host's part of every run: Android's main thread, Bluetooth on, the location permission,
 * the gimbal bonded and on, the update server with one release, and a new process per app start.
 */
public abstract class AppTest {
    public static final String ADDRESS = "C0:FF:EE:00:4B:49";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected Application app;
    protected Gimbal gimbal;
    protected UpdateServer server;
    protected File release;

    @Before
    public void startHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        gimbal = new Gimbal(ADDRESS, "Gimbal", true);
        release = folder.newFolder("releases", "fw-62");
        Random random = new Random(7);
        for (String image : new String[]{"Amu-13.bin", "Bmu-8.bin", "BLE-41.bin"}) {
            byte[] bytes = new byte[100 + random.nextInt(400)];
            random.nextBytes(bytes);
            Files.write(new File(release, image).toPath(), bytes);
        }
        server = new UpdateServer(release.getParentFile(), "1.4.2");
    }

    @After
    public void endProcess() {
        gimbal.setOn(false);
        server.stop();
        for (Class<?> singleton : new Class<?>[]{BLEManager.class, BLESendPacket.class, BLECheckStatus.class}) {
            ReflectionHelpers.setStaticField(singleton, "instance", null);
        }
    }

    /** Connects as the search screen does and waits for the start-up reads to be stored. */
    protected void connect() {
        BLEManager.getInstance().connect(gimbal.getDevice(), app);
        waitForSetup();
    }

    /** Waits until the connection's start-up reads, the last being module B's version, are stored. */
    protected void waitForSetup() {
        waitFor(() -> MainUtil.getDeviceParamsInt(app, ADDRESS, "versionB") != 0);
    }

    /** Starts the activity as Android does for this intent, up to resumed and laid out. */
    protected static <T extends Activity> T launch(Class<T> activity, Intent intent) {
        T started = Robolectric.buildActivity(activity, intent).setup().get();
        idle();
        return started;
    }

    protected <T extends Activity> T launch(Class<T> activity) {
        return launch(activity, new Intent(app, activity));
    }

    /** The activity the given one asked Android to start next. */
    protected static Intent started(Activity from, Class<? extends Activity> to) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(from).peekNextStartedActivity()) != null);
        assert next[0].getComponent().getClassName().equals(to.getName()) : next[0];
        return next[0];
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The resource id of the icon in a list row: the row's second view. */
    protected static int icon(LinearLayout rows, int row) {
        return shadowOf(((ImageView) ((RelativeLayout) rows.getChildAt(row)).getChildAt(1)).getDrawable()).getCreatedFromResId();
    }

    /** Runs Android's main thread until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the host's clock run, which fires the app's delayed timeouts. */
    protected static void pass(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }
}
