/*
 * Finds the management server URL for an email address by asking DNS for an SRV record under the
 * address's domain. It gathers resolvers from legacy system properties, from connected networks
 * and from a backup list, then removes duplicates. It races the same query against all of them
 * through DnsQueryTask instances on the io scheduler. The winning reply is parsed into an https
 * URL, or the observer receives a LicenseCheckException. The result arrives asynchronously after
 * subscribeActual returns.
 */
package app.network.dns;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.RouteInfo;
import android.os.Build;
import android.util.Patterns;

import app.core.BaseApplication;
import app.network.tasks.AppHelper;

import io.reactivex.Maybe;
import io.reactivex.MaybeObserver;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import org.pcap4j.packet.DnsDomainName;
import org.pcap4j.packet.DnsPacket;
import org.pcap4j.packet.DnsQuestion;
import org.pcap4j.packet.DnsResourceRecord;
import org.pcap4j.packet.IllegalRawDataException;
import org.pcap4j.packet.namednumber.DnsClass;
import org.pcap4j.packet.namednumber.DnsOpCode;
import org.pcap4j.packet.namednumber.DnsRCode;
import org.pcap4j.packet.namednumber.DnsResourceRecordType;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class EmailDnsLookup extends Single<String> {

	@Override
	protected void subscribeActual(final SingleObserver<? super String> observer) {

		final String domain = this.email.split("@")[1];
		final String mdmDomain = "_zenvodor-mobe._tcp." + domain;

		ArrayList<DnsQuestion> questions = new ArrayList<>();

		{
			final DnsQuestion.Builder questionEntry = new DnsQuestion.Builder();
			questionEntry.qClass(DnsClass.IN);

			final DnsDomainName.Builder hostnameBuilder = new DnsDomainName.Builder();
			// Splitting on dots gives one DNS label per part of the name.
			hostnameBuilder.labels(Arrays.asList(mdmDomain.split("\\.")));
			questionEntry.qName(hostnameBuilder.build());
			questionEntry.qType(DnsResourceRecordType.SRV);
			questions.add(questionEntry.build());
		}

		// create a list of DNS servers to be used

		final Context context = BaseApplication.appContext;
		final ArrayList<SocketAddress> dnslist = new ArrayList<>();
		String[] dnsFromOs = null;
		// Before API 26, resolvers are read by reflection from the hidden SystemProperties class.
		// From API 26 on, only network and backup servers are used.
		if (Build.VERSION.SDK_INT < 26) {

			// parse DNS servers from system properties
			ArrayList<String> osDns = new ArrayList<>();
			try {
				Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
				java.lang.reflect.Method getter = systemPropertiesClass.getMethod("get", new Class[]{String.class});
				String ItemKeys[] = new String[]{"net.dns1", "net.dns2", "net.dns3", "net.dns4"};
				for (String itemKey : ItemKeys) {
					String itemValue = (String) getter.invoke(null, new Object[]{itemKey});
					// Only values shaped like a dotted IPv4 address or a lowercase hex IPv6
					// address are kept, each once.
					if (itemValue != null &&
							(itemValue.matches("^\\d+(\\.\\d+){3}$") ||
								itemValue.matches("^[0-9a-f]+(:[0-9a-f]*)+:[0-9a-f]+$")) &&
							! osDns.contains(itemValue)) {
						osDns.add(itemValue);
					}
				}

				if (osDns.size() > 0) {
					dnsFromOs = osDns.toArray(new String[0]);
				}
			} catch (Exception e) {
				// any api error here has to be done silently
			}
		}

		if (dnsFromOs != null && dnsFromOs.length > 0) {
			for (final String dns_server : dnsFromOs) {
				try {
					// Every resolver is contacted on port 53, and an address that fails to resolve
					// is skipped.
					dnslist.add(new InetSocketAddress(InetAddress.getByName(dns_server), 53));
				} catch (Exception e) {
					// continue
				}
			}
		}
		// add dns servers from network stuff
		String[] dnsFromNetwork = null;
		try {
			ArrayList<String> dnsPrimary = new ArrayList<>();
			ArrayList<String> dnsSecondary = new ArrayList<>();

			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm != null) {
				for (Network network : cm.getAllNetworks()) {
					NetworkInfo netInfo = cm.getNetworkInfo(network);
					if (netInfo.isConnected()) {
						LinkProperties props = cm.getLinkProperties(network);
						List<InetAddress> dnsServers = props.getDnsServers();

						boolean primaryNetwork = false;
						// A connected network with a default route counts as primary. Servers of
						// other connected networks are used only when no primary server was found.
						for (RouteInfo route : props.getRoutes()) {
							if (route.isDefaultRoute()) {
								primaryNetwork = true;
								break;
							}
						}

						if (primaryNetwork) {
							for (InetAddress dns : dnsServers) {
								dnsPrimary.add(dns.getHostAddress());
							}
						} else {
							for (InetAddress dns : dnsServers) {
								dnsSecondary.add(dns.getHostAddress());
							}
						}
					}
				}
			}
			if (dnsPrimary.isEmpty()) {
				dnsPrimary.addAll(dnsSecondary);
			}
			if (dnsPrimary.size() > 0) {
				dnsFromNetwork = dnsPrimary.toArray(new String[0]);
			}
		} catch (Exception e) {
			// any api error here has to be done silently
		}

		if (dnsFromNetwork != null && dnsFromNetwork.length > 0) {
			for (final String dns_server : dnsFromNetwork) {
				try {
					dnslist.add(new InetSocketAddress(InetAddress.getByName(dns_server), 53));
				} catch (Exception e) {
					// continue
				}
			}
		}

		// add backup dns servers
		dnslist.addAll(Arrays.asList(AppHelper.getDnsServerAddresses()));

		// remove duplicates
		LinkedHashSet<SocketAddress> dnsLinkedHashSet = new LinkedHashSet<>();
		// The set's add returns false for a repeat, so first-seen order is kept. That order is
		// system-property servers, then network servers, then the backup list.
		ArrayList<SocketAddress> dnsTempList = new ArrayList<>();
		for (SocketAddress s : dnslist) {
			if (dnsLinkedHashSet.add(s)) {
				dnsTempList.add(s);
			}
		}

		//Create new array and copy values from ArrayList using toArray() method
		SocketAddress dnsServers[] = dnsTempList.toArray(new SocketAddress[0]);

		{
			// build the query frame
			final DnsPacket.Builder questionBuilder = new DnsPacket.Builder();
			questionBuilder.opCode(DnsOpCode.QUERY);
			// The id is drawn from 0 to 32767, which fits a short without wrapping.
			questionBuilder.id((short) new SecureRandom().nextInt(Short.MAX_VALUE + 1));
			questionBuilder.rCode(DnsRCode.NO_ERROR);
			// Recursion is requested so a resolver can answer with the final record.
			questionBuilder.recursionDesired(true);
			questionBuilder.qdCount((short) questions.size());
			questionBuilder.questions(questions);

			final DnsPacket query = questionBuilder.build();

			final ArrayList<Maybe<DnsPacket>> dnsTasks = new ArrayList<>();

			for (final SocketAddress server : dnsServers) {
				final DnsQueryTask dnsQueryTask = new DnsQueryTask(this, server, query);
				// Each query is subscribed on the io scheduler, so the servers are asked in
				// parallel.
				dnsTasks.add(dnsQueryTask.subscribeOn(Schedulers.io()));
			}
			// the task finishes when any of the dns servers responds to the dns query
			Maybe.amb(dnsTasks).subscribeOn(Schedulers.io()).subscribe(new MaybeObserver<DnsPacket>() {
				@Override
				public void onSubscribe(Disposable d) {

				}

				@Override
				public void onSuccess(DnsPacket response) {
					String mdmServerAddress = null;
					// parse the response looking for the first SRV record found
					try {
						for (DnsResourceRecord answer : response.getHeader().getAnswers()) {
							// SRV data holds priority, weight and port as two-byte fields before
							// the target name, so more than six bytes are needed. Priority and
							// weight are not used, and the first record with a non-zero port wins.
							if (answer.getDataType() == DnsResourceRecordType.SRV && answer.getRData().length() > 6) {
								final byte[] hostname_data = answer.getRData().getRawData();
								final ByteBuffer b = ByteBuffer.allocate(2);
								b.order(ByteOrder.BIG_ENDIAN);
								b.put(hostname_data[4]);
								b.put(hostname_data[5]);
								// The port is read big-endian from bytes 4 and 5, so 0x01 0xBB
								// gives 443.
								final short port = b.getShort(0);
								// The target name is decoded from offset 6 to the end of the
								// record data.
								final DnsDomainName hostname = DnsDomainName.newInstance(hostname_data, 6, hostname_data.length - 6);
								if (port != 0) {
									mdmServerAddress = "https://" + hostname + ":" + port + "/v2/android/";
									break;
								}
							}
						}
					} catch (final IllegalRawDataException eClient) {
						// A malformed record maps to code 1, the same code used for no reply or a
						// failed query. A reply without a usable SRV record maps to code 2.
						observer.onError(new LicenseCheckException(1));
						return;
					}
					if (mdmServerAddress != null) {
						observer.onSuccess(mdmServerAddress);
					} else {
						observer.onError(new LicenseCheckException(2));
					}
				}

				@Override
				public void onComplete() {
					// An empty completion, such as a timeout that signals first, is reported as
					// code 1.
					observer.onError(new LicenseCheckException(1));
				}

				@Override
				public void onError(Throwable e) {
					observer.onError(new LicenseCheckException(1));
				}
			});
		}
	}

	public AtomicBoolean started;

	public String email;

	public EmailDnsLookup(String email) {
		// Rejecting malformed addresses here lets subscribeActual always split out a domain.
		if (!Patterns.EMAIL_ADDRESS.matcher(email).matches())
			throw new IllegalArgumentException("email " + email + " is not a valid one!");
		this.email = email;
		started = new AtomicBoolean(false);
	}

	/**
	 * Throwable whose integer code tells which failure ended the lookup, set by the observer in
	 * subscribeActual.
	 */
	public static class LicenseCheckException extends Throwable {
		public int code;

		public LicenseCheckException(int code) {
			this.code = code;
		}
	}
}
