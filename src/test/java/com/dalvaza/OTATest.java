/*
 * Drives the update screen end to end against the gimbal from AppTest. A first tap on the update
 * button checks versions, and a second tap downloads the release. The confirm dialog then starts
 * the flash, and the tip text reports the result. checkDownloadAndConfirm and downloadAndConfirm
 * carry each test up to the start of flashing, serving the download through Downloads.serve on the
 * way. Fault switches on the gimbal (a dropped or far-off ack, a set stop result, a dropped link)
 * are set beforehand so a test can check how the screen or BLEOTA ends, and flashBle runs BLEOTA
 * directly and returns its result code.
 */
package com.dalvaza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import com.dalvilia.BLEOTA;
import com.dalvilia.MainUtil;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import standin.Downloads;
import standin.Gimbal;

/** The firmware update: check, download, unpack, flash over BLE, reboot. */
@RunWith(RobolectricTestRunner.class)
public class OTATest extends AppTest {
    /**
     * Kept from the last open() so a test can pause and resume the same screen.
     */
    private ActivityController<OTAActivity> controller;
    /** How long the host takes to fetch the release. */
    private long downloadMillis;

    @Test
    public void theNewFirmwareIsDownloadedFlashedAndTheGimbalRebooted() throws Exception {
        // The data frame with index 1 gets no ack, once, so this full run also expects the flash
        // to get past one missing ack.
        gimbal.dropAckAt(1);
        downloadMillis = 11000;
        OTAActivity screen = checkDownloadAndConfirm();
        waitFor(() -> text(screen, R.id.tv_ota_tip).equals(app.getString(R.string.ota_ok)));
        // The gimbal's default version replies read 12, 07 and 40, below the release's 13, 8 and
        // 41, so every module gets flashed.
        assertImage(Gimbal.MODULE_A, "Amu-13.bin");
        assertImage(Gimbal.MODULE_B, "Bmu-8.bin");
        assertImage(Gimbal.MODULE_BLE, "BLE-41.bin");
        assertEquals(41, MainUtil.getDeviceParamsInt(app, ADDRESS, "versionBle"));
        assertEquals(13, MainUtil.getDeviceParamsInt(app, ADDRESS, "versionA"));
        assertEquals(8, MainUtil.getDeviceParamsInt(app, ADDRESS, "versionB"));
        // Once the update has finished, the stored progress reads the string "null".
        assertEquals("null", MainUtil.getDeviceParamsString(app, ADDRESS, "OTAProgress"));
        // Exactly one frame with command 0x00 0x03 reaches the BLE module over the whole update.
        assertEquals(1, gimbal.received(Gimbal.MODULE_BLE, 0x00, 0x03).size());
        assertEquals(app.getString(R.string.check_update), text(screen, R.id.tv_ota_update));
    }

