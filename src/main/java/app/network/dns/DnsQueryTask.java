package app.network.dns;

import d.b.j;
import d.b.k;

import h.b.c.i_2;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

public class DnsQueryTask extends j<i_2> {

	/**
	 * Sends one query to one server and reports one outcome: the parsed reply, completion without
	 * a value on a 3-second timeout, or an error.
	 */
	@Override
	public void b(final k<? super i_2> dEasy) {
		try {
			final DatagramSocket socket = new DatagramSocket();
			socket.setSoTimeout((int) TimeUnit.SECONDS.toMillis(3));

			socket.connect(server);
			final byte[] query_bytes = query.d();
			socket.send(new DatagramPacket(query_bytes, query.length()));

			// 65535 bytes holds the largest possible UDP datagram, so the buffer never cuts a
			// reply short.
			final byte[] readBuffer = new byte[65535];
			final DatagramPacket response = new DatagramPacket(readBuffer, readBuffer.length);
			socket.receive(response);
			socket.close();

			// Only the received length is parsed; the rest of the buffer is ignored.
			final int length = response.getLength();
			h.b.d.a_2.y(readBuffer, 0, length);
			dEasy.e(new i_2(readBuffer, 0, length));
		} catch (final SocketTimeoutException st) {
			dEasy.a();
		} catch (final Exception e) {
			dEasy.b(e);
		}
	}

	public final SocketAddress server;
	public final i_2 query;

	public DnsQueryTask(final EmailDnsLookup emailDnsLookup, final SocketAddress server, final i_2 query) {
		this.server = server;
		this.query = query;
	}
}
