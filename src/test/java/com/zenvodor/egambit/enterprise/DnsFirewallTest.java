package com.zenvodor.egambit.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.command.DnsIsolationCommand;
import app.enroll.DnsQueryFlatMapper;

import com.zenvodor.egambit.enterprise.services.DNSService;
import com.zenvodor.egambit.enterprise.services.ForegroundService;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.pcap4j.packet.DnsDomainName;
import org.pcap4j.packet.DnsPacket;
import org.pcap4j.packet.DnsQuestion;
import org.pcap4j.packet.DnsRDataA;
import org.pcap4j.packet.IpPacket;
import org.pcap4j.packet.IpSelector;
import org.pcap4j.packet.IpV4Packet;
import org.pcap4j.packet.IpV4Rfc791Tos;
import org.pcap4j.packet.IpV6Packet;
import org.pcap4j.packet.IpV6SimpleFlowLabel;
import org.pcap4j.packet.IpV6SimpleTrafficClass;
import org.pcap4j.packet.Packet;
import org.pcap4j.packet.UdpPacket;
import org.pcap4j.packet.namednumber.DnsClass;
import org.pcap4j.packet.namednumber.DnsOpCode;
import org.pcap4j.packet.namednumber.DnsRCode;
import org.pcap4j.packet.namednumber.DnsResourceRecordType;
import org.pcap4j.packet.namednumber.IpNumber;
import org.pcap4j.packet.namednumber.IpVersion;
import org.pcap4j.packet.namednumber.UdpPort;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** DNSService: start extras, ping/stop broadcasts, DoH forwarding of tunnel packets, isolation. */
public class DnsFirewallTest extends AppTest {

    private ServiceController<DNSService> service(Intent intent) {
        enrol();
        return Robolectric.buildService(DNSService.class, intent.setClass(context, DNSService.class)).create();
    }

    /** Started as the app starts it; its thread ends at once (Robolectric's VpnService.Builder builds no tunnel). */
    private DNSService started(Intent intent) throws InterruptedException {
        DNSService service = service(intent).startCommand(0, 1).get();
        service.vpnThread.join(10000);
        return service;
    }

    /** A UDP DNS query for an A record, from the tunnel address to the VPN's DNS address. */
    private static Packet query(boolean v6, short id, String name) throws Exception {
        DnsQuestion question = new DnsQuestion.Builder().qName(new DnsDomainName.Builder().labels(Arrays.asList(name.split("\\."))).build())
                .qType(DnsResourceRecordType.A).qClass(DnsClass.IN).build();
        DnsPacket.Builder dns = new DnsPacket.Builder().id(id).opCode(DnsOpCode.QUERY).rCode(DnsRCode.NO_ERROR).recursionDesired(true)
                .qdCount((short) 1).questions(List.of(question));
        InetAddress from = InetAddress.getByName(v6 ? "fd00::1" : "192.168.2.1");
        InetAddress to = InetAddress.getByName(v6 ? "fd00::53" : "192.0.2.42");
        UdpPacket.Builder udp = new UdpPacket.Builder().srcPort(UdpPort.getInstance((short) 40000)).dstPort(UdpPort.DOMAIN)
                .srcAddr(from).dstAddr(to).correctChecksumAtBuild(true).correctLengthAtBuild(true).payloadBuilder(dns);
        if (v6) {
            return new IpV6Packet.Builder().version(IpVersion.IPV6).trafficClass(IpV6SimpleTrafficClass.newInstance((byte) 0))
                    .flowLabel(IpV6SimpleFlowLabel.newInstance(0)).nextHeader(IpNumber.UDP).hopLimit((byte) 64)
                    .srcAddr((Inet6Address) from).dstAddr((Inet6Address) to).correctLengthAtBuild(true).payloadBuilder(udp).build();
        }
        return new IpV4Packet.Builder().version(IpVersion.IPV4).tos(IpV4Rfc791Tos.newInstance((byte) 0)).ttl((byte) 64)
                .protocol(IpNumber.UDP).srcAddr((Inet4Address) from).dstAddr((Inet4Address) to)
                .correctChecksumAtBuild(true).correctLengthAtBuild(true).payloadBuilder(udp).build();
    }

    /** The reply DNSService would write back into the tunnel, parsed again from its bytes. */
    private static Packet forward(DNSService service, Packet query) throws Exception {
        IpPacket reply = new DnsQueryFlatMapper(service, service.httpClientBuilder.build()).apply(query)
                .timeout(10, TimeUnit.SECONDS).blockingFirst();
        return IpSelector.newPacket(reply.getRawData(), 0, reply.getRawData().length);
    }

