/*
 * Runs a VPN that captures only DNS traffic sent to one local resolver address and answers it
 * through an HTTP client, presumably over DNS-over-HTTPS given the request headers. Each start
 * command updates the remote URL, local DNS address, excluded apps and Basic credentials, and only
 * the first start launches the tunnel thread. On that thread, run() configures and establishes the
 * interface. createPacketFlow reads DNS queries from it on a single reader thread,
 * DnsQueryFlatMapper turns them into reply packets, and the replies are written back to the same
 * descriptor. Local broadcasts stop the service, answer liveness pings and announce revocation,
 * and onDestroy tears down the receivers and executors.
 */
package com.zenvodor.egambit.enterprise.services;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.core.BaseApplication;
import app.network.tasks.AppHelper;
import app.device.agent.DeviceAgent;
import app.network.api.ApiClient;
import app.enroll.DnsQueryFlatMapper;

import com.zenvodor.egambit.enterprise.R;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.Scheduler;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import okhttp3.Dns;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.pcap4j.packet.AbstractPacket;
import org.pcap4j.packet.DnsDomainName;
import org.pcap4j.packet.DnsPacket;
import org.pcap4j.packet.DnsQuestion;
import org.pcap4j.packet.DnsResourceRecord;
import org.pcap4j.packet.IllegalRawDataException;
import org.pcap4j.packet.IpPacket;
import org.pcap4j.packet.IpSelector;
import org.pcap4j.packet.Packet;
import org.pcap4j.packet.UdpPacket;
import org.pcap4j.packet.namednumber.DnsClass;
import org.pcap4j.packet.namednumber.DnsOpCode;
import org.pcap4j.packet.namednumber.DnsRCode;
import org.pcap4j.packet.namednumber.DnsResourceRecordType;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Implements Runnable so that run() can serve as the body of the tunnel thread started from
 * onStartCommand.
 */
public class DNSService extends VpnService implements Runnable {
    /**
     * Rx scheduler backed by the single "DNS-fd" thread; the read loop in createPacketFlow runs on
     * it.
     */
    public final Scheduler scheduler;
    /**
     * Rx scheduler over the four-thread "DNS-fwd-N" pool, built in the constructor.
     */
    public final Scheduler executor;
    public final ExecutorService fdThreads;
    public final ExecutorService fwdThreads;

    public static final int ZERO = 0;

    /**
     * Supplies the 15-bit IDs for the plain UDP lookups in run(), so replies can be matched to
     * their query.
     */
    private static final SecureRandom QUERY_ID_SOURCE = new SecureRandom();

