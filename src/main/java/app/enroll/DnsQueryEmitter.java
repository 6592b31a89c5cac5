/*
 * Produces the reply to a DNS query captured as a raw IP packet, for the per-packet Flowable that
 * DnsQueryFlatMapper creates. Each branch builds the reply from the query's own IP and UDP headers
 * with source and destination addresses and ports swapped, so the packet returns to the querying
 * socket, and lets pcap4j recompute lengths and checksums. The isolation path answers
 * synchronously inside subscribe. The forwarding path hands the query to the mapper's OkHttpClient
 * and emits from OkHttp's callback thread. On an HTTP failure the original query is reflected
 * back, and at most one packet is emitted per subscription.
 */
package app.enroll;

import android.util.Base64;

import app.core.BaseApplication;
import app.policy.Policy;

import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.pcap4j.packet.DnsPacket;
import org.pcap4j.packet.DnsResourceRecord;
import org.pcap4j.packet.IpPacket;
import org.pcap4j.packet.IpV4Packet;
import org.pcap4j.packet.IpV6Packet;
import org.pcap4j.packet.UdpPacket;
import org.pcap4j.packet.UnknownPacket;
import org.pcap4j.packet.namednumber.DnsOpCode;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Turns one captured IP/UDP DNS query into exactly one reply packet. When DNS isolation is on,
 * the reply is built locally. Otherwise the answer is fetched by HTTP POST from the DNS service
 * URL.
 */
public class DnsQueryEmitter implements FlowableOnSubscribe<IpPacket> {
   /**
    * Owning flatMap function; it supplies the DNS service URL and the shared OkHttpClient used on
    * the forwarding path.
    */
   public final DnsQueryFlatMapper mapper;
   /**
    * The captured query; its payload must be a UdpPacket whose payload is a DnsPacket, or the
    * casts below throw.
    */
   public final IpPacket packet;