    private static String describe(Packet reply) {
        IpPacket ip = reply.get(IpPacket.class);
        UdpPacket udp = reply.get(UdpPacket.class);
        DnsPacket dns = reply.get(DnsPacket.class);
        StringBuilder out = new StringBuilder(ip.getHeader().getSrcAddr().getHostAddress() + ":" + udp.getHeader().getSrcPort().valueAsInt()
                + ">" + ip.getHeader().getDstAddr().getHostAddress() + ":" + udp.getHeader().getDstPort().valueAsInt()
                + " id=" + dns.getHeader().getId() + " " + dns.getHeader().getOpCode().name() + " response=" + dns.getHeader().isResponse());
        dns.getHeader().getAnswers().forEach(a -> out.append(" ").append(((DnsRDataA) a.getRData()).getAddress().getHostAddress()));
        return out.toString();
    }

    /** Pings and counts the pongs (services other tests left running answer too). */
    private int pongs() {
        int[] count = {0};
        BroadcastReceiver pong = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                count[0]++;
            }
        };
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(context);
        broadcasts.registerReceiver(pong, new IntentFilter("vpnservice_pong"));
        broadcasts.sendBroadcastSync(new Intent("vpnservice_ping"));
        broadcasts.unregisterReceiver(pong);
        return count[0];
    }

    @Test
    public void startedWithItsExtrasItAnswersPingsAndStopsOnBroadcast() throws Exception {
        ServiceController<DNSService> controller = service(new Intent().putExtra("vpnservice_local_dns_ip", "192.0.2.53")
                .putStringArrayListExtra("vpnservice_disallowed_apps", new ArrayList<>(List.of("org.example.browser"))));
        int others = pongs();
        DNSService service = controller.startCommand(0, 1).get();
        assertEquals("192.0.2.53 [org.example.browser] " + backend.baseUrl() + "dns-query",
                service.localDnsIp + " " + service.disallowedApps + " " + service.dnsUrl);
        assertEquals(others + 1, pongs());
        LocalBroadcastManager.getInstance(context).sendBroadcastSync(new Intent("vpnservice_stop"));
        assertTrue(service.vpnThread.isInterrupted());
        controller.destroy();
        assertEquals(others, pongs());
    }

    /** The agent service hears the firewall's answer to its ping while it lives, and no longer once destroyed. */
    @Test
    public void agentServiceStopsListeningToTheFirewallWhenDestroyed() throws Exception {
        service(new Intent()).startCommand(0, 1);
        ServiceController<ForegroundService> agent = Robolectric.buildService(ForegroundService.class).create().startCommand(0, 1);
        assertTrue(agent.get().vpnConnected);
        agent.destroy().get().vpnConnected = false;
        pongs();
        assertFalse(agent.get().vpnConnected);
    }

    @Test
    public void queriesAreAnsweredThroughTheServersDnsQuery() throws Exception {
        DNSService service = started(new Intent());
        backend.setDnsAddress("intranet.example", "10.1.2.3");
        assertEquals("192.0.2.42:53>192.168.2.1:40000 id=4660 Query response=true 10.1.2.3",
                describe(forward(service, query(false, (short) 0x1234, "intranet.example"))));
        byte[] sent = backend.calls("dns-query").get(0).body.getBytes("ISO-8859-1");
        assertEquals(0, sent[0] | sent[1]);
        assertEquals("fd00:0:0:0:0:0:0:53:53>fd00:0:0:0:0:0:0:1:40000 id=8 Query response=true 10.1.2.3",
                describe(forward(service, query(true, (short) 8, "intranet.example"))));
    }

    @Test
    public void unreachableServerGetsTheQueryEchoed() throws Exception {
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        DNSService service = started(new Intent().putExtra("vpnservice_remote_dns_url", "http://127.0.0.1:" + closed.getLocalPort() + "/dns-query"));
        assertEquals("192.0.2.42:53>192.168.2.1:40000 id=7 Query response=false",
                describe(forward(service, query(false, (short) 7, "intranet.example"))));
    }

    @Test
    public void isolationCommandMakesTheFirewallAnswerLocally() throws Exception {
        DNSService service = started(new Intent());
        new DnsIsolationCommand(1, "isolate").execute(context);
        assertEquals("192.0.2.42:53>192.168.2.1:40000 id=9 IQuery response=false",
                describe(forward(service, query(false, (short) 9, "intranet.example"))));
        assertTrue(backend.calls("dns-query").isEmpty());
    }
}
