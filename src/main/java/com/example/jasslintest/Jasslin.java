/*
 * Wraps one serial port and routes its data to one of three frame parsers chosen by DCRMode (1, 2
 * or 3). createRxHandler, run from the constructor, builds the SerialPortControl around a Handler.
 * That Handler appends each received chunk as hex to jasslinBottomOriginalString and passes it to
 * the current mode's updateUI. A caller sets the mode with DCRModeSwitch before openPort, then
 * polls queue(), feeds each frame to inputJasslinData and reads the decoded fields through the
 * getters. The port, the handler and the mode are static, so all instances share them.
 */
package com.example.jasslintest;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.pelledor.lib.fcws.SerialPortControl;

import java.util.Queue;

public class Jasslin {
	/**
	 * Shared by every instance; each new Jasslin replaces it with a SerialPortControl bound to
	 * that instance's handler.
	 */
	private static SerialPortControl mSPC = null;
	private static Handler uartDataRecvHandler = null;
	/**
	 * Stays 0 until DCRModeSwitch runs; only 1, 2 and 3 select a parser, and openPort returns
	 * false for any other value.
	 */
	private static int DCRMode = 0;

	/**
	 * Hex text of the bytes received since the last clear, two characters per byte; MainActivity
	 * shows it and clears it after each accepted frame.
	 */
	private String jasslinBottomOriginalString = "";


	/**
	 * constructor
	 * @param context
	 */
	public Jasslin(Context context) {
		createRxHandler(context);
	}

	/**
	 * 打開COM[port]
	 * @param com port
	 */
	public boolean openPort(String com){
		// Returns false when there is no SerialPortControl, when the mode is not 1 to 3, or when
		// the port's openPort returns null; every mode uses 8 data bits, 1 stop bit and no parity.
		boolean Flag =true;
		Log.d("devuser","open port");
		System.out.println(DCRMode);
		byte[] inidata = new byte [13];
		inidata[0] = 0x24;
		inidata[1] = 0x41;
		inidata[2] = 0x53;
		inidata[3] = 0x2b;
		inidata[4] = 0x44;
		inidata[5] = 0x45;
		inidata[6] = 0x42;
		inidata[7] = 0x55;
		inidata[8] = 0x47;
		inidata[9] = 0x3d;
		inidata[10] = 0x43;
		inidata[11] = 0x0d;
		inidata[12] = 0x0a;
		if(mSPC == null){
			Flag = false;
		}
		else{
			// The mode is tested first, so only the matching baud rate is tried. Mode 1 opens at
			// 9600, calls read() and then writes the 13 inidata bytes; modes 2 and 3 open at
			// 115200 and 19200 and write nothing.
			if(DCRMode == 1 && mSPC.openPort(com,9600,8,1,"None") != null) {
				mSPC.read();
				write(inidata);
			}
			else if(DCRMode == 2 && mSPC.openPort(com,115200,8,1,"None") != null) {
				mSPC.read();
			}
			else if(DCRMode == 3 && mSPC.openPort(com,19200,8,1,"None") != null) {
				mSPC.read();
			}
			else{
				Flag = false;
			}
		}
		return Flag;

	}

	public void closePort(){
		if(mSPC != null) mSPC.closePort();
	}

	public void DCRModeSwitch(int i){
		DCRMode = i;
	}

	/**
	 * Each Jasslin has one parser per mode; only the one matching DCRMode is fed or read.
	 */
	Jasslin_SET jasslin_set = new  Jasslin_SET();
	TransT_SET transt_set = new TransT_SET();
	autotrak autotrak = new autotrak();

	/**
	 * For any mode other than 1 to 3 it returns false without touching a parser.
	 */
	public boolean inputJasslinData(byte[] byteJasslins){
		boolean Flag = false;

		if(DCRMode ==1){
			Flag = jasslin_set.JasslinDataJudge(byteJasslins);
		}
		else if(DCRMode == 2){
			Flag = transt_set.JasslinDataJudge(byteJasslins);
		}
		else if(DCRMode == 3){
			Flag = autotrak.datadecode(byteJasslins);
		}
		return Flag;
	}