    @Test
    public void anUpToDateGimbalCanBeReflashed() throws Exception {
        // Version replies 0x13, 0x08 and 0x41 read as 13, 8 and 41, equal to the release's files,
        // so the check finds nothing newer.
        gimbal.setRegister(Gimbal.MODULE_A, 0x00, 0x02, 0x10, 0, 0, 0, 0x13);
        gimbal.setRegister(Gimbal.MODULE_B, 0x00, 0x02, 0x02, 0, 0, 0, 0x08);
        gimbal.setRegister(Gimbal.MODULE_BLE, 0x00, 0x02, 0x03, 0, 0, 0, 0x41);
        connect();
        OTAActivity screen = open();
        // A stale Amu-12.bin of 64 zero bytes sits in the folder the release unpacks into, yet the
        // flash must still send Amu-13.bin from the fresh download.
        File earlier = new File(screen.getExternalFilesDir(null), "device-update/" + release.getName());
        earlier.mkdirs();
        Files.write(new File(earlier, "Amu-12.bin").toPath(), new byte[64]);
        click(screen, R.id.tv_ota_update);
        // With nothing newer, the screen offers the force-update button instead of going on to the
        // download.
        waitFor(() -> screen.findViewById(R.id.tv_ota_force_update).getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.no_newversion), text(screen, R.id.tv_ota_tip));
        downloadAndConfirm(screen, R.id.tv_ota_force_update);
        waitFor(() -> text(screen, R.id.tv_ota_tip).equals(app.getString(R.string.ota_ok)));
        assertImage(Gimbal.MODULE_A, "Amu-13.bin");
        assertImage(Gimbal.MODULE_BLE, "BLE-41.bin");
        // Module A gets a single start frame (0x000c, which carries the image size), so it is
        // flashed once.
        assertEquals(1, gimbal.received(Gimbal.MODULE_A, 0x00, 0x0c).size());
    }

    @Test
    public void aStopResultThatIsNotOkOrMissingEndsTheFlashWithItsCode() throws Exception {
        // No screen is opened here; flashBle runs BLEOTA over the connection made by this call.
        connect();
        // Every stop frame is answered with 0x80 instead of the image check's 0x03 or 0x05, and
        // the flash must return 3006128 for it.
        gimbal.answerStopWith(0x80);
        assertEquals(3006128, flashBle());
        // The link now drops as the stop frame arrives, so no answer comes and the flash ends with
        // 30060; the gimbal stays switched off afterwards.
        gimbal.dropLinkAt(0x000f);
        assertEquals(30060, flashBle());
    }

    @Test
    public void lowAndZeroBatteryStopTheUpdate() {
        connect();
        OTAActivity screen = open();
        gimbal.setBattery(10);
        click(screen, R.id.tv_ota_update);
        // At 10% the check stops, and the tip names the level.
        waitFor(() -> text(screen, R.id.tv_ota_tip).equals("Battery low(10%),try again after charging"));
        gimbal.setBattery(0);
        click(screen, R.id.tv_ota_update);
        // A zero level gets its own error code rather than the low-battery tip.
        waitFor(() -> text(screen, R.id.tv_ota_tip).equals("Update error code:1008"));
    }

    @Test
    public void leavingMidFlashResumesFromTheStoredProgress() throws Exception {
        // The unacked frame with index 3 holds the flash partway, long enough to pause it.
        gimbal.dropAckAt(3);
        OTAActivity screen = checkDownloadAndConfirm();
        waitFor(() -> MainUtil.getDeviceParamsString(app, ADDRESS, "OTAProgress").equals("0-2-0"));
        // Pausing mid-flash must end it with code 3001 in the tip while keeping the stored
        // progress.
        controller.pause();
        waitFor(() -> text(screen, R.id.tv_ota_tip).equals("Update error,code:3001"));
        // Resuming restarts from that progress and must still leave correct images.
        controller.resume();
        waitFor(() -> text(screen, R.id.tv_ota_tip).equals(app.getString(R.string.ota_ok)));
        assertImage(Gimbal.MODULE_A, "Amu-13.bin");
        assertImage(Gimbal.MODULE_BLE, "BLE-41.bin");
    }

    @Test
    public void anAckFarOffStopsTheFlashAndDropsTheProgress() throws Exception {
        // The ack for index 2 carries index 102, and the flash must treat that as fatal.
        gimbal.ackFarOffAt(2);
        OTAActivity screen = checkDownloadAndConfirm();
        waitFor(() -> text(screen, R.id.tv_ota_tip).equals("Update error,code:3004"));
        // Unlike a pause, this error clears the stored progress, and the button returns to
        // start_updating.
        assertEquals("null", MainUtil.getDeviceParamsString(app, ADDRESS, "OTAProgress"));
        assertEquals(app.getString(R.string.start_updating), text(screen, R.id.tv_ota_update));
    }

    private OTAActivity open() {
        // setup() takes the activity through create, start and resume, and the controller is kept
        // for later pause and resume.
        controller = Robolectric.buildActivity(OTAActivity.class).setup();
        idle();
        return controller.get();
    }

    private OTAActivity checkDownloadAndConfirm() throws InterruptedException {
        connect();
        OTAActivity screen = open();
        click(screen, R.id.tv_ota_update);
        // The first tap only checks; the tip showing get_the_newversion followed by 62 means a
        // newer version was found, and the same button then starts the download.
        waitFor(() -> text(screen, R.id.tv_ota_tip).equals(app.getString(R.string.get_the_newversion) + 62));
        return downloadAndConfirm(screen, R.id.tv_ota_update);
    }

    /** Taps the button after reading the tip for longer than a zip's two-second time stamp, then OKs the install prompt. */
    private OTAActivity downloadAndConfirm(OTAActivity screen, int button) throws InterruptedException {
        Thread.sleep(2100);
        click(screen, button);
        Thread.sleep(downloadMillis);
        // Each poll runs Downloads.serve, which fetches any pending request and marks it
        // successful, until the app's own polling sees the file and shows the install prompt.
        waitFor(() -> {
            Downloads.serve(app);
            return ShadowAlertDialog.getLatestAlertDialog() != null;
        });
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.startota_alert), shadowOf(ask).getMessage().toString());
        // Tapping OK starts the flash, and idle() lets the screen act on it.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return screen;
    }

    /** Flashes the BLE image as the update screen does, on a thread of its own. */
    private int flashBle() throws Exception {
        // BLEOTA blocks until the flash ends, so it runs off the test thread, and the FutureTask
        // carries its result code back.
        FutureTask<Integer> flash = new FutureTask<>(() -> new BLEOTA(new File(release, "BLE-41.bin").getPath(), 2, false)
                .startOTA(null, false, BLEOTA.OTA_NORMAL_START));
        new Thread(flash).start();
        // Past 20 seconds, get throws a TimeoutException, which fails the test instead of hanging
        // it.
        return flash.get(20, TimeUnit.SECONDS);
    }

    private void assertImage(int module, String file) throws Exception {
        byte[] image = Files.readAllBytes(new File(release, file).toPath());
        // Only the file's length is compared, because the gimbal's copy is sized by the start
        // frame and grows in 64-byte data frames, so it can run past the file's end; for a
        // 100-byte file the second frame lands at offset 64, and only bytes 0 to 99 are checked.
        assertArrayEquals(image, Arrays.copyOf(gimbal.getImage(module), image.length));
    }
}
