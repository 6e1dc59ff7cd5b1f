/*
 * Stands in for the drone (the Wi-Fi FPV camera drone, a device that can't be had here); it talks only to
 * this machine. TCP control server on HnTcp.TCP_PORT (status frames, a heartbeat with power and signal
 * once a second, image flip answers, events typed on standard input), UDP control receiver on
 * UDPManger.CONTROL_PORT (prints each packet, decoded), UDP video sender to the client's
 * HnRtUdp.VIDEO_PORT (numbered MJPEG images, or with --h264 FILE an Annex-B file), and with
 * --ftp PORT --card DIR the TF card's FTP server.
 * Arguments: [--h264 FILE] [--surround] [--ftp PORT --card DIR]
 * Input lines: occupied | full | format | photo | record | gesture photo|video|off | battery N | signal N
 */
package drone;

import com.obdafen.hndevice.socket.HnRtUdp;
import com.obdafen.hndevice.socket.HnTcp;
import com.privavio.fyd.defpv.udp.UDPManger;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;

public class DroneStandIn {
    static { System.setProperty("java.awt.headless", "true"); }

    private final boolean h264;
    private final File h264File;
    int droneType;
    /** Power in percent and signal strength, reported with every heartbeat; whether a TF card is in. */
    public volatile int battery = 80, signal = 150;
    public boolean tfCard;
    private final List<byte[]> nals = new ArrayList<>();
    private int nalPos, frameNo;
    private ServerSocket server;
    private DatagramSocket control, video;
    private volatile Socket client;
    private ScheduledExecutorService timer;
    private volatile String gesture;
    private volatile byte[] lastControl;
    private final StringBuffer tcpLog = new StringBuffer();

    public DroneStandIn(boolean h264, File h264File) {
        this.h264 = h264;
        this.h264File = h264File;
    }

