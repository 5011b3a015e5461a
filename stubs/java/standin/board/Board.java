// Stand-in for the riding board (a BLE peripheral): replaces the real device the app scans for, talks to and upgrades, for Robolectric tests.
package standin.board;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One board. Connection events, read results, notifications and the handling of the app's writes
 * are posted to the main looper, so a test sees them while it idles the main looper.
 */
public class Board {
    static final UUID CCCD = sig("2902"), DIS = sig("180a"), MODEL = sig("2a24"), FW_REV = sig("2a26"),
            SERIAL = sig("ffe0"), SERIAL_NOTIFY = sig("ffe1"), SERIAL_WRITE = sig("ffe2"),
            MAIN = rbl("0000"), TX = rbl("0003"), RX = rbl("0002"), RDB = rbl("0102"), DASH = rbl("0103"),
            DFU = dfu("1530", "eabcd123"), DFU_CTRL = dfu("1531", "eabcd123"), DFU_DATA = dfu("1532", "eabcd123");

    private static Board board;

    // identity and advertising
    public String name = "EVROTRO123456", address = "C8:FD:19:12:34:56", firmwareRevision;
    public int rssi = -67;
    public final int type, hw, sub;
    // state the app reads and writes
    public String software = "1.14", btVersion = "1.5.0", brand = "EVROTRO";
    public int mode = 1, learner = 0, audio = 1, lanid = 1, battery = 80, config = 0, ulcs = -1;
    public float[] pid2 = {3.0f, 7.5f, 0.25f}, pid2d = {3.0f, 7.5f, 0.25f};
    public double speed = 0, volts = 50.4, amps = 1.2, pitch = 1.5, roll = -0.5;
    public boolean streaming = true, bootloader, factory, sensors, connected;
    public int levels, calibrations, pkgLength = 6144;
    // what it received
    public final List<String> commands = new ArrayList<>(), dashboard = new ArrayList<>();
    public final List<byte[]> dfuEchoes = new ArrayList<>();
    public final ByteArrayOutputStream image = new ByteArrayOutputStream(), iap = new ByteArrayOutputStream();
    public byte[] pkg;
    public boolean imageDone, pkgDone, iapDone;

    final Handler main = new Handler(Looper.getMainLooper());
    public final Set<UUID> cccd = ConcurrentHashMap.newKeySet();
    private final Map<UUID, BluetoothGattCharacteristic> chars = new HashMap<>();
    volatile List<BluetoothGattService> services = new ArrayList<>();
    volatile BoardGatt link;
    private final StringBuilder line = new StringBuilder();
    private final ByteArrayOutputStream xbuf = new ByteArrayOutputStream(), sbuf = new ByteArrayOutputStream();
    private int xNext = 1, iapNext = 1, dfuBlock, dfuOffset, dfuWant, dfuGot;

    private Board(int type, int hw, int sub, String firmwareRevision) {
        this.type = type;
        this.hw = hw;
        this.sub = sub;
        this.firmwareRevision = firmwareRevision;
    }

    public static synchronized Board get() {
        if (board == null) {
            board = new Board(1, 1, 0, "BLE KOOFY 1.2");
        }
        return board;
    }

    /** A fresh board, e.g. reset(1,1,0,"BLE KOOFY 1.2"), reset(3,1,2,..), reset(8,1,0,"BT 1.4.7"), reset(1,8,0,..). */
    public static synchronized Board reset(int type, int hw, int sub, String firmwareRevision) {
        clear();
        board = new Board(type, hw, sub, firmwareRevision);
        return board;
    }

    static synchronized void clear() {
        if (board != null) {
            board.main.removeCallbacksAndMessages(null);
        }
        board = null;
    }

    boolean hasDfu() {
        return type == 8 || (type == 1 && hw == 8);
    }

    // ---- link (called by BoardGatt) ----

    void attach(BoardGatt g) {
        BluetoothDevice d = g.gatt.getDevice();
        if (d != null && !address.equalsIgnoreCase(d.getAddress())) {
            return;
        }
        services = build();
        cccd.clear();
        link = g;
        post(g, () -> {
            connected = true;
            g.getGattCallback().onConnectionStateChange(g.gatt, 0, BluetoothProfile.STATE_CONNECTED);
            main.removeCallbacks(tick);
            main.postDelayed(tick, 1000);
        });
    }

