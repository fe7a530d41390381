/*
 * Exercises MainActivity end to end: each test opens the real activity under Robolectric, plays
 * the serial device through a Pty and checks what the screen shows. start picks a factory and
 * clicks START. Frames are then written to the Pty, and idleUntil runs the main looper until the
 * expected text appears or time runs out. Factories 1 and 2 use the text frame in LINE, factory 3
 * the binary AUTOTRAK frame, and the last test checks that the app lets the device go.
 */
package com.example.jasslintest;

import static com.pelledor.lib.fcws.Pty.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import com.fazecast.jSerialComm.SerialPort;
import com.pelledor.lib.fcws.Pty;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static final String LINE = "$BLM-168,20180928112842,00012,24.2222869,120.624582,00000101,45.5,1500";
    /**
     * The screen's form of LINE's fields, joined by | as fields() joins them; the labels differ
     * from the ones shown before any frame.
     */
    static final String SHOWN = "BusNo =>BLM-168|DateTime =>20180928112842|DriverID => 00012|GPS =>24.2222869,120.624582"
            + "|Pin =>00000101|Speed =>45.5|RPM =>1500";
    static final String AUTOTRAK = "24 2A 01 12 39 6F 02 1E 15 99 39 18 0E 20 00 78 25 40 00 00 00 00 00 00 00 00 00 00 00 00 01 02 05 00 05 00 0D 0A";

    Pty pty;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void open() throws Exception {
        pty = new Pty();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void close() {
        // A test that destroyed the activity itself must not have it destroyed again.
        if (!activity.isDestroyed()) controller.pause().stop().destroy();
        pty.close();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    String fields() {
        return String.join("|", text(R.id.textView), text(R.id.textView2), text(R.id.textView3), text(R.id.textView4),
                text(R.id.textView5), text(R.id.textView6), text(R.id.textView7));
    }

    void start(int factory) {
        ((Spinner) activity.findViewById(R.id.spinner2)).setSelection(factory - 1);
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.button).performClick();
    }

    @Test
    public void opensTheScreen() {
        assertTrue(idleUntil(() -> text(R.id.textTitle).matches("Jasslin {8}\\d\\d  :  \\d\\d   :   \\d\\d"), 5000));
        assertEquals("Bus No = >  NULL|Date Time =>  NULL|Driver ID =>  NULL|GPS =>  NULL|PIN =>  NULL|SPEED =>  NULL|RPM =>  NULL", fields());
        Spinner ports = activity.findViewById(R.id.spinner1);
        Spinner factories = activity.findViewById(R.id.spinner2);
        assertEquals(8, ports.getCount());
        assertEquals("COM8", ports.getItemAtPosition(7).toString());
        assertEquals(3, factories.getCount());
        assertEquals("3", factories.getItemAtPosition(2).toString());
        assertEquals("START", text(R.id.button));
    }

    @Test
    public void factory1SendsTheStartCommandAndShowsEachFrame() {
        start(1);
        assertEquals("STOP", text(R.id.button));
        // Factory 1 sends $AS+DEBUG=C with CR LF once START is clicked.
        assertTrue(pty.receivedUntil("$AS+DEBUG=C\r\n"));
        pty.send(LINE + "\r\n");
        assertTrue(idleUntil(() -> fields().equals(SHOWN), 5000));
        // The log line is the time, "= >", the received bytes in hex with the CR LF as 0D0A, then
        // a comma, a space and a newline.
        assertTrue(text(R.id.textv).matches("\\d\\d:\\d\\d:\\d\\d = > 24424C4D2D3136382C.*0D0A, \n"));
    }

    @Test
    public void factory2ShowsEachFrame() {
        start(2);
        pty.send(LINE.replace("45.5", "60") + "\r\n");
        // The speed is shown in float form, so 60 in the frame is expected as 60.0; nothing at all
        // is written to the device for factory 2.
        assertTrue(idleUntil(() -> fields().equals(SHOWN.replace("45.5", "60.0")), 5000));
        assertEquals("", pty.received());
    }

    @Test
    public void lineJudgedWrongChangesNothing() {
        start(2);
        pty.send(LINE + "\r\n");
        assertTrue(idleUntil(() -> fields().equals(SHOWN), 5000));
        String log = text(R.id.textv);
        // Seven fields, a speed that isn't a number and an RPM that isn't an int: each line fails
        // JasslinDataJudge.
        pty.send("$BLM-169,20180928112843,00012,24.2222869,120.624582,00000101,45.5\r\n");
        pty.send("$BLM-169,20180928112843,00012,24.2222869,120.624582,00000101,fast,1500\r\n");
        pty.send("$BLM-169,20180928112843,00012,24.2222869,120.624582,00000101,45.5,15.5\r\n");
        // Waits the full 2.5 s so that any wrongly accepted line would reach the screen before
        // neither fields nor log are checked for change.
        idleUntil(() -> false, 2500);
        assertEquals(SHOWN, fields());
        assertEquals(log, text(R.id.textv));
    }

    @Test
    public void factory3ShowsEachFrame() {
        start(3);
        pty.sendHex(AUTOTRAK);
        assertTrue(idleUntil(() -> text(R.id.textView7).equals("RPM =>1500"), 5000));
        assertEquals("BusNo =>BLM-168|DateTime =>2018/9/15 19:0:30|DriverID => 3|GPS =>24.2422N,120.6344E"
                + "|Pin =>00000101|Speed =>44.998856|RPM =>1500", fields());
    }

    @Test
    public void factory3ShowsQueuedAndSplitFrames() throws Exception {
        start(3);
        // Two frames handled before a poll are shown in turn.
        pty.sendHex(AUTOTRAK);
        // Each sleep lets a frame arrive as its own chunk; the looper is idled only after both, so
        // two frames wait at once.
        Thread.sleep(300);
        pty.sendHex(AUTOTRAK.replace(" 15 99 ", " 21 99 "));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(idleUntil(() -> text(R.id.textView7).equals("RPM =>1500"), 5000));
        // The second frame differs only in the bytes replaced above and is expected to show RPM
        // 2100 after the first one's 1500.
        assertTrue(idleUntil(() -> text(R.id.textView7).equals("RPM =>2100"), 5000));
        // A frame split between CR and LF, with a mileage byte of 0x85.
        pty.sendHex(AUTOTRAK.replace("01 02 05 00 05 00 0D 0A", "01 02 85 00 05 00 0D"));
        Thread.sleep(300);
        // The LF arrives alone; the frame still ends and shows, so the CR before it was kept
        // between chunks.
        pty.sendHex("0A");
        assertTrue(idleUntil(() -> text(R.id.textView7).equals("RPM =>1500"), 5000));
    }

    @Test
    public void factory3FrameFromByte3Of0x7FChangesNothing() {
        start(3);
        pty.sendHex(AUTOTRAK);
        assertTrue(idleUntil(() -> text(R.id.textView7).equals("RPM =>1500"), 5000));
        String shown = fields();
        pty.sendHex(AUTOTRAK.replace("24 2A 01 12 39", "24 2A 01 7F 38").replace(" 15 99 ", " 21 99 "));
        // No reply is awaited; the full 1.5 s passes before the fields are compared.
        idleUntil(() -> false, 1500);
        assertEquals(shown, fields());
    }

    @Test
    public void stopAndLeavingTheScreenClosePort() {
        SerialPort port = SerialPort.getCommPort(pty.device);
        start(2);
        // A second open of the same device fails while the app holds it, so it serves as a probe
        // that START opened the port and that STOP or destroy let it go.
        assertFalse(port.openPort());
        activity.findViewById(R.id.button).performClick();
        assertEquals("START", text(R.id.button));
        assertTrue(port.openPort());
        port.closePort();
        start(2);
        assertFalse(port.openPort());
        controller.pause().stop().destroy();
        assertTrue(port.openPort());
        port.closePort();
    }
}
