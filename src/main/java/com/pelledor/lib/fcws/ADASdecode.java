/*
 * Assembles the device 0 box's 7E 02 … 7E 03 frames from serial chunks and reads their status
 * bits. A caller feeds chunks to dataReceive, carries the returned count into the next call and
 * watches ADASFlag for a finished frame. decode then copies the two 8-byte blocks into w and v,
 * which every getter reads, so the getters report the last accepted frame, or all zeros before
 * one. Commands go out through Sendcmd, and cmdflag steers replies into cmddata so they don't
 * overwrite totaldata.
 */
package com.pelledor.lib.fcws;

import java.util.Arrays;

/**
 * Decoder of the device 0 box. Every frame is 7E 02 ... 7E 03; a data frame is
 * 7E 02 E0 0E w0..w7 E1 0B v0..v7 7E 03, and a command reply is 7E 02 A0 00 7E 03 (done) or
 * 7E 02 A0 01 7E 03 (refused).
 */
public class ADASdecode {

    /** Set while a command waits for its reply: frames are then built in cmddata. */
    public volatile boolean cmdflag = false;
    /** Set when a frame has ended, cleared by a new frame's start and by Sendcmd. */
    public volatile boolean ADASFlag = false;
    public byte[] totaldata = new byte[64];
    public byte[] cmddata = new byte[64];
    /**
     * The previous byte, kept across calls, so a 7E ending one chunk and a 02 starting the next
     * still start a frame.
     */
    private byte last = 0;

    protected byte[] w = new byte[8];
    protected byte[] v = new byte[8];

    /**
     * Builds a frame from serial chunks in totaldata, or in cmddata while cmdflag is set. 7E 02
     * restarts the buffer; at 7E 03 the frame ends and the method returns, so bytes after it in the
     * same chunk are not scanned. Bytes before a start are dropped, and so is a frame too long for
     * the buffer. Returns the count of bytes in the buffer.
     */
    public int dataReceive(byte[] data, int count, int total) {
        // The buffer is picked once per call, so a change of cmdflag takes effect at the next
        // chunk.
        byte[] buffer = cmdflag ? cmddata : totaldata;
        for (int i = 0; i < count; i++) {
            if (last == 0x7E && data[i] == 0x02) {
                // Zeroed so bytes of an older, longer frame don't remain past the new one's end;
                // the 02 itself is stored at index 1 below.
                Arrays.fill(buffer, (byte) 0);
                buffer[0] = 0x7E;
                total = 1;
                ADASFlag = false;
            }
            last = data[i];
            // total 0 means no frame has started, and bytes until the next 7E 02 are dropped.
            if (total == 0) continue;
            // At 64 bytes the partial frame is given up, and total 0 waits for a new start.
            if (total == buffer.length) {
                total = 0;
                continue;
            }
            buffer[total++] = data[i];
            // total is at least 2 here, since a start puts 7E at index 0, so total - 2 stays
            // inside the buffer.
            if (data[i] == 0x03 && buffer[total - 2] == 0x7E) {
                ADASFlag = true;
                return total;
            }
        }
        return total;
    }

    /** True when the data frame's marks stand at their places; then the getters read it. */
    public boolean decode(byte[] frame) {
        // Only the fixed 24-byte layout is checked, mark by mark: E0 0E before w, E1 0B before v
        // and 7E 03 at index 22. Bytes past index 23 are ignored.
        if (frame.length < 24 || frame[0] != 0x7E || frame[1] != 0x02 || frame[2] != (byte) 0xE0 || frame[3] != 0x0E
                || frame[12] != (byte) 0xE1 || frame[13] != 0x0B || frame[22] != 0x7E || frame[23] != 0x03)
            return false;
        w = Arrays.copyOfRange(frame, 4, 12);
        v = Arrays.copyOfRange(frame, 14, 22);
        return true;
    }

