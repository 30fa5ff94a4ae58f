/*
 * Runs host name resolution and KNX discovery against local KnxServer instances. The first test
 * publishes a heartbeat name and checks that a URL using that name gets the server's IP, while an
 * unknown name comes back unchanged. The second test starts the discovery listener and checks that
 * the result is sorted and free of duplicates. It also reads the multicast request from the group
 * and checks the request's first bytes and trailing check value.
 */
package eu.evmenia.optima;

import static org.junit.Assert.*;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.KnxServer;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryAndHeartbeatTest {

	@Test
	public void heartbeatNameResolvesToTheServerAndAnUnknownOneStays() throws Exception {
		KnxServer knx = new KnxServer(InetAddress.getByName("10.77.0.2"), 0); // the server's side of the veth pair
		try {
			knx.publishHeartbeat("dhb-panel");
			assertEquals("http://10.77.0.2:8080/ikon/", Utils.replaceHostnameWithIP("http://dhb-panel:8080/ikon/"));
			// An unresolved name leaves the whole input unchanged, port included.
			assertEquals("dhb-absent:8080", Utils.replaceHostnameWithIP("dhb-absent:8080"));
		} finally {
			knx.close();
		}
	}

	@Test
	public void discoveryListsEachServerOnceInAddressOrderAndTheRequestCarriesTheCrc() throws Exception {
		List<KnxServer> servers = new ArrayList<KnxServer>();
		// Joining the group on its port lets the test read the discovery request off the network
		// as any server would.
		MulticastSocket group = new MulticastSocket(45170);
		group.joinGroup(InetAddress.getByName("239.192.39.238"));
		group.setSoTimeout(5000);
		try {
			// Two servers share one address and the list starts with the higher one, so the
			// expected two-entry result shows both de-duplication and ascending order.
			for (String address : new String[] { "127.0.0.10", "127.0.0.9", "127.0.0.10" }) {
				servers.add(new KnxServer(InetAddress.getByName(address), 0));
				servers.get(servers.size() - 1).answerDiscovery();
			}
			// as the settings screen does it: the listener sends the request, then the answers are collected
			Executors.newFixedThreadPool(5).execute(new OPTIMASettings.Listener());
			assertEquals(Arrays.asList("127.0.0.9", "127.0.0.10"), Arrays.asList(OPTIMASettings.discoverKnxDevices()));

			byte[] request = new byte[16];
			DatagramPacket packet = new DatagramPacket(request, request.length);
			// Datagrams of other lengths are skipped until a 10-byte one arrives; the 5000 ms
			// timeout ends the wait with SocketTimeoutException.
			do
				group.receive(packet);
			while (packet.getLength() != 10);
			assertEquals(0x99, request[0] & 0xFF);
			assertEquals(0x55, request[1]);
			assertEquals(0x088C, CRCcalc.getCRC(Arrays.copyOf(request, 10)));
			// Bytes 8 and 9, read big-endian, must equal what CRCcalc computes over the whole
			// 10-byte request.
			assertEquals(0x088C, (request[8] & 0xFF) << 8 | request[9] & 0xFF);
		} finally {
			group.close();
			for (KnxServer server : servers)
				server.close();
		}
	}
}
