/*
 * Wraps one jSerialComm port. openPort configures and opens it, read starts a background thread
 * that posts every chunk it reads to the Handler, write sends bytes, and closePort stops both. The
 * port field is the shared state, and the reader thread ends on its own once closePort clears it
 * or another openPort replaces it.
 */
package com.pelledor.lib.fcws;

import android.content.Context;
import android.os.Handler;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortInvalidPortException;

import java.util.Arrays;

/**
 * Opens a serial port through jSerialComm and hands what it reads to a Handler as Messages with
 * what 257, obj the bytes and arg1 their count.
 */
public class SerialPortControl {

	private final Handler handler;
	private volatile SerialPort port = null;

	public SerialPortControl(Context context, Handler handler) {
		this.handler = handler;
	}

	/**
	 * COM[n] is the device named by the system property of that name, or /dev/ttyS[n-1] when it is
	 * unset. Only no parity is used. Returns the open port, or null when it can't be opened.
	 */
	public SerialPort openPort(String com, int baud, int dataBits, int stopBits, String parity) {
		// For "COM1", substring(3) is "1", so the default device is /dev/ttyS0; a name not ending
		// in digits makes parseInt throw.
		String device = System.getProperty(com, "/dev/ttyS" + (Integer.parseInt(com.substring(3)) - 1));
		SerialPort p;
		try {
			p = SerialPort.getCommPort(device);
		} catch (SerialPortInvalidPortException e) {
			return null;
		}
		p.setComPortParameters(baud, dataBits, stopBits, SerialPort.NO_PARITY);
		// Semi-blocking with 100 ms: readBytes returns once any bytes are there or after 100 ms,
		// so the read loop rechecks port at least that often.
		p.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 100, 0);
		if (!p.openPort()) return null;
		port = p;
		return p;
	}

	/** Starts a thread that reads until the port is closed. */
	public void read() {
		final SerialPort p = port;
		new Thread(() -> {
			byte[] buffer = new byte[512];
			while (p == port && p.isOpen()) {
				int n = p.readBytes(buffer, buffer.length);
				// A copy of the n bytes read, because buffer is refilled by the next read.
				if (n > 0) handler.obtainMessage(257, n, 0, Arrays.copyOf(buffer, n)).sendToTarget();
			}
		}).start();
	}

	public void write(byte[] data) {
		SerialPort p = port;
		if (p != null) p.writeBytes(data, data.length);
	}

	public void closePort() {
		SerialPort p = port;
		port = null;
		if (p != null) p.closePort();
	}
}
