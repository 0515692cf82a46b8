/*
 * Queues byte commands for a BLE link on a single worker thread, splits each into packets of at
 * most 20 bytes, and sends them one at a time through BLEManager.runOperation. A BLEManager
 * listener drives the progress: onWriteEnd marks the current packet as done so the sender loop can
 * release the next one, and getWriteResult stores a reply whose bytes after the first seven begin
 * with the expected tag. The sender and the listener share the volatile fields, so only one
 * command may be in flight, which the single-thread executor ensures. On disconnect this state is
 * cleared and the executor replaced.
 */
package com.dalvilia;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BLESendPacket {
    /**
     * Lazily created singleton; construction registers the listener with BLEManager.
     */
    private static BLESendPacket instance;
    private BLEManager mBLEManager;
    private volatile boolean partSendOk;
    /**
     * Tag of the command being sent, and also the key under which its reply is stored.
     */
    private volatile byte[] nowResultTag;
    /**
     * Set by each send; in no-result mode getWriteResult drops every reply.
     */
    private volatile boolean withResult;
    private volatile MyList commandList = null;
    /**
     * byte[] keys compare by identity, so entries are only found through the same array object
     * held in nowResultTag.
     */
    private Map<byte[], byte[]> endResults = Collections.synchronizedMap(new HashMap<byte[], byte[]>());
    private ExecutorService singleThreadExecutor;

    public static BLESendPacket getInstance() {
        if (instance == null) {
            instance = new BLESendPacket();
        }
        return instance;
    }

    private BLESendPacket() {
        mBLEManager = BLEManager.getInstance();

        // Field initializers run before this body, so listener is already built when it is
        // registered.
        mBLEManager.addListener(listener);
        singleThreadExecutor = Executors.newSingleThreadExecutor();
    }

    /**
     * 发送有回复的指令，在单线程池中异步执行
     *
     * @param commandAndResultTag 二维字节数组，第一个字节数组是命令，第二个字节数组是resultTag
     * @param needResult          为false时回调给listener的结果为null
     * @param listener            发送结束后在发送线程中回调，可以为null
     * @return 蓝牙未初始化完成时返回false
     */
    public boolean sendWithResult(final byte[][] commandAndResultTag, final boolean needResult, final RunCommadnEndListener listener) {
        System.out.println("init:" + mBLEManager.isAllInit());
        // Nothing is queued while BLEManager reports the link as not fully initialized, and the
        // caller sees false.
        if (!mBLEManager.isAllInit()) return false;

        System.out.println("threadpool stop:" + (singleThreadExecutor.isShutdown() || singleThreadExecutor.isTerminated()));
        // Runs later on the worker thread; the listener is called from that thread, after the
        // reply arrives or the 2000 ms wait ends.
        singleThreadExecutor.execute(new SendRunnable(true, commandAndResultTag, needResult, listener));

        return true;
    }

    /**
     * 发送无回复的指令，在单线程池中异步执行
     *
     * @param commandAndResultTag 二维字节数组，第一个字节数组是命令，第二个字节数组是resultTag
     */
    public void sendWithoutResult(final byte[][] commandAndResultTag) {
        // The command is dropped silently when the link is not initialized.
        if (!mBLEManager.isAllInit()) return;

        System.out.println("threadpool stop:" + (singleThreadExecutor.isShutdown() || singleThreadExecutor.isTerminated()));
        singleThreadExecutor.execute(new SendRunnable(false, commandAndResultTag, false, null));
    }

    public interface RunCommadnEndListener {
        void commandRunEnd(byte[] command, byte[] result);
    }

    /**
     * Snapshots one request so it can wait in the executor queue; run picks the with-result or
     * no-result path from the stored flag.
     */
    public class SendRunnable implements Runnable {
        private CommandModel model;

        public SendRunnable(boolean withResult, byte[][] commandAndResultTag, final boolean needResult, RunCommadnEndListener listener) {
            model = new CommandModel();

            model.setWithResult(withResult);
            model.setCommandAndResultTag(commandAndResultTag);
            model.setNeedResult(needResult);
            model.setListener(listener);
        }

        @Override
        public void run() {
            if (model.withResult) {
                byte[] result;

                // The listener gets the command and a result that is null when needResult is false
                // or no reply came in time.
                result = syncSendWithResult(model.getCommandAndResultTag(), model.isNeedResult());
                if (model.getListener() != null)
                    model.getListener().commandRunEnd(model.getCommand(), result);
            } else {
                syncSendWithoutResult(model.getCommandAndResultTag());
            }
        }
    }

    /**
     * Holds one request's arguments; getCommand returns element 0 of the pair, and element 1 is
     * the tag.
     */
    private class CommandModel {
        private boolean withResult;
        private byte[][] commandAndResultTag;
        private RunCommadnEndListener listener;
        private boolean needResult;

        public boolean isWithResult() {
            return withResult;
        }

        public void setWithResult(boolean withResult) {
            this.withResult = withResult;
        }

        public byte[] getCommand() {
            return commandAndResultTag[0];
        }

        public byte[][] getCommandAndResultTag() {
            return commandAndResultTag;
        }

        public void setCommandAndResultTag(byte[][] commandAndResultTag) {
            this.commandAndResultTag = commandAndResultTag;
        }

        public RunCommadnEndListener getListener() {
            return listener;
        }

        public void setListener(RunCommadnEndListener listener) {
            this.listener = listener;
        }

        public boolean isNeedResult() {
            return needResult;
        }

        public void setNeedResult(boolean needResult) {
            this.needResult = needResult;
        }
    }

    private BLEManager.BTManagerListener listener = new BLEManager.BTManagerListener() {
        @Override
        public void scanResult(ScanResult result) {

        }

        @Override
        public void scanResultForSystemConnected(BluetoothDevice device) {

        }

        @Override
        public void connectOk(BluetoothDevice device) {

        }

        @Override
        public void connectTimeout(BluetoothDevice device) {

        }

        @Override
        public void disconnect() {
            // Reset so that after a reconnect there is no pending packet, tag or stored reply.
            commandList = null;
            partSendOk = false;
            endResults.clear();
            nowResultTag = null;
            // shutdown lets tasks already queued run on the old thread but rejects new ones, so
            // later sends go to the fresh executor.
            singleThreadExecutor.shutdown();
            singleThreadExecutor = Executors.newSingleThreadExecutor();
        }

        @Override
        public void getWriteResult(byte[] data) {
            // Replies are only taken in with-result mode and after the current packet's write has
            // ended; partSendOk is reset before each packet, so a reply during a packet write is
            // dropped.
            if (!partSendOk || !withResult)
                return;
            // Skips the first 7 bytes (14 hex characters) and checks that the rest starts with the
            // tag. For example, tag {0x12,0x34} matches a 10-byte reply whose bytes 7 and 8 are
            // 0x12 0x34. A match replaces any earlier reply for the same tag.
            if (nowResultTag != null && data != null && data.length > 7 && MainUtil.byte2Hex(data).substring(14).startsWith(MainUtil.byte2Hex(nowResultTag))) {
                endResults.put(nowResultTag, data);
            }
        }

        @Override
        public void onWriteEnd(byte[] command) {
            // Compares contents with the packet last returned by next, so only the end of the
            // current packet releases the sender loop.
            if (Arrays.equals(command, commandList.getNow())) {
                partSendOk = true;
            }
        }

        @Override
        public void removeDevice(BluetoothDevice device) {

        }
    };

    private byte[] syncSendWithResult(byte[][] commandAndResultTag, final boolean needResult) {
        byte[] result = null;
        boolean timeOut = false;
        long oldtime;

        // Logs the command split at 7 bytes, the same split getWriteResult uses on replies.
        System.out.println("\ncommand:" + MainUtil.byte2Hex(commandAndResultTag[0]).substring(0, 14) + " " + MainUtil.byte2Hex(commandAndResultTag[0]).substring(14) + ",needResult:" + needResult);
        MyList packets = commandList = new MyList(commandAndResultTag[0]);
        nowResultTag = commandAndResultTag[1];
        // Drops any reply left under this same array from an earlier send, so it cannot be taken
        // for the new one.
        endResults.remove(nowResultTag);
        withResult = true;
        // Each packet waits for onWriteEnd before the next one goes out, so packets arrive in
        // order and never overlap. A dropped link ends the wait, since its writes never end; the
        // packets are read from a local, as the drop clears commandList.
        while (packets.hasNext()) {
            partSendOk = false;
            mBLEManager.runOperation(packets.next());
            while (!partSendOk && mBLEManager.isAllInit()) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        oldtime = System.currentTimeMillis();
        // Polls for up to 2000 ms after the last packet's write ended; a reply captured during the
        // packet loop counts as well.
        while (!endResults.containsKey(nowResultTag)) {
            if (System.currentTimeMillis() - oldtime > 2000) {
                timeOut = true;
                break;
            }
        }
        if (!timeOut)
            result = endResults.get(nowResultTag).clone();

        System.out.println("result end:" + result + ",timeout:" + timeOut);
        endResults.remove(nowResultTag);
        // The reply is still awaited and consumed, and only discarded here.
        if (!needResult)
            return null;

        return result;
    }

    private void syncSendWithoutResult(byte[][] commandAndResultTag) {
        System.out.println("command:" + MainUtil.byte2Hex(commandAndResultTag[0]));
        // Same packet loop as syncSendWithResult but with no reply wait.
        MyList packets = commandList = new MyList(commandAndResultTag[0]);
        nowResultTag = commandAndResultTag[1];
        endResults.remove(nowResultTag);
        withResult = false;
        while (packets.hasNext()) {
            partSendOk = false;
            mBLEManager.runOperation(packets.next());
            while (!partSendOk && mBLEManager.isAllInit()) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private class MyList {
        /**
         * Packet size in bytes. For example, a 45-byte command gives 45/20=2 full packets plus a
         * remainder of 5, so three packets of 20, 20 and 5 bytes.
         */
        private int mtu = 20;
        private List<byte[]> bytesList;
        /**
         * -1 marks an empty list from a zero-length command, so hasNext is false and next returns
         * null; otherwise it is the index of the packet next will return.
         */
        private int index = -1;

        /**
         * 拆包，每包最多mtu个字节
         */
        public MyList(byte[] bytes) {
            int count;
            byte[] temp;

            count = bytes.length / mtu;
            if (bytes.length % mtu > 0)
                count++;
            bytesList = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                // A full packet when at least mtu bytes remain from this offset, else the shorter
                // tail.
                if (bytes.length - mtu * (i + 1) >= 0)
                    temp = new byte[mtu];
                else
                    temp = new byte[bytes.length - mtu * i];
                System.arraycopy(bytes, i * mtu, temp, 0, temp.length);
                bytesList.add(temp);
            }
            if (bytesList.size() > 0)
                index = 0;
        }

        public byte[] next() {
            if (index < 0)
                return null;
            if (index >= bytesList.size())
                return null;
            index++;
            return bytesList.get(index - 1);
        }

        public boolean hasNext() {
            if (bytesList.size() <= 0)
                return false;
            return index <= bytesList.size() - 1;
        }

        /**
         * The packet last returned by next; valid only after at least one call to next, since
         * index 0 would give get(-1).
         */
        public byte[] getNow() {
            return bytesList.get(index - 1);
        }
    }
}
