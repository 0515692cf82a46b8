package com.dalvilia;

import java.util.Arrays;

/**
 * The gimbal's commands. Each is a byte[][] {frame, resultTag}: the frame is 0xAA, its length
 * (CRC included), 0x04, a check byte (the low byte of the sum of the first three), a packet index
 * (2 bytes, little-endian), an encryption flag, the source and destination addresses, the command
 * group and register, the payload and the CRC16. The result tag is bytes 7..10 of the reply the
 * command expects: the device address, the app address, the group and the register.
 */
public class BLEOperationList {
    private static final int APP = 0x18;
    private static final int MODULE_A = 0x08;
    private static final int MODULE_B = 0x09;
    private static final int MODULE_BLE = 0x10;

    public static final byte[][] HID_CLOSE = getCommand(MODULE_BLE, 0x00, 0x05, new byte[]{0});
    public static final byte[][] GET_SERIAL = getCommand(MODULE_BLE, 0x00, 0x01, new byte[0]);

    public static final byte[][] WORKMODE_SEARCH = getCommand(MODULE_A, 0x01, 0x00, new byte[0]);
    public static final byte[][] WORKMODE_PF = getWorkModeBytes(0);
    public static final byte[][] WORKMODE_HL = getWorkModeBytes(1);
    public static final byte[][] WORKMODE_GL = getWorkModeBytes(2);
    public static final byte[][] WORKMODE_FPV = getWorkModeBytes(3);
    public static final byte[][] WORKMODE_FL = getWorkModeBytes(4);
    public static final byte[][] WORKMODE_VERTICAL = getWorkModeBytes(5);

    public static final byte[][] PAD_SPEED_SEARCH = getCommand(MODULE_A, 0x02, 0x0c, new byte[0]);
    public static final byte[][] PAD_SPEED_SLOW = getCommand(MODULE_A, 0x02, 0x0c, new byte[]{0});
    public static final byte[][] PAD_SPEED_NORMAL = getCommand(MODULE_A, 0x02, 0x0c, new byte[]{1});
    public static final byte[][] PAD_SPEED_HIGH = getCommand(MODULE_A, 0x02, 0x0c, new byte[]{2});

    // 0 forward (正), 1 reverse (反)
    public static final byte[][] EXCHANGE_SEARCH = getCommand(MODULE_A, 0x02, 0x0e, new byte[0]);
    public static final byte[][] EXCHANGE_ZHENG = getCommand(MODULE_A, 0x02, 0x0e, new byte[]{0});
    public static final byte[][] EXCHANGE_FAN = getCommand(MODULE_A, 0x02, 0x0e, new byte[]{1});

    public static final byte[][] MOTOR_SPEED_SEARCH = getCommand(MODULE_A, 0x02, 0x10, new byte[0]);
    public static final byte[][] MOTOR_SPEED_SLOW = getCommand(MODULE_A, 0x02, 0x10, new byte[]{0});
    public static final byte[][] MOTOR_SPEED_NORMAL = getCommand(MODULE_A, 0x02, 0x10, new byte[]{1});
    public static final byte[][] MOTOR_SPEED_HIGH = getCommand(MODULE_A, 0x02, 0x10, new byte[]{2});

    public static final byte[][] IMU_HORIZONTAL_SEARCH = getCommand(MODULE_A, 0x02, 0x16, new byte[0]);
    public static final byte[][] IMU_HORIZONTAL_SAVE = getCommand(MODULE_A, 0x02, 0x17, new byte[]{1});

    public static final byte[][] DEADZONE_READ_ROLL = getCommand(MODULE_A, 0x02, 0x20, new byte[0]);
    public static final byte[][] DEADZONE_READ_PITCH = getCommand(MODULE_A, 0x02, 0x21, new byte[0]);
    public static final byte[][] DEADZONE_READ_YAW = getCommand(MODULE_A, 0x02, 0x22, new byte[0]);
    public static final byte[] DEADZONE_WRITE_ROLL_HEADER = getHeader(MODULE_A, 0x02, 0x20, new byte[]{0, 0});
    public static final byte[] DEADZONE_WRITE_PITCH_HEADER = getHeader(MODULE_A, 0x02, 0x21, new byte[]{1, 0});
    public static final byte[] DEADZONE_WRITE_YAW_HEADER = getHeader(MODULE_A, 0x02, 0x22, new byte[]{2, 0});
    public static final byte[][] DEADZONE_SAVE = getCommand(MODULE_A, 0x02, 0x23, new byte[]{1});

    public static final byte[][] RETURN_CENTER_0 = getCommand(MODULE_A, 0x02, 0x30, new byte[]{0});

    public static final byte[][] IMU_STATIC_START = getCommand(MODULE_A, 0x03, 0x01, new byte[]{1});
    public static final byte[][] IMU_CUBE_START = getCommand(MODULE_A, 0x03, 0x02, new byte[]{1});
    public static final byte[][] IMU_CUBE_STOP = getCommand(MODULE_A, 0x03, 0x03, new byte[]{1});

