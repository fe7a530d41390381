/*
 * Stand-in for the boxes on the serial line; no part of the project's code. Run it under socat so
 * that its standard input and output are a pseudo-terminal:
 *   socat pty,link=/tmp/COM1,raw,echo=0 EXEC:"java stubs/SerialBox.java stubs/autotrak.txt"
 * It sends the lines of FRAMES in turn, one a second, over and over: a line of hex byte pairs as
 * those bytes, any other line as its text and CR LF. It answers the device 0 commands
 * (7E 02 ... 7E 03) and the device 1 commands ($AS_...&), and ignores anything else it reads.
 */
import java.io.FileOutputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public class SerialBox {
    static final OutputStream out = new FileOutputStream(FileDescriptor.out);
    static volatile boolean reporting = true;
    static volatile long quietUntil = 0;
    static String block = "0000000000000000";

    public static void main(String[] args) throws Exception {
        List<String> lines = Files.readAllLines(Path.of(args[0]));
        lines.removeIf(String::isBlank);
        Thread sender = new Thread(() -> {
            for (int i = 0; ; i = (i + 1) % lines.size()) {
                try {
                    Thread.sleep(1000);
                    if (reporting && System.currentTimeMillis() >= quietUntil) send(frame(lines.get(i)));
                } catch (Exception e) {
                    return;
                }
            }
        });
        sender.setDaemon(true);
        sender.start();

        StringBuilder in = new StringBuilder();
        byte[] buffer = new byte[256];
        for (int n; (n = System.in.read(buffer)) > 0; ) {
            in.append(new String(buffer, 0, n, StandardCharsets.ISO_8859_1));
            while (answer(in)) { }
            if (in.length() > 64) in.delete(0, in.length() - 64);
        }
    }

    static byte[] frame(String line) {
        String hex = line.replace(" ", "");
        if (!line.trim().matches("\\p{XDigit}{2}( \\p{XDigit}{2})*")) return (line + "\r\n").getBytes(StandardCharsets.ISO_8859_1);
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    /** Answers the first whole command in the input and drops what came before it and the command. */
    static boolean answer(StringBuilder in) throws IOException {
        String s = in.toString();
        int start = s.indexOf("\u007e\u0002"), end = s.indexOf("\u007e\u0003", start + 2);
        if (start >= 0 && end > start) {
            String cmd = s.substring(start + 2, end);
            boolean known = cmd.startsWith("\u0011\u0000\u0004") || cmd.startsWith("\u0011\u0000\u0005");
            quietUntil = System.currentTimeMillis() + 1000;
            send(frame(known ? "7E 02 A0 00 7E 03" : "7E 02 A0 01 7E 03"));
            in.delete(0, end + 2);
            return true;
        }
        String[] commands = {"$AS_STOP_REPORT&", "$AS_START_REPORT&", "$AS_PARA_READ&", "$AS_PARA_WRITE=&"};
        for (String command : commands) {
            int at = s.indexOf(command), after = at + command.length();
            if (at < 0) continue;
            if (command.equals("$AS_STOP_REPORT&")) {
                reporting = false;
                send(frame("$AS_BOX_STOP_REPORT"));
            } else if (command.equals("$AS_START_REPORT&")) {
                reporting = true;
            } else if (command.equals("$AS_PARA_READ&")) {
                send(frame("$AS_PARA=" + block));
            } else if (s.length() >= after + block.length()) {
                after += block.length();
                block = s.substring(after - block.length(), after).toUpperCase();
                send(frame("$AS_BOX_WR_FINISH"));
            } else {
                continue;
            }
            in.delete(0, after);
            return true;
        }
        return false;
    }

    static synchronized void send(byte[] b) throws IOException {
        out.write(b);
        out.flush();
    }
}
