/*
 * Sends one prepared DNS query over UDP to one server and emits the parsed reply. A reply within
 * three seconds gives onSuccess and a timeout gives an empty completion. Any other failure,
 * including an unparsable reply, gives onError.
 */
package app.network.dns;

import io.reactivex.Maybe;
import io.reactivex.MaybeObserver;

import org.pcap4j.packet.DnsPacket;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

public class DnsQueryTask extends Maybe<DnsPacket> {

	@Override
	protected void subscribeActual(final MaybeObserver<? super DnsPacket> dEasy) {
		try {
			final DatagramSocket socket = new DatagramSocket();
			socket.setSoTimeout((int) TimeUnit.SECONDS.toMillis(3));

			socket.connect(server);
			final byte[] query_bytes = query.getRawData();
			socket.send(new DatagramPacket(query_bytes, query.length()));

			// 65535 bytes holds any UDP datagram.
			final byte[] readBuffer = new byte[65535];
			final DatagramPacket response = new DatagramPacket(readBuffer, readBuffer.length);
			socket.receive(response);
			socket.close();

			// Only the bytes actually received are parsed, not the whole buffer.
			final int length = response.getLength();
			dEasy.onSuccess(DnsPacket.newPacket(readBuffer, 0, length));
		} catch (final SocketTimeoutException st) {
			dEasy.onComplete();
		} catch (final Exception e) {
			dEasy.onError(e);
		}
	}

	public final SocketAddress server;
	public final DnsPacket query;

	public DnsQueryTask(final EmailDnsLookup emailDnsLookup, final SocketAddress server, final DnsPacket query) {
		this.server = server;
		this.query = query;
	}
}