    /**
     * Interrupts the tunnel thread and stops the service; onDestroy then unregisters both
     * receivers.
     */
    public BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("vpnservice_stop".equals(intent.getAction()))  {
                if (vpnThread != null) {
                    vpnThread.interrupt();
                }
                stopSelf();
            }
        }
    };

    /**
     * Answers every intent it receives with a synchronous "vpnservice_pong", so a sender can tell
     * the service is alive; it is registered only for "vpnservice_ping".
     */
    public BroadcastReceiver pingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LocalBroadcastManager bm = LocalBroadcastManager.getInstance(context);
            Intent pongIntent = new Intent("vpnservice_pong");
            // sendBroadcastSync delivers the pong to matching receivers immediately, on the
            // calling thread.
            bm.sendBroadcastSync(pongIntent);
        }
    };

    /**
     * Null until the first onStartCommand; a non-null value marks that the receivers are
     * registered and the tunnel is running.
     */
    public Thread vpnThread;

    /**
     * Created once per service instance and configured once in run().
     */
    public VpnService.Builder builder = new VpnService.Builder();
    public ParcelFileDescriptor vpnInterface;
    public OkHttpClient.Builder httpClientBuilder;
    public String dnsUrl;
    public String localDnsIp;
    /**
     * Read by the interceptor on every request, so credentials set by a later start command apply
     * to later requests without rebuilding the client.
     */
    public String authorization = null;
    /**
     * Package names excluded from the tunnel; the constructor leaves it empty and a start command
     * can replace it.
     */
    public ArrayList<String> disallowedApps;

    /**
     * Produces a cold Flowable that loops forever reading packets from the tunnel descriptor and
     * emits only IPv4/IPv6 UDP DNS packets that carry at least one question.
     */
    public final Flowable<IpPacket> createPacketFlow(FileInputStream inputStream) {
        FlowableOnSubscribe<IpPacket> source = new FlowableOnSubscribe<IpPacket>() {
            @Override
            public void subscribe(FlowableEmitter<IpPacket> emitter) {
                try {

                    // 65535 bytes covers the largest possible IP packet, so a single read holds a
                    // whole packet.
                    byte[] buffer = new byte[65535];
                    while (true) {
                        if (inputStream.read(buffer) > 0) {
                            try {
                                // IpSelector picks the IPv4 or IPv6 parser from the version bits.
                                IpPacket ipPacket = (IpPacket) IpSelector.newPacket(buffer, 0, 65535);
                                if (ipPacket == null) {
                                    continue;
                                }

                                if (ipPacket.getHeader().getDstAddr() == null) {
                                    continue;
                                }

                                // A payload that is not UDP, or a UDP payload that is not DNS,
                                // throws ClassCastException here or two lines below, and the catch
                                // skips that packet.
                                UdpPacket udpPacket = (UdpPacket) ipPacket.getPayload();
                                if (udpPacket == null) {
                                    continue;
                                }
                                DnsPacket dnsPacket = (DnsPacket) udpPacket.getPayload();
                                if (dnsPacket == null) {
                                    continue;
                                }
                                List<DnsQuestion> questions = dnsPacket.getHeader().getQuestions();
                                // Messages with no question are dropped, since there is nothing to
                                // forward.
                                if (0 < questions.size()) {
                                    emitter.onNext(ipPacket);
                                }
                            } catch (IllegalArgumentException | ClassCastException | IllegalRawDataException e) {
                                // Packets that cannot be parsed are skipped
                            }
                        }
                    }
                } catch (IOException e) {
                    // A read failure, for example after the descriptor is closed, ends the flow
                    // normally, and the blockingSubscribe in run() then returns.
                    emitter.onComplete();
                } catch (Exception e) {
                    emitter.onError(e);
                    emitter.onComplete();
                    return;
                }
                emitter.onComplete();
            }
        };
        // BUFFER queues every emitted packet without a bound while downstream is busy, so the
        // reader never blocks on the mapper.
        BackpressureStrategy strategy = BackpressureStrategy.BUFFER;
        return Flowable.create(source, strategy).subscribeOn(scheduler);
    }

    public DNSService() {
        httpClientBuilder = new OkHttpClient.Builder();
        // Two-second connect, read and write timeouts keep a slow upstream from stalling a DNS
        // answer for long.
        httpClientBuilder.connectTimeout(2L, TimeUnit.SECONDS);
        httpClientBuilder.readTimeout(2L, TimeUnit.SECONDS);
        httpClientBuilder.writeTimeout(2L, TimeUnit.SECONDS);
        Interceptor interceptor = new Interceptor() {
            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {
                Request request = chain.request();
                Request.Builder requestBuilder = request.newBuilder();
                // Replace any Accept header with the DNS-over-HTTPS media type
                requestBuilder.header("Accept", "application/dns-message");
                requestBuilder.addHeader("User-Agent", BaseApplication.appContext.getApplicationContext().getString(R.string.flavored_app_name) + " Android/1.4.252");

                // Copied to a local so the null check and the use see the same value even if
                // onStartCommand changes the field between them.
                String auth = authorization;
                if (auth != null) {
                    requestBuilder.header("Authorization", auth.trim());
                }
                Request newRequest = requestBuilder.build();
                return chain.proceed(newRequest);
            }
        };
        httpClientBuilder.addInterceptor(interceptor);
        ThreadFactory fdThreadFactory = new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, "DNS-fd");
            }
        };
        // A single thread, so packets are read from the descriptor in order and by one reader.
        fdThreads = Executors.newSingleThreadScheduledExecutor(fdThreadFactory);
        scheduler = Schedulers.from(fdThreads);

        ThreadFactory executorThreadFactory = new ThreadFactory() {
            public int threadCount = 0;
            @Override
            public Thread newThread(Runnable r) {
                threadCount++;
                return new Thread(r,"DNS-fwd-" + threadCount);
            }
        };
        // The factory numbers threads 1, 2, 3, 4 as the fixed pool creates them.
        fwdThreads = Executors.newFixedThreadPool(4, executorThreadFactory);
        executor = Schedulers.from(fwdThreads);
        DeviceAgent deviceAgent = DeviceAgent.getInstance();
        String dnsUrl = null;
        ApiClient apiClient = deviceAgent.getApiClient();
        if (apiClient != null) {
            String baseUrl = apiClient.baseUrl.replace("/v1", "/v2") ;
            URI base = URI.create(baseUrl);
            dnsUrl = base.resolve(base.toString() + "/dns-query").normalize().toString();
        }
        this.dnsUrl = dnsUrl;
        // Default local resolver address handed to the VPN as its DNS server and only route; the
        // "vpnservice_local_dns_ip" extra can override it.
        this.localDnsIp = "192.0.2.42";
        this.disallowedApps = new ArrayList<String>();
    }

    @Override
    public void onRevoke() {
        // Android calls this when the user or another VPN takes the tunnel away; listeners get
        // "vpnservice_revoked" synchronously.
        super.onRevoke();
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(this);
        Intent revokeIntent = new Intent("vpnservice_revoked");
        bm.sendBroadcastSync(revokeIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(this);
        // Only the first start registers the receivers and starts the tunnel thread; a later
        // start while running only takes its extras.
        if (vpnThread == null) {
            bm.registerReceiver(stopReceiver, new IntentFilter("vpnservice_stop"));
            bm.registerReceiver(pingReceiver, new IntentFilter("vpnservice_ping"));
        }

        // Each extra is optional, and a missing one keeps the current value, whether it came from
        // the constructor or from an earlier start.
        String dnsUrlString = intent.getStringExtra("vpnservice_remote_dns_url");
        String dnsIpString = intent.getStringExtra("vpnservice_local_dns_ip");
        ArrayList<String> disallowedApps = intent.getStringArrayListExtra("vpnservice_disallowed_apps");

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
        // With no API client yet, there are no credentials and the header is not added.
        if (apiClient != null) {
            // Builds a Basic credential, for example username "u" and password "p" give "u:p",
            // which encodes to "Basic dTpw"; NO_WRAP keeps the header value on one line.
            String auth = apiClient.username + ':' + apiClient.password;
            this.authorization = "Basic " + Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP);
        }

        // Changes made by a later start only reach the running tunnel through fields read at use
        // time, such as authorization and dnsUrl; the builder settings are fixed once run() has
        // applied them.
        if (vpnThread == null) {
            vpnThread = new Thread(this);
            vpnThread.start();
        }
        // The system will not recreate the service on its own after killing it, so a new explicit
        // start is needed.
        return START_NOT_STICKY;
    }

    @Override
    public void run() {
        try {
            // Routing only the resolver's /32 address means the tunnel sees DNS queries sent to
            // that address and no other traffic.
            builder.setSession("VPNService")
                    .addAddress("192.168.2.1", 24)
                    .addDnsServer(localDnsIp)
                    .addRoute(localDnsIp, 32);
            ApiClient apiClient = DeviceAgent.getInstance().getApiClient();
            String mainHost = URI.create(apiClient.baseUrl).getHost();
            // allowBypass lets apps opt out of the VPN, and blocking mode makes reads on the
            // descriptor wait for data, which the read loop in createPacketFlow relies on.
            builder.allowBypass();
            builder.setBlocking(true);
            if (this.disallowedApps != null) {
                Iterator<String> it = this.disallowedApps.iterator();
                while (it.hasNext()) {
                    String packageName = it.next();
                    try {
                        // An unknown package name throws here; the error is printed and the
                        // remaining names are still applied.
                        builder.addDisallowedApplication(packageName);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // The servers are tried in array order until one returns an IPv4 address.
            SocketAddress[] servers = AppHelper.getDnsServerAddresses();
            // Resolve hostnames with plain UDP queries over protected sockets, so lookups bypass the VPN
            httpClientBuilder.dns(new Dns() {
                @Override
                public List<InetAddress> lookup(String hostname) throws UnknownHostException {
                    ArrayList<InetAddress> addressList = new ArrayList<InetAddress>();
                    ArrayList<DnsQuestion> queriesList = new ArrayList<DnsQuestion>();
                    DnsQuestion.Builder question = new DnsQuestion.Builder();
                    question.qClass(DnsClass.IN);
                    DnsDomainName.Builder qname = new DnsDomainName.Builder();
                    // Splits the host into DNS labels, so "api.example.com" gives "api", "example"
                    // and "com"; only the IN A type is asked for.
                    qname.labels(Arrays.asList(hostname.split("\\.")));
                    question.qName(qname.build());
                    question.qType(DnsResourceRecordType.A);
                    queriesList.add(question.build());
                    List<DnsResourceRecord> answers;
                    try {
                        for (SocketAddress server : servers) {
                            try (DatagramChannel channel = DatagramChannel.open()) {
                                DatagramSocket sock = channel.socket();
                                // protect() keeps this socket out of the tunnel, otherwise the
                                // client's own host lookups could loop back into the VPN.
                                protect(sock);
                                sock.connect(server);
                                // A server that does not reply within 2 seconds throws a timeout
                                // below, which skips it like any other exception.
                                sock.setSoTimeout((int) TimeUnit.SECONDS.toMillis(2));
                                DnsPacket.Builder query = new DnsPacket.Builder();
                                query.opCode(DnsOpCode.QUERY);
                                // nextInt(0x8000) keeps the ID between 0 and 32767, which fits a
                                // signed short without a sign change.
                                query.id((short)(QUERY_ID_SOURCE.nextInt(0x8000)));
                                query.rCode(DnsRCode.NO_ERROR);
                                query.recursionDesired(true);
                                query.qdCount((short) queriesList.size());
                                query.questions(queriesList);
                                AbstractPacket dnsMsg = query.build();
                                byte[] queryBytes = dnsMsg.getRawData();
                                ByteBuffer buffer = ByteBuffer.wrap(queryBytes);
                                byte[] recvArray = new byte[65535];
                                DatagramPacket recvPacket = new DatagramPacket(recvArray, recvArray.length);
                                channel.send(buffer, server);
                                sock.receive(recvPacket);
                                SocketAddress sender = recvPacket.getSocketAddress();
                                channel.close();
                                int recvLen = recvPacket.getLength();
                                // A reply is accepted only from the queried server and only if its
                                // first two bytes, the DNS ID, match the query's; anything else
                                // moves on to the next server.
                                if (sender == null || !server.equals(sender) || recvLen < 2 || queryBytes.length < 2
                                        || recvArray[0] != queryBytes[0] || recvArray[1] != queryBytes[1]) {
                                    continue;
                                }
                                DnsPacket packet = DnsPacket.newPacket(recvArray, ZERO, recvLen);
                                answers = packet.getHeader().getAnswers();
                                for (DnsResourceRecord r : answers) {
                                    if (r.getDataType() == DnsResourceRecordType.A) {
                                        // An A record's RData is the four raw IPv4 bytes.
                                        InetAddress addr = Inet4Address.getByAddress(r.getRData().getRawData());
                                        addressList.add(addr);
                                    }
                                }
                                // The first server that yields any A record ends the search; a
                                // server with no A answers falls through to the next.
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
                    // OkHttp treats this exception as a failed resolution for the request.
                    if (addressList.size() == 0) {
                        throw new UnknownHostException();
                    }
                    return addressList;
                }
            });
            // Built after the custom Dns is set, so the client uses the protected lookups above.
            OkHttpClient client = httpClientBuilder.build();
            // establish() returns null when the app has not been granted VPN permission, and then
            // the tunnel is skipped and finally stops the service.
            vpnInterface = builder.establish();
            if (vpnInterface != null) {
                FileDescriptor fd = vpnInterface.getFileDescriptor();
                FileInputStream in = new FileInputStream(fd);
                FileOutputStream out = new FileOutputStream(fd);
                Flowable<IpPacket> packetFlow = createPacketFlow(in);
                // The empty error consumers end the flow quietly; switchMap hands each query
                // packet to DnsQueryFlatMapper and drops the previous inner flow when a newer
                // packet arrives, while blockingSubscribe holds this thread until the flow ends.
                packetFlow.doOnError(new Consumer() {
                    @Override
                    public void accept(Object throwable) {
                    }
                }).switchMap(new DnsQueryFlatMapper(this, client)).blockingSubscribe(new Consumer() {
                    @Override
                    public void accept(Object packet) throws IOException {
                        Packet message = (IpPacket) packet;
                        // Each reply packet is written back to the same descriptor, which delivers
                        // it to the app that asked.
                        out.write(message.getRawData());
                    }
                }, new Consumer() {
                    @Override
                    public void accept(Object throwable) {
                    }
                });
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Whatever ends the tunnel, whether an error, the flow ending or no interface, closes
            // the descriptor and stops the service.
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
     * Compares each running service's class name with this class, and reports false if the lookup
     * throws.
     */
    public static boolean isRunning(Context context) {
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : activityManager.getRunningServices(Integer.MAX_VALUE)) {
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

    /**
     * Starts without extras, so the service keeps its current or default URL, resolver address and
     * excluded apps.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, DNSService.class);
        context.startService(intent);
    }

    @Override
    public void onDestroy() {
        // Unregistering here pairs with the registration done only on the first start.
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(this);
        bm.unregisterReceiver(stopReceiver);
        bm.unregisterReceiver(pingReceiver);
        // The thread is interrupted and the executors stop taking tasks, while tasks already
        // running finish on their own.
        if (vpnThread != null) {
            vpnThread.interrupt();
        }
        // The executors' threads end once the tasks still running have ended.
        fdThreads.shutdown();
        fwdThreads.shutdown();
        super.onDestroy();
    }
}