    /**
     * The first 11 bytes of a 19-byte move frame; ControlGOPROActivity appends the 6 speed bytes
     * and the CRC.
     */
    public static final byte[] MOVE_HEADER = Arrays.copyOf(getCommand(MODULE_A, 0x04, 0x01, new byte[6])[0], 11);

    /**
     * @param module 0 module A, 1 module B, 2 the BLE module
     */
    public static byte[][] getVersion(int module) {
        return getCommand(getModuleAddress(module), 0x00, 0x02, new byte[0]);
    }

    public static byte[][] getRebootBytes(int module) {
        return getCommand(getModuleAddress(module), 0x00, 0x03, new byte[]{1});
    }

    /**
     * The Bluetooth name, sent to the BLE module as its ASCII bytes.
     */
    public static byte[][] getBTNameBytes(String name) {
        return getCommand(MODULE_BLE, 0x00, 0x04, name.getBytes(java.nio.charset.StandardCharsets.US_ASCII));
    }

    public static byte[][] getHCalibrationAngleBytes(float angle) {
        return getCommand(MODULE_A, 0x02, 0x16, MainUtil.int32ToBytes(Float.floatToIntBits(angle)));
    }

    /**
     * Appends the value (16 bits, little-endian) to a DEADZONE_WRITE_*_HEADER, then sets the
     * length and check bytes and appends the CRC.
     */
    public static byte[][] getDeadZoneWriteValue(byte[] header, int value) {
        byte[] frame = Arrays.copyOf(header, header.length + 2 + 2);
        System.arraycopy(MainUtil.int16ToBytes(value), 0, frame, header.length, 2);
        return new byte[][]{finishFrame(frame), getResultTag(frame)};
    }

    public static byte[][] getEraseBytes(int binCode) {
        return getCommand(getModuleAddress(binCode), 0x00, 0x0b, new byte[]{1});
    }

    /**
     * @param size the number of image bytes that will follow
     */
    public static byte[][] getStartUpdateBytes(int binCode, int size) {
        return getCommand(getModuleAddress(binCode), 0x00, 0x0c, MainUtil.int32ToBytes(size));
    }

    /**
     * A new 11-byte data frame header on every call: BLEOTA fills its length, check byte and
     * packet index.
     */
    public static byte[] getUpdatingHeaderBytes(int binCode, boolean isEncrypt) {
        byte[] header = getHeader(getModuleAddress(binCode), 0x00, 0x0e, new byte[0]);
        header[6] = (byte) (isEncrypt ? 1 : 0);
        return header;
    }

    /**
     * The BLE image's CRC16 and its length (int32, little-endian), which the BLE module checks
     * the received image against.
     */
    public static byte[][] getCheckBLEBytes(byte[] fileBytes) {
        byte[] payload = new byte[6];
        System.arraycopy(CRC16.crc16ToByte(fileBytes), 0, payload, 0, 2);
        System.arraycopy(MainUtil.int32ToBytes(fileBytes.length), 0, payload, 2, 4);
        return getCommand(MODULE_BLE, 0x00, 0x0d, payload);
    }

    public static byte[][] getStopUpdateBytes(int binCode, boolean isEncrypt) {
        return getCommand(getModuleAddress(binCode), 0x00, 0x0f, new byte[]{(byte) (isEncrypt ? 1 : 0)});
    }

    private static byte[][] getWorkModeBytes(int mode) {
        // The mode index sits in the high nibble of the last of the five payload bytes.
        return getCommand(MODULE_A, 0x01, 0x00, new byte[]{0, 0, 0, 0, (byte) (mode << 4)});
    }

    private static int getModuleAddress(int module) {
        if (module == 0) return MODULE_A;
        if (module == 1) return MODULE_B;
        return MODULE_BLE;
    }

    /**
     * The frame without its CRC and with the length and check bytes left 0.
     */
    private static byte[] getHeader(int destination, int group, int register, byte[] payload) {
        byte[] header = new byte[11 + payload.length];
        header[0] = (byte) 0xAA;
        header[2] = 0x04;
        header[7] = APP;
        header[8] = (byte) destination;
        header[9] = (byte) group;
        header[10] = (byte) register;
        System.arraycopy(payload, 0, header, 11, payload.length);
        return header;
    }

    private static byte[][] getCommand(int destination, int group, int register, byte[] payload) {
        byte[] frame = Arrays.copyOf(getHeader(destination, group, register, payload), 11 + payload.length + 2);
        return new byte[][]{finishFrame(frame), getResultTag(frame)};
    }

    /**
     * Sets the length and check bytes and fills the last two bytes with the CRC of the rest.
     */
    private static byte[] finishFrame(byte[] frame) {
        frame[1] = (byte) frame.length;
        frame[3] = (byte) (frame[0] + frame[1] + frame[2]);
        byte[] crc = CRC16.crc16ToByte(Arrays.copyOf(frame, frame.length - 2));
        frame[frame.length - 2] = crc[0];
        frame[frame.length - 1] = crc[1];
        return frame;
    }

    private static byte[] getResultTag(byte[] frame) {
        return new byte[]{frame[8], APP, frame[9], frame[10]};
    }
}
