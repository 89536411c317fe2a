package com.alvimex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * VPN local que intercepta as consultas DNS enviadas a 10.0.0.1 e as resolve
 * via DoH (1.1.1.1 / 1.0.0.1), com cache curto das respostas.
 */
public class DnsVpnService extends VpnService {

    private static final String TAG      = "DNS1111";
    /**
     * Cached answers live 30 seconds from the moment they were stored, whatever TTLs the DNS
     * answer itself carries.
     */
    private static final long   CACHE_MS = 30_000L;

    private static final MediaType DNS_MSG = MediaType.parse("application/dns-message");

    /**
     * A single client is shared by all workers; callTimeout caps each request at 8 seconds, so a
     * query that fails on both resolvers can wait about 16 seconds before being dropped.
     */
    private static final OkHttpClient DOH_CLIENT = new OkHttpClient.Builder()
            .connectTimeout(4, TimeUnit.SECONDS)
            .readTimeout(4, TimeUnit.SECONDS)
            .callTimeout(8, TimeUnit.SECONDS)
            .connectionPool(new ConnectionPool(2, 5, TimeUnit.MINUTES))
            .build();

    /**
     * Set true once the tunnel is established and false when the loop ends, on shutdown or on
     * destroy; volatile so threads other than the writer see the change.
     */
    public static volatile boolean  ativo     = false;
    public static         DnsVpnService instancia = null;

    private ParcelFileDescriptor pfd;
    private Thread               thread;
    /**
     * Written by the service's thread and read by the reader thread between reads, hence volatile.
     */
    private volatile boolean     running = false;

    /**
     * Workers write responses concurrently; this lock keeps each response packet from interleaving
     * with another on the tunnel.
     */
    private final Object outLock = new Object();
    private FileOutputStream out;

    private ExecutorService pool;

    /**
     * Keyed by the query bytes minus the 2-byte transaction ID; accessed from many worker threads
     * at once.
     */
    private final ConcurrentHashMap<String, CacheEntry> cache = new ConcurrentHashMap<>();

    private static class CacheEntry {
        final byte[] resp;
        final long   expira;
        CacheEntry(byte[] r, long e) { resp = r; expira = e; }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        instancia = this;
        startForeground(1, buildNotification());
        // Repeated start commands only repeat startForeground; a live reader thread is reused
        // rather than duplicated.
        if (thread == null || !thread.isAlive()) {
            running = true;
            thread  = new Thread(this::vpnLoop);
            thread.start();
        }
        return START_NOT_STICKY;
    }

    public void desligarVPN() {
        running = false;
        ativo   = false;
        // The reader checks running only after a read returns, so closing the descriptor is what
        // actually ends the tunnel.
        try { if (pfd != null) pfd.close(); } catch (Exception ignored) {}
        stopForeground(true);
        stopSelf();
    }

    public static void desligar(Context ctx) {
        if (instancia != null) {
            instancia.desligarVPN();
            instancia = null;
        } else {
            ctx.stopService(new Intent(ctx, DnsVpnService.class));
        }
    }

    // ================================================================
    // Notificação — silenciosa
    // ================================================================

    private Notification buildNotification() {
        String ch = "dns1111";
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // IMPORTANCE_LOW: sem som, sem vibração, aparece na barra mas sem heads-up
        nm.createNotificationChannel(new NotificationChannel(
                ch, "DNS 1.1.1.1", NotificationManager.IMPORTANCE_LOW));

        return new Notification.Builder(this, ch).setContentTitle("VPN Ativa (DNS 1.1.1.1)")
                .setContentText("Liberando bloqueios da operadora")
                .setSmallIcon(android.R.drawable.ic_lock_lock)
                .build();
    }

    // ================================================================
    // Loop principal da VPN
    // ================================================================

