/*
 * start must come first: it binds to loopback and takes one of the eight pool threads for the
 * accept loop, so at most seven connections are served at once. Each stream connection holds its
 * thread for about ten seconds, 100 writes 100 ms apart. The listener counters are shared between
 * stream and statusLine under the object's lock. stop closes the socket, which ends the accept
 * loop, and shutdownNow interrupts any running streams.
 */
package com.fenvevio.ostkokikokicilik;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in radio station / web server on this machine, for tests and runs. A small HTTP/1.0 server
 * on 127.0.0.1 serving a live stream (/stream), its Shoutcast status page (/7.html), playlists
 * pointing at the stream and a track (/playlist.m3u, /playlist.pls), audio files (/tracks/NAME)
 * and an HTML page (/page.html). Everything runs on daemon threads, and each stream connection
 * ends after a bounded number of chunks.
 */
public class RadioStation {

    static final int MAX_LISTENERS = 32;
    static final int BITRATE = 128;
    /** A stream connection gets the payload this many times, one every STREAM_PAUSE_MS. */
    static final int STREAM_REPEATS = 100;
    static final int STREAM_PAUSE_MS = 100;

    private ServerSocket serverSocket;
    private ExecutorService workers;
    private volatile String songTitle = "Test Song";
    private int currentListeners;
    private int peakListeners;
    private final Set<String> listenerAddresses = new HashSet<String>();

    /** Runs the station in the foreground: java RadioStation [port], default 18000. */
    public static void main(String[] args) throws Exception {
        new RadioStation().start(args.length > 0 ? Integer.parseInt(args[0]) : 18000);
        Thread.currentThread().join();
    }

    public synchronized void start(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        workers = Executors.newFixedThreadPool(8, runnable -> {
            Thread thread = new Thread(runnable, "RadioStation");
            thread.setDaemon(true);
            return thread;
        });
        final ServerSocket server = serverSocket;
        final ExecutorService pool = workers;
        workers.execute(() -> {
            while (!server.isClosed()) {
                try {
                    final Socket socket = server.accept();
                    pool.execute(() -> serve(socket));
                } catch (IOException | RuntimeException e) {
                    // Closed by stop(), or the pool was shut down.
                }
            }
        });
    }

    public synchronized void stop() throws IOException {
        if (serverSocket != null) {
            serverSocket.close();
            workers.shutdownNow();
            serverSocket = null;
        }
    }

    public void setSongTitle(String title) {
        songTitle = title;
    }

    private void serve(Socket socket) {
        try {
            socket.setSoTimeout(5000);
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String[] request = String.valueOf(reader.readLine()).split(" ");
            // The headers are read (and not used) so that closing the socket does not reset it.
            String header;
            do {
                header = reader.readLine();
            } while (header != null && header.length() > 0);
            String path = request.length > 1 ? request[1].split("\\?")[0] : "";
            OutputStream out = socket.getOutputStream();
            String base = "http://localhost:" + socket.getLocalPort();
            if (path.equals("/stream")) {
                stream(socket, out);
            } else if (path.equals("/7.html")) {
                respond(out, "200 OK", "text/html", text(statusLine()));
            } else if (path.equals("/playlist.m3u")) {
                respond(out, "200 OK", "audio/x-mpegurl", text("#EXTM3U\n#EXTINF:-1,Station\n" + base + "/stream\n"
                        + "#EXTINF:1,Track one\n" + base + "/tracks/track1.mp3\n"));
            } else if (path.equals("/playlist.pls")) {
                respond(out, "200 OK", "audio/x-scpls", text("[playlist]\nNumberOfEntries=2\n"
                        + "File1=" + base + "/stream\nTitle1=Station\nLength1=-1\n"
                        + "File2=" + base + "/tracks/track1.mp3\nTitle2=Track one\nLength2=1\nVersion=2\n"));
            } else if (path.startsWith("/tracks/") && path.length() > "/tracks/".length()) {
                respond(out, "200 OK", "audio/mpeg", audio(38));
            } else if (path.equals("/page.html")) {
                respond(out, "200 OK", "text/html", text("<html><body>Not audio</body></html>"));
            } else {
                respond(out, "404 Not Found", "text/html", text("<html><body>Not found</body></html>"));
            }
        } catch (IOException e) {
            // The client went away.
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // Nothing left to do.
            }
        }
    }

    /** Shoutcast 7.html: current, status, peak, max, unique, bitrate, song title. */
    private synchronized String statusLine() {
        return "<html><body>" + currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                + listenerAddresses.size() + "," + BITRATE + "," + songTitle + "</body></html>";
    }

    private void stream(Socket socket, OutputStream out) throws IOException {
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            listenerAddresses.add(socket.getInetAddress().getHostAddress());
        }
        try {
            out.write(text("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-name: Station\r\nConnection: close\r\n\r\n"));
            byte[] payload = audio(24);
            for (int i = 0; i < STREAM_REPEATS; i++) {
                out.write(payload);
                out.flush();
                Thread.sleep(STREAM_PAUSE_MS);
            }
        } catch (InterruptedException e) {
            // Stopped.
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    private static void respond(OutputStream out, String status, String type, byte[] body) throws IOException {
        out.write(text("HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n"));
        out.write(body);
        out.flush();
    }

    private static byte[] text(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /** Silent MPEG-1 Layer III frames, 128 kbit/s at 44.1 kHz (417 bytes, about 26 ms each). */
    private static byte[] audio(int frames) {
        byte[] data = new byte[frames * 417];
        for (int i = 0; i < data.length; i += 417) {
            data[i] = (byte) 0xFF;
            data[i + 1] = (byte) 0xFB;
            data[i + 2] = (byte) 0x90;
            data[i + 3] = (byte) 0xC4;
        }
        return data;
    }
}
