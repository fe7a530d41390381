/*
 * Starts socat to link two pseudo-terminals in a temporary directory, points the COM1 system
 * property at one end and opens the other with jSerialComm so the test can act as the box. Tests
 * write with send or sendHex, then call received, which drains what waits on the box end into one
 * growing buffer. idleUntil alternates real sleeps with Robolectric main-looper time, so serial
 * traffic and posted callbacks both advance.
 */
package com.pelledor.lib.fcws;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fazecast.jSerialComm.SerialPort;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * A socat pseudo-terminal pair: COM1 is one end, and the test plays the box on the other.
 */
public class Pty implements AutoCloseable {
    private final Process socat;
    private final SerialPort box;
    private final StringBuilder received = new StringBuilder();
    public final String device;

    public Pty() throws Exception {
        Path dir = Files.createTempDirectory("pty");
        device = dir + "/COM1";
        socat = new ProcessBuilder("socat", "pty,link=" + device + ",raw,echo=0", "pty,link=" + dir + "/box,raw,echo=0").start();
        while (!Files.exists(dir.resolve("box")) || !Files.exists(dir.resolve("COM1"))) Thread.sleep(20);
        System.setProperty("COM1", device);
        box = SerialPort.getCommPort(dir + "/box");
        // Non-blocking, so readBytes in received returns at once with whatever is waiting.
        box.setComPortTimeouts(SerialPort.TIMEOUT_NONBLOCKING, 0, 0);
        box.openPort();
    }

    public void send(String text) {
        byte[] b = text.getBytes(StandardCharsets.ISO_8859_1);
        box.writeBytes(b, b.length);
    }

    public void sendHex(String hex) {
        send(hexText(hex));
    }

    /** Hex bytes with spaces as ISO-8859-1 text. */
    public static String hexText(String hex) {
        StringBuilder text = new StringBuilder();
        // Items must be split by single spaces: "41 0D" gives "A\r", while a double space yields
        // an empty item that parseInt rejects.
        for (String item : hex.split(" ")) text.append((char) Integer.parseInt(item, 16));
        return text.toString();
    }

    /** All that the code under test has written, as ISO-8859-1 text. */
    public String received() {
        // bytesAvailable can be negative, and max keeps the array length at zero or more.
        byte[] b = new byte[Math.max(box.bytesAvailable(), 0)];
        int n = box.readBytes(b, b.length);
        if (n > 0) received.append(new String(b, 0, n, StandardCharsets.ISO_8859_1));
        return received.toString();
    }

    public boolean receivedUntil(String text) {
        // Matches only when the text is the last thing written so far, across everything received.
        return idleUntil(() -> received().endsWith(text), 5000);
    }

    @Override
    public void close() {
        box.closePort();
        socat.destroy();
    }

    /** Lets the main looper run in step with real time until done, for ms at the most. */
    public static boolean idleUntil(BooleanSupplier done, long ms) {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end && !done.getAsBoolean(); ) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // Checks once more, so a condition met just as time runs out still counts.
        return done.getAsBoolean();
    }
}