    private void vpnLoop() {
        try {
            VpnService.Builder b = new VpnService.Builder();
            b.setSession("DNS 1.1.1.1");
            b.addAddress("10.0.0.2", 32);
            b.addRoute("10.0.0.1", 32);
            b.addDnsServer("10.0.0.1");
            b.setMtu(1500);
            b.setConfigureIntent(PendingIntent.getActivity(
                    this, 0, new Intent(this, MainActivity.class),
                    PendingIntent.FLAG_IMMUTABLE));

            // establish returns null when the app has no VPN permission, in which case the thread
            // simply ends.
            pfd = b.establish();
            if (pfd == null) { Log.e(TAG, "establish null"); return; }

            ativo = true;

            FileInputStream in = new FileInputStream(pfd.getFileDescriptor());
            // out is set before any worker can run, since the pool is created after it.
            this.out           = new FileOutputStream(pfd.getFileDescriptor());

            // ThreadPool pequeno para handlePacket.
            // A thread principal apenas lê do TUN e enfileira o pacote — não executa DoH nem I/O.
            pool = Executors.newFixedThreadPool(8);

            // 32767 bytes is well above the 1500-byte MTU, so every read holds one whole packet.
            byte[] buf = new byte[32767];

            while (running) {
                int n = in.read(buf);
                if (n == -1) break;
                if (n <= 0)  continue;
                // The copy is required because buf is overwritten by the next read while a worker
                // may still be parsing the earlier packet.
                final byte[] pkt = Arrays.copyOf(buf, n);
                pool.execute(() -> processar(pkt));
            }

        } catch (Exception e) {
            Log.e(TAG, "vpnLoop: " + e);
        } finally {
            ativo = false;
            // shutdownNow interrupts running workers and discards queued packets.
            if (pool != null) pool.shutdownNow();
        }
    }

    private void processar(byte[] pkt) {
        try {
            byte[] resp = handlePacket(pkt, pkt.length);
            if (resp != null) {
                synchronized (outLock) {
                    if (out != null) out.write(resp);
                }
            }
        } catch (Exception e) { Log.e(TAG, "processar: " + e); }
    }

    // ================================================================
    // Processa pacote UDP/53 → DNS query
    // ================================================================

    private byte[] handlePacket(byte[] buf, int len) {
        // 28 bytes is a minimal 20-byte IPv4 header plus the 8-byte UDP header.
        if (len < 28) return null;

        try {
            // Only IPv4 is handled; IPv6 packets are dropped.
            if (((buf[0] >> 4) & 0xF) != 4) return null;

            // Header length is the low nibble in 32-bit words: 0x45 gives 5 * 4 = 20, so UDP
            // starts at buf[20]. Any index past the copied packet throws and the catch returns
            // null.
            int ihl = (buf[0] & 0xF) * 4;

            // Protocol 17 is UDP.
            if ((buf[9] & 0xFF) != 17) return null;

            String dst = (buf[16] & 0xFF) + "." + (buf[17] & 0xFF) + "."
                       + (buf[18] & 0xFF) + "." + (buf[19] & 0xFF);
            if (!dst.equals("10.0.0.1")) return null;

            int srcPort = ((buf[ihl]     & 0xFF) << 8) | (buf[ihl + 1] & 0xFF);
            int dstPort = ((buf[ihl + 2] & 0xFF) << 8) | (buf[ihl + 3] & 0xFF);
            if (dstPort != 53) return null;

            // UDP length includes its own 8-byte header: udpLen 40 gives 32 DNS bytes starting at
            // buf[ihl + 8], which must end inside the packet.
            int udpLen = ((buf[ihl + 4] & 0xFF) << 8) | (buf[ihl + 5] & 0xFF);
            int dnsLen = udpLen - 8;
            if (dnsLen <= 0 || ihl + 8 + dnsLen > len) return null;

            byte[] dnsQuery = new byte[dnsLen];
            System.arraycopy(buf, ihl + 8, dnsQuery, 0, dnsLen);

            byte[] dnsResp = respostaDns(dnsQuery);
            if (dnsResp == null) return null;

            return buildResponse(buf, srcPort, dnsResp);
        } catch (Exception e) {
            return null;
        }
    }

    // ================================================================
    // Cache + DoH via 1.1.1.1 / 1.0.0.1
    // ================================================================

    private byte[] respostaDns(byte[] q) {
        // 12 bytes is the fixed DNS header size.
        if (q.length < 12) return null;

        // ISO-8859-1 maps each byte to one char, so the key keeps the bytes exactly; dropping the
        // ID lets identical questions share one entry.
        String key = new String(q, 2, q.length - 2, StandardCharsets.ISO_8859_1);
        long agora = System.currentTimeMillis();

        CacheEntry ce = cache.get(key);
        if (ce != null && ce.expira > agora) {
            // The clone keeps the cached bytes intact when the caller's ID is patched in.
            byte[] r = ce.resp.clone();
            r[0] = q[0]; r[1] = q[1];
            return r;
        }

        byte[] r = doh(q);
        if (r == null || r.length < 12) return null;

        // The client matches replies by transaction ID, so its own ID is copied into the
        // resolver's answer.
        r[0] = q[0]; r[1] = q[1];

        // RCODE is the low nibble of byte 3 and ANCOUNT is bytes 6-7; only successful answers with
        // at least one record are cached, so errors and empty answers always go to the network.
        boolean semErro    = (r[3] & 0x0F) == 0;
        int     respostas  = ((r[6] & 0xFF) << 8) | (r[7] & 0xFF);
        if (semErro && respostas > 0) {
            // Above 500 entries the whole cache is dropped rather than evicting single entries.
            if (cache.size() > 500) cache.clear();
            cache.put(key, new CacheEntry(r.clone(), agora + CACHE_MS));
        }
        return r;
    }

