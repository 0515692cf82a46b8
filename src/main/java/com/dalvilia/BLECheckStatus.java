/*
 * Polls the connected BLE device for its status and hands each decoded answer to registered
 * listeners. getStatus first reports the connected device's name, then queues five queries through
 * the shared packet sender: exchange, pad speed, motor speed, work mode and horizontal value. Each
 * reply callback checks the reply length and two header bytes before mapping a payload byte to one
 * of the constants at the bottom. The checking flag blocks overlapping rounds and is cleared only
 * in the horizontal-value callback, so while that callback has not run, getStatus returns at once.
 */
package com.dalvilia;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

public class BLECheckStatus {
    private List<StatusListener> statusListeners =  new ArrayList<StatusListener>();

    private BLESendPacket sendPacket= BLESendPacket.getInstance();

    private static BLECheckStatus instance;
    private BLECheckStatus() {
    }
    /**
     * Builds the single instance on the first call and returns that same object on every later
     * call.
     */
    public static BLECheckStatus getInstance() {
        if (instance == null) {
            instance = new BLECheckStatus();
        }
        return instance;
    }

    /**
     * Set when a round starts; cleared only by the last query's callback.
     */
    private boolean checking;
    public void getStatus(){
        if (checking){
            return;
        }
        checking=true;
        for (StatusListener l : statusListeners) {
            // This runs once per listener, so with no listeners registered the connected device is
            // never asked for its name.
            l.getName(BLEManager.getInstance().getConnectedDevice().getName());
        }
        sendPacket.sendWithResult(BLEOperationList.EXCHANGE_SEARCH, true, new BLESendPacket.RunCommadnEndListener() {
            @Override
            public void commandRunEnd(byte[] bytes, byte[] result) {
                // A length check of 11 requires at least 12 bytes, so index 11 can be read.
                if (!isResultCanUse(result, 11)) return;
                if (result[9]!=2 || result[10]!=0x0e) return;
                // Only the value 1 maps to EXCHANGE_FAN; 0 or any other value maps to
                // EXCHANGE_ZHENG.
                if (result[11]==1){
                    for (StatusListener l : statusListeners) {
                        l.getExchange(EXCHANGE_FAN);
                    }
                }else{
                    for (StatusListener l : statusListeners) {
                        l.getExchange(EXCHANGE_ZHENG);
                    }
                }
            }
        });

        sendPacket.sendWithResult(BLEOperationList.PAD_SPEED_SEARCH, true, new BLESendPacket.RunCommadnEndListener() {
            @Override
            public void commandRunEnd(byte[] bytes, byte[] result) {
                if (!isResultCanUse(result, 11)) return;
                if (result[9]!=2 || result[10]!=0x0c) return;
                // 0 gives slow and 1 gives normal; any other value, such as 2 or -1, falls through
                // to high.
                if (result[11]==0){
                    for (StatusListener l : statusListeners) {
                        l.getPadSpeed(PAD_SPEED_SLOW);
                    }
                }else if (result[11]==1){
                    for (StatusListener l : statusListeners) {
                        l.getPadSpeed(PAD_SPEED_NORMAL);
                    }
                }else {
                    for (StatusListener l : statusListeners) {
                        l.getPadSpeed(PAD_SPEED_HIGH);
                    }
                }

            }
        });
        sendPacket.sendWithResult(BLEOperationList.MOTOR_SPEED_SEARCH, true, new BLESendPacket.RunCommadnEndListener() {
            @Override
            public void commandRunEnd(byte[] bytes, byte[] result) {
                if (!isResultCanUse(result, 11)) return;
                if (result[9]!=2 || result[10]!=0x10) return;
                if (result[11]==0){
                    for (StatusListener l : statusListeners) {
                        l.getMotor(MOTOR_SPEED_SLOW);
                    }
                }else if (result[11]==1){
                    for (StatusListener l : statusListeners) {
                        l.getMotor(MOTOR_SPEED_NORMAL);
                    }
                }else {
                    for (StatusListener l : statusListeners) {
                        l.getMotor(MOTOR_SPEED_HIGH);
                    }
                }
            }
        });
        sendPacket.sendWithResult(BLEOperationList.WORKMODE_SEARCH, true, new BLESendPacket.RunCommadnEndListener() {
            @Override
            public void commandRunEnd(byte[] bytes, byte[] result) {
                if (!isResultCanUse(result, 15)) return;
                if (result[9]!=1 || result[10]!=0) return;
                // Takes the first hex digit of byte 15. If byte2Hex renders 0x3A as "3A", the mode
                // is 3. A digit from A to F makes parseInt throw, and the empty catch then skips
                // every listener.
                String modeStr=MainUtil.byte2Hex(new byte[]{result[15]});
                try{
                    int mode=Integer.parseInt(modeStr.substring(0,1));
                    for (StatusListener l : statusListeners) {
                        l.getMode(mode);
                    }
                }catch (Exception e){
                }

            }
        });
        sendPacket.sendWithResult(BLEOperationList.IMU_HORIZONTAL_SEARCH, true, new BLESendPacket.RunCommadnEndListener() {
            @Override
            public void commandRunEnd(byte[] bytes, byte[] result) {
                // The length must exceed 15 so that bytes 11 to 14 exist. These four bytes are
                // read as a 32-bit int and reinterpreted as float bits.
                if (isResultCanUse(result, 15) && result[9]==2 && result[10]==0x16) {
                    byte[] valueByte=new byte[4];
                    System.arraycopy(result, 11, valueByte, 0, 4);
                    float valueFloat = Float.intBitsToFloat(MainUtil.bytesToInt32(valueByte,0));
                    BigDecimal bigDecimal = new BigDecimal(valueFloat);
                    // Rounds half up to two decimals on the float's exact value. For example,
                    // 0.125f becomes 0.13.
                    float value = bigDecimal.setScale(2, RoundingMode.HALF_UP).floatValue();

                    for (StatusListener l : statusListeners) {
                        l.getCHValue(value);
                    }
                }
                // last query of the round: allow the next status check
                checking=false;
            }
        });

    }
    /**
     * True only for a non-null array strictly longer than needLength, so index needLength is
     * always in range.
     */
    private boolean isResultCanUse(byte[] result,int needLength){
        if (result==null) {
            return false;
        }
        if (result.length<=needLength) {
            return false;
        }
        return true;
    }