    void detach(BoardGatt g, int status) {
        if (g == null || link != g) {
            return;
        }
        link = null;
        main.removeCallbacks(tick);
        boolean was = connected;
        connected = factory = sensors = false;
        bootloader &= !imageDone;
        line.setLength(0);
        xbuf.reset();
        sbuf.reset();
        if (was && status >= 0) {
            main.post(() -> g.getGattCallback().onConnectionStateChange(g.gatt, status, BluetoothProfile.STATE_DISCONNECTED));
        }
    }

    /** Runs r on the main looper while g is still the board's link. */
    void post(BoardGatt g, Runnable r) {
        // The callback runs on the main looper here. Android instead calls BluetoothGattCallback
        // on a background thread unless connectGatt was given a Handler.
        main.post(() -> {
            if (link == g) {
                r.run();
            }
        });
    }

    private List<BluetoothGattService> build() {
        chars.clear();
        BluetoothGattService dis = service(DIS), rbl = service(MAIN), ser = service(SERIAL);
        add(dis, MODEL, BluetoothGattCharacteristic.PROPERTY_READ, false).setValue(String.format("%02X%02X%02X", type, hw, sub));
        add(dis, FW_REV, BluetoothGattCharacteristic.PROPERTY_READ, false).setValue(firmwareRevision);
        add(rbl, TX, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, false);
        add(rbl, RX, BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ, true);
        add(rbl, RDB, BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ, true);
        add(rbl, DASH, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, false);
        add(ser, SERIAL_WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE, false);
        // FFE1 can notify but gets no CCCD descriptor, which the Bluetooth Core specification
        // requires on any notifying characteristic. Looking it up with getDescriptor(CCCD) gives
        // null, and send delivers on FFE1 anyway.
        add(ser, SERIAL_NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, false);
        List<BluetoothGattService> list = new ArrayList<>(Arrays.asList(dis, rbl, ser));
        if (hasDfu()) {
            BluetoothGattService d = service(DFU);
            add(d, DFU_CTRL, BluetoothGattCharacteristic.PROPERTY_NOTIFY, true);
            add(d, DFU_DATA, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, false);
            add(d, dfu("1533", String.format("%02x%02x%02x00", type, hw, sub)), BluetoothGattCharacteristic.PROPERTY_READ, false);
            list.add(d);
        }
        return list;
    }