	/**
	 * Mode 0 or an unknown value falls back to mode 1's queue, so a caller that polls before a
	 * mode is set still gets a queue.
	 */
	public Queue queue(){

		if(DCRMode == 1){
			return jasslin_set.qTotalData;
		}
		else if(DCRMode == 2){
			return transt_set.qTotalData;
		}
		else if(DCRMode == 3){
			return autotrak.qTotalData;
		}
		else {
			return jasslin_set.qTotalData;
		}
	}


	/**
	 * Only modes 1 and 2 provide this; mode 3 and unset modes give an empty string.
	 */
	public String getJasslinData(){
		String data = "";

		if(DCRMode == 1)
			data = jasslin_set.getJasslinData();
		else if(DCRMode == 2)
			data = transt_set.getJasslinData();

		return data;
	}

	/**
	 * Mode 3 and unset modes report false.
	 */
	public boolean getIsDataCorrect(){
		boolean flag = false;
		if(DCRMode == 1)
			flag = jasslin_set.getIsDataCorrect();
		else if(DCRMode == 2)
			flag = transt_set.getIsDataCorrect();

		return flag;
	}

	/**
	 * Mode 3 has no bus number source here, so it gets the same fixed text as an unset mode.
	 */
	public String getBusNo(){
		String no = "";
		if(DCRMode == 1)
			no = jasslin_set.getBusNo();
		else if(DCRMode == 2)
			no = transt_set.getBusNo();
		else
			no = "BLM-168";


		return no;
	}

	/**
	 * Here and in the getters below, an unset mode returns fixed placeholder text instead of
	 * decoded data.
	 */
	public String getDriverID(){
		String d = "";
		if(DCRMode == 1)
			d = jasslin_set.getDriverID();
		else if(DCRMode == 2)
			d = transt_set.getDriverID();
		else if(DCRMode == 3)
			d = autotrak.getDriverID();
		else
			d = "00000";

		return d;
	}

	public String getDateTime(){
		String d = "";
		if(DCRMode == 1)
			d = jasslin_set.getDateTime();
		else if(DCRMode == 2)
			d = transt_set.getDateTime();
		else if(DCRMode == 3)
			d = autotrak.getDateTime();
		else
			d = "20180928112842";

		return d;
	}

	public String getGPSLat(){
		String d = "";
		if(DCRMode == 1)
			d = jasslin_set.getGPSLat();
		else if(DCRMode == 2)
			d = transt_set.getGPSLat();
		else if(DCRMode == 3)
			d = autotrak.getGPSLat();
		else
			d = "24.2222869";
		return d;
	}
	public String getGPSLong(){
		String d = "";
		if(DCRMode == 1)
			d = jasslin_set.getGPSLong();
		else if(DCRMode == 2)
			d = transt_set.getGPSLong();
		else if(DCRMode == 3)
			d = autotrak.getGPSLong();
		else
			d = "120.624582";
		return d;
	}
	public String getPin(){
		String d = "";
		if(DCRMode == 1)
			d = jasslin_set.getPin();
		else if(DCRMode == 2)
			d = transt_set.getPin();
		else if(DCRMode == 3)
			d = autotrak.getPin();
		else
			d = "00000000";
		return d;
	}

	/**
	 * Speed and RPM stay zero when no mode is set.
	 */
	public float getSpeed(){
		float s = 0.0f;
		if(DCRMode == 1)
			s = jasslin_set.getSpeed();
		else if(DCRMode == 2){
			s = transt_set.getSpeed();
		}
		else if(DCRMode == 3)
			s = autotrak.getSpeed();
		return s;
	}