    /**
     * Does nothing when the listener is absent. Matching uses equals through indexOf.
     */
    public void removeStatusListener(StatusListener l) {
        int index =statusListeners.indexOf(l);
        if (index<0) return;
        statusListeners.remove(l);
    }
    /**
     * A listener already in the list is not added again, so each event reaches it once per round.
     */
    public void addStatusListener(StatusListener l) {
        int index =statusListeners.indexOf(l);
        if (index>=0) return;
        statusListeners.add(l);
    }


    /**
     * Exchange, pad speed and motor speed arrive as the constant codes below. The mode is the raw
     * parsed digit, and the horizontal value is the rounded float.
     */
    public interface StatusListener{
        void getExchange(int type);
        void getPadSpeed(int type);
        void getMotor(int type);
        void getMode(int type);
        void getCHValue(float d);
        void getName(String name);
    }

    /* 按动开关 */
    public static final int EXCHANGE_FAN = 0x06;
    public static final int EXCHANGE_ZHENG = 0x07;
    /* 擦拭速度*/
    public static final int PAD_SPEED_HIGH = 0x03;
    public static final int PAD_SPEED_NORMAL = 0x04;
    public static final int PAD_SPEED_SLOW = 0x05;
    /* 马达速度 */
    public static final int MOTOR_SPEED_HIGH = 0;
    public static final int MOTOR_SPEED_NORMAL = 1;
    public static final int MOTOR_SPEED_SLOW = 2;

}
