package com.zenvodor.egambit.enterprise.services;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Base64;

import app.core.BaseApplication;
import app.network.tasks.AppHelper;
import app.device.agent.DeviceAgent;
import app.network.api.ApiClient;
import app.enroll.DnsQueryFlatMapper;

import com.zenvodor.egambit.enterprise.R;

import d.b.g_2;
import d.b.h_2;
import d.b.r;

import f.a0;
import f.e0;
import f.j0.c_2;
import f.j0.h.f_2;
import f.n;
import f.s;
import f.u;
import f.x;

import h.b.c.a3;
import h.b.c.c0;
import h.b.c.i_2;
import h.b.c.j;
import h.b.c.k6.e_2;
import h.b.c.m4;
import h.b.c.y5;
import h.b.c.z2;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.security.SecureRandom;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class DNSService extends VpnService implements Runnable {
    public final r scheduler;
    public final r executor;

    public static final int ZERO = 0;

    private static final SecureRandom QUERY_ID_SOURCE = new SecureRandom();

    public BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Stopping interrupts the worker thread and then ends the service.
            if ("vpnservice_stop".equals(intent.getAction()))  {
                if (vpnThread != null) {
                    vpnThread.interrupt();
                }
                stopSelf();
            }
        }
    };

    public BroadcastReceiver pingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            b.p.a.a_2 bm = b.p.a.a_2.b(context);
            // Answering with a pong tells the sender that the service is alive.
            Intent pongIntent = new Intent("vpnservice_pong");
            boolean send = bm.d(pongIntent);
            if (send) {
                bm.a();
            }
        }
    };

    public Thread vpnThread;

    public VpnService.Builder builder = new VpnService.Builder();
    public ParcelFileDescriptor vpnInterface;
    public x.b_2 httpClientBuilder;
    public String dnsUrl;
    public String localDnsIp;
    public String authorization = null;
    public ArrayList<String> disallowedApps;

    public final d.b.f_2<z2> createPacketFlow(FileInputStream inputStream) {
        h_2<z2> source = new h_2<z2>() {
            @Override
            public void a(g_2<z2> emitter) {
                try {

                    // The buffer is sized to 65535 bytes, the largest IP packet.
                    byte[] buffer = new byte[65535];
                    while (true) {
                        if (inputStream.read(buffer) > 0) {
                            try {
                                z2 dnsMessage = (z2) a3.m(buffer, 0, 65535);
                                if (dnsMessage == null) {
                                    continue;
                                }

                                if (dnsMessage.i().o() == null) {
                                    continue;
                                }

                                y5 udpHeader = (y5) dnsMessage.B();
                                if (udpHeader == null) {
                                    continue;
                                }
                                i_2 body = (i_2) udpHeader.g;
                                if (body == null) {
                                    continue;
                                }
                                if (BaseApplication.initialized) {
                                    ArrayList<String> currentQueries = new ArrayList<>();
                                    List<j> entries = body.f.h();
                                    for (j entry : entries) {
                                        String query = entry.b.toString() + "/" + entry.c_4.c_4;
                                        currentQueries.add(query);
                                    }
                                    currentQueries.toString();
                                }
                                List<j> answers = body.f.h();
                                // Packets with no entries are dropped without being emitted.
                                if (0 < answers.size()) {
                                    emitter.e(dnsMessage);
                                }
                            } catch (IllegalArgumentException | ClassCastException e) {
                                // Packets that cannot be parsed are skipped
                            }
                        }
                    }
                } catch (IOException e) {
                    // A read failure, such as the tunnel descriptor being closed, ends the flow
                    // normally.
                    emitter.a();
                } catch (Exception e) {
                    if (!((d.b.c0.e.b.b_2.a_2) emitter).m(e)) {
                        AppHelper.reportError(e);
                    }
                    emitter.a();
                    return;
                }
                emitter.a();
            }
        };
        // BUFFER queues packets that are read faster than they can be forwarded instead of
        // dropping them.
        d.b.a_2 strategy = d.b.a_2.BUFFER;
        int bufferSize = d.b.f_2.b;
        return new d.b.c0.e.b.b_2<>(source, strategy).i(scheduler);
    }

    public DNSService() {
        httpClientBuilder = new x.b_2();
        // All three timeouts are 2 seconds, so a stalled DNS server fails quickly.
        httpClientBuilder.t = c_2.d("timeout", 2L, TimeUnit.SECONDS);
        httpClientBuilder.u = c_2.d("timeout", 2L, TimeUnit.SECONDS);
        httpClientBuilder.v = c_2.d("timeout", 2L, TimeUnit.SECONDS);
        u interceptor = new u() {
            @Override
            public e0 a(u.a_2 chain) throws IOException {
                f_2 newChain = (f_2) chain;
                a0 request = newChain.f;
                a0.a_2 requestBuilder = new a0.a_2(request);
                // Replace any Accept header with the DNS-over-HTTPS media type
                s.a_2 headers = requestBuilder.c_4;
                headers.d("Accept", "application/dns-message");
                headers.f("Accept");
                headers.a.add("Accept");
                headers.a.add("application/dns-message");
                requestBuilder.b("User-Agent", BaseApplication.appContext.getApplicationContext().getString(R.string.flavored_app_name) + " Android/1.4.252");

                String auth = authorization;
                // The header is added only after onStartCommand has set the credentials. The value
                // is trimmed.
                if (auth != null) {
                    s.a_2 authHeaders = requestBuilder.c_4;
                    authHeaders.d("Authorization", auth);
                    authHeaders.f("Authorization");
                    authHeaders.a.add("Authorization");
                    authHeaders.a.add(auth.trim());
                }
                a0 newRequest = requestBuilder.a();
                e0 response = newChain.b(newRequest, newChain.b, newChain.c_4, newChain.d);
                return response;
            }
        };
        httpClientBuilder.d.add(interceptor);
        ThreadFactory fdThreadFactory = new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, "DNS-fd");
            }
        };
        // The reading loop never returns, so it gets its own single thread named "DNS-fd".
        scheduler = d.b.e0.a_2.a(Executors.newSingleThreadScheduledExecutor(fdThreadFactory));

        ThreadFactory executorThreadFactory = new ThreadFactory() {
            public int threadCount = 0;
            @Override
            public Thread newThread(Runnable r) {
                threadCount++;
                return new Thread(r,"DNS-fwd-" + threadCount);
            }
        };
        // Forwarding uses four threads named DNS-fwd-1 to DNS-fwd-4.
        executor = d.b.e0.a_2.a(Executors.newFixedThreadPool(4, executorThreadFactory));
        DeviceAgent deviceAgent = DeviceAgent.getInstance();
        // This stays null when no API client exists yet. A URL passed in the start intent can
        // replace it later.
        String dnsUrl = null;
        ApiClient apiClient = deviceAgent.getApiClient();
        if (apiClient != null) {
            String baseUrl = apiClient.baseUrl.replace("/v1", "/v2") ;
            URI base = URI.create(baseUrl);
            dnsUrl = base.resolve(base.toString() + "/dns-query").normalize().toString();
        }
        this.dnsUrl = dnsUrl;
        this.localDnsIp = "192.0.2.42";
        this.disallowedApps = new ArrayList<String>();
    }

    @Override
    public void onRevoke() {
        super.onRevoke();
        b.p.a.a_2 bm = b.p.a.a_2.b(this);
        // Listeners are told that the user or system withdrew the VPN permission.
        Intent revokeIntent = new Intent("vpnservice_revoked");
        boolean revoke = bm.d(revokeIntent);
        if (revoke) {
            bm.a();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        b.p.a.a_2 bm = b.p.a.a_2.b(this);
        bm.c(stopReceiver, new IntentFilter("vpnservice_stop"));
        bm.c(pingReceiver, new IntentFilter("vpnservice_ping"));

        String dnsUrlString = intent.getStringExtra("vpnservice_remote_dns_url");
        String dnsIpString = intent.getStringExtra("vpnservice_local_dns_ip");
        ArrayList<String> disallowedApps = intent.getStringArrayListExtra("vpnservice_disallowed_apps");

        // Intent extras override the defaults only when they are present.
        if (dnsUrlString != null) {
            this.dnsUrl = dnsUrlString;
        }
        if (dnsIpString != null) {
            this.localDnsIp = dnsIpString;
        }

        if (disallowedApps != null) {
            this.disallowedApps = disallowedApps;
        }

        ApiClient apiClient = DeviceAgent.getInstance().getApiClient();
        String auth = apiClient.username + ':' + apiClient.password;
        // NO_WRAP keeps the Base64 text on one line, as an HTTP header requires.
        this.authorization = "Basic " + Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP);

        vpnThread = new Thread(this);
        vpnThread.start();
        // If the process is killed, the service is not recreated on its own.
        return START_NOT_STICKY;
    }

    @Override
    public void run() {
        try {
            this.disallowedApps.toString();
            builder.setSession("VPNService")
                    .addAddress("192.168.2.1", 24)
                    .addDnsServer(localDnsIp)
                    .addRoute(localDnsIp, 32);
            ApiClient apiClient = DeviceAgent.getInstance().getApiClient();
            String mainHost = URI.create(apiClient.baseUrl).getHost();
            builder.allowBypass();
            // Reads on the tunnel descriptor must block, because the reading loop in
            // createPacketFlow calls read in a tight loop.
            builder.setBlocking(true);
            if (this.disallowedApps != null) {
                Iterator<String> it = this.disallowedApps.iterator();
                while (it.hasNext()) {
                    String packageName = it.next();
                    try {
                        // A package that is not installed throws here. Each package is caught on
                        // its own, so the rest are still excluded.
                        builder.addDisallowedApplication(packageName);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            SocketAddress[] servers = AppHelper.getDnsServerAddresses();
            // Resolve hostnames with plain UDP queries over protected sockets, so lookups bypass the VPN
            httpClientBuilder.p = new n() {
                @Override
                public List<InetAddress> a(String hostname) throws UnknownHostException {
                    ArrayList<InetAddress> addressList = new ArrayList<InetAddress>();
                    ArrayList<j> queriesList = new ArrayList<j>();
                    j.b_2 question = new j.b_2();
                    question.c = h.b.c.k6.d_2.d;
                    h.b.c.h_2.b_2 qname = new h.b.c.h_2.b_2();
                    // The hostname is split into labels, so "api.example.com" becomes ["api",
                    // "example", "com"].
                    qname.a = Arrays.asList(hostname.split("\\."));
                    question.a = new h.b.c.h_2(qname, null);
                    question.b = h.b.c.k6.g_2.d;
                    queriesList.add(new j(question, null));
                    List<c0> answers;
                    try {
                        // Servers are tried in order. The loop stops at the first one that yields
                        // addresses, and any exception only skips that server.
                        for (SocketAddress server : servers) {
                            try {
                                DatagramChannel channel = DatagramChannel.open();
                                DatagramSocket sock = channel.socket();
                                // Protecting the socket sends its traffic outside the VPN. Without
                                // this, lookups for the DNS-over-HTTPS host would be routed back
                                // into this service.
                                protect(sock);
                                sock.connect(server);
                                server.toString();
                                i_2.b_2 query = new i_2.b_2();
                                query.d = e_2.d;
                                // The random query ID is in 0..32767. It is compared with the
                                // reply's first two bytes below.
                                query.b = (short)(QUERY_ID_SOURCE.nextInt(0x8000));
                                query.l = h.b.c.k6.f_2.d;
                                query.g = true;
                                query.m = (short) queriesList.size();
                                query.q = queriesList;
                                h.b.c.a_2 dnsMsg = query.z();
                                dnsMsg.toString();
                                byte[] queryBytes = dnsMsg.d();
                                ByteBuffer buffer = ByteBuffer.wrap(queryBytes);
                                byte[] recvArray = new byte[65535];
                                ByteBuffer recvBuff = ByteBuffer.wrap(recvArray);
                                channel.send(buffer, server);
                                SocketAddress s = channel.receive(recvBuff);
                                channel.close();
                                int recvLen = recvBuff.position();
                                // A reply counts only if it came from the server just queried,
                                // holds at least two bytes, and its first two bytes (the DNS
                                // message ID) match the query's. Anything else moves on to the
                                // next server.
                                if (s == null || !server.equals(s) || recvLen < 2 || queryBytes.length < 2
                                        || recvArray[0] != queryBytes[0] || recvArray[1] != queryBytes[1]) {
                                    continue;
                                }
                                h.b.d.a_2.y(recvArray, ZERO, recvLen);
                                i_2 packet = new i_2(recvArray, ZERO, recvLen);
                                packet.toString();
                                answers = packet.f.f();
                                for (c0 r : answers) {
                                    // Only records whose type equals the type asked in the
                                    // question are turned into addresses.
                                    if (r.c_4 == h.b.c.k6.g_2.d) {
                                        InetAddress addr = Inet4Address.getByAddress(r.g.d());
                                        addressList.add(addr);
                                    }
                                }
                                if (addressList.size() > 0) {
                                    break;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // No server gave a usable address, so the lookup fails the way the resolver
                    // interface expects.
                    if (addressList.size() == 0) {
                        throw new UnknownHostException();
                    }
                    return addressList;
                }
            };
            x client = new x(httpClientBuilder);
            // This is null when the app is not prepared as a VPN or permission was revoked.
            // Nothing runs then, and the finally block stops the service.
            vpnInterface = builder.establish();
            if (vpnInterface != null) {
                FileDescriptor fd = vpnInterface.getFileDescriptor();
                FileInputStream in = new FileInputStream(fd);
                FileOutputStream out = new FileOutputStream(fd);
                d.b.f_2<z2> packetFlow = createPacketFlow(in);
                packetFlow.c(d.b.c0.b.a_2.c_4, new d.b.b0.b_2() {
                    @Override
                    public void l(Object throwable) {
                        ((Throwable) throwable).toString();
                    }
                }, d.b.c0.b.a_2.b, d.b.c0.b.a_2.b).j(new DnsQueryFlatMapper(this, client)).b(new d.b.b0.b_2() {
                    @Override
                    public void l(Object s) throws IOException {
                        m4 message = (z2) s;
                        // Each message leaving DnsQueryFlatMapper is written to the tunnel as one
                        // packet.
                        out.write(message.d());
                    }
                }, new d.b.b0.b_2() {
                    @Override
                    public void l(Object throwable) {
                        ((Throwable) throwable).toString();
                    }
                });
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Whenever run ends, the tunnel is closed and the service stops itself.
            try {
                if (vpnInterface != null) {
                    vpnInterface.close();
                    vpnInterface = null;
                }
                stopSelf();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * This matches running services by class name. Any failure is reported as not running.
     */
    public static boolean isRunning(Context context) {
        try {
            ActivityManager m = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : m.getRunningServices(Integer.MAX_VALUE)) {
                if (DNSService.class.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, DNSService.class);
        context.startService(intent);
    }

    @Override
    public void onDestroy() {
        b.p.a.a_2 bm = b.p.a.a_2.b(this);
        // These are the two receivers registered in onStartCommand.
        bm.e(stopReceiver);
        bm.e(pingReceiver);
        if (vpnThread != null) {
            vpnThread.interrupt();
        }
        super.onDestroy();
    }
}