   @Override
   public void subscribe(final FlowableEmitter<IpPacket> emitter) {
      // These casts run before any try, so a packet of another shape throws out of subscribe, and
      // Flowable.create passes that to the subscriber as an error.
      final DnsPacket dnsPacket = (DnsPacket)((UdpPacket)this.packet.getPayload()).getPayload();
      // With isolation on, the query is never sent out. The reply reuses the query's own DNS
      // message, with its opcode set to IQUERY.
      if (Policy.loadBooleanPolicy("ask_dns_isolation", false).value) {
         // get(0) throws for a query without questions, again outside the try, so such a packet
         // also ends in an error rather than a reply.
         dnsPacket.getHeader().getQuestions().get(0).getQName().toString();
         IpPacket reply;
         try {
            UdpPacket udpPacket = (UdpPacket)this.packet.getPayload();
            UdpPacket.Builder udpBuilder = new UdpPacket.Builder(udpPacket);
            UdpPacket.UdpHeader udpHeader = udpPacket.getHeader();
            // Ports and addresses are swapped so the reply goes from the resolver's address back
            // to the querying app; the UDP builder needs the addresses too, because its checksum
            // covers the IP pseudo-header.
            udpBuilder.srcPort(udpHeader.getDstPort());
            udpBuilder.dstPort(udpHeader.getSrcPort());
            udpBuilder.srcAddr(this.packet.getHeader().getDstAddr());
            udpBuilder.dstAddr(this.packet.getHeader().getSrcAddr());
            // Checksum and length must be recomputed at build time because the DNS payload differs
            // from the query's.
            udpBuilder.correctChecksumAtBuild(true);
            udpBuilder.correctLengthAtBuild(true);
            DnsPacket.Builder dnsBuilder = dnsPacket.getBuilder();
            dnsBuilder.opCode(DnsOpCode.IQUERY);
            // The nested builders are only linked here; the whole chain is built once, by the IP
            // builder.
            udpBuilder.payloadBuilder(dnsBuilder);
            // Only IPv4 and IPv6 packets are expected. Any other packet fails the IpV6Packet cast,
            // the catch below handles it, and no reply is emitted.
            if (this.packet instanceof IpV4Packet) {
               // Starting from the query's own builder keeps its other header fields, such as TTL
               // and identification, in the reply.
               IpV4Packet.Builder ipBuilder = new IpV4Packet.Builder((IpV4Packet)this.packet);
               ipBuilder.srcAddr((Inet4Address)this.packet.getHeader().getDstAddr());
               ipBuilder.dstAddr((Inet4Address)this.packet.getHeader().getSrcAddr());
               ipBuilder.correctChecksumAtBuild(true);
               ipBuilder.correctLengthAtBuild(true);
               ipBuilder.payloadBuilder(udpBuilder);
               reply = ipBuilder.build();
            } else {
               IpV6Packet.Builder ipBuilder = new IpV6Packet.Builder((IpV6Packet)this.packet);
               ipBuilder.srcAddr((Inet6Address)this.packet.getHeader().getDstAddr());
               ipBuilder.dstAddr((Inet6Address)this.packet.getHeader().getSrcAddr());
               // IPv6 has no header checksum, so only the payload length is corrected.
               ipBuilder.correctLengthAtBuild(true);
               ipBuilder.payloadBuilder(udpBuilder);
               reply = ipBuilder.build();
            }

            // Answer lines are collected only once the application is initialized, and each record
            // becomes name/TYPE/base64 of its raw data.
            if (BaseApplication.initialized) {
               List<String> answers = new ArrayList<>();

               for (DnsResourceRecord record : dnsPacket.getHeader().getAnswers()) {
                  StringBuilder line = new StringBuilder();
                  line.append(record.getName().toString());
                  line.append("/");
                  line.append(record.getDataType().name());
                  line.append("/");
                  line.append(Base64.encodeToString(record.getRData().getRawData(), Base64.NO_WRAP));
                  answers.add(line.toString());
               }

               if (answers.size() > 0) {
                  answers.toString();
               }
            }
         } catch (Exception e) {
            // A build failure returns without emitting, so the subscriber gets no reply for this
            // query.
            e.printStackTrace();
            return;
         }

         try {
            // This try is separate, so an exception thrown downstream is only logged and never
            // reaches the build-failure catch above.
            emitter.onNext(reply);
         } catch (Exception e) {
            e.printStackTrace();
         }
      } else {
         // The id is read before the raw bytes are zeroed, and the callback captures it to restore
         // the answer's id.
         final short id = dnsPacket.getHeader().getId();
         byte[] query = dnsPacket.getRawData();
         // The query is sent with a zero message id; the original id is restored on the answer
         query[0] = 0;
         query[1] = 0;
         // The body is the DNS message in wire format, posted as application/octet-stream.
         RequestBody body = RequestBody.create(MediaType.parse("application/octet-stream"), query);
         Request.Builder requestBuilder = new Request.Builder();
         // HttpUrl.parse returns null for an invalid dnsUrl, so newBuilder throws here, the
         // subscriber receives an error and no request is made.
         requestBuilder.url(HttpUrl.parse(this.mapper.dnsService.dnsUrl).newBuilder().build());
         requestBuilder.method("POST", body);
         Request request = requestBuilder.build();
         OkHttpClient client = this.mapper.httpClient;
         // Throws when no client was supplied, before any call is created.
         Objects.requireNonNull(client);
         Call call = client.newCall(request);
         // enqueue returns at once; the reply is emitted later from OkHttp's callback thread, not
         // from the DNS service executor.
         call.enqueue(new Callback() {
            @Override
            public void onResponse(Call finishedCall, Response response) throws IOException {
               // bytes() reads the whole body and fails when a known Content-Length disagrees
               // with the bytes read; no reply is emitted then.
               byte[] answer = response.body().bytes();
               // OkHttp calls onResponse for any HTTP status, so the body is treated as a DNS
               // answer whatever the status code.
               IpPacket reply = null;
               try {
                  // The saved id is written back big-endian: id 0x1A2B gives bytes 0x1A and 0x2B.
                  // A body shorter than two bytes throws here, reply stays null, and nothing is
                  // emitted.
                  answer[0] = (byte)(id >> 8 & 255);
                  answer[1] = (byte)(id & 255);
                  UdpPacket udpPacket = (UdpPacket)DnsQueryEmitter.this.packet.getPayload();
                  UdpPacket.Builder udpBuilder = new UdpPacket.Builder(udpPacket);
                  UdpPacket.UdpHeader udpHeader = udpPacket.getHeader();
                  udpBuilder.srcPort(udpHeader.getDstPort());
                  udpBuilder.dstPort(udpHeader.getSrcPort());
                  udpBuilder.srcAddr(DnsQueryEmitter.this.packet.getHeader().getDstAddr());
                  udpBuilder.dstAddr(DnsQueryEmitter.this.packet.getHeader().getSrcAddr());
                  udpBuilder.correctChecksumAtBuild(true);
                  udpBuilder.correctLengthAtBuild(true);
                  // UnknownPacket carries the answer bytes verbatim, so the server's message is
                  // forwarded without being parsed or rebuilt.
                  UnknownPacket.Builder payloadBuilder = new UnknownPacket.Builder();
                  payloadBuilder.rawData(answer);
                  udpBuilder.payloadBuilder(payloadBuilder);
                  if (DnsQueryEmitter.this.packet instanceof IpV4Packet) {
                     IpV4Packet.Builder ipBuilder = new IpV4Packet.Builder((IpV4Packet)DnsQueryEmitter.this.packet);
                     ipBuilder.srcAddr((Inet4Address)DnsQueryEmitter.this.packet.getHeader().getDstAddr());
                     ipBuilder.dstAddr((Inet4Address)DnsQueryEmitter.this.packet.getHeader().getSrcAddr());
                     ipBuilder.correctChecksumAtBuild(true);
                     ipBuilder.correctLengthAtBuild(true);
                     ipBuilder.payloadBuilder(udpBuilder);
                     reply = ipBuilder.build();
                  } else {
                     IpV6Packet.Builder ipBuilder = new IpV6Packet.Builder((IpV6Packet)DnsQueryEmitter.this.packet);
                     ipBuilder.srcAddr((Inet6Address)DnsQueryEmitter.this.packet.getHeader().getDstAddr());
                     ipBuilder.dstAddr((Inet6Address)DnsQueryEmitter.this.packet.getHeader().getSrcAddr());
                     ipBuilder.correctLengthAtBuild(true);
                     ipBuilder.payloadBuilder(udpBuilder);
                     reply = ipBuilder.build();
                  }

                  if (BaseApplication.initialized) {
                     // The answer is parsed only for the debug list; the reply already holds the
                     // raw bytes.
                     DnsPacket answerPacket = DnsPacket.newPacket(answer, 0, answer.length);
                     List<String> answers = new ArrayList<>();

                     for (DnsResourceRecord record : answerPacket.getHeader().getAnswers()) {
                        StringBuilder line = new StringBuilder();
                        line.append(record.getName().toString());
                        line.append("/");
                        line.append(record.getDataType().name());
                        line.append("/");
                        line.append(Base64.encodeToString(record.getRData().getRawData(), Base64.NO_WRAP));
                        answers.add(line.toString());
                     }

                     if (answers.size() > 0) {
                        answers.toString();
                     }
                  }
               } catch (Exception e) {
                  e.printStackTrace();
                  // A reply already built is still sent when only the debug parse failed.
                  if (reply == null) {
                     return;
                  }
               }

               try {
                  // As on the isolation path, exceptions from downstream are only logged here.
                  emitter.onNext(reply);
               } catch (Exception e) {
                  e.printStackTrace();
               }
            }

            @Override
            public void onFailure(Call failedCall, IOException error) {
               error.toString();

               try {
                  // With no answer, the query's own DNS message is sent back with swapped
                  // addresses, so the app still receives a packet for its query.
                  UdpPacket udpPacket = (UdpPacket)DnsQueryEmitter.this.packet.getPayload();
                  UdpPacket.Builder udpBuilder = new UdpPacket.Builder(udpPacket);
                  UdpPacket.UdpHeader udpHeader = udpPacket.getHeader();
                  udpBuilder.srcPort(udpHeader.getDstPort());
                  udpBuilder.dstPort(udpHeader.getSrcPort());
                  udpBuilder.srcAddr(DnsQueryEmitter.this.packet.getHeader().getDstAddr());
                  udpBuilder.dstAddr(DnsQueryEmitter.this.packet.getHeader().getSrcAddr());
                  udpBuilder.correctChecksumAtBuild(true);
                  udpBuilder.correctLengthAtBuild(true);
                  // Unlike the isolation path, the opcode is left as it was in the query.
                  udpBuilder.payloadBuilder(dnsPacket.getBuilder());
                  if (DnsQueryEmitter.this.packet instanceof IpV4Packet) {
                     IpV4Packet.Builder ipBuilder = new IpV4Packet.Builder((IpV4Packet)DnsQueryEmitter.this.packet);
                     ipBuilder.srcAddr((Inet4Address)DnsQueryEmitter.this.packet.getHeader().getDstAddr());
                     ipBuilder.dstAddr((Inet4Address)DnsQueryEmitter.this.packet.getHeader().getSrcAddr());
                     ipBuilder.correctChecksumAtBuild(true);
                     ipBuilder.correctLengthAtBuild(true);
                     ipBuilder.payloadBuilder(udpBuilder);
                     // Emission sits in the same try as the build, so build and downstream
                     // exceptions alike are only logged.
                     emitter.onNext(ipBuilder.build());
                  } else {
                     IpV6Packet.Builder ipBuilder = new IpV6Packet.Builder((IpV6Packet)DnsQueryEmitter.this.packet);
                     ipBuilder.srcAddr((Inet6Address)DnsQueryEmitter.this.packet.getHeader().getDstAddr());
                     ipBuilder.dstAddr((Inet6Address)DnsQueryEmitter.this.packet.getHeader().getSrcAddr());
                     ipBuilder.correctLengthAtBuild(true);
                     ipBuilder.payloadBuilder(udpBuilder);
                     emitter.onNext(ipBuilder.build());
                  }
               } catch (Exception e) {
                  e.printStackTrace();
               }

            }
         });
      }
   }

   public DnsQueryEmitter(DnsQueryFlatMapper mapper, IpPacket packet) {
      super();
      this.mapper = mapper;
      this.packet = packet;
   }
}
