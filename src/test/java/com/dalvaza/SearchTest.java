/*
 * Drives the device search screen. It asks for location access, or for Bluetooth to be turned on,
 * when needed, lists bonded and advertising gimbals as rows, and connects the tapped one. It also
 * alerts on a connection timeout or an empty search. open() keeps the controller in search, and
 * leave() tears that controller down after every test, so each test must call open() at least
 * once. scans() reads the scanner shadow's registered callbacks, which tells a test whether a scan
 * is running.
 */
package com.dalvaza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.content.pm.PackageManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.dalvilia.BLEManager;
import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import standin.Gimbal;

/** Search and connect (BLESerachActivity). */
@RunWith(RobolectricTestRunner.class)
public class SearchTest extends AppTest {
    /**
     * The one permission the screen is expected to request, compared as an array.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION};
    private ActivityController<BLESerachActivity> search;

    @After
    public void leave() {
        // Ends whichever screen open() created last.
        search.pause().stop().destroy();
    }

    @Test
    public void searchAsksForLocationListsGimbalsAndConnectsTheTappedOne() {
        // Denied up front so that opening the screen triggers the request.
        shadowOf(app).denyPermissions(LOCATION);
        Gimbal advertiser = new Gimbal("C0:FF:EE:05:00:01", "Gimbal 5", false);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The bonded set gets a second address that has no name and never advertises; the test
        // expects it to get no row.
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(adapter.getRemoteDevice("C0:FF:EE:05:00:02"));
        shadowOf(adapter).setBondedDevices(bonded);
        BLESerachActivity activity = open();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(BLESerachActivity.REQUEST_PERMISSIONS, asked.requestCode);
        assertArrayEquals(LOCATION, asked.requestedPermissions);
        shadowOf(app).grantPermissions(LOCATION);
        // The shadow records the request but does not answer it, so the result is delivered by
        // hand after granting.
        activity.onRequestPermissionsResult(asked.requestCode, LOCATION, new int[]{PackageManager.PERMISSION_GRANTED});

        LinearLayout rows = activity.findViewById(R.id.ll_blesearch_devices);
        // Also waits for a registered scan, since advertise() reaches only the scan callbacks that
        // exist at that moment.
        waitFor(() -> rows.getChildCount() == 1 && !scans().isEmpty());
        advertiser.advertise();
        waitFor(() -> rows.getChildCount() == 2);
        // The bonded gimbal comes first, and the advertised one is appended after it.
        assertEquals("Gimbal", name(rows, 0));
        assertEquals("Gimbal 5", name(rows, 1));

        rows.getChildAt(0).performClick();
        // The back button switching to complete signals that the tapped row's gimbal is connected.
        waitFor(() -> text(activity, R.id.tv_blesearch_back).equals(app.getString(R.string.complete)));
        assertEquals(ADDRESS, BLEManager.getInstance().getConnectedMac());
        assertEquals(R.drawable.blesearch_connectok, icon(rows, 0));
    }

    @Test
    public void withBluetoothOffSearchAsksToTurnItOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        BLESerachActivity activity = open();
        // Opening with the adapter off must launch the system enable request for a result.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, asked.intent.getAction());
        // The adapter is switched on before the result is delivered, so the screen finds Bluetooth
        // on when it handles RESULT_OK.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null);
        LinearLayout rows = activity.findViewById(R.id.ll_blesearch_devices);
        waitFor(() -> rows.getChildCount() == 1);
    }

    @Test
    public void aTimedOutConnectionShowsTheAlert() {
        // A switched-off gimbal ignores the GATT connection, so the tap below never completes.
        gimbal.setOn(false);
        BLESerachActivity activity = open();
        LinearLayout rows = activity.findViewById(R.id.ll_blesearch_devices);
        waitFor(() -> rows.getChildCount() == 1);
        rows.getChildAt(0).performClick();
        // Sixteen seconds pass so the attempt runs out, and the icon and back text return to their
        // unconnected state.
        pass(Duration.ofSeconds(16));
        waitFor(() -> alert().equals(app.getString(R.string.btscan_timeout_alert)));
        assertEquals(R.drawable.blesearch_connect, icon(rows, 0));
        assertEquals(app.getString(R.string.btscan_back), text(activity, R.id.tv_blesearch_back));
    }

    @Test
    public void noGimbalFoundShowsTheTipUnlessTheSearchWasLeft() throws Exception {
        // No bonded devices and no advertiser, so any scan finds nothing.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.emptySet());
        BLESerachActivity left = open();
        waitFor(() -> !scans().isEmpty());
        // Leaving by back and pausing must stop the scan and keep the no-gimbal alert from
        // showing.
        click(left, R.id.tv_blesearch_back);
        search.pause();
        waitFor(() -> scans().isEmpty());
        // The short sleep and idle give any late scan-end work a chance to raise the alert before
        // checking that none showed.
        Thread.sleep(200);
        idle();
        assertEquals("", alert());
        search.stop().destroy();

        // A fresh screen that is left open lets the scan run out, and it must show scanfail_alert.
        open();
        waitFor(() -> alert().equals(app.getString(R.string.scanfail_alert)));
    }

    private BLESerachActivity open() {
        search = Robolectric.buildActivity(BLESerachActivity.class).setup();
        idle();
        return search.get();
    }

    private static Set<ScanCallback> scans() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks();
    }

    private static String alert() {
        // Returns "" when no alert has been shown, so waits can compare strings directly.
        return ShadowAlertDialog.getLatestAlertDialog() == null ? "" : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static String name(LinearLayout rows, int row) {
        // A row's first child holds the device name.
        return ((TextView) ((RelativeLayout) rows.getChildAt(row)).getChildAt(0)).getText().toString();
    }
}
