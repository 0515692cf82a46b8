/*
 * Checks connecting to the gimbal and the BLE framing beneath it. Setup must read and store the
 * serial and the versions, and a gimbal that is off must time out. A battery read must end with 0
 * when the link drops. Notifications must be cut into whole, checked frames, and commands must
 * leave in 20-byte packets and be paired with replies by tag. The listener collects every reply,
 * written packet and timeout the manager reports, and each test that needs them registers it
 * itself.
 */
package com.dalvaza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanResult;
import com.dalvilia.BLEManager;
import com.dalvilia.BLEOperationList;
import com.dalvilia.BLESendPacket;
import com.dalvilia.CRC16;
import com.dalvilia.MainUtil;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.Gimbal;

/** Connection setup, and the frame rules the BLE link rests on. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest extends AppTest {
    /**
     * Whole frames the manager passed to getWriteResult, in arrival order.
     */
    private final List<byte[]> replies = new ArrayList<>();
    /**
     * Each packet written to the link as onWriteEnd reports it, so one long frame shows up as
     * several entries.
     */
    private final List<byte[]> writes = new ArrayList<>();
    private final List<BluetoothDevice> timeouts = new ArrayList<>();

    private final BLEManager.BTManagerListener listener = new BLEManager.BTManagerListener() {
        public void scanResult(ScanResult result) {}
        public void scanResultForSystemConnected(BluetoothDevice device) {}
        public void connectTimeout(BluetoothDevice device) { timeouts.add(device); }
        public void connectOk(BluetoothDevice device) {}
        public void disconnect() {}
        public void removeDevice(BluetoothDevice device) {}
        public void getWriteResult(byte[] resultByte) { replies.add(resultByte); }
        public void onWriteEnd(byte[] writeByte) { writes.add(writeByte); }
    };

    @Test
    public void setupReadsAndStoresTheDeviceInformation() {
        BLEManager.getInstance().connect(gimbal.getDevice(), app);
        waitForSetup();
        assertTrue(BLEManager.getInstance().isAllInit());
        // The HID close command reaches the BLE module during setup with its single payload byte
        // 0.
        assertArrayEquals(new byte[]{0}, gimbal.received(Gimbal.MODULE_BLE, 0x00, 0x05).get(0));
        assertEquals("202612170042", MainUtil.getDeviceParamsString(app, ADDRESS, "serial"));
        assertEquals(40, MainUtil.getDeviceParamsInt(app, ADDRESS, "versionBle"));
        assertEquals(3, MainUtil.getDeviceParamsInt(app, ADDRESS, "versionBootBle"));
        assertEquals(12, MainUtil.getDeviceParamsInt(app, ADDRESS, "versionA"));
        assertEquals(10, MainUtil.getDeviceParamsInt(app, ADDRESS, "versionBootA"));
        assertEquals(7, MainUtil.getDeviceParamsInt(app, ADDRESS, "versionB"));
        // The last connected address is stored under the separate connectedDevices key set, not
        // under the device's own address.
        assertEquals(ADDRESS, MainUtil.getDeviceParamsString(app, "connectedDevices", "lastConnectDevice"));
    }

    @Test
    public void aGimbalThatIsOffTimesOut() {
        // Both gimbals are off, so neither answers; the first attempt starts 10 s before the
        // second.
        gimbal.setOn(false);
        Gimbal first = new Gimbal("C0:FF:EE:05:00:01", "Gimbal 5", false);
        first.setOn(false);
        BLEManager.getInstance().addListener(listener);
        BLEManager.getInstance().connect(first.getDevice(), app);
        pass(Duration.ofSeconds(10));
        BLEManager.getInstance().connect(gimbal.getDevice(), app);
        pass(Duration.ofSeconds(15));
        // Nothing has timed out 15 s after the second connect, and by 16 s exactly one timeout is
        // reported, for the second gimbal; the first device never appears, so its earlier attempt
        // reports nothing once a new connect has begun.
        assertTrue(timeouts.isEmpty());
        pass(Duration.ofSeconds(1));
        assertEquals(Arrays.asList(gimbal.getDevice()), timeouts);
        assertFalse(BLEManager.getInstance().isAllInit());
        assertEquals("", BLEManager.getInstance().getConnectedMac());
    }

    @Test
    public void aBatteryReadEndsWithZeroWhenTheLinkDrops() throws Exception {
        connect();
        gimbal.dropLinkAtBatteryRead();
        // -1 marks a read that never returned, so a thread still blocked after the join fails the
        // check instead of passing as 0.
        int[] level = {-1};
        // getBattery blocks, so it runs off the main thread, and join waits at most 5 s for it.
        Thread reader = new Thread(() -> level[0] = BLEManager.getInstance().getBattery());
        reader.start();
        reader.join(5000);
        assertEquals(0, level[0]);
    }

    @Test
    public void theParserReportsOnlyWholeFramesWithTheirCheckByteAndCrc() {
        BLEManager.getInstance().addListener(listener);
        // The callback is built on the manager and fed notifications directly, so no GATT
        // connection is needed and the gatt argument is null throughout.
        BLEManager.MyBtConnectCallback callback = BLEManager.getInstance().new MyBtConnectCallback();
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(UUID.randomUUID(), 0, 0);
        // PAD_SPEED_HIGH is 14 bytes: 11 of header, 1 of payload and 2 of CRC; each bad copy
        // changes exactly one checked byte.
        byte[] frame = BLEOperationList.PAD_SPEED_HIGH[0];
        byte[] badCheck = frame.clone();
        badCheck[3]++;
        byte[] badCrc = frame.clone();
        badCrc[frame.length - 1]++;

        // A frame split after its fifth byte is held until the rest arrives, then reported once as
        // the whole 14 bytes.
        notify.setValue(Arrays.copyOf(frame, 5));
        callback.onCharacteristicChanged(null, notify);
        assertTrue(replies.isEmpty());
        notify.setValue(Arrays.copyOfRange(frame, 5, frame.length));
        callback.onCharacteristicChanged(null, notify);
        assertArrayEquals(frame, replies.get(0));

        // After a bad check byte, a bad CRC or two loose bytes, the next good frame is still
        // reported, and only once.
        for (byte[] bad : new byte[][]{badCheck, badCrc, {0x01, 0x02}}) {
            replies.clear();
            notify.setValue(bad);
            callback.onCharacteristicChanged(null, notify);
            notify.setValue(frame);
            callback.onCharacteristicChanged(null, notify);
            assertEquals(1, replies.size());
            assertArrayEquals(frame, replies.get(0));
        }

        replies.clear();
        // With two frames in one notification, the first one reported is the pad-speed-high frame.
        notify.setValue(concat(frame, BLEOperationList.PAD_SPEED_SLOW[0]));
        callback.onCharacteristicChanged(null, notify);
        assertArrayEquals(frame, replies.get(0));
    }

    @Test
    public void commandsGoOutIn20BytePacketsAndRepliesMatchByTag() {
        connect();
        BLEManager.getInstance().addListener(listener);
        byte[][] result = new byte[1][];
        boolean[] ended = new boolean[1];
        BLESendPacket.RunCommadnEndListener end = (command, reply) -> {
            result[0] = reply;
            ended[0] = true;
        };

        // The 18-character name makes an 11 + 18 + 2 = 31-byte frame, which goes out as a 20-byte
        // packet and an 11-byte one.
        byte[][] rename = BLEOperationList.getBTNameBytes("ABCDEFGHIJKLMNOPQR");
        BLESendPacket.getInstance().sendWithResult(rename, true, end);
        waitFor(() -> ended[0]);
        assertEquals(Arrays.asList(20, 11), Arrays.asList(writes.get(0).length, writes.get(1).length));
        assertEquals("ABCDEFGHIJKLMNOPQR", new String(Arrays.copyOfRange(result[0], 11, 29)));

        ended[0] = false;
        long start = System.currentTimeMillis();
        // The tag {1, 2, 3, 4} matches no reply, so the wait ends with a null result, and not
        // before 2 s have passed.
        BLESendPacket.getInstance().sendWithResult(new byte[][]{BLEOperationList.HID_CLOSE[0], {1, 2, 3, 4}}, true, end);
        waitFor(() -> ended[0]);
        assertNull(result[0]);
        assertTrue(System.currentTimeMillis() - start >= 2000);
    }

    @Test
    public void crc16MatchesTheFixedFrames() {
        // Frames without their CRC: the length 0x11 is these 15 bytes plus 2 CRC bytes, and the
        // check byte is 0xAA + 0x11 + 0x04 = 0xBF; the expected CRC is low byte first, and the
        // second frame follows the same rule with 21 + 2 = 0x17 and 0xC5.
        byte[] checkState = {(byte) 0xaa, 0x11, 0x04, (byte) 0xbf, 0, 0, 0, 0x18, 0x10, 0x02, 0x01, 0x01, 0, 0, 0};
        assertArrayEquals(new byte[]{0x0f, (byte) 0xca}, CRC16.crc16ToByte(checkState));
        byte[] shutterOnNew = {(byte) 0xaa, 0x17, 0x04, (byte) 0xc5, 0, 0, 0, 0x18, 0x10, 0x02, 0x01, 0, 0x03, 0x01, 0x01, 0x01, 0, 0, 0, 0, 0};
        assertArrayEquals(new byte[]{(byte) 0xbc, 0x60}, CRC16.crc16ToByte(shutterOnNew));
    }

    /**
     * Returns a new array holding a followed by b.
     */
    private static byte[] concat(byte[] a, byte[] b) {
        byte[] both = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        return both;
    }
}
