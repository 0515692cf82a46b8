/*
 * Uploads a firmware image to a BLE device by splitting the bytes into fixed-size packets, then
 * running a blocking command sequence through the BLESendPacket singleton. Each step sends a
 * command with a reply listener, and the listener moves the OTAStep field (or updatingIndex and
 * updatingSendOneEnd) while startOTA sleeps in a loop polling those fields. For binCode 2 the
 * sequence is erase, start update, packets, check, stop; other codes skip erase and check. A
 * constructor must run first, since init builds the packet list that startOTA and getUpdatingBytes
 * index into.
 */
package com.dalvilia;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BLEOTA {
	
	/**
	 * Passed as startIndex to run the full sequence from erase or start update; as an int it is
	 * -1, so packet sending begins at startIndex+1 = 0.
	 */
	public static final int OTA_NORMAL_START=0xffffffff;
	
	/**
	 * Called after each packet reply with the index the device confirmed and the total packet
	 * count.
	 */
	public interface ProcessListener{
		public void process(int packetIndex,int allPacketNum);
	}
	
	private List<byte[]> transBytesArray;
	/**
	 * Every packet holds exactly this many bytes; the last one is zero-padded in init.
	 */
	private final int ONE_PACK_SIZE=64;
	private int allBytesNum;
	private int binCode;
	private boolean isEncrypt;
	/**
	 * Index of the packet being sent; the reply callback may replace it with the device's index,
	 * lower it by one, or set it to -101.
	 */
	private int updatingIndex=0;
	/**
	 * Set by the packet reply callback so the sending loop knows the reply has arrived.
	 */
	private boolean updatingSendOneEnd;
	private int OTAStep=0;//0 start 1:start erase 2:start erase ok 3:start update 4:start update ok 5:start updating. index 6:checkble 7:checkble ok 8:stopupdate 9:stopupdate ok 100:error
	/**
	 * Byte taken from the stop-update reply; only 0x03 lets startOTA return 0 on the binCode 2
	 * path.
	 */
	private byte updateEndResult;
	private byte[] fileBytes;
	
	/**
	 * Reads the whole file and packs it; binCode is stored after init, which does not use it.
	 */
	public BLEOTA(String file,int binCode,boolean isEncrypt){
		fileBytes=MainUtil.file2byte(new File(file));
		this.isEncrypt=isEncrypt;
		init();
		this.binCode=binCode;
	}
	
	public BLEOTA(InputStream file,int binCode,boolean isEncrypt){
		fileBytes=MainUtil.file2byte(file);
		this.isEncrypt=isEncrypt;
		init();
		this.binCode=binCode;
	}
	
	private void init(){
		System.out.println("fileBytes length:"+fileBytes.length);
		// Rounds the packet count up, e.g. 130 bytes gives 2 full packets plus one partial, so 3.
		int pNum=fileBytes.length/ONE_PACK_SIZE;
		if((fileBytes.length%ONE_PACK_SIZE)!=0){
			pNum++;
		}
		transBytesArray=new ArrayList<byte[]>();
		for(int i=0;i<pNum;i++){
			byte[] temByteArray=new byte[ONE_PACK_SIZE];
			for(int j=0;j<ONE_PACK_SIZE;j++){
				int tempIndex=i*ONE_PACK_SIZE+j;
				if(tempIndex>=fileBytes.length){
					temByteArray[j]=0;
				}else{
					temByteArray[j]=fileBytes[tempIndex];
				}
			}
			transBytesArray.add(temByteArray);
		}
		// The padded byte count; 130 bytes give 192 here, while getAllPacketsNum returns 3.
		allBytesNum=0;
		for(byte[] b:transBytesArray){
			allBytesNum+=b.length;
		}
		System.out.println("transBytesArray:"+allBytesNum);
	}
	
	public int getAllPacketsNum(){
		return transBytesArray.size();
	}
	
	public int getBinCode(){
		return binCode;
	}
	
	/**
	 * Blocks until the transfer ends, returning 0 on success, 3001 if a wait is interrupted, 3002
	 * or 3003 for a failed erase or start, 3004 for an index mismatch, 3005 if a send is refused,
	 * or a 3006-prefixed code.
	 */
	public int startOTA(final ProcessListener processListener,boolean defaultKey,int startIndex){
		
		System.out.println("startOTA");
		final BLESendPacket blePacket=BLESendPacket.getInstance();
		
		//erase
		if(startIndex==OTA_NORMAL_START){
			// Only binCode 2 erases before starting the update.
			if(binCode==2){
				OTAStep=1;
				System.out.println("start erase");
				if(!blePacket.sendWithResult(BLEOperationList.getEraseBytes(binCode),true, new BLESendPacket.RunCommadnEndListener() {
					
					@Override
					public void commandRunEnd(byte[] requestByte,byte[] resultBytes) {
						System.out.println("erase result:"+MainUtil.byte2Hex(resultBytes));
						if(resultBytes!=null){
							OTAStep=2;
						}else{
							OTAStep=100;
						}
					}
				})){
					return 3005;
				}
				// Polls every 50 ms until the erase callback sets step 2 (reply) or 100 (null
				// reply).
				while(true){
					if(OTAStep==100){
						return 3002;
					}if(OTAStep==2){
						break;
					}
					try {
						Thread.sleep(50);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
						System.out.println("start erase-----------------------stop");
						return 3001;
					}
				}
			}
			//start update
			OTAStep=3;
			System.out.println("start startUpdate");
			// The start command carries the padded byte count, e.g. 192 for a 130-byte image.
			if(!blePacket.sendWithResult(BLEOperationList.getStartUpdateBytes(binCode,allBytesNum), true, new BLESendPacket.RunCommadnEndListener() {
				
				@Override
				public void commandRunEnd(byte[] requestByte,byte[] resultBytes) {
					System.out.println("startUpdate result:"+MainUtil.byte2Hex(resultBytes));
					if(resultBytes!=null){
						OTAStep=4;
					}else{
						OTAStep=100;
					}
				}
			})){
				return 3005;
			}
			while(true){
				if(OTAStep==100){
					return 3003;
				}if(OTAStep==4){
					break;
				}
				try {
					Thread.sleep(50);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
					System.out.println("startUpdate-----------------------stop");
					return 3001;
				}
			}
		}
		//updating
		OTAStep=5;
		// Resumes after the given packet, e.g. startIndex 4 sends packet 5 next.
		updatingIndex=startIndex+1;
		while(true){
			System.out.println("while start updating");
			updatingSendOneEnd=false;
			if(!blePacket.sendWithResult(getUpdatingBytes(binCode), true, new BLESendPacket.RunCommadnEndListener() {
				
				@Override
				public void commandRunEnd(byte[] requestByte,byte[] resultBytes) {
					// A null reply lowers the index so the increment below resends the same
					// packet.
					if(resultBytes==null){
						System.out.println("while updating result:null");
						updatingIndex--;
					}else{
						System.out.println("while updating result:"+MainUtil.byte2Hex(resultBytes));
						int receivedIndex=MainUtil.bytesToInt16(new byte[]{resultBytes[4],resultBytes[5]},0);
						// The device's index is accepted only if it is within one of the sent
						// index; any larger gap ends the transfer with 3004.
						if(Math.abs(receivedIndex-updatingIndex)<=1){
							updatingIndex=receivedIndex;
						}else{
							updatingIndex=-101;
						}
					}
					updatingSendOneEnd=true;
				}
			})){
				return 3005;
			}
			// Waits in 5 ms steps for this packet's reply before choosing the next index.
			while(!updatingSendOneEnd){						
				try {
					Thread.sleep(5);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
					System.out.println("while updating-----------------------stop");
					return 3001;
				}
			}
			System.out.println("now index:"+updatingIndex+","+transBytesArray.size());
			//if normal. process next
			if(updatingIndex==-101){	
				System.out.println("send packet index error");
				return 3004;
			}
			if(processListener!=null){
				processListener.process(updatingIndex,transBytesArray.size());
			}
			// Stops once the last index, size-1, is confirmed; with 3 packets that is index 2.
			if(updatingIndex>=transBytesArray.size()-1){
				break;
			}else{
				updatingIndex++;
				System.out.println("next index:"+updatingIndex);
			}
		}
		//check ble
		OTAStep=6;
		// Any check reply, even null, moves to step 7; its content is only printed.
		if(binCode==2){
			System.out.println("check ble");
			if(!blePacket.sendWithResult(BLEOperationList.getCheckBLEBytes(fileBytes),true,new BLESendPacket.RunCommadnEndListener() {
				
				@Override
				public void commandRunEnd(byte[] requestByte,byte[] resultBytes) {
					System.out.println("checkble result:"+MainUtil.byte2Hex(resultBytes));
					OTAStep=7;
				}
			})){
				return 3005;
			}
			while(OTAStep<7){
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
					System.out.println("check ble-----------------------stop");
					return 3001;
				}
			}
			//stop update
			OTAStep=8;
			System.out.println("start stopUpdate");
			if(!blePacket.sendWithResult(BLEOperationList.getStopUpdateBytes(binCode,true), true, new BLESendPacket.RunCommadnEndListener() {
				
				@Override
				public void commandRunEnd(byte[] requestByte,byte[] resultBytes) {
					System.out.println("stopUpdate result:"+MainUtil.byte2Hex(resultBytes));
					// The stop-update outcome is read from byte 11 of the reply. A missing or
					// shorter reply counts as result 0.
					updateEndResult=(resultBytes!=null&&resultBytes.length>11)?resultBytes[11]:0;
					OTAStep=9;
				}
			})){
				return 3005;
			}
			while(OTAStep<9){						
				try {
					Thread.sleep(50);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
					System.out.println("stopUpdate1-----------------------stop");
					return 3001;
				}
			}
			if(updateEndResult!=0x03){
				// Any result other than 0x03 is returned as "3006" followed by the byte's unsigned
				// decimal value, e.g. 0x05 gives 30065 and 0x80 gives 3006128.
				String errorCode="3006"+(updateEndResult&0xff);
				return Integer.parseInt(errorCode);
			}
		}else{					
			//stop update
			System.out.println("start stopUpdate");
			boolean isEncryptTemp=isEncrypt;
			// With the default key and binCode 0, the stop command is built unencrypted whatever
			// isEncrypt holds.
			if(defaultKey&&binCode==0){
				isEncryptTemp=false;
			}
			if(!blePacket.sendWithResult(BLEOperationList.getStopUpdateBytes(binCode,isEncryptTemp), true, new BLESendPacket.RunCommadnEndListener() {
				
				@Override
				public void commandRunEnd(byte[] requestByte,byte[] resultBytes) {
					System.out.println("stopUpdate result:"+MainUtil.byte2Hex(resultBytes));
					OTAStep=7;
				}
			})){
				return 3005;
			}
			while(OTAStep<7){						
				try {
					Thread.sleep(50);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
					System.out.println("stopUpdate2-----------------------stop");
					return 3001;
				}
			}
		}
		return 0;
	}
	
	
	/**
	 * Builds one packet frame for updatingIndex and pairs it with the reply tag that
	 * sendWithResult receives.
	 */
	private byte[][] getUpdatingBytes(int binCode){
		
		int cmdID=0;
		
		// Any other binCode leaves the command id at 0.
		if(binCode==2){
			cmdID=0x10;
		}else if(binCode==1){
			cmdID=0x09;
		}else if(binCode==0){
			cmdID=0x08;
		}
		//package
	    byte[] resultTag=new byte[]{(byte)cmdID,24,0,14};
	    byte[] header=BLEOperationList.getUpdatingHeaderBytes(binCode,isEncrypt);
	    // The packet index goes in header bytes 4 and 5, the same offsets read back from the
	    // reply.
	    byte[] indexBytes=MainUtil.int16ToBytes(updatingIndex);
	    header[4]=indexBytes[0];
	    header[5]=indexBytes[1];
	    byte[] packet=transBytesArray.get(updatingIndex);
	    // The frame holds the header, the 64 data bytes and a 2-byte CRC; its length is stored in
	    // header byte 1 as a byte.
	    int frameLength=header.length+packet.length+2;
	    header[1]=(byte)frameLength;
	    // Header byte 3 is the low 8 bits of the sum of bytes 0 to 2.
	    header[3]=(byte)(header[0]+header[1]+header[2]);
	    byte[] frame=new byte[frameLength];
	    System.arraycopy(header, 0, frame,0,header.length);
	    System.arraycopy(packet, 0, frame, header.length, packet.length);
	   
	    int crcStart=frame.length-2;
	    // The CRC covers every frame byte except the last two, which receive it.
	    byte[] crc=CRC16.crc16ToByte(Arrays.copyOfRange(frame, 0,crcStart));
		frame[crcStart] = crc[0];
		frame[crcStart+1] = crc[1];
	   
		// The frame is returned first, followed by the tag that its reply carries.
		return new byte[][]{frame,resultTag};
	}
	
	/**
	 * Appends str to the named file, creating it if needed; write errors are printed and close
	 * errors are ignored.
	 */
	private static void write(String fileName, String str) {
		BufferedWriter bw = null;
	    try {
	        bw = new BufferedWriter(new FileWriter(fileName, true));
	        bw.write(str);
	    } catch (Exception e) {
	        e.printStackTrace(); 
	    } finally { 
	        if (bw != null) {
	            try {
	                //Turn off before leaving
	                bw.close(); 
	            } catch (IOException e) {
	            }
	        }
	    }
    }
	
}