	public int getRPM(){
		int r = 0;
		if(DCRMode == 1)
			r = jasslin_set.getRPM();
		else if(DCRMode == 2)
			r = transt_set.getRPM();
		else if(DCRMode == 3)
			r = autotrak.getRPM();
		return r;
	}

	public String getJasslinBottomOriginalData() {
		return jasslinBottomOriginalString;
	}

	/**
	 * Resets the hex log and returns the now empty string.
	 */
	public String clearJasslinBottomOriginalData() {
		jasslinBottomOriginalString = "";

		return jasslinBottomOriginalString;
	}

	private void write(byte[] str) {
		mSPC.write(str);
	}

	/** 此方法建立接收UART資料的Handler */
	private void createRxHandler(Context context) {
		// The no-argument Handler binds to the Looper of the thread that constructs Jasslin, so
		// handleMessage runs there; MainActivity builds it in onStart, on the main thread.
		uartDataRecvHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {

				switch (msg.what) {
					// 接收到UART資料
					case 257:
						// Message code 257 carries a received chunk: obj is the byte buffer and
						// arg1 the count of valid bytes, so only the first arg1 bytes are logged
						// and parsed.
						byte[] buffer = (byte[]) msg.obj;
						int buffersize = msg.arg1;
						// Each byte adds two hex digits, e.g. bytes 0x24 0x0A append "240A".
						for (int b : byteArrayToIntArray(buffer, buffersize)) jasslinBottomOriginalString += decimalToHex(b);
						// The chunk goes to the parser for the mode in effect when it arrives;
						// with mode 0 it is only logged.
						if(DCRMode == 1) jasslin_set.updateUI(buffer,buffersize);
						if(DCRMode ==2) transt_set.updateUI(buffer,buffersize);
						if(DCRMode ==3) autotrak.updateUI(buffer,buffersize) ;
						break;
				}
				super.handleMessage(msg);
			}
		};

		if (uartDataRecvHandler != null) {
			mSPC = new SerialPortControl(context, uartDataRecvHandler);
		}
	}

	/**
	 * 此方法為將接收到的byte[]型態資料轉換成int[]型態資料
	 * @return 轉換成int的陣列
	 */
	private static int[] byteArrayToIntArray(byte[] b, int buffersize) {

		// Only the first buffersize bytes are read, so buffersize must not exceed b.length.
		int[] targets = new int[buffersize];

		for (int i = 0; i < buffersize; i++) {
			targets[i] = unsignedToBytes(b[i]);
		}
		return targets;
	}

	/**
	 * 此方法為將byte資料轉換成int資料
	 * @return int資料
	 */
	private static int unsignedToBytes(byte value) {
		// Masking removes sign extension, so byte -1 (0xFF) becomes 255.
		return value & 0xff;
	}

	/**
	 * 將10進位轉換成16進位
	 * @param num
	 * @return 16进制
	 */
	private static String decimalToHex(int num){
		// byteArrayToIntArray only passes 0 to 255 here, so this branch handles zero.
		if(num <= 0){
			return "00";
		}
		else{
			String str = "";
			final String hexDigits[] = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F" };
			int s = 16;
			int digit;
			// Repeated division by 16 builds digits from the least significant upward, e.g. 171
			// gives 11 then 10, i.e. "AB".
			while(num > 0){
				digit = num % s;
				str = hexDigits[digit] + str;
				num = num / s;
			}
			// A single digit is padded so every byte yields two characters, e.g. 10 gives "A" and
			// then "0A".
			if(
					str.equals("0")||str.equals("1")||str.equals("2")|| str.equals("3")|| str.equals("4")|| str.equals("5")||
							str.equals("6")|| str.equals("7")|| str.equals("8")|| str.equals("9")|| str.equals("A")|| str.equals("B")||
							str.equals("C")||str.equals("D")||str.equals("E")||str.equals("F")
			){
				str = "0" + str;
			}
			return str;
		}
	}

}
