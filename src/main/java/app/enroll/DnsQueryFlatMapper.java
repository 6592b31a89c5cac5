package app.enroll;

import com.zenvodor.egambit.enterprise.services.DNSService;

import f.x;

import h.b.c.z2;

/**
 * Maps each captured query packet to a buffered Flowable that builds its reply. The Flowable is
 * subscribed on the DNS service's executor.
 */
public class DnsQueryFlatMapper implements d.b.b0.c_2 {
   public final DNSService dnsService;
   public final x httpClient;

   @Override
   public Object a(Object value) {
      z2 packet = (z2) value;
      DnsQueryEmitter emitter = new DnsQueryEmitter(this, packet);
      d.b.a_2 strategy = d.b.a_2.BUFFER;
      int bufferSize = d.b.f_2.b;
      return (new d.b.c0.e.b.b_2<>(emitter, strategy)).i(this.dnsService.executor);
   }

   public DnsQueryFlatMapper(DNSService dnsService, x httpClient) {
      super();
      this.dnsService = dnsService;
      this.httpClient = httpClient;
   }
}
