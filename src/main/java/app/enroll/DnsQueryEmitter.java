package app.enroll;

import android.content.SharedPreferences;
import android.util.Base64;

import app.core.BaseApplication;
import app.device.agent.PolicySettings;
import app.policy.Policy;

import f.a0;
import f.d0;
import f.e0;
import f.p;
import f.t;
import f.v;
import f.x;
import f.z;

import h.b.c.a4;
import h.b.c.c0;
import h.b.c.f6;
import h.b.c.i3;
import h.b.c.o5;
import h.b.c.y5;
import h.b.c.z2;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Turns one captured IP/UDP DNS query into exactly one reply packet. When DNS isolation is forced,
 * the reply is built locally. Otherwise the answer is fetched by HTTP POST from the DNS service
 * URL.
 */
public class DnsQueryEmitter implements d.b.h_2<z2> {
   public final DnsQueryFlatMapper mapper;
   public final z2 packet;

   @Override
   public void a(final d.b.g_2<z2> emitter) {
      final h.b.c.i_2 dnsPacket = (h.b.c.i_2)((y5)this.packet.B()).g;
      SharedPreferences preferences = PolicySettings.PREFS;
      // With forced isolation the query is never sent out. The reply reuses the query's own DNS
      // message, with field d of its builder set.
      if (Policy.loadBooleanPolicy("ask_dns_isolation", false).forced) {
         ((h.b.c.j)dnsPacket.f.h().get(0)).b.toString();
         h.b.c.a_2 reply;
         try {
            y5 udpPacket = (y5)this.packet.B();
            y5.b_2 udpBuilder = new y5.b_2(udpPacket);
            y5.c_2 udpHeader = udpPacket.f;
            // Every reply takes its ports and addresses from the query's own headers so that it is
            // addressed back to the querying side. All three reply paths build these headers the
            // same way.
            udpBuilder.b = udpHeader.g;
            udpBuilder.c = udpHeader.f;
            udpBuilder.g = this.packet.i().o();
            udpBuilder.h = this.packet.i().y();
            udpBuilder.j = true;
            udpBuilder.i = true;
            h.b.c.i_2.b_2 dnsBuilder = dnsPacket.z0();
            dnsBuilder.d = h.b.c.k6.e_2.e;
            udpBuilder.f = dnsBuilder;
            // Only i3 and a4 packets are expected. Any other packet fails the a4 cast, the catch
            // below handles it, and no reply is emitted.
            if (this.packet instanceof i3) {
               i3.b_2 ipBuilder = new i3.b_2((i3)this.packet);
               ipBuilder.n = (Inet4Address)this.packet.i().o();
               ipBuilder.o = (Inet4Address)this.packet.i().y();
               ipBuilder.s = true;
               ipBuilder.t = true;
               ipBuilder.r = udpBuilder;
               reply = ipBuilder.z();
            } else {
               a4.b_2 ipBuilder = new a4.b_2((a4)this.packet);
               ipBuilder.h = (Inet6Address)this.packet.i().o();
               ipBuilder.i = (Inet6Address)this.packet.i().y();
               ipBuilder.k = true;
               ipBuilder.j = udpBuilder;
               reply = ipBuilder.z();
            }

            if (BaseApplication.initialized) {
               List<String> answers = new ArrayList<>();

               for (c0 record : dnsPacket.f.f()) {
                  StringBuilder line = new StringBuilder();
                  line.append(record.b.toString());
                  line.append("/");
                  line.append(record.c_4.c_4);
                  line.append("/");
                  line.append(Base64.encodeToString(record.g.d(), 2));
                  answers.add(line.toString());
               }

               if (answers.size() > 0) {
                  answers.toString();
               }
            }
         } catch (Exception e) {
            // If building the reply fails, the query is dropped without anything being emitted.
            e.printStackTrace();
            return;
         }

         try {
            emitter.e(reply);
         } catch (Exception e) {
            e.printStackTrace();
         }
      } else {
         // The id is kept for the answer. For example, id 0x1A2B is written back as bytes 0x1A and
         // 0x2B.
         final short id = dnsPacket.f.f;
         byte[] query = dnsPacket.d();
         // The query is sent with a zero message id; the original id is restored on the answer
         query[0] = 0;
         query[1] = 0;
         // The request body is the raw DNS wire message, not JSON or a query string.
         d0 body = d0.d(v.a("application/octet-stream"), query);
         a0.a_2 requestBuilder = new a0.a_2();
         requestBuilder.e(t.m(this.mapper.dnsService.dnsUrl).k().a());
         requestBuilder.d("POST", body);
         a0 request = requestBuilder.a();
         x client = this.mapper.httpClient;
         Objects.requireNonNull(client);
         // The call runs asynchronously, so the reply is emitted from the HTTP callback thread and
         // not from this method.
         z call = new z(client, request, false);
         call.d = ((p)client.g).a;
         call.b(new f.f_2() {
            @Override
            public void a(f.e_2 finishedCall, e0 response) throws IOException {
               f.g0 responseBody = response.h;
               long contentLength = responseBody.a();
               // A body longer than Integer.MAX_VALUE bytes cannot be held in one array. An
               // unknown length (-1) passes this check.
               if (contentLength > 2147483647L) {
                  throw new IOException("Cannot buffer entire body for content length: " + contentLength);
               } else {
                  g.h_2 source = responseBody.c();

                  byte[] answer;
                  try {
                     answer = source.e0();
                  } finally {
                     // The source is closed even when reading the body throws.
                     f.j0.c_2.f(source);
                  }

                  // A known Content-Length must equal the number of bytes read. If it does not,
                  // the method throws and emits no reply for this query.
                  if (contentLength != -1L && contentLength != (long)answer.length) {
                     StringBuilder message = new StringBuilder();
                     message.append("Content-Length (");
                     message.append(contentLength);
                     message.append(") and stream length (");
                     message.append(answer.length);
                     message.append(") disagree");
                     throw new IOException(message.toString());
                  } else {
                     h.b.c.a_2 reply;
                     try {
                        // The shift and mask also work for a negative short. For example, id
                        // (short)0xBEEF gives bytes 0xBE and 0xEF.
                        answer[0] = (byte)(id >> 8 & 255);
                        answer[1] = (byte)(id & 255);
                        y5 udpPacket = (y5)DnsQueryEmitter.this.packet.B();
                        y5.b_2 udpBuilder = new y5.b_2(udpPacket);
                        y5.c_2 udpHeader = udpPacket.f;
                        udpBuilder.b = udpHeader.g;
                        udpBuilder.c = udpHeader.f;
                        udpBuilder.g = DnsQueryEmitter.this.packet.i().o();
                        udpBuilder.h = DnsQueryEmitter.this.packet.i().y();
                        udpBuilder.j = true;
                        udpBuilder.i = true;
                        // Apart from the restored id, the answer bytes become the UDP payload
                        // unchanged.
                        o5.a_2 payloadBuilder = new f6.b_2();
                        payloadBuilder.b = answer;
                        udpBuilder.f = payloadBuilder;
                        if (DnsQueryEmitter.this.packet instanceof i3) {
                           i3.b_2 ipBuilder = new i3.b_2((i3)DnsQueryEmitter.this.packet);
                           ipBuilder.n = (Inet4Address)DnsQueryEmitter.this.packet.i().o();
                           ipBuilder.o = (Inet4Address)DnsQueryEmitter.this.packet.i().y();
                           ipBuilder.s = true;
                           ipBuilder.t = true;
                           ipBuilder.r = udpBuilder;
                           reply = ipBuilder.z();
                        } else {
                           a4.b_2 ipBuilder = new a4.b_2((a4)DnsQueryEmitter.this.packet);
                           ipBuilder.h = (Inet6Address)DnsQueryEmitter.this.packet.i().o();
                           ipBuilder.i = (Inet6Address)DnsQueryEmitter.this.packet.i().y();
                           ipBuilder.k = true;
                           ipBuilder.j = udpBuilder;
                           reply = ipBuilder.z();
                        }

                        if (BaseApplication.initialized) {
                           int length = answer.length;
                           h.b.d.a_2.y(answer, 0, length);
                           h.b.c.i_2 answerPacket = new h.b.c.i_2(answer, 0, length);
                           List<String> answers = new ArrayList<>();

                           for (c0 record : answerPacket.f.f()) {
                              StringBuilder line = new StringBuilder();
                              line.append(record.b.toString());
                              line.append("/");
                              line.append(record.c_4.c_4);
                              line.append("/");
                              line.append(Base64.encodeToString(record.g.d(), 2));
                              answers.add(line.toString());
                           }

                           if (answers.size() > 0) {
                              answers.toString();
                           }
                        }
                     } catch (Exception e) {
                        e.printStackTrace();
                        return;
                     }

                     try {
                        emitter.e(reply);
                     } catch (Exception e) {
                        e.printStackTrace();
                     }

                  }
               }
            }

            // On a transport failure the query's own DNS message is sent back unmodified, so the
            // query still gets one packet in return.
            @Override
            public void b(f.e_2 failedCall, IOException error) {
               error.toString();

               try {
                  y5 udpPacket = (y5)DnsQueryEmitter.this.packet.B();
                  y5.b_2 udpBuilder = new y5.b_2(udpPacket);
                  y5.c_2 udpHeader = udpPacket.f;
                  udpBuilder.b = udpHeader.g;
                  udpBuilder.c = udpHeader.f;
                  udpBuilder.g = DnsQueryEmitter.this.packet.i().o();
                  udpBuilder.h = DnsQueryEmitter.this.packet.i().y();
                  udpBuilder.j = true;
                  udpBuilder.i = true;
                  udpBuilder.f = dnsPacket.z0();
                  if (DnsQueryEmitter.this.packet instanceof i3) {
                     i3.b_2 ipBuilder = new i3.b_2((i3)DnsQueryEmitter.this.packet);
                     ipBuilder.n = (Inet4Address)DnsQueryEmitter.this.packet.i().o();
                     ipBuilder.o = (Inet4Address)DnsQueryEmitter.this.packet.i().y();
                     ipBuilder.s = true;
                     ipBuilder.t = true;
                     ipBuilder.r = udpBuilder;
                     emitter.e(ipBuilder.z());
                  } else {
                     a4.b_2 ipBuilder = new a4.b_2((a4)DnsQueryEmitter.this.packet);
                     ipBuilder.h = (Inet6Address)DnsQueryEmitter.this.packet.i().o();
                     ipBuilder.i = (Inet6Address)DnsQueryEmitter.this.packet.i().y();
                     ipBuilder.k = true;
                     ipBuilder.j = udpBuilder;
                     emitter.e(ipBuilder.z());
                  }
               } catch (Exception e) {
                  e.printStackTrace();
               }

            }
         });
      }
   }

   public DnsQueryEmitter(DnsQueryFlatMapper mapper, z2 packet) {
      super();
      this.mapper = mapper;
      this.packet = packet;
   }
}
