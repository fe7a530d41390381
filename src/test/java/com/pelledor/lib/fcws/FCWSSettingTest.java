/*
 * Tests FCWSSetting against a Pty that plays the box: frames and replies are written to it, and
 * the commands the library sends are read back from it. Recorder keeps every callback for the
 * assertions. Device 0 tests use the binary frame built from W and V and the A0 00 and A0 01
 * replies. Device 1 tests use $AS_ text lines, with answerRead playing the stop and read steps
 * that each parameter command starts with.
 */
package com.pelledor.lib.fcws;

import static com.pelledor.lib.fcws.Pty.hexText;
import static com.pelledor.lib.fcws.Pty.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;

import com.fazecast.jSerialComm.SerialPort;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FCWSSettingTest {

    static class Recorder extends ContextWrapper implements FCWSIF {
        final List<String> raw = new CopyOnWriteArrayList<>();
        final List<byte[]> frames = new CopyOnWriteArrayList<>();
        final List<String> errors = new CopyOnWriteArrayList<>();

        Recorder() {
            super(RuntimeEnvironment.getApplication());
        }

        public void rawcallback(String data) { raw.add(data); }
        /**
         * A copy, so the recorded frame can't change if the caller reuses the array.
         */
        public void callback(byte[] data) { frames.add(data.clone()); }
        public void errorcallback(String error) { errors.add(error); }
    }

    // w0..w7 and v0..v7 of device 0's table, with bits that tell the fields apart.
    static final String W = "2B A5 0F C8 2A 15 00 00";
    static final String V = "2A 05 96 00 00 00 00 00";
    static final String FRAME = "7E 02 E0 0E " + W + " E1 0B " + V + " 7E 03";
    /**
     * The period command expected once fulltime is acknowledged: 05, then 01 F4, which is what
     * settime writes for 500 ms (500 = 0x01F4).
     */
    static final String SETTIME = "7E 02 11 00 05 01 F4 00 00 00 00 00 00 00 00 00 00 00 00 7E 03";

    Pty pty;
    Recorder box = new Recorder();
    FCWSSetting fcws = new FCWSSetting(box);

    @Before
    public void open() throws Exception {
        pty = new Pty();
    }

    @After
    public void close() {
        fcws.closePort();
        pty.close();
    }

    void open(int device) {
        fcws.setdevice(device);
        assertTrue(fcws.openPort("COM1"));
    }

    boolean ended(String error) {
        return idleUntil(() -> box.errors.contains(error), 5000);
    }

    /**
     * One digit per flag, so a wrong field shows as a wrong position in the expected string.
     */
    static String bits(boolean... b) {
        StringBuilder s = new StringBuilder();
        for (boolean x : b) s.append(x ? 1 : 0);
        return s.toString();
    }

    /**
     * Reads every getter of the shared w and v layout, so device 0 and device 1 must give the same
     * string for the same W and V.
     */
    static String sharedFields(FCWSSetting f) {
        return f.getSoundtype() + " " + f.getTimeIndicator() + " " + f.getHeadwayMeasurement() + " " + f.getErrorcode()
                + " " + f.getTSRLevel() + " " + f.getHWLevel() + " " + f.getSpeed() + " "
                + bits(f.getZeroSpeed(), f.getHeadwayValid(), f.getHWrepeatable(), f.getFCW(), f.getUFCW(), f.getPed_DZ(),
                        f.getPed_FCW(), f.getTamperAlert(), f.getTSR(), f.getErrorvalid(), f.getMaintenance(), f.getFailSafe(),
                        f.getLDWleft(), f.getLDWright(), f.getLDWoff(), f.getHighBeam(), f.getLowBeam(), f.getWipers(),
                        f.getRsignal(), f.getLsignal(), f.getBrakes(), f.getSpeeedab(), f.getHighBeamab(), f.getLowBeamab(),
                        f.getWipersab());
    }

    @Test
    public void device0DecodesEachNewFrame() {
        open(0);
        pty.sendHex(FRAME);
        assertTrue(idleUntil(() -> box.frames.size() == 1, 5000));
        pty.sendHex(FRAME);
        // The same frame again reaches rawcallback but not callback: the count is still 1 when the
        // third, changed frame is counted as the second.
        assertTrue(idleUntil(() -> box.raw.size() >= 2, 5000));
        // Changes only v2, the speed byte, from 0x96 to 0x50, that is from 150 to 80.
        pty.sendHex(FRAME.replace("96", "50"));
        assertTrue(idleUntil(() -> box.frames.size() == 2, 5000));
        assertTrue(box.raw.stream().anyMatch(raw -> raw.startsWith(FRAME.replace(' ', ','))));

        assertTrue(fcws.decodedata(box.frames.get(0)));
        // Traced: w0 0x2B gives sound type 3 and time indicator 1, w2 0x0F gives 1.5, w3 0xC8
        // gives 200, w5 0x15 gives levels 5 and 2, and v2 0x96 gives 150.
        assertEquals("3 1 1.5 200 5 2 150 1101001010101010101011010", sharedFields(fcws));
        assertTrue(fcws.decodedata(box.frames.get(1)));
        assertEquals("80", fcws.getSpeed());
        byte[] unmarked = box.frames.get(1).clone();
        // Byte 13 must be 0B, so 0C makes decode refuse the frame.
        unmarked[13] = 0x0C;
        assertFalse(fcws.decodedata(unmarked));
    }

    @Test
    public void device0SetsThePeriod() {
        open(0);
        fcws.setFTperiod();
        assertTrue(pty.receivedUntil(hexText(FCWSSetting.fulltime)));
        // The first A0 00 acknowledges fulltime and brings the period command; the second ends the
        // command with set done.
        pty.sendHex("7E 02 A0 00 7E 03");
        assertTrue(pty.receivedUntil(hexText(SETTIME)));
        pty.sendHex("7E 02 A0 00 7E 03");
        assertTrue(ended("set done"));
    }

    @Test
    public void device0RefusedOrSilent() {
        open(0);
        fcws.setFTperiod();
        assertTrue(pty.receivedUntil(hexText(FCWSSetting.fulltime)));
        pty.sendHex("7E 02 A0 00 7E 03");
        assertTrue(pty.receivedUntil(hexText(SETTIME)));
        // A refusal at the second step ends the command with set error.
        pty.sendHex("7E 02 A0 01 7E 03");
        assertTrue(ended("set error"));
        fcws.setFTperiod();
        assertTrue(pty.receivedUntil(hexText(FCWSSetting.fulltime)));
        // A refusal of fulltime itself ends it too, before any period command.
        pty.sendHex("7E 02 A0 01 7E 03");
        assertTrue(idleUntil(() -> box.errors.size() == 2, 5000));
        fcws.setFTperiod();
        // No reply at all ends the command with cmd timeout.
        assertTrue(ended("cmd timeout"));
        assertEquals(Arrays.asList("set error", "set error", "cmd timeout"), box.errors);
        // Frames are reported again after a command that failed.
        pty.sendHex(FRAME);
        assertTrue(idleUntil(() -> box.frames.size() == 1, 5000));
    }

    @Test
    public void device1DecodesReports() {
        open(1);
        pty.send("$AS_DATA=" + (W + V).replace(" ", "") + "A90C140A7810FE6A\r\n");
        assertTrue(idleUntil(() -> box.frames.size() == 1, 5000));
        // For device 1, the last raw text equals the hex of the whole accepted line.
        assertEquals(box.raw.get(box.raw.size() - 1), fcws.bytesHex(box.frames.get(0)));
        assertTrue(fcws.decodedata(box.frames.get(0)));
        assertEquals("3 1 1.5 200 5 2 150 1101001010101010101011010", sharedFields(fcws));
        // Traced from the n bytes A9 0C 14 0A 78 10 FE 6A: 0x14 is 20, 0x0A is 10, 0x78 is 120,
        // 0x10 is 16 and 0xFE is 254, with n0, n1 and n7 giving the flags.
        assertEquals("20 10 120 16 254 1001010100110101011", fcws.getDuration() + " " + fcws.getMinimum() + " "
                + fcws.getMax_Speed() + " " + fcws.getone_km() + " " + fcws.getErrorcode_999() + " "
                + bits(fcws.getHMW_C(), fcws.getHMW_L(), fcws.getHMW_F(), fcws.getFCW_C(), fcws.getFCW_L(), fcws.getFCW_F(),
                        fcws.getLC(), fcws.getLDWxN(), fcws.getfollow_timeout(), fcws.getdanger_follow(), fcws.getAcceleration(),
                        fcws.getDeceleration(), fcws.getErrorvalid_999(), fcws.getMaintenance_999(), fcws.getFailSafe_999(),
                        fcws.getLDWleft_999(), fcws.getLDWright_999(), fcws.getTamperAlert_999(), fcws.getPed_FCW_999()));
        // km takes the counter 16, so the next report's counter 0x03 reads as (3 - 16) & 0xff =
        // 243.
        fcws.reset_km();
        pty.send("$AS_DATA=" + (W + V).replace(" ", "") + "A90C140A7803FE6A\r\n");
        assertTrue(idleUntil(() -> box.frames.size() == 2, 5000));
        assertTrue(fcws.decodedata(box.frames.get(1)));
        assertEquals("243", fcws.getone_km());
        // Two hex digits instead of 48 are refused.
        assertFalse(fcws.decodedata("$AS_DATA=12\r\n".getBytes()));
    }

    /** Plays the box through stop and read, answering the read with block. */
    void answerRead(String block) {
        assertTrue(pty.receivedUntil(FCWSSetting.stopcmd));
        pty.send("$AS_BOX_STOP_REPORT\r\n");
        assertTrue(pty.receivedUntil(FCWSSetting.readcmd));
        pty.send("$AS_PARA=" + block + "\r\n");
    }

    @Test
    public void device1ReadsTheParameters() {
        open(1);
        fcws.readpara();
        answerRead("0102030405060708");
        assertTrue(ended("read done"));
        assertTrue(pty.receivedUntil(FCWSSetting.startcmd));
        // The block read back becomes the parameter block that get returns.
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, fcws.get().data);
    }

    @Test
    public void device1WritesTheParameters() {
        open(1);
        fcws.setpara(new neolecdecode.parameter(new byte[] {0x11, 0x22}));
        answerRead("0102030405060708");
        // The new bytes 11 22 lie over the block read, so the write carries 1122030405060708.
        assertTrue(pty.receivedUntil(FCWSSetting.writecmd + "1122030405060708"));
        pty.send("$AS_BOX_WR_FINISH\r\n");
        assertTrue(pty.receivedUntil(FCWSSetting.readcmd));
        pty.send("$AS_PARA=1122030405060708\r\n");
        assertTrue(ended("set done"));
        // Reports are started again after the write.
        assertTrue(pty.receivedUntil(FCWSSetting.startcmd));
        // A read-back reply without '=' fails the write.
        fcws.setpara(new neolecdecode.parameter(new byte[] {0x33}));
        answerRead("1122030405060708");
        // Again a one-byte overlay, 33 over 1122030405060708.
        assertTrue(pty.receivedUntil(FCWSSetting.writecmd + "3322030405060708"));
        pty.send("$AS_BOX_WR_FINISH\r\n");
        assertTrue(pty.receivedUntil(FCWSSetting.readcmd));
        pty.send("$AS_BOX_WR_FINISH\r\n");
        assertTrue(ended("set error"));
        assertTrue(pty.receivedUntil(FCWSSetting.startcmd));
    }

    @Test
    public void device1StopsAndStartsTheReports() {
        open(1);
        fcws.Sendstop();
        fcws.Sendstart();
        // Both commands go out back to back, in call order, with nothing awaited between them.
        assertTrue(pty.receivedUntil(FCWSSetting.stopcmd + FCWSSetting.startcmd));
    }

    @Test
    public void device1RefusedOrSilent() {
        open(1);
        fcws.readpara();
        assertTrue(pty.receivedUntil(FCWSSetting.stopcmd));
        // A reply other than the stop report ends the command with stop error.
        pty.send("$AS_BOX_BUSY\r\n");
        assertTrue(ended("stop error"));
        fcws.readpara();
        // No reply to the stop ends it with cmd timeout.
        assertTrue(ended("cmd timeout"));
        // Reports restart when a reply times out after the stop.
        fcws.setpara(new neolecdecode.parameter(new byte[] {1}));
        assertTrue(pty.receivedUntil(FCWSSetting.stopcmd));
        pty.send("$AS_BOX_STOP_REPORT\r\n");
        // The box answers the stop but never the read, so readcmd and then startcmd are expected
        // on the device.
        assertTrue(pty.receivedUntil(FCWSSetting.readcmd + FCWSSetting.startcmd));
    }

    @Test
    public void watchdogAndClose() throws Exception {
        open(0);
        // The static write reaches the port that openPort opened.
        FCWSSetting.write(new byte[] {0x41, 0x42});
        assertTrue(pty.receivedUntil("AB"));
        pty.sendHex(FRAME);
        assertTrue(idleUntil(() -> box.frames.size() == 1, 5000));
        // getCmdData holds the hex of the last frame received.
        assertEquals(fcws.bytesHex(box.frames.get(0)), fcws.getCmdData());
        // With no more input from the box, timeout error comes within the 125 s wait, and the port
        // stays held afterwards, as the failed second open shows.
        assertTrue(idleUntil(() -> box.errors.contains("timeout error"), 125000));
        SerialPort port = SerialPort.getCommPort(pty.device);
        assertFalse(port.openPort());
        // Only closePort lets the device go here.
        fcws.closePort();
        assertTrue(port.openPort());
        port.closePort();
    }
}