    private static BluetoothGattService service(UUID u) {
        return new BluetoothGattService(u, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    }

    private BluetoothGattCharacteristic add(BluetoothGattService s, UUID u, int props, boolean withCccd) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(u, props,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if (withCccd) {
            c.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        s.addCharacteristic(c);
        chars.put(u, c);
        return c;
    }

    /** One notification; only on characteristics whose CCCD the app enabled (FFE1 always). */
    void send(UUID u, byte[] v) {
        BoardGatt g = link;
        BluetoothGattCharacteristic c = chars.get(u);
        if (g != null && (cccd.contains(u) || u.equals(SERIAL_NOTIFY))) {
            post(g, () -> {
                c.setValue(v);
                g.getGattCallback().onCharacteristicChanged(g.gatt, c, v);
            });
        }
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (bootloader) {
                // Sends 'C' every second until block 1 is stored and never falls back to checksum
                // mode, unlike an XMODEM-CRC receiver, which switches to NAK after a few
                // unanswered Cs.
                if (xNext == 1) {
                    send(RX, new byte[]{'C'});
                }
            } else if (streaming && dfuWant == 0) {
                send(RDB, frame().getBytes());
            }
            main.postDelayed(this, 1000);
        }
    };

    // ---- writes from the app (on the main looper) ----

    void onWrite(UUID u, byte[] v) {
        if (u.equals(TX)) {
            if (bootloader) {
                xmodem(v);
            } else {
                text(v);
            }
        } else if (u.equals(DASH)) {
            dash(new String(v));
        } else if (u.equals(DFU_DATA)) {
            dfu(v);
        } else if (u.equals(SERIAL_WRITE)) {
            serial(v);
        }
    }

    /** Commands end at CR or LF; a write with no terminator at all (Terminal input) is one command. */
    private void text(byte[] v) {
        String s = new String(v);
        line.append(s);
        for (int i; (i = firstEnd()) >= 0; ) {
            String cmd = line.substring(0, i);
            line.delete(0, i + 1);
            if (!cmd.isEmpty()) {
                command(cmd);
            }
        }
        if (s.indexOf('\r') < 0 && s.indexOf('\n') < 0 && line.length() > 0) {
            String cmd = line.toString();
            line.setLength(0);
            command(cmd);
        }
    }

    private int firstEnd() {
        for (int i = 0; i < line.length(); i++) {
            if (line.charAt(i) == '\r' || line.charAt(i) == '\n') {
                return i;
            }
        }
        return -1;
    }

    private void command(String cmd) {
        commands.add(cmd);
        int eq = cmd.indexOf('=');
        String key = eq < 0 ? cmd : cmd.substring(0, eq), val = eq < 0 ? null : cmd.substring(eq + 1);
        switch (key) {
            case "software": reply("software version: " + software); break;
            case "gear": reply("speed mode: " + mode + (type == 1 ? "," + learner : "")); break;
            case "audio": if (val != null) audio = num(val); reply("audio=" + audio); break;
            case "lanid": if (val != null) lanid = num(val); else reply("lanid=" + lanid); break;
            case "brand": if (val != null) brand = val; else reply("brand=" + brand); break;
            case "battery": reply("battery=" + battery); break;
            case "ulcs": ulcs = num(val); break;
            case "at+version": reply("BT version: " + btVersion); break;
            case "pid2": if (val != null) pid2 = floats(val); else reply("pid2=" + csv(pid2)); break;
            case "pid2d": reply("pid2d=" + csv(pid2d)); break;
            case "factory": factory = true; reply("entered factory mode"); break;
            case "sensors": sensors = true; send(RDB, frame().getBytes()); break;
            case "level": levels++; pitch = 0; roll = 0; break;
            case "calibration": calibrations++; break;
            case "config": config = num(val); break;
            case "upgrade": enterBootloader(); break;
            case "at+upgrade 2576": if (hasDfu()) startDfu(); else enterBootloader(); break;
            default: break;
        }
    }

    private void reply(String s) {
        send(RX, (s + "\r\n").getBytes());
    }

    private void dash(String s) {
        dashboard.add(s);
        if (s.equals("KTR")) {
            send(RDB, k("KT", model12()));
        } else if (s.equals("KSR")) {
            String[] info = {name, software, firmwareRevision, brand};
            for (int p = 1; p <= 4; p++) {
                send(RDB, k("KS" + (char) p, pad12(info[p - 1])));
            }
        } else if (s.equals("KAR")) {
            send(RDB, k("KA", mac()));
        } else {
            String[] f = s.split(",");
            mode = num(f[0]);
            if (f.length > 1) {
                learner = num(f[1]);
            }
        }
    }

    // ---- public actions ----

    /** The rider's speed (km/h) and battery now; sends one dashboard frame. */
    public void pushSpeed(double speed, int battery) {
        this.speed = speed;
        this.battery = battery;
        main.post(() -> send(RDB, frame().getBytes()));
    }

    /** The rider changes mode on the board: an unsolicited "speed mode" line. */
    public void changeMode(int m) {
        main.post(() -> {
            mode = m;
            reply("speed mode: " + mode + (type == 1 ? "," + learner : ""));
        });
    }

    /** A complete image: the board boots it, so the link drops (the peer ends it); detach takes it out of its bootloader and it advertises again. */
    private void restart() {
        BoardGatt g = link;
        main.postDelayed(() -> detach(g, 19), 100);
    }

    /** The board goes out of range: the link drops with status 8 (timeout). */
    public void dropLink() {
        main.post(() -> detach(link, 8));
    }

    /** The board asks to pair, as the system would broadcast it. */
    public void requestPairing(int key) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device())
                .putExtra(BluetoothDevice.EXTRA_PAIRING_KEY, key)
                .putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION));
    }

    public BluetoothDevice device() {
        BluetoothAdapter a = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        BluetoothDevice d = a.getRemoteDevice(address);
        ((ShadowBluetoothDevice) Shadow.extract(d)).setName(name);
        return d;
    }

    /** Advertises to one legacy scan every second while the scan runs and no link is up. */
    void advertise(BoardAdapter a, BluetoothAdapter.LeScanCallback cb) {
        main.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!a.getLeScanCallbacks().contains(cb)) {
                    return;
                }
                if (link == null) {
                    // The record holds only a Complete Local Name structure (AD type 0x09), with
                    // no check against the 31-byte legacy advertising limit.
                    byte[] n = name.getBytes(), rec = new byte[n.length + 2];
                    rec[0] = (byte) (n.length + 1);
                    rec[1] = 0x09;
                    System.arraycopy(n, 0, rec, 2, n.length);
                    cb.onLeScan(device(), rssi, rec);
                }
                main.postDelayed(this, 1000);
            }
        }, 10);
    }

    // ---- frames ----

    private String frame() {
        if (sensors) {
            return String.format(Locale.US, "%.1f,%d,%d,%.1f,%.1f,%.1f,%.1f", speed, battery,
                    Math.round(volts * amps), amps, volts, pitch, roll);
        }
        return String.format(Locale.US, "%.1f,%d", speed, battery);
    }

    private byte[] model12() {
        return pad12(String.format("%02X%02X%02X", type, hw, sub) + name.substring(Math.max(0, name.length() - 6)));
    }

    private static byte[] pad12(String s) {
        return Arrays.copyOf((s + "            ").getBytes(), 12);
    }

    private static byte[] k(String head, byte[] body) {
        byte[] h = head.getBytes(), f = Arrays.copyOf(h, h.length + body.length);
        System.arraycopy(body, 0, f, h.length, body.length);
        return f;
    }

    private byte[] mac() {
        String[] p = address.split(":");
        byte[] b = new byte[6];
        for (int i = 0; i < 6; i++) {
            b[i] = (byte) Integer.parseInt(p[i], 16);
        }
        return b;
    }

    // ---- XMODEM-CRC receiver (bootloader) ----

    private void enterBootloader() {
        bootloader = true;
        imageDone = false;
        image.reset();
        xbuf.reset();
        xNext = 1;
    }

    private void xmodem(byte[] v) {
        xbuf.write(v, 0, v.length);
        byte[] f = xbuf.toByteArray();
        if (f.length == 0) {
            return;
        }
        if (f[0] == 0x04) {
            xbuf.reset();
            imageDone = true;
            send(RX, new byte[]{0x06});
            restart();
            return;
        }
        if (f[0] != 0x01) {
            xbuf.reset();
            return;
        }
        // A partial block just waits for more bytes, whereas an XMODEM receiver times out and
        // sends NAK.
        if (f.length < 133) {
            return;
        }
        xbuf.reset();
        int blk = f[1] & 0xff;
        int got = (f[131] & 0xff) << 8 | (f[132] & 0xff);
        if ((f[2] & 0xff) != (~blk & 0xff) || crc16(f, 3, 128) != got) {
            send(RX, new byte[]{0x15});
            return;
        }
        if (blk == (xNext & 0xff)) {
            image.write(f, 3, 128);
            xNext++;
        } else if (blk != ((xNext - 1) & 0xff)) {
            send(RX, new byte[]{0x18});
            return;
        }
        send(RX, new byte[]{0x06});
    }

    static int crc16(byte[] b, int off, int len) {
        int crc = 0;
        for (int i = 0; i < len; i++) {
            crc ^= (b[off + i] & 0xff) << 8;
            for (int j = 0; j < 8; j++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xffff;
    }

    // ---- DFU service (type 8, type 1 hw 8) ----

    private void startDfu() {
        pkg = new byte[pkgLength];
        pkgDone = false;
        dfuEchoes.clear();
        dfuOffset = 0;
        dfuWant = 0;
        ctrl(1, 512, 515);
    }

    private void ctrl(int op, int w1, int w2) {
        byte[] p = new byte[12];
        p[0] = (byte) op;
        p[1] = (byte) type;
        p[2] = (byte) hw;
        for (int i = 0; i < 4; i++) {
            p[4 + i] = (byte) (w1 >> (8 * i));
            p[8 + i] = (byte) (w2 >> (8 * i));
        }
        send(DFU_CTRL, p);
    }

    private void dfu(byte[] v) {
        if (dfuWant > 0) {
            System.arraycopy(v, 0, pkg, dfuOffset + dfuGot, Math.min(v.length, dfuWant - dfuGot));
            dfuGot += v.length;
            if (dfuGot >= dfuWant) {
                dfuOffset += dfuWant;
                dfuWant = 0;
                nextBlock();
            }
            return;
        }
        dfuEchoes.add(v);
        if (v[0] == 1) {
            // the echo carries the app's buffer size in bytes 4-7; the board reads at most 4 KB at a time
            dfuBlock = Math.min((v[4] & 0xff) | (v[5] & 0xff) << 8 | (v[6] & 0xff) << 16 | (v[7] & 0xff) << 24, 4096);
            nextBlock();
        } else if (v[0] == 0) {
            pkgDone = true;
            restart();
        }
    }

    private void nextBlock() {
        if (dfuOffset < pkg.length) {
            dfuWant = Math.min(dfuBlock, pkg.length - dfuOffset);
            dfuGot = 0;
            ctrl(4, dfuWant, dfuOffset);
        } else {
            ctrl(0, 0, 0);
        }
    }

    // ---- IAP responder on the serial module (FFE0) ----

    private void serial(byte[] v) {
        sbuf.write(v, 0, v.length);
        byte[] f = sbuf.toByteArray();
        if (f.length > 0 && (f[0] & 0xff) != 0xf5) {
            sbuf.reset();
            return;
        }
        if (f.length < 4) {
            return;
        }
        int n = (f[1] & 0xff) == 0xa7 ? 1031 : (f[2] & 0xff) + 4;
        if (f.length < n) {
            return;
        }
        sbuf.reset();
        f = Arrays.copyOf(f, n);
        boolean ok = f[n - 1] == sum8(f);
        int code = f[1] & 0xff, op = f[3] & 0xff;
        if (code == 0xa7) {
            int seq = f[2] & 0xff, cs = (f[1028] & 0xff) << 8 | (f[1029] & 0xff);
            if (!ok || op != (~seq & 0xff) || sum16(f, 4, 1024) != cs) {
                f5(0xa6, 0xad);
            } else if (seq == (iapNext & 0xff)) {
                iap.write(f, 4, 1024);
                iapNext++;
                f5(0xa6, 0xab);
            } else {
                f5(0xa6, seq == ((iapNext - 1) & 0xff) ? 0xab : 0xac);
            }
        } else if (!ok) {
            return;
        } else if (code == 0xa5) {
            byte[] id = mac(), body = Arrays.copyOf(id, 7);
            body[6] = (byte) type;
            f5(0xa5, body);
        } else if (op == 0x00) {
            String[] v2 = software.split("\\.");
            f5(0xa6, type, hw, sub, num(v2[0]), v2.length > 1 ? num(v2[1]) : 0, 0, 1, iapNext, 1, battery);
        } else if (op == 0xaa) {
            f5(0xa6, 0xab);
        } else if (op == 0xbb) {
            iapDone = true;
            f5(0xa6, 0xbe);
            restart();
        }
    }

    private void f5(int code, int... body) {
        byte[] b = new byte[body.length];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) body[i];
        }
        f5(code, b);
    }

    private void f5(int code, byte[] body) {
        byte[] r = new byte[body.length + 4];
        r[0] = (byte) 0xf5;
        r[1] = (byte) code;
        r[2] = (byte) body.length;
        System.arraycopy(body, 0, r, 3, body.length);
        r[r.length - 1] = sum8(r);
        send(SERIAL_NOTIFY, r);
    }

    /** The app's FrameChecksum: checksum = 8-bit sum of bytes 0..n-2, blockChecksum = 16-bit sum. */
    static byte sum8(byte[] f) {
        int s = 0;
        for (int i = 0; i < f.length - 1; i++) {
            s += f[i] & 0xff;
        }
        return (byte) s;
    }

    static int sum16(byte[] f, int off, int len) {
        int s = 0;
        for (int i = off; i < off + len; i++) {
            s += f[i] & 0xff;
        }
        return s & 0xffff;
    }

    // ---- small parsers ----

    private static int num(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static float[] floats(String s) {
        String[] p = s.split(",");
        float[] f = new float[3];
        for (int i = 0; i < 3 && i < p.length; i++) {
            f[i] = Float.parseFloat(p[i].trim());
        }
        return f;
    }

    private static String csv(float[] f) {
        return String.format(Locale.US, "%.2f,%.2f,%.2f", f[0], f[1], f[2]);
    }

    private static UUID sig(String s) {
        return UUID.fromString("0000" + s + "-0000-1000-8000-00805f9b34fb");
    }

    private static UUID rbl(String s) {
        return UUID.fromString("713d" + s + "-503e-4c75-ba94-3148f18d941e");
    }

    private static UUID dfu(String s, String tail) {
        return UUID.fromString("0000" + s + "-1212-efde-1523-785f" + tail);
    }
}
