/*
 * Keeps one process-wide Bluetooth LE link to a device and turns its notifications into checked
 * reply packets for registered listeners. Scanning first reports bonded devices that match, then
 * every advertiser; connect opens a GATT link and starts a timer, and the GATT callback discovers
 * the control service and turns on notifications. The link counts as ready only after the device
 * confirms the notification descriptor write. Notified bytes collect in a shared buffer that
 * handleByteList splits into packets by header and CRC. On readiness a background thread queries
 * serial and version data through BLESendPacket. init must run before getInstance returns
 * non-null.
 */
package com.dalvilia;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class BLEManager {
    public final static boolean isDevice = true;
    /**
     * Set only by init; getInstance returns null until init has run once.
     */
    private static BLEManager instance = null;

    /**
     * Milliseconds given to Handler.postDelayed by the two-argument connect, so a link has 16 s to
     * finish notification setup before it is dropped.
     */
    private final int DEFAULT_TIMEOUT = 16000;
    /**
     * True only after the notification descriptor write succeeds; closeNowConnect, a disconnect,
     * or isAllInit finding no gatt clears it, and isConnect, getConnectedDevice and the timeout
     * check all read it.
     */
    private boolean allInit = false;

    /**
     * Only the first call builds the instance; later calls, even with another context, keep the
     * first one.
     */
    public static void init(Context context) {
        if (instance == null) {
            instance = new BLEManager(context);
        }
    }

    public static BLEManager getInstance() {
        return instance;
    }

    private Context context;

    public interface BTManagerListener {
        // 扫描而得的蓝牙结果
        void scanResult(ScanResult result);

        // 扫描开始时, 回调系统已经配对的蓝牙
        void scanResultForSystemConnected(BluetoothDevice device);

        // 连接超时
        void connectTimeout(BluetoothDevice device);

        // 连接ok
        void connectOk(BluetoothDevice device);

        // 断开回调
        void disconnect();

        // 切换设备时, 移除之前连接的设备
        void removeDevice(BluetoothDevice device);

        // 收到校验通过的返回包
        void getWriteResult(byte[] resultByte);

        // 当写入结束后回调
        void onWriteEnd(byte[] writeByte);
    }

    // 蓝牙管理对象
    private BluetoothManager bluetoothManager;

    // 蓝牙适配器
    private BluetoothAdapter mBluetoothAdapter;

    private HashMap<String, byte[]> resultList = new HashMap<>();   // 用来处理蓝牙返回的包

    // 连接到的蓝牙gatt
    private BluetoothGatt btGatt;

    private List<BTManagerListener> listeners;

    private BluetoothGattService controlService;    // 控制服务, 固定是 "6e400001-b5a3-f393-e0a9-e50e24dcca9e"
    private BluetoothGattCharacteristic readCharacteristic;  // 控制的读取特征(R), 固定是 6e400003
    private BluetoothGattCharacteristic writeCharacteristic; // 控制的写特征来进行数据输入(WNR), 固定是 6e400002
    /**
     * Kept so onDescriptorWrite can tell the notification-enable write apart from any other
     * descriptor write.
     */
    private BluetoothGattDescriptor notificationDescriptor;
    /**
     * Bytes from notifications not yet used as a packet; handleByteList removes bytes from the
     * front as packets are taken or stray bytes skipped.
     */
    private List<Byte> byteList = new ArrayList<>();


    private BluetoothGattCharacteristic batteryReadCharacteristic;  // 读取电量的特征
    /**
     * Reset by getBattery before a read and set by onCharacteristicRead; volatile because the
     * polling thread and the callback thread differ.
     */
    private volatile boolean getBatteryOk;   // 获取电量值是否ok了

    /**
     * 蓝牙扫描的回调
     */
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            // Each advertisement is forwarded as it arrives, with no filtering or de-duplication,
            // so a listener may see one device many times.
            for (BTManagerListener l : listeners) {
                if (l != null) l.scanResult(result);
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult r : results) {
                System.out.println("onBatchScanResults:" + r.toString());
            }
            super.onBatchScanResults(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            System.out.println("onScanFailed:" + errorCode);
            super.onScanFailed(errorCode);
        }
    };

    public BLEManager(Context context) {
        // Copied on write, so a listener added or removed on the UI thread never breaks a
        // Bluetooth callback that is going through the list.
        this.listeners = new CopyOnWriteArrayList<>();

        // getAdapter returns null on hardware without Bluetooth, which is why BTAdapterOk checks
        // for null before any adapter call.
        bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        this.context = context;
    }

    /**
     * 判断蓝牙模块是否ok
     *
     * @return boolean
     */
    public boolean BTAdapterOk() {
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    /**
     * 判断当前设备是否是已经连接了
     *
     * @param device BluetoothDevice
     * @return boolean
     */
    public boolean isDeviceConnect(BluetoothDevice device) {
        // Asks the system BluetoothManager rather than btGatt, so the answer does not depend on
        // allInit or on which device this class holds.
        return bluetoothManager.getConnectionState(device, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED;
    }

    /**
     * 从系统已配对的蓝牙中取出我们的设备 (mac 匹配已保存参数, 名字含 dalvaza, 或地址以 4b:49 结尾)
     *
     * @return List
     */
    public List<BluetoothDevice> getSettingsOurDevices() {
        // 取出系统已经配对好的蓝牙
        List<BluetoothDevice> result = new ArrayList<>();

        if (BTAdapterOk()) {
            Set<BluetoothDevice> settingsDevices = mBluetoothAdapter.getBondedDevices();
            System.out.println("bonded size:" + settingsDevices.size());

            if (settingsDevices != null && settingsDevices.size() > 0) {
                for (BluetoothDevice d : settingsDevices) {
                    // The stored "mac" parameter is looked up under this device's own address; the
                    // device also counts as ours if its name holds a fixed fragment or its address
                    // ends in a fixed suffix.
                    String mac = MainUtil.getDeviceParamsString(context, d.getAddress(), "mac");
                    System.out.println("address:" + d.getAddress() + ",mac:" + mac + ",name:" + d.getName());
                    // 满足任一条件即认为是我们的设备
                    if (d.getAddress().equals(mac) || (d.getName() != null && d.getName().toLowerCase().contains("dalvaza")) || d.getAddress().toLowerCase().endsWith("4b:49")) {
                        System.out.println("device:" + d);
                        result.add(d);
                    }
                }
            }
        }

        return result;
    }


    /**
     * 开始扫描
     */
    public void startBTScan() {
        if (BTAdapterOk()) {
            // 先把系统已配对的设备回调出去
            List<BluetoothDevice> hadConnect = getSettingsOurDevices();
            // Bonded matches go to listeners before scanning starts, so a paired device can be
            // listed even when it is not advertising.
            for (BluetoothDevice d : hadConnect) {
                for (BTManagerListener l : listeners) {
                    if (l != null) l.scanResultForSystemConnected(d);
                }
            }

            // startScan is given no filters, so every advertiser nearby reaches listeners through
            // scanCallback.
            mBluetoothAdapter.getBluetoothLeScanner().startScan(scanCallback);
        }
    }

    /**
     * 停止扫描
     */
    public void stopBTScan() {
        // The same scanCallback object used by startBTScan is passed so the scanner stops that
        // scan; nothing happens when the adapter is off.
        if (BTAdapterOk())
            mBluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
    }

    /**
     * 判断当前蓝牙是否已经连接了, 且是我们输入的蓝牙
     *
     * @param address String
     * @return boolean
     */
    public boolean isConnect(String address) {
        if (btGatt == null) return false;
        BluetoothDevice device = btGatt.getDevice();
        // False while a link exists but is still discovering services or enabling notifications,
        // because allInit is still false.
        return device.getAddress().equals(address) && isAllInit();
    }

    /**
     * 连接到指定的蓝牙
     *
     * @param device  BluetoothDevice
     * @param context Context
     */
    public void connect(BluetoothDevice device, Context context) {
        connect(device, context, DEFAULT_TIMEOUT);
    }

    /**
     * Three cases: no gatt opens a new link; a different device sends removeDevice to listeners,
     * closes the old link and opens a new one; the same device does nothing and does not restart
     * the timer.
     */
    public void connect(final BluetoothDevice device, Context context, long timeOut) {
        // 判断设备状态是否配对
        if (device.getBondState() == BluetoothDevice.BOND_NONE) {
            // Bonding is started but not awaited, so the GATT connect below goes ahead at the same
            // time.
            device.createBond();
        }

        if (btGatt == null) {
            // With autoConnect true the system keeps waiting for the device instead of failing
            // fast, so checkConnectTimeout is what bounds the wait.
            btGatt = device.connectGatt(context, true, new MyBtConnectCallback());
            checkConnectTimeout(timeOut);

        } else {
            // 判断当前设备和连接设备是否一致
            if (!device.equals(btGatt.getDevice())) {
                for (BTManagerListener l : listeners) {
                    if (l != null) l.removeDevice(btGatt.getDevice());
                }

                // closeNowConnect clears allInit, so the old device's ready state cannot carry
                // over to the new link.
                closeNowConnect();

                // 开始连接设备
                btGatt = device.connectGatt(context, true, new MyBtConnectCallback());

                checkConnectTimeout(timeOut);
            }
        }
    }

    /**
     * 检查蓝牙连接超时
     */
    private void checkConnectTimeout(long timeOut) {
        // 延后检查是否连接ok. 超时的话就断开连接, 并提示超时
        final BluetoothGatt timedGatt = btGatt;
        // new Handler() binds to the calling thread's Looper, so connect must run on a thread that
        // has one, such as the main thread. Example: with the default 16000 ms, a link whose
        // descriptor write has not succeeded 16 s after connect is closed.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Acts only on the connection that scheduled it. A later connection has its own
                // timer.
                if (!allInit && btGatt != null && btGatt == timedGatt) {
                    System.out.println("connectTimeout:" + btGatt);
                    // The device is read before closeNowConnect sets btGatt to null, so listeners
                    // still learn which device timed out.
                    BluetoothDevice connectTimeOutDevice = btGatt.getDevice();

                    closeNowConnect();

                    for (BTManagerListener l : listeners) {
                        if (l != null) l.connectTimeout(connectTimeOutDevice);
                    }
                }
            }
        }, timeOut);
    }

    /**
     * 关闭当前蓝牙连接
     */
    private void closeNowConnect() {
        if (btGatt != null) btGatt.disconnect();
        if (btGatt != null) btGatt.close();
        btGatt = null;
        // Clearing allInit here keeps isConnect and getConnectedDevice false until a new link
        // finishes setup.
        allInit = false;
    }

    // 获取当前已经连接的蓝牙设备
    public BluetoothDevice getConnectedDevice() {
        // Returns null while a link is open but not ready, unlike getConnectedMac, which reports
        // any open link.
        if (!allInit) return null;
        return btGatt == null ? null : btGatt.getDevice();
    }

    /**
     * 处理返回的byte数组
     */
    private void handleByteList() {
        byte[] handleBytes;

        // 先判断前4个是否是包头, 如果不是,就往后移一位
        if (byteList.size() >= 4) {
            // A header is 0xAA, a total length, 0x04, then a check byte equal to the signed sum of
            // the first three; for example AA 08 04 B6 passes, since -86 + 8 + 4 = -74, which is
            // 0xB6 as a signed byte.
            if (byteList.get(0) == (byte) 0xAA &&
                    byteList.get(2) == (byte) 0x04 &&
                    (byteList.get(0) + byteList.get(1) + byteList.get(2)) == (byteList.get(3)) &&
                    MainUtil.oneByte2Int(byteList.get(1)) >= 4) {

                // 判断收集到的数量是否等于头部声明的长度
                int headSize = MainUtil.oneByte2Int(byteList.get(1));
                // Equal sizes mean exactly one packet; a longer buffer holds a packet plus the
                // start of the next; a shorter one matches no branch, so the bytes wait for more
                // notifications.
                if (headSize == byteList.size()) {
                    // 如果当前收集到的总数, 等于定义的个数, 就转换为数组
                    handleBytes = toByteArray();

                    // 取出需要进行CRC验证的数据
                    byte[] needCheckCrcBytes = Arrays.copyOfRange(handleBytes, 0, handleBytes.length - 2);
                    // The last two bytes carry the CRC16 of every byte before them; a packet that
                    // fails the check is dropped without a callback, and the buffer is still
                    // cleared.
                    byte[] crcBytes = CRC16.crc16ToByte(needCheckCrcBytes);

                    if (crcBytes[0] == handleBytes[handleBytes.length - 2] && crcBytes[1] == handleBytes[handleBytes.length - 1]) {

                        // CRC校验通过, 回调此返回包
                        for (BTManagerListener l : listeners) {
                            if (l != null) l.getWriteResult(handleBytes);
                        }
                    }


                    byteList.clear();

                } else if (byteList.size() > headSize) {
                    // 收集到的数据多于一个包, 先处理第一个包
                    handleBytes = toByteArray(headSize);

                    // 取出需要进行CRC验证的数据
                    byte[] needCheckCrcBytes = Arrays.copyOfRange(handleBytes, 0, handleBytes.length - 2);
                    byte[] crcBytes = CRC16.crc16ToByte(needCheckCrcBytes);
                    // Same check as the single-packet case, but on a copy of only the first
                    // headSize bytes; the bytes after them stay in byteList.
                    if (crcBytes[0] == handleBytes[handleBytes.length - 2] && crcBytes[1] == handleBytes[handleBytes.length - 1]) {

                        // CRC校验通过, 回调此返回包
                        for (BTManagerListener l : listeners) {
                            if (l != null) l.getWriteResult(handleBytes);
                        }
                    }

                    // The first packet is cut off, and the bytes after it are examined at once.
                    for (int i = 0; i < headSize; i++) {
                        byteList.remove(0);
                    }
                    // Recursion handles any number of packets in one burst, one per call, and
                    // stops when fewer than four bytes remain.
                    handleByteList();
                }
            } else {
                // 根据头部规则, 取出不是AA开头的那些数据
                byteList.remove(0);

                // 再次判断当前的位置是不是开始数据
                while (!byteList.isEmpty() && byteList.get(0) != (byte) 0xAA) {
                    // The first byte was already removed even if it was 0xAA, so a false 0xAA
                    // start cannot loop forever; if no 0xAA follows, the buffer empties.
                    byteList.remove(0);
                }

                handleByteList();
            }
        }
    }

    /**
     * 是否完成了读取信息操作, 如果断开连接, 则肯定是false
     *
     * @return boolean
     */
    public boolean isAllInit() {
        // Clearing the flag when there is no gatt keeps the answer false after closeNowConnect or
        // a disconnect, even if the flag was set earlier.
        if (btGatt == null) allInit = false;
        return allInit;
    }

    /**
     * 写入命令以运行操作
     *
     * @param sendBt byte[]
     */
    public boolean runOperation(byte[] sendBt) {
        if (btGatt == null) return false;
        writeCharacteristic.setValue(sendBt);
        // The result only says whether the write was started; completion reaches listeners later
        // through onWriteEnd with the written value.
        return btGatt.writeCharacteristic(writeCharacteristic);
    }

    /**
     * 获取当前连接的蓝牙mac地址
     *
     * @return String
     */
    public String getConnectedMac() {
        if (btGatt != null && btGatt.getDevice() != null) {
            return btGatt.getDevice().getAddress();
        }
        // The empty string stands for no link; any open gatt gives its address even before setup
        // is done.
        return "";
    }

    public String getConnectedname() {
        if (btGatt != null && btGatt.getDevice() != null) {
            // getName can return null, so callers may get null here as well as the empty string.
            return btGatt.getDevice().getName();
        }
        return "";
    }

    /**
     * 获取电量
     * 阻塞等待电量读取完成
     *
     * @return int
     */
    public int getBattery() {
        if (btGatt != null && batteryReadCharacteristic != null) {
            // Reset before starting the read, so a flag left true by an earlier read cannot end
            // the wait at once.
            getBatteryOk = false;

            // A read that does not start never completes.
            if (!btGatt.readCharacteristic(batteryReadCharacteristic)) return 0;

            // The calling thread sleeps in 100 ms steps until onCharacteristicRead sees the
            // battery characteristic. The result is the first byte of its value. A dropped link
            // or an interrupt ends the wait with 0.
            while (!getBatteryOk) {
                if (btGatt == null) return 0;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return 0;
                }
            }

            // Uses the value cached on the characteristic object by the finished read, taken as
            // its first byte.
            return MainUtil.oneByte2Int(batteryReadCharacteristic.getValue()[0]);
        }
        return 0;
    }


    /**
     * 添加标准监听
     *
     * @param listener BTManagerListener
     */
    public void addListener(BTManagerListener listener) {
        // The contains check stops a listener from being added twice, so it gets each callback
        // once.
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeListener(BTManagerListener listener) {
        if (listeners.contains(listener)) listeners.remove(listener);
    }

    /**
     * 把byteList转换为数组
     *
     * @return byte[]
     */
    private byte[] toByteArray() {
        return toByteArray(byteList.size());
    }

    /**
     * 把byteList的前length个转换为数组
     *
     * @return byte[]
     */
    private byte[] toByteArray(int length) {
        // Copies from the front of byteList; length must not exceed its size, and handleByteList
        // passes a headSize already checked against it.
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = byteList.get(i);
        }
        return bytes;
    }


    /**
     * A new instance goes with each connectGatt call, and all of them write into the same
     * BLEManager fields.
     */
    public class MyBtConnectCallback extends BluetoothGattCallback {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            System.out.println("connect status:" + newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // The reported gatt is stored before discovery so onServicesDiscovered and later
                // calls work on it.
                btGatt = gatt;

                // 连接成功, 开始读取服务
                btGatt.discoverServices();

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                btGatt.close();
                btGatt = null;
                allInit = false;
                // A packet cut off by the drop is not taken into the next connection's replies.
                byteList.clear();
                // Every listener hears of the drop after the buffer and the ready flag are reset.
                for (BTManagerListener l : listeners) {
                    if (l != null) l.disconnect();
                }
            }
            super.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            System.out.println("onServicesDiscovered");

            // 获取控制用的服务
            controlService = gatt.getService(UUID.fromString(GLPROBTConst.DEVICE_SERVICE));

            // 获取服务的读取和写入
            readCharacteristic = controlService.getCharacteristic(UUID.fromString(GLPROBTConst.DEVICE_READ_CHARACTERISTIC));
            writeCharacteristic = controlService.getCharacteristic(UUID.fromString(GLPROBTConst.DEVICE_WRITE_CHARACTERISTIC));

            /**
             * 当对通知和指示进行读写时, 需要进行发送一个 descriptor 描述去告诉服务器,使之可以过来读取
             * 因此需要进行发送
             */
            System.out.println("controlService:" + controlService);

            // 通知 ok
            gatt.setCharacteristicNotification(readCharacteristic, true);

            // 写入通知描述序列
            notificationDescriptor = readCharacteristic.getDescriptor(UUID.fromString(GLPROBTConst.DEVICE_NOTIFICATION_DESCRIPTOR));
            notificationDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            // Readiness waits for this write's confirmation in onDescriptorWrite; until then
            // runOperation and isConnect cannot yet be used.
            gatt.writeDescriptor(notificationDescriptor);
            System.out.println("notificationDescriptor:" + notificationDescriptor);

            // 获取读取电量的服务和特征
            BluetoothGattService batteryService = gatt.getService(UUID.fromString(GLPROBTConst.BATTERY_SERVICE));
            // The battery characteristic is only stored here; getBattery reads it on demand.
            batteryReadCharacteristic = batteryService.getCharacteristic(UUID.fromString(GLPROBTConst.BATTERY_READ_CHARACTERISTIC));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            System.out.println("onDescriptorWrite:" + descriptor.getUuid() + "," + MainUtil.byte2Hex(descriptor.getValue()));
            // 当写描述序列ok时, 才进行数据的交换
            if (status == BluetoothGatt.GATT_SUCCESS && notificationDescriptor.equals(descriptor)) {

                // High priority shortens the connection interval for the command exchange that
                // follows.
                btGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                // Set before connectOk goes out, so a listener calling isConnect or
                // getConnectedDevice from connectOk sees the link as ready.
                allInit = true;

                // Each successful setup stores the text "null" as this device's OTAProgress
                // parameter.
                MainUtil.setDeviceParam(context, btGatt.getDevice().getAddress(), "OTAProgress", "null");
                // 写入成功, 连接成功回调
                for (BTManagerListener l : listeners) {
                    if (l != null) l.connectOk(gatt.getDevice());
                }

                MainUtil.setDeviceParam(context, "connectedDevices", "lastConnectDevice", btGatt.getDevice().getAddress());

                // The queries run on a new thread so this callback returns at once; they go out in
                // order: HID close, serial, Bluetooth module version, then module A and module B
                // versions.
                new Thread() {
                    @Override
                    public void run() {
                        BLESendPacket sendInstance = BLESendPacket.getInstance();
                        // 先关闭hid
                        sendInstance.sendWithoutResult(BLEOperationList.HID_CLOSE);

                        // 1. 获取序列号
                        sendInstance.sendWithResult(BLEOperationList.GET_SERIAL, true, new BLESendPacket.RunCommadnEndListener() {
                            @Override
                            public void commandRunEnd(byte[] sendBytes, byte[] returnBytes) {
                                // The serial is the hex text of the bytes from index 11 up to the
                                // two CRC bytes; the shortest reply allowed, 14 bytes, gives one
                                // serial byte.
                                if (returnBytes != null && returnBytes.length > 13) {
                                    String serial = MainUtil.byte2Hex(Arrays.copyOfRange(returnBytes, 11, returnBytes.length - 2));
                                    MainUtil.setDeviceParam(context, btGatt.getDevice().getAddress(), "serial", serial);
                                }
                            }
                        });

                        // 2. 获取蓝牙模块版本
                        sendInstance.sendWithResult(BLEOperationList.getVersion(2), true, new BLESendPacket.RunCommadnEndListener() {
                            @Override
                            public void commandRunEnd(byte[] sendBytes, byte[] returnBytes) {
                                if (returnBytes != null && returnBytes.length > 16) {
                                    // The hex text of byte 15 is parsed as a decimal integer, so a
                                    // hex letter in it makes parseInt throw NumberFormatException
                                    // inside this listener.
                                    int versionBle = Integer.parseInt(MainUtil.byte2Hex(new byte[]{returnBytes[15]}));
                                    MainUtil.setDeviceParam(context, btGatt.getDevice().getAddress(), "versionBle", versionBle);

                                    // Bytes 11 to 14 form the boot version, combined into one int
                                    // by MainUtil.bytesToInt32 from offset 0.
                                    byte[] versionBootBle = new byte[]{returnBytes[11], returnBytes[12], returnBytes[13], returnBytes[14]};
                                    MainUtil.setDeviceParam(context, btGatt.getDevice().getAddress(), "versionBootBle",
                                            MainUtil.bytesToInt32(versionBootBle, 0));
                                }
                            }
                        });
                        // 3. 获取模块A版本
                        sendInstance.sendWithResult(BLEOperationList.getVersion(0), true, new BLESendPacket.RunCommadnEndListener() {
                            @Override
                            public void commandRunEnd(byte[] sendBytes, byte[] returnBytes) {
                                if (returnBytes != null && returnBytes.length > 16) {
                                    int versionA = Integer.parseInt(MainUtil.byte2Hex(new byte[]{returnBytes[15]}));
                                    MainUtil.setDeviceParam(context, btGatt.getDevice().getAddress(), "versionA", versionA);

                                    // Module A's boot version comes from byte 11 alone, parsed the
                                    // same way as the version byte.
                                    int versionBootA = Integer.parseInt(MainUtil.byte2Hex(new byte[]{returnBytes[11]}));
                                    MainUtil.setDeviceParam(context, btGatt.getDevice().getAddress(), "versionBootA", versionBootA);
                                }
                            }
                        });
                        // 4. 获取模块B版本
                        sendInstance.sendWithResult(BLEOperationList.getVersion(1), true, new BLESendPacket.RunCommadnEndListener() {
                            @Override
                            public void commandRunEnd(byte[] sendBytes, byte[] returnBytes) {
                                if (returnBytes != null && returnBytes.length > 16) {
                                    // Only the module B version is stored; no boot version is read
                                    // for it.
                                    int versionB = Integer.parseInt(MainUtil.byte2Hex(new byte[]{returnBytes[15]}));
                                    MainUtil.setDeviceParam(context, btGatt.getDevice().getAddress(), "versionB", versionB);
                                }
                            }
                        });
                    }
                }.start();

            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Status is not checked, so listeners get the characteristic's current value after
            // both successful and failed writes.
            for (BTManagerListener l : listeners) {
                if (l != null) l.onWriteEnd(characteristic.getValue());
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            System.out.println("onCharacteristicRead:" + MainUtil.byte2Hex(characteristic.getValue()));
            // Matched by UUID text; a read of any other characteristic leaves the flag unchanged,
            // so getBattery keeps waiting.
            if (batteryReadCharacteristic.getUuid().toString().equals(characteristic.getUuid().toString())) {
                System.out.println("getBattery:" + characteristic.getValue()[0]);
                getBatteryOk = true;
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            System.out.println("onCharacteristicChanged:" + MainUtil.byte2Hex(characteristic.getValue()));

            // 返回的一切数据都先收集, 然后再处理.
            for (byte b : characteristic.getValue()) {
                // Each notification is appended before parsing, so a packet split across
                // notifications is put back together in the buffer.
                byteList.add(b);
            }

            // Any partial packet left in byteList stays there until a later notification completes
            // it.
            handleByteList();
        }
    }

}
