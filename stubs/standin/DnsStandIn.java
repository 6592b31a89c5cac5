/*
 * Stand-in for the DNS servers the app asks (its backup resolvers and the licence server behind
 * the email-domain SRV lookup). Not the real thing: a UDP server on 127.0.0.1 that answers A
 * queries for the names a run gives it, answers every SRV query with no record (so the licence
 * check of email sign-in always refuses) and every other query with NXDOMAIN.
 */
package standin;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.pcap4j.packet.DnsPacket;
import org.pcap4j.packet.DnsQuestion;
import org.pcap4j.packet.DnsRDataA;
import org.pcap4j.packet.DnsResourceRecord;
import org.pcap4j.packet.namednumber.DnsClass;
import org.pcap4j.packet.namednumber.DnsRCode;
import org.pcap4j.packet.namednumber.DnsResourceRecordType;

public final class DnsStandIn implements Runnable {

    private final DatagramSocket socket;
    private final Map<String, String> names = new ConcurrentHashMap<>();
    private final List<String> queries = new ArrayList<>();

    private DnsStandIn() throws Exception {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
    }

    public static DnsStandIn start() throws Exception {
        DnsStandIn dns = new DnsStandIn();
        Thread thread = new Thread(dns, "dns-stand-in");
        thread.setDaemon(true);
        thread.start();
        return dns;
    }

    /** The `host:port` entry the app's backup-DNS setting takes. */
    public String address() {
        return "127.0.0.1:" + socket.getLocalPort();
    }

    public void setAddress(String name, String ipv4) {
        names.put(name.toLowerCase(), ipv4);
    }

    /** Names asked so far, as "TYPE name". */
    public synchronized List<String> queries() {
        return new ArrayList<>(queries);
    }

    public void stop() {
        socket.close();
    }

    @Override
    public void run() {
        byte[] buffer = new byte[1500];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                DnsPacket query = DnsPacket.newPacket(packet.getData(), 0, packet.getLength());
                for (DnsQuestion q : query.getHeader().getQuestions()) {
                    synchronized (this) {
                        queries.add(q.getQType().name() + " " + q.getQName().getName());
                    }
                }
                byte[] reply = answer(query, names);
                socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            } catch (Exception e) {
                if (!socket.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The reply to a query: A records for the known names, no record (NOERROR) for SRV, NXDOMAIN
     * otherwise. Shared with the backend stand-in's DNS-over-HTTPS endpoint.
     */
    static byte[] answer(DnsPacket query, Map<String, String> names) throws Exception {
        List<DnsQuestion> questions = query.getHeader().getQuestions();
        List<DnsResourceRecord> answers = new ArrayList<>();
        DnsRCode rCode = DnsRCode.NO_ERROR;
        for (DnsQuestion q : questions) {
            String ip = names.get(q.getQName().getName().toLowerCase());
            if (DnsResourceRecordType.A.equals(q.getQType()) && ip != null) {
                answers.add(new DnsResourceRecord.Builder()
                        .name(q.getQName())
                        .dataType(DnsResourceRecordType.A)
                        .dataClass(DnsClass.IN)
                        .ttl(60)
                        .rData(new DnsRDataA.Builder().address((Inet4Address) InetAddress.getByName(ip)).build())
                        .correctLengthAtBuild(true)
                        .build());
            } else if (!DnsResourceRecordType.SRV.equals(q.getQType())) {
                rCode = DnsRCode.NX_DOMAIN;
            }
        }
        return new DnsPacket.Builder()
                .id(query.getHeader().getId())
                .response(true)
                .opCode(query.getHeader().getOpCode())
                .recursionDesired(query.getHeader().isRecursionDesired())
                .recursionAvailable(true)
                .rCode(answers.isEmpty() ? rCode : DnsRCode.NO_ERROR)
                .qdCount((short) questions.size())
                .questions(questions)
                .anCount((short) answers.size())
                .answers(answers)
                .build()
                .getRawData();
    }
}
