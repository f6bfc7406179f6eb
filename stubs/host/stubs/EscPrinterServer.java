/*
 * Stand-in for a network ESC/POS printer (the app's PrinterESCNetwork opens TCP to printer_ip:9100
 * and writes the ticket). It listens on 127.0.0.1 only and appends every byte it receives to a file.
 *
 *   mvn -B -ntp -o test-compile exec:java -Dexec.classpathScope=test \
 *       -Dexec.mainClass=stubs.EscPrinterServer -Dexec.arguments=--port,9100,--out,target/printer-out.bin
 */
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

public final class EscPrinterServer {

    private final ServerSocket server;
    private final Path out;

    private EscPrinterServer(ServerSocket server, Path out) {
        this.server = server;
        this.out = out;
    }

    /** Starts listening on 127.0.0.1:port (0 = any free port); returns once listening. */
    public static EscPrinterServer start(int port, Path out) throws IOException {
        if (out.toAbsolutePath().getParent() != null) {
            Files.createDirectories(out.toAbsolutePath().getParent());
        }
        ServerSocket ss = new ServerSocket(port, 10, InetAddress.getByName("127.0.0.1"));
        EscPrinterServer p = new EscPrinterServer(ss, out);
        Thread t = new Thread(p::acceptLoop, "esc-printer-accept");
        t.setDaemon(true);
        t.start();
        return p;
    }

    public int port() {
        return server.getLocalPort();
    }

    public Path outFile() {
        return out;
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                Thread t = new Thread(() -> receive(s), "esc-printer-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void receive(Socket s) {
        try (Socket sock = s; InputStream in = sock.getInputStream()) {
            sock.setSoTimeout(30000);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                append(buf, n);
            }
        } catch (IOException ignored) {
            // timeout or reset: what arrived so far is already in the file
        }
    }

    private synchronized void append(byte[] buf, int n) throws IOException {
        // The file is opened for append on each chunk and never truncated, so bytes from earlier
        // runs stay in it.
        try (OutputStream o = Files.newOutputStream(out, StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
            o.write(buf, 0, n);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = 9100;
        String file = "target/printer-out.bin";
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[i + 1]); break;
                case "--out": file = args[i + 1]; break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        EscPrinterServer p = start(port, Paths.get(file));
        System.out.println("EscPrinterServer listening on 127.0.0.1:" + p.port() + ", appending to " + p.outFile().toAbsolutePath());
        Runtime.getRuntime().addShutdownHook(new Thread(p::stop));
        Thread.currentThread().join();
    }
}