    private byte[] doh(byte[] query) {
        // Both URLs can be overridden by system properties; the second is tried only when the
        // first yields null from an exception, a non-2xx status or no body.
        byte[] r = dohHost(System.getProperty("alvimex.doh.url1", "https://1.1.1.1/dns-query"), query);
        if (r == null) r = dohHost(System.getProperty("alvimex.doh.url2", "https://1.0.0.1/dns-query"), query);
        return r;
    }

    private byte[] dohHost(String urlStr, byte[] query) {
        try {
            Request req = new Request.Builder()
                    .url(urlStr)
                    .header("Accept", "application/dns-message")
                    .post(RequestBody.create(DNS_MSG, query))
                    // IP direto — não precisa de DNS para resolver 1.1.1.1
                    .build();
            try (Response r = DOH_CLIENT.newCall(req).execute()) {
                return (r.isSuccessful() && r.body() != null) ? r.body().bytes() : null;
            }
        } catch (Exception e) {
            Log.e(TAG, "doh: " + e);
            return null;
        }
    }

    // ================================================================
    // Monta pacote UDP/IP resposta
    // ================================================================

    private byte[] buildResponse(byte[] req, int clientPort, byte[] dns) {
        // The reply always uses a 20-byte header without options, whatever length the request
        // header had.
        int totalLen = 20 + 8 + dns.length;
        byte[] p = new byte[totalLen];

        // 0x45 means version 4 with a 5-word header; identification and flags stay zero, TTL is 64
        // and the protocol is UDP.
        p[0]  = 0x45; p[1]  = 0x00;
        p[2]  = (byte)((totalLen >> 8) & 0xFF);
        p[3]  = (byte)(totalLen & 0xFF);
        p[6]  = 0x00; p[7]  = 0x00;
        p[8]  = 64;   p[9]  = 17;
        p[10] = 0x00; p[11] = 0x00;

        p[12] = 10;   p[13] = 0;   p[14] = 0;   p[15] = 1;
        p[16] = req[12]; p[17] = req[13];
        p[18] = req[14]; p[19] = req[15];

        int udpLen = 8 + dns.length;
        // Source port 53 (0x35) and destination the client's port mirror the request.
        p[20] = 0x00; p[21] = 0x35;
        p[22] = (byte)((clientPort >> 8) & 0xFF);
        p[23] = (byte)(clientPort & 0xFF);
        p[24] = (byte)((udpLen >> 8) & 0xFF);
        p[25] = (byte)(udpLen & 0xFF);
        // A zero UDP checksum means none, which IPv4 allows.
        p[26] = 0x00; p[27] = 0x00;

        System.arraycopy(dns, 0, p, 28, dns.length);

        // IPv4 header checksum: sum the ten 16-bit words with the checksum field zero, then fold
        // carries. A sum of 0x1A2B3 folds to 0xA2B3 + 0x1 = 0xA2B4, giving ~0xA2B4 & 0xFFFF =
        // 0x5D4B.
        int sum = 0;
        for (int i = 0; i < 20; i += 2)
            sum += ((p[i] & 0xFF) << 8) | (p[i + 1] & 0xFF);
        while ((sum >> 16) != 0) sum = (sum & 0xFFFF) + (sum >> 16);
        int ck = (~sum) & 0xFFFF;
        p[10] = (byte)((ck >> 8) & 0xFF);
        p[11] = (byte)(ck & 0xFF);

        return p;
    }

    @Override
    public void onDestroy() {
        running = false;
        ativo   = false;
        try { if (pool != null) pool.shutdownNow(); } catch (Exception ignored) {}
        try { if (pfd  != null) pfd.close();        } catch (Exception ignored) {}
        // Cleared only if it still points here, so a newer instance's reference survives.
        if (instancia == this) instancia = null;
        stopForeground(true);
        super.onDestroy();
    }
}