    /** Writes the command, given as hex bytes with spaces. */
    public void Sendcmd(String hex) {
        ADASFlag = false;
        // Spaces go first, so "7E 02" becomes the two bytes 7E and 02.
        FCWSSetting.write(hexBytes(hex.replace(" ", "")));
    }

    /** The fulltime command with the period in ms: 05 as its fifth byte, then the period, high first. */
    public String settime(int time) {
        // fulltime needs at least seven space-separated items, and the others are kept as they
        // are. For 500 ms, 500 = 0x01F4 gives items 5 and 6 of "01" and "F4"; a time over 65535
        // keeps only its low 16 bits.
        String[] item = FCWSSetting.fulltime.split(" ");
        item[4] = "05";
        item[5] = String.format("%02X", (time >> 8) & 0xff);
        item[6] = String.format("%02X", time & 0xff);
        return String.join(" ", item);
    }

    protected static byte[] hexBytes(String hex) {
        // Two hex digits per byte, upper or lower case. An odd trailing digit is not read, and a
        // non-hex pair makes Integer.parseInt throw NumberFormatException.
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    protected static boolean bit(byte b, int n) {
        // n counts from the least significant bit, 0 to 7.
        return ((b >> n) & 1) == 1;
    }

    public String getSoundtype() { return String.valueOf(w[0] & 7); }
    /**
     * Bits 3 and 4 of w0: for w0 = 0x2B, 0x2B >> 3 is 5 and 5 & 3 is 1.
     */
    public String getTimeIndicator() { return String.valueOf((w[0] >> 3) & 3); }
    public boolean getZeroSpeed() { return bit(w[0], 5); }
    public boolean getHeadwayValid() { return bit(w[1], 0); }
    public boolean getHWrepeatable() { return bit(w[1], 1); }
    public boolean getFCW() { return bit(w[1], 2); }
    public boolean getUFCW() { return bit(w[1], 3); }
    public boolean getPed_DZ() { return bit(w[1], 4); }
    public boolean getPed_FCW() { return bit(w[1], 5); }
    public boolean getTamperAlert() { return bit(w[1], 6); }
    public boolean getTSR() { return bit(w[1], 7); }
    /** In tenths of a second: 15 is "1.5". */
    public String getHeadwayMeasurement() { return (w[2] & 0xff) / 10 + "." + (w[2] & 0xff) % 10; }
    /**
     * & 0xff reads the byte unsigned, so 0xC8 is 200, not -56.
     */
    public String getErrorcode() { return String.valueOf(w[3] & 0xff); }
    public boolean getErrorvalid() { return bit(w[4], 0); }
    public boolean getMaintenance() { return bit(w[4], 1); }
    public boolean getFailSafe() { return bit(w[4], 2); }
    public boolean getLDWleft() { return bit(w[4], 3); }
    public boolean getLDWright() { return bit(w[4], 4); }
    public boolean getLDWoff() { return bit(w[4], 5); }
    /**
     * w5 holds two levels, bits 0 to 2 and bits 3 to 4: w5 = 0x15 gives TSR level 5 and HW level
     * 2.
     */
    public String getTSRLevel() { return String.valueOf(w[5] & 7); }
    public String getHWLevel() { return String.valueOf((w[5] >> 3) & 3); }
    public boolean getHighBeam() { return bit(v[0], 0); }
    public boolean getLowBeam() { return bit(v[0], 1); }
    public boolean getWipers() { return bit(v[0], 2); }
    public boolean getRsignal() { return bit(v[0], 3); }
    public boolean getLsignal() { return bit(v[0], 4); }
    public boolean getBrakes() { return bit(v[0], 5); }
    public boolean getSpeeedab() { return bit(v[1], 0); }
    public boolean getHighBeamab() { return bit(v[1], 1); }
    public boolean getLowBeamab() { return bit(v[1], 2); }
    public boolean getWipersab() { return bit(v[1], 3); }
    /** In km/h. */
    public String getSpeed() { return String.valueOf(v[2] & 0xff); }
}
