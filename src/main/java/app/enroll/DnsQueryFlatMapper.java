/*
 * Per-packet flatMap step: each incoming IpPacket becomes its own Flowable fed by a
 * DnsQueryEmitter, whose subscribe runs on the DNS service's executor, and every emitter shares
 * this mapper's service and HTTP client.
 */
package app.enroll;

import com.zenvodor.egambit.enterprise.services.DNSService;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.functions.Function;

import okhttp3.OkHttpClient;

import org.pcap4j.packet.IpPacket;

public class DnsQueryFlatMapper implements Function<Object, Flowable<IpPacket>> {
   public final DNSService dnsService;
   public final OkHttpClient httpClient;

   @Override
   public Flowable<IpPacket> apply(Object value) {
      IpPacket packet = (IpPacket) value;
      DnsQueryEmitter emitter = new DnsQueryEmitter(this, packet);
      // BUFFER holds an emitted reply until downstream requests it.
      return Flowable.create(emitter, BackpressureStrategy.BUFFER).subscribeOn(this.dnsService.executor);
   }

   public DnsQueryFlatMapper(DNSService dnsService, OkHttpClient httpClient) {
      super();
      this.dnsService = dnsService;
      this.httpClient = httpClient;
   }
}
