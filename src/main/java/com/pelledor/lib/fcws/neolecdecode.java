/*
 * Handles the device 1 box, which speaks ASCII lines instead of binary frames. dataReceive
 * collects a line in list and raises fcwsDataFlag at CR LF. decode turns a $AS_DATA= report into
 * w, v and n, so the inherited getters and the n getters read the last accepted report. Commands
 * go out as plain text. $AS_PARA= replies become the parameter block r through cmddecode, and
 * updat merges new values into a block read from the box.
 */
package com.pelledor.lib.fcws;

import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Decoder of the device 1 box, whose lines start with $AS_ and end with CR LF. A report is
 * $AS_DATA= and 24 bytes in hex: w0..w7 and v0..v7 read as the device 0 frame, then n0..n7.
 */
public class neolecdecode extends ADASdecode {

    /** The parameter block of the box. */
    public static class parameter {
        public byte[] data;

        public parameter(byte[] data) {
            this.data = data;
        }

        public void logout() {
            Log.d("FCWS", "parameter " + bytesHex(data, 0, data.length));
        }
    }

    /** The line being received, as Bytes. */
    public ArrayList<Byte> list = new ArrayList<>();
    /** Set when the line in list has ended. */
    public boolean fcwsDataFlag = false;
    /** The block last read from the box. */
    public parameter r = new parameter(new byte[0]);

    private byte[] n = new byte[8];
    private int km = 0;

    /**
     * $ starts a new line; bytes before it are dropped. At CR LF the line ends and the method
     * returns, so bytes after it in the same chunk are not scanned.
     */
    public void dataReceive(byte[] data, int count) {
        for (int i = 0; i < count; i++) {
            // A $ always starts over, even inside a line, and fcwsDataFlag stays down until the
            // new line ends.
            if (data[i] == '$') {
                list.clear();
                fcwsDataFlag = false;
            } else if (list.isEmpty()) {
                continue;
            }
            list.add(data[i]);
            // The line holds at least the $ and this byte, so size - 2 is inside it. list is
            // cleared only by the next $, so until then later bytes are appended after an ended
            // line.
            if (data[i] == '\n' && list.get(list.size() - 2) == '\r') {
                fcwsDataFlag = true;
                return;
            }
        }
    }

    public boolean checkFcwsHead(byte[] line) {
        return ascii(line).startsWith("$AS_");
    }

    /** True for a $AS_DATA= report of 48 hex digits; then the getters read it. */
    @Override
    public boolean decode(byte[] line) {
        String text = ascii(line).trim();
        // The 9 characters of $AS_DATA= and 48 hex digits make 24 bytes. trim has already removed
        // the CR LF, and a shorter report such as $AS_DATA=12 fails here.
        if (!text.matches("\\$AS_DATA=\\p{XDigit}{48}")) return false;
        byte[] b = hexBytes(text.substring(9));
        w = Arrays.copyOfRange(b, 0, 8);
        v = Arrays.copyOfRange(b, 8, 16);
        n = Arrays.copyOfRange(b, 16, 24);
        return true;
    }

    @Override
    public void Sendcmd(String cmd) {
        // Unlike the device 0 form, the text goes out as its ASCII bytes, not parsed as hex, and
        // ADASFlag is left as it is.
        FCWSSetting.write(cmd.getBytes(StandardCharsets.US_ASCII));
    }

    /** Reads the block after $AS_PARA= into r. */
    public void cmddecode(String text) {
        r = new parameter(block(text));
    }

    public parameter get() {
        return r;
    }

    /** The block read from text with p's bytes laid over its start. */
    public byte[] updat(parameter p, String text) {
        byte[] b = block(text);
        // p's bytes replace the block's first bytes and the rest stay as read: 11 22 over
        // 0102030405060708 gives 1122030405060708. Bytes of p past the block's length are dropped.
        System.arraycopy(p.data, 0, b, 0, Math.min(p.data.length, b.length));
        return b;
    }

    /** getone_km counts from the counter of the last report from here on. */
    public void reset_km() {
        km = n[5] & 0xff;
    }

    public static String bytesHex(byte[] b, int from, int count) {
        StringBuilder hex = new StringBuilder();
        // Uppercase, two digits per byte, no separators; from + count must not pass the array's
        // end.
        for (int i = from; i < from + count; i++) hex.append(String.format("%02X", b[i] & 0xff));
        return hex.toString();
    }

    private static byte[] block(String text) {
        // Takes everything after $AS_PARA=. Without that mark, indexOf gives -1, so the text from
        // index 8 is parsed: for $AS_BOX_WR_FINISH that is WR_FINISH, and hexBytes throws
        // NumberFormatException.
        String hex = text.substring(text.indexOf("$AS_PARA=") + 9).trim();
        return hexBytes(hex);
    }

    private static String ascii(byte[] b) {
        return new String(b, StandardCharsets.US_ASCII);
    }

    public boolean getHMW_C() { return bit(n[0], 0); }
    public boolean getHMW_L() { return bit(n[0], 1); }
    public boolean getHMW_F() { return bit(n[0], 2); }
    public boolean getFCW_C() { return bit(n[0], 3); }
    public boolean getFCW_L() { return bit(n[0], 4); }
    public boolean getFCW_F() { return bit(n[0], 5); }
    public boolean getLC() { return bit(n[0], 6); }
    public boolean getLDWxN() { return bit(n[0], 7); }
    public boolean getfollow_timeout() { return bit(n[1], 0); }
    public boolean getdanger_follow() { return bit(n[1], 1); }
    public boolean getAcceleration() { return bit(n[1], 2); }
    public boolean getDeceleration() { return bit(n[1], 3); }
    public String getDuration() { return String.valueOf(n[2] & 0xff); }
    public String getMinimum() { return String.valueOf(n[3] & 0xff); }
    public String getMax_Speed() { return String.valueOf(n[4] & 0xff); }
    /**
     * The difference wraps mod 256: with km at 16 and a counter of 3, (3 - 16) & 0xff is 243.
     */
    public String getone_km() { return String.valueOf((n[5] - km) & 0xff); }
    public String getErrorcode_999() { return String.valueOf(n[6] & 0xff); }
    public boolean getErrorvalid_999() { return bit(n[7], 0); }
    public boolean getMaintenance_999() { return bit(n[7], 1); }
    public boolean getFailSafe_999() { return bit(n[7], 2); }
    public boolean getLDWleft_999() { return bit(n[7], 3); }
    public boolean getLDWright_999() { return bit(n[7], 4); }
    public boolean getTamperAlert_999() { return bit(n[7], 5); }
    public boolean getPed_FCW_999() { return bit(n[7], 6); }
}
