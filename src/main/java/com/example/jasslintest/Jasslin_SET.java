/*
 * Turns a byte stream into $-started, CR LF-ended text frames and parses one frame at a time into
 * eight fields. updateUI is fed raw chunks and queues each finished frame on qTotalData as an
 * array of its own, in the form JasslinDataJudge takes. JasslinDataJudge sets the fields and
 * IsDataCorrect that the getters read. The frame buffer and currentCount carry a partial frame
 * from one chunk to the next, so a frame split across chunks is still assembled.
 */
package com.example.jasslintest;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Decoder of the text frames $BusNo,DateTime,DriverID,GPSLat,GPSLong,Pin,Speed,RPM ended by CR LF.
 */
public class Jasslin_SET {
    private String BusNo = "";
    private String DateTime = "";
    private String DriverID = "";
    private String GPSLat = "";
    private String GPSLong = "";
    private String Pin = "";
    private float Speed = 0.0f;
    private int RPM = 0;
    private String JasslinData = "";
    private boolean IsDataCorrect = false;

    /**
     * Holds the frame being built, $ and CR LF included; a frame of up to 256 bytes fits, and the
     * next byte after a full buffer drops it.
     */
    private final byte[] frame = new byte[256];
    // -1 while no frame has started.
    private int currentCount = -1;

    public Queue qTotalData = new LinkedList();

    /**
     * Builds frames from serial chunks: $ starts a frame and CR LF ends it, when a copy of it is
     * queued. Bytes before a start are dropped, and so is a frame too long for the buffer.
     */
    public void updateUI(byte[] byteJasslins, int buffersize) {
        for (int i = 0; i < buffersize; i++) {
            // A $ anywhere, even inside a frame, restarts it at index 0, so the partial frame
            // before it is overwritten.
            if (byteJasslins[i] == 0x24) currentCount = 0;
            if (currentCount < 0) continue;
            if (currentCount == frame.length) {
                currentCount = -1;
                continue;
            }
            frame[currentCount++] = byteJasslins[i];
            // After the increment, currentCount > 1 keeps the look-back at currentCount - 2 inside
            // the buffer; an LF without a CR just before it is stored as data.
            if (currentCount > 1 && frame[currentCount - 2] == 0x0d && byteJasslins[i] == 0x0a) {
                // A copy of exactly currentCount bytes, because frame is reused for the next one.
                qTotalData.offer(Arrays.copyOf(frame, currentCount));
                currentCount = -1;
            }
        }
    }

    /**
     * True when the line has exactly eight fields, Speed reads as a float and RPM as an int; only
     * then are the fields set.
     */
    public boolean JasslinDataJudge(byte[] byteJasslins) {
        // trim removes the CR LF and any spaces at either end before splitting.
        String line = new String(byteJasslins, StandardCharsets.US_ASCII).trim();
        // substring(1) drops the leading $. The limit -1 keeps empty trailing fields, so an empty
        // last field still counts toward the eight.
        String[] item = line.substring(1).split(",", -1);
        // Cleared first, so a rejected line leaves IsDataCorrect false while the fields keep the
        // last good line's values.
        IsDataCorrect = false;
        if (item.length != 8) return false;
        try {
            // Speed goes to a local first: if RPM then fails to parse, neither field changes.
            float speed = Float.parseFloat(item[6]);
            RPM = Integer.parseInt(item[7]);
            Speed = speed;
        } catch (NumberFormatException e) {
            return false;
        }
        BusNo = item[0];
        DateTime = item[1];
        DriverID = item[2];
        GPSLat = item[3];
        GPSLong = item[4];
        Pin = item[5];
        JasslinData = line;
        IsDataCorrect = true;
        return true;
    }

    public String getJasslinData() {
        return JasslinData;
    }

    public boolean getIsDataCorrect() {
        return IsDataCorrect;
    }

    public String getBusNo() {
        return BusNo;
    }

    public String getDateTime() {
        return DateTime;
    }

    public String getDriverID() {
        return DriverID;
    }

    public String getGPSLat() {
        return GPSLat;
    }

    public String getGPSLong() {
        return GPSLong;
    }

    public String getPin() {
        return Pin;
    }

    public float getSpeed() {
        return Speed;
    }

    public int getRPM() {
        return RPM;
    }
}
