/*
 * Stand-in for the camera gimbal, a device that is not rebuilt here. It lets the app's own BLE
 * code (BLEManager, BLESendPacket, BLECheckStatus, BLEOTA) run on Robolectric's Bluetooth shadows:
 * a bonded device that advertises, accepts a GATT connection with the control service 6e400001
 * and the battery service 0x180F, and answers every frame written to it as shared/PROTOCOL.md
 * lays out, from the registers it keeps.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import com.dalvilia.CRC16;
import com.dalvilia.GLPROBTConst;
import com.dalvilia.MainUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.robolectric.shadows.ShadowBluetoothGatt;

public class Gimbal {
    public static final int APP = 0x18, MODULE_A = 0x08, MODULE_B = 0x09, MODULE_BLE = 0x10;
    private static final int STATUS_DONE = 1 << 13, STATUS_ACC_ERROR = 1 << 7;

    private final BluetoothDevice device;
    private final BluetoothGattService controlService =
            new BluetoothGattService(uuid(GLPROBTConst.DEVICE_SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattService batteryService =
            new BluetoothGattService(uuid(GLPROBTConst.BATTERY_SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic notifyCharacteristic = new BluetoothGattCharacteristic(
            uuid(GLPROBTConst.DEVICE_READ_CHARACTERISTIC), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
    private final BluetoothGattCharacteristic batteryCharacteristic = new BluetoothGattCharacteristic(
            uuid(GLPROBTConst.BATTERY_READ_CHARACTERISTIC), BluetoothGattCharacteristic.PROPERTY_READ, 0);

    private boolean on = true;
    private volatile BluetoothGatt gatt;
    private volatile boolean notifying;
    private BluetoothGattCallback app;
    private final List<Byte> incoming = new ArrayList<>();
    private final Map<Integer, byte[]> registers = new HashMap<>();
    private final Map<Integer, byte[]> images = new HashMap<>();
    private final List<byte[]> received = new ArrayList<>();
    private int facesDone = -1;
    private int dropAckAt = -1;
    private int farAckAt = -1;
    private int stopResult = -1;
    private int dropLinkAt = -1;
    private volatile boolean dropLinkAtBatteryRead;

    public Gimbal(String address, String name, boolean bonded) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::connected);
        if (bonded) {
            shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
            Set<BluetoothDevice> bondedDevices = new HashSet<>(adapter.getBondedDevices());
            bondedDevices.add(device);
            shadowOf(adapter).setBondedDevices(bondedDevices);
        }
        controlService.addCharacteristic(new BluetoothGattCharacteristic(uuid(GLPROBTConst.DEVICE_WRITE_CHARACTERISTIC),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, 0));
        notifyCharacteristic.addDescriptor(new BluetoothGattDescriptor(uuid(GLPROBTConst.DEVICE_NOTIFICATION_DESCRIPTOR), 0));
        controlService.addCharacteristic(notifyCharacteristic);
        batteryService.addCharacteristic(batteryCharacteristic);
        setBattery(80);

        setRegister(MODULE_BLE, 0x00, 0x01, (byte) 0x20, 0x26, 0x12, 0x17, 0x00, 0x42);
        // version replies: boot version (int32) then the version as two BCD digits
        setRegister(MODULE_A, 0x00, 0x02, 0x10, 0, 0, 0, 0x12);
        setRegister(MODULE_B, 0x00, 0x02, 0x02, 0, 0, 0, 0x07);
        setRegister(MODULE_BLE, 0x00, 0x02, 0x03, 0, 0, 0, 0x40);
        setRegister(MODULE_BLE, 0x00, 0x04, name.getBytes());
        setRegister(MODULE_A, 0x01, 0x00, 0, 0, 0, 0, 0x10);
        setRegister(MODULE_A, 0x02, 0x0c, 1);
        setRegister(MODULE_A, 0x02, 0x0e, 0);
        setRegister(MODULE_A, 0x02, 0x10, 2);
        setRegister(MODULE_A, 0x02, 0x16, MainUtil.int32ToBytes(Float.floatToIntBits(1.25f)));
        setRegister(MODULE_A, 0x02, 0x20, 0, 0, (byte) 0xdc, 0x05);
        setRegister(MODULE_A, 0x02, 0x21, 1, 0, 0x20, 0x03);
        setRegister(MODULE_A, 0x02, 0x22, 2, 0, (byte) 0xd0, 0x07);
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public void setRegister(int address, int group, int register, int... value) {
        byte[] bytes = new byte[value.length];
        for (int i = 0; i < value.length; i++) bytes[i] = (byte) value[i];
        setRegister(address, group, register, bytes);
    }

    public synchronized void setRegister(int address, int group, int register, byte[] value) {
        registers.put(address << 16 | group << 8 | register, value);
    }

    public synchronized byte[] getRegister(int address, int group, int register) {
        return registers.get(address << 16 | group << 8 | register);
    }

    /** The payloads of the frames received with this command, oldest first. */
    public synchronized List<byte[]> received(int address, int group, int register) {
        List<byte[]> payloads = new ArrayList<>();
        for (byte[] frame : received) {
            if ((frame[8] & 0xff) == address && (frame[9] & 0xff) == group && (frame[10] & 0xff) == register) {
                payloads.add(Arrays.copyOfRange(frame, 11, frame.length - 2));
            }
        }
        return payloads;
    }

    /** The image a module has been flashed with, as rebuilt from the data frames. */
    public synchronized byte[] getImage(int address) {
        return images.get(address);
    }

    public void setBattery(int level) {
        batteryCharacteristic.setValue(new byte[]{(byte) level});
    }

    /** Switched off, it never answers a connection; switched off while connected, the link drops. */
    public synchronized void setOn(boolean on) {
        this.on = on;
        if (!on && gatt != null) {
            shadowOf(gatt).notifyDisconnection(device.getAddress());
            gatt = null;
        }
    }

    /** The advertisement, manufacturer data under company id 0x534B, sent to every running scan. */
    public void advertise() {
        byte[] advertisement = {5, (byte) 0xff, 0x4b, 0x53, 0x01, 0x02};
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement), -50, System.nanoTime());
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** The user puts the gimbal on a face (1..6) during a six-face calibration. */
    public synchronized void putOnFace(int face) {
        if (facesDone < 0) return;
        if (face < 6) {
            facesDone |= 1 << (face - 1);
            report(facesDone);
        } else {
            report(facesDone | STATUS_DONE);
        }
    }

    public synchronized void reportAccelerometerError() {
        report(STATUS_ACC_ERROR);
    }

    /** The data frame with this packet index gets no ack, once. */
    public synchronized void dropAckAt(int index) {
        dropAckAt = index;
    }

    /** The data frame with this packet index is acked with an index far off. */
    public synchronized void ackFarOffAt(int index) {
        farAckAt = index;
    }

    /** Stop frames are answered with this result byte instead of the image check's. */
    public synchronized void answerStopWith(int result) {
        stopResult = result;
    }

    /** The link drops as a frame with this command arrives, before it is answered. */
    public synchronized void dropLinkAt(int command) {
        dropLinkAt = command;
    }

    /** The link drops as the battery is read, before the read completes. */
    public void dropLinkAtBatteryRead() {
        dropLinkAtBatteryRead = true;
    }

    private synchronized void connected(BluetoothGatt newGatt) {
        if (!on) return;
        ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
        app = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new Link());
        shadowGatt.addDiscoverableService(controlService);
        shadowGatt.addDiscoverableService(batteryService);
        shadowGatt.allowCharacteristicNotification(notifyCharacteristic);
        gatt = newGatt;
        notifying = false;
        incoming.clear();
        // The radio answers from its own thread, as Android's Bluetooth stack does.
        new Thread(() -> shadowGatt.notifyConnection(device.getAddress())).start();
    }

    /** Collects the 20-byte writes and handles each whole frame. */
    private synchronized void receive(byte[] packet) {
        for (byte b : packet) incoming.add(b);
        while (incoming.size() >= 4) {
            int length = incoming.get(1) & 0xff;
            if (incoming.get(0) != (byte) 0xaa || length < 13) {
                incoming.remove(0);
                continue;
            }
            if (incoming.size() < length) return;
            byte[] frame = new byte[length];
            for (int i = 0; i < length; i++) frame[i] = incoming.remove(0);
            byte[] crc = CRC16.crc16ToByte(Arrays.copyOf(frame, length - 2));
            if (frame[3] == (byte) (frame[0] + frame[1] + frame[2]) && frame[length - 2] == crc[0] && frame[length - 1] == crc[1]) {
                handle(frame);
            }
        }
    }

    private void handle(byte[] frame) {
        received.add(frame);
        int address = frame[8] & 0xff;
        int command = (frame[9] & 0xff) << 8 | (frame[10] & 0xff);
        byte[] payload = Arrays.copyOfRange(frame, 11, frame.length - 2);
        int index = (frame[4] & 0xff) | (frame[5] & 0xff) << 8;
        byte[] value;
        if (command == dropLinkAt) {
            setOn(false);
            return;
        }
        switch (command) {
            case 0x000b: // erase
                images.put(address, new byte[0]);
                value = payload;
                break;
            case 0x000c: // start: the image size
                images.put(address, new byte[MainUtil.bytesToInt32(payload, 0)]);
                value = payload;
                break;
            case 0x000e: // data: 64 bytes at the packet index
                byte[] image = images.getOrDefault(address, new byte[0]);
                image = Arrays.copyOf(image, Math.max(image.length, index * 64 + payload.length));
                System.arraycopy(payload, 0, image, index * 64, payload.length);
                images.put(address, image);
                if (index == dropAckAt) {
                    dropAckAt = -1;
                    return;
                }
                if (index == farAckAt) index += 100;
                value = new byte[0];
                break;
            case 0x000f: // stop: 0x03 when the image matches the check, else 0x05, unless a result is set
                value = new byte[]{(byte) (stopResult >= 0 ? stopResult : imageMatchesCheck(address) ? 0x03 : 0x05)};
                break;
            default:
                if (payload.length > 0) registers.put(address << 16 | command, payload);
                value = registers.getOrDefault(address << 16 | command, new byte[0]);
        }
        send(frame[8], command, index, value);
        if (command == 0x0301) {
            report(STATUS_DONE);
        } else if (command == 0x0302) {
            facesDone = 0;
        } else if (command == 0x0303) {
            facesDone = -1;
        }
    }

    private boolean imageMatchesCheck(int address) {
        byte[] check = registers.get(address << 16 | 0x000d);
        if (check == null) return true;
        byte[] image = images.getOrDefault(address, new byte[0]);
        int length = MainUtil.bytesToInt32(check, 2);
        return length <= image.length && Arrays.equals(CRC16.crc16ToByte(Arrays.copyOf(image, length)), Arrays.copyOf(check, 2));
    }

    /** The calibration status report: 30 bytes, the status word at bytes 28 and 29. */
    private void report(int status) {
        byte[] payload = new byte[30];
        payload[28] = (byte) status;
        payload[29] = (byte) (status >> 8);
        send((byte) MODULE_A, 0x0101, 0, payload);
    }

    private void send(byte source, int command, int index, byte[] value) {
        byte[] frame = new byte[11 + value.length + 2];
        frame[0] = (byte) 0xaa;
        frame[1] = (byte) frame.length;
        frame[2] = 0x04;
        frame[3] = (byte) (frame[0] + frame[1] + frame[2]);
        frame[4] = (byte) index;
        frame[5] = (byte) (index >> 8);
        frame[7] = source;
        frame[8] = APP;
        frame[9] = (byte) (command >> 8);
        frame[10] = (byte) command;
        System.arraycopy(value, 0, frame, 11, value.length);
        System.arraycopy(CRC16.crc16ToByte(Arrays.copyOf(frame, frame.length - 2)), 0, frame, frame.length - 2, 2);
        // notifications carry 20 bytes at most
        for (int i = 0; i < frame.length && gatt != null && notifying; i += 20) {
            notifyCharacteristic.setValue(Arrays.copyOfRange(frame, i, Math.min(frame.length, i + 20)));
            app.onCharacteristicChanged(gatt, notifyCharacteristic);
        }
    }

    private static UUID uuid(String uuid) {
        return UUID.fromString(uuid);
    }

    /** Hands the app's GATT callbacks on, and each write to the gimbal after the app has seen it end. */
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) gatt = null;
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            if (dropLinkAtBatteryRead) {
                setOn(false);
                return;
            }
            app.onCharacteristicRead(g, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicWrite(g, characteristic, status);
            receive(characteristic.getValue());
        }
    }
}