    public void start() throws IOException {
        if (h264) splitNals(Files.readAllBytes(h264File.toPath()));
        InetAddress lo = InetAddress.getLoopbackAddress();
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(lo, HnTcp.TCP_PORT));
        control = new DatagramSocket(null);
        control.setReuseAddress(true);
        control.bind(new InetSocketAddress(lo, UDPManger.CONTROL_PORT));
        video = new DatagramSocket();
        new Thread(this::acceptLoop, "drone-tcp").start();
        new Thread(this::controlLoop, "drone-control").start();
        timer = Executors.newSingleThreadScheduledExecutor();
        timer.scheduleAtFixedRate(() -> send(ByteBuffer.allocate(8).put(frame(0x0E, 1)).put(power()).array()),
                1000, 1000, TimeUnit.MILLISECONDS);
        timer.scheduleAtFixedRate(this::sendVideo, 100, 100, TimeUnit.MILLISECONDS);
        System.out.println("drone stand-in: TCP " + HnTcp.TCP_PORT + ", control UDP " + UDPManger.CONTROL_PORT
                + ", video to UDP " + HnRtUdp.VIDEO_PORT + (h264 ? " (H.264)" : " (MJPEG)"));
    }

    public void stop() {
        if (timer != null) timer.shutdownNow();
        for (Closeable c : new Closeable[]{server, client, control, video}) {
            try {
                if (c != null) c.close();
            } catch (IOException ignored) {
            }
        }
    }

    public void sendEvent(int cmd, int value) {
        tcp("TCP event sent: " + hex(frame(cmd, value), 0, 4));
        send(frame(cmd, value));
    }

    public void setGesture(String gesture) {
        this.gesture = gesture;
    }

    public byte[] lastControlPacket() {
        return lastControl;
    }

    public String tcpLog() {
        return tcpLog.toString();
    }

    static byte[] frame(int cmd, int value) {
        return new byte[]{(byte) cmd, (byte) value, (byte) 0xC0, (byte) ((cmd & 0x0F) << 4 | (cmd & 0xF0) >> 4)};
    }

    private byte[] power() {
        return new byte[]{0x1C, (byte) battery, (byte) signal, (byte) 0xC1};
    }

    private synchronized void send(byte[] data) {
        Socket c = client;
        try {
            if (c != null) c.getOutputStream().write(data);
        } catch (IOException e) {
            System.out.println("TCP send failed: " + e);
        }
    }

    private void tcp(String line) {
        System.out.println(line);
        tcpLog.append(line).append('\n');
    }

    private void acceptLoop() {
        try {
            while (true) {
                Socket s = server.accept();
                client = s;
                tcp("TCP client connected: " + s.getInetAddress().getHostAddress());
                // device type (1 MJPEG, 2 H.264), drone type, TF card present, power and signal
                ByteArrayOutputStream status = new ByteArrayOutputStream();
                status.write(frame(0x32, h264 ? 2 : 1));
                status.write(frame(0x26, droneType));
                status.write(frame(0x06, tfCard ? 1 : 0));
                status.write(power());
                send(status.toByteArray());
                new Thread(() -> readLoop(s), "drone-tcp-read").start();
            }
        } catch (IOException e) {
            // server closed by stop()
        }
    }

    private void readLoop(Socket s) {
        byte[] buf = new byte[1024];
        try {
            InputStream in = s.getInputStream();
            for (int n; (n = in.read(buf)) > 0; ) {
                String text = new String(buf, 0, n, StandardCharsets.ISO_8859_1);
                if (text.startsWith("TIME")) {
                    tcp("TCP text: " + text);
                    continue;
                }
                for (int i = 0; i + 4 <= n; i += 4) {
                    String name = switch (buf[i]) {
                        case 0x1B -> "flight control";
                        case 0x0B -> "image flip";
                        case 0x08 -> "TF card recording";
                        default -> "unknown";
                    };
                    tcp("TCP frame: " + hex(buf, i, 4) + " " + name + " value " + (buf[i + 1] & 0xFF));
                    // The drone answers with the image's new state, 180 for flipped.
                    if (buf[i] == 0x0B) send(frame(0x0B, buf[i + 1] & 0xFF));
                }
            }
        } catch (IOException ignored) {
        }
        if (client == s) client = null;
        tcp("TCP client left");
    }

    private void controlLoop() {
        DatagramPacket p = new DatagramPacket(new byte[256], 256);
        try {
            while (true) {
                control.receive(p);
                byte[] d = Arrays.copyOf(p.getData(), p.getLength());
                lastControl = d;
                System.out.println(decode(d));
            }
        } catch (IOException e) {
            // closed by stop()
        }
    }

    /** Decodes a control packet by the layout documented in CarProtocol. */
    static String decode(byte[] d) {
        if (d.length != 10) return "CONTROL ? " + hex(d, 0, d.length);
        int sum = 0;
        for (int i = 1; i < 8; i++) sum ^= d[i];
        String[] bits = {"takeoff", "landing", "stop", "flip", "headless", "rotate", "surround"};
        StringBuilder sb = new StringBuilder("CONTROL type " + d[1] + " thr " + (d[2] & 0xFF) + " rudd " + (d[3] & 0xFF)
                + " ail " + (d[4] & 0xFF) + " ele " + (d[5] & 0xFF) + " duoji " + (d[6] & 0xFF));
        for (int i = 0; i < 7; i++) sb.append(' ').append(bits[i]).append(' ').append(d[7] >> i & 1);
        boolean ok = d[0] == 0x66 && d[9] == (byte) 0x99 && (byte) sum == d[8];
        return sb.append(ok ? " ok" : " BAD header/checksum/trailer").toString();
    }

    private void sendVideo() {
        Socket c = client;
        if (c == null) return;
        try {
            if (!h264) {
                sendPieces(jpeg(frameNo++), c.getInetAddress());
                return;
            }
            while (true) {
                byte[] nal = nals.get(nalPos++ % nals.size());
                sendPieces(nal, c.getInetAddress());
                int type = nal[nal[2] == 1 ? 3 : 4] & 0x1F;
                if (type == 1 || type == 5) break;
            }
        } catch (Exception e) {
            System.out.println("video send failed: " + e);
        }
    }

    private void sendPieces(byte[] data, InetAddress to) throws IOException {
        for (int off = 0; off < data.length; off += 1400) {
            video.send(new DatagramPacket(data, off, Math.min(1400, data.length - off), to, HnRtUdp.VIDEO_PORT));
        }
    }

    private byte[] jpeg(int n) throws IOException {
        BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        String gst = gesture;
        g.setColor("photo".equals(gst) ? Color.RED : "video".equals(gst) ? Color.BLUE : Color.DARK_GRAY);
        g.fillRect(0, 0, 320, 240);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 64));
        g.drawString(String.valueOf(n), 20, 150);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    private void splitNals(byte[] d) {
        int start = -1;
        for (int i = 0; i + 2 < d.length; i++) {
            if (d[i] == 0 && d[i + 1] == 0 && d[i + 2] == 1) {
                int s = i > 0 && d[i - 1] == 0 ? i - 1 : i;
                if (start >= 0) nals.add(Arrays.copyOfRange(d, start, s));
                start = s;
                i += 2;
            }
        }
        nals.add(Arrays.copyOfRange(d, start, d.length));
    }

    static String hex(byte[] d, int off, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = off; i < off + len; i++) sb.append(String.format("%02X ", d[i]));
        return sb.toString().trim();
    }

    public static void main(String[] args) throws Exception {
        File h264File = null, card = null;
        int ftpPort = 0;
        boolean surround = false;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--h264" -> h264File = new File(args[++i]);
                case "--surround" -> surround = true;
                case "--ftp" -> ftpPort = Integer.parseInt(args[++i]);
                case "--card" -> card = new File(args[++i]);
                default -> System.out.println("unknown argument " + args[i]);
            }
        }
        DroneStandIn drone = new DroneStandIn(h264File != null, h264File);
        drone.droneType = surround ? 1 : 0;
        drone.tfCard = card != null;
        drone.start();
        if (ftpPort > 0) TfCardFtpServer.start(ftpPort, card);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().split("\\s+");
            switch (w[0]) {
                case "occupied" -> drone.sendEvent(0x10, 1);
                case "full" -> drone.sendEvent(0x17, 1);
                case "format" -> drone.sendEvent(0x16, 1);
                case "photo" -> drone.sendEvent(0x18, 1);
                case "record" -> drone.sendEvent(0x19, 1);
                case "gesture" -> drone.setGesture(w.length < 2 || w[1].equals("off") ? null : w[1]);
                case "battery" -> drone.battery = Integer.parseInt(w[1]);
                case "signal" -> drone.signal = Integer.parseInt(w[1]);
                default -> System.out.println("commands: occupied, full, format, photo, record, gesture photo|video|off,"
                        + " battery N, signal N");
            }
        }
    }
}
