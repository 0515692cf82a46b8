/*
 * Static helpers for the BLE code: hex string and byte array conversion, reading a file or stream
 * fully into memory, little-endian packing of 16- and 32-bit integers, and per-device settings
 * kept in SharedPreferences files named by the device address.
 */
package com.dalvilia;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class MainUtil {
    /**
     * Reads two characters per byte; an odd trailing character is ignored, and non-hex characters
     * make Integer.parseInt throw. Null or blank input gives an empty array. Example: "0aFF" gives
     * {0x0a, (byte)0xff}.
     */
    public static byte[] hexStringToBytes(String hexString) {
        if (hexString == null || hexString.trim().equals("")) {
            return new byte[0];
        }

        byte[] bytes = new byte[hexString.length() / 2];
        String hexStr;

        for (int i = 0; i < hexString.length() / 2; i++) {
            hexStr = hexString.substring(i * 2, i * 2 + 2);
            bytes[i] = (byte) Integer.parseInt(hexStr, 16);
        }

        return bytes;
    }

    public static String byte2Hex(byte[] data) {
        if (data == null)
            return null;

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            // Adding 0x100 forces three hex digits, so dropping the first leaves two with any
            // leading zero. For example, 0x05 becomes "105", then "05"; letters come out
            // lowercase.
            sb.append(Integer.toString((data[i] & 0xff) + 0x100, 16).substring(1));
        }
        return sb.toString();
    }

    /**
     * Reads in 1024-byte chunks; on any read failure the error is printed and null is returned
     * instead of a partial array.
     */
    public static byte[] file2byte(File file) {
        byte[] buffer = null;
        FileInputStream fis = null;
        ByteArrayOutputStream bos = null;

        try {
            fis = new FileInputStream(file);
            bos = new ByteArrayOutputStream();
            byte[] b = new byte[1024];
            int n;
            while ((n = fis.read(b)) != -1) {
                bos.write(b, 0, n);
            }
            fis.close();
            bos.close();
            buffer = bos.toByteArray();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (null != fis) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (null != bos) {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return buffer;
    }

    /**
     * Same as the File version, but reads the caller's stream to its end and closes it.
     */
    public static byte[] file2byte(InputStream fis) {
        byte[] buffer = null;
        ByteArrayOutputStream bos = null;

        try {
            bos = new ByteArrayOutputStream();
            byte[] b = new byte[1024];
            int n;
            while ((n = fis.read(b)) != -1) {
                bos.write(b, 0, n);
            }
            fis.close();
            bos.close();
            buffer = bos.toByteArray();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (null != fis) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (null != bos) {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return buffer;
    }

    /**
     * Little-endian, with src[offset] as the lowest byte; for example, {0x01,0x02,0x00,0x00} gives
     * 513. Needs four bytes from offset, and a top byte of 0x80 or more gives a negative int.
     */
    public static int bytesToInt32(byte[] src, int offset) {
        return (src[offset] & 0xFF)
                | ((src[offset + 1] & 0xFF) << 8)
                | ((src[offset + 2] & 0xFF) << 16)
                | ((src[offset + 3] & 0xFF) << 24);
    }

    /**
     * Little-endian and unsigned, so the result is in 0..65535.
     */
    public static int bytesToInt16(byte[] src, int offset) {
        return (src[offset] & 0xFF)
                | ((src[offset + 1] & 0xFF) << 8);
    }

    /**
     * Each device address names its own private preferences file, and commit writes synchronously
     * on the calling thread.
     */
    public static void setDeviceParam(Context context, String deviceAddress, String param, String value) {
        SharedPreferences pref;
        SharedPreferences.Editor editer;

        System.out.println("-----------set string:" + param + "," + value);
        pref = context.getSharedPreferences(deviceAddress, Context.MODE_PRIVATE);
        editer = pref.edit();
        editer.putString(param, value);
        editer.commit();
    }

    public static void setDeviceParam(Context context, String deviceAddress, String param, int value) {
        SharedPreferences pref;
        SharedPreferences.Editor editer;

        System.out.println("-----------set int:" + param + "," + value);
        pref = context.getSharedPreferences(deviceAddress, Context.MODE_PRIVATE);
        editer = pref.edit();
        editer.putInt(param, value);
        editer.commit();
    }

    public static void setDeviceParam(Context context, String deviceAddress, String param, float value) {
        SharedPreferences pref;
        SharedPreferences.Editor editer;

        pref = context.getSharedPreferences(deviceAddress, Context.MODE_PRIVATE);
        editer = pref.edit();
        editer.putFloat(param, value);
        editer.commit();
    }

    /**
     * Missing keys read as 0, 0f or "" in the getters below.
     */
    public static int getDeviceParamsInt(Context context, String deviceAddress, String param) {
        SharedPreferences pref;

        pref = context.getSharedPreferences(deviceAddress, Context.MODE_PRIVATE);
        return pref.getInt(param, 0);
    }

    public static float getDeviceParamsFloat(Context context, String deviceAddress, String param) {
        SharedPreferences pref;

        pref = context.getSharedPreferences(deviceAddress, Context.MODE_PRIVATE);
        return pref.getFloat(param, 0);
    }

    public static String getDeviceParamsString(Context context, String deviceAddress, String param) {
        SharedPreferences pref;

        pref = context.getSharedPreferences(deviceAddress, Context.MODE_PRIVATE);
        return pref.getString(param, "");
    }

    /**
     * Keeps only the low 16 bits, low byte first; 513 gives {0x01,0x02}, the inverse of
     * bytesToInt16.
     */
    public static byte[] int16ToBytes(int value) {
        byte[] bs = new byte[2];

        bs[0] = (byte) (value & 0xff);
        bs[1] = (byte) ((value & 0xff00) >> 8);
        return bs;
    }

    public static byte[] int32ToBytes(int value) {
        byte[] bs = new byte[4];

        bs[0] = (byte) (value & 0xff);
        bs[1] = (byte) ((value & 0xff00) >> 8);
        bs[2] = (byte) ((value & 0xff0000) >> 16);
        // The masked value is negative when the top bit is set, but the byte cast keeps only the
        // low 8 bits after the shift, so the byte is still correct.
        bs[3] = (byte) ((value & 0xff000000) >> 24);
        return bs;
    }

    /**
     * Reads the byte as unsigned; for example, (byte)0xff gives 255.
     */
    public static int oneByte2Int(byte src) {
        return src & 0xff;
    }
}
