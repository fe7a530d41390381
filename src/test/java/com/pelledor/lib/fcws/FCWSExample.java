/*
 * Shows the library in use by hand against a live device. Example is both the Context and the
 * FCWSIF that FCWSSetting reports to, printing each callback and, for accepted frames, every
 * getter. The run opens the port and listens for a set time. It then runs device 0's period
 * command, or device 1's read, write, read back, km reset, stop and start, waiting on each command
 * through errorcallback.
 */
package com.pelledor.lib.fcws;

import android.content.ContextWrapper;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library's example:
 * mvn -q test -Dtest=FCWSExample -DCOM1=/tmp/COM1 -Dport=COM1 -Ddevice=1 -Dseconds=10
 * prints each callback and, for each frame, every getter; then runs the device's commands.
 */
@RunWith(RobolectricTestRunner.class)
public class FCWSExample {

    static class Example extends ContextWrapper implements FCWSIF {
        FCWSSetting fcws;
        volatile String result;

        Example() {
            super(RuntimeEnvironment.getApplication());
        }

        public void rawcallback(String data) {
            System.out.println("rawcallback " + data);
        }

        public void callback(byte[] data) {
            System.out.println("callback " + fcws.bytesHex(data));
            // Only frames that decodedata accepts are read, so the getters reflect this frame.
            if (!fcws.decodedata(data)) return;
            for (Method getter : getters()) {
                try {
                    System.out.println("  " + getter.getName() + " = " + getter.invoke(fcws));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }

        public void errorcallback(String error) {
            System.out.println("errorcallback " + error);
            // The outcome text marks a command as ended for await.
            result = error;
        }

        /** Lets the main looper run in step with real time until the command ends. */
        void await(Runnable command) {
            result = null;
            command.run();
            // Waits up to 5 s; a command that never reports just lets the run move on.
            Pty.idleUntil(() -> result != null, 5000);
        }
    }

    static Method[] getters() {
        // getDeclaredMethods has no set order, so the getters are sorted by name; the length check
        // leaves out get, which returns the parameter block.
        Method[] getters = Arrays.stream(FCWSSetting.class.getDeclaredMethods())
                .filter(m -> m.getName().startsWith("get") && m.getName().length() > 3 && m.getParameterCount() == 0)
                .toArray(Method[]::new);
        Arrays.sort(getters, Comparator.comparing(Method::getName));
        return getters;
    }

    @Test
    public void run() throws Exception {
        Example example = new Example();
        FCWSSetting fcws = example.fcws = new FCWSSetting(example);
        fcws.setdevice(Integer.getInteger("device", 0));
        System.out.println("openPort " + fcws.openPort(System.getProperty("port", "COM1")));
        Pty.idleUntil(() -> false, 1000L * Integer.getInteger("seconds", 10));
        if (Integer.getInteger("device", 0) == 0) {
            example.await(fcws::setFTperiod);
        } else {
            example.await(fcws::readpara);
            neolecdecode.parameter p = fcws.get();
            // Changes one byte so the write has something to set; a byte of 127 wraps to -128.
            p.data[0]++;
            example.await(() -> fcws.setpara(p));
            example.await(fcws::readpara);
            System.out.println("get " + neolecdecode.bytesHex(fcws.get().data, 0, fcws.get().data.length));
            fcws.reset_km();
            fcws.Sendstop();
            Pty.idleUntil(() -> false, 2000);
            fcws.Sendstart();
            Pty.idleUntil(() -> false, 2000);
        }
        fcws.closePort();
    }
}
