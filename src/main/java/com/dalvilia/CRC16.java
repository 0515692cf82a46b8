package com.dalvilia;

/**
 * CRC-16/MODBUS: reflected polynomial 0xA001, initial value 0xFFFF, no final xor. Every frame
 * sent to or received from the gimbal ends in these two bytes, low byte first.
 */
public class CRC16 {

    public static byte[] crc16ToByte(byte[] bytes) {
        int crc = 0xFFFF;
        for (byte b : bytes) {
            crc ^= (b & 0xFF);
            for (int i = 0; i < 8; i++) {
                if ((crc & 1) != 0) {
                    crc = (crc >> 1) ^ 0xA001;
                } else {
                    crc = crc >> 1;
                }
            }
        }
        return MainUtil.int16ToBytes(crc);
    }
}
