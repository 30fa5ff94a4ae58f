// Stand-in for the KNX/web server the app talks to (not an Android class; runs on a plain JVM):
// - SOAP 1.1 endpoint POST /cgi-bin/dpadws (or a device's other path, such as its PHP end point):
//   method service-runonelement, operation SETVALUE keeps the payload per idobject and answers it;
//   any other method gets a SOAP Fault (HTTP 500);
// - the KNX discovery answer: a 10-byte request on 239.192.39.238:45170 gets a 16-byte reply on
//   the group whose bytes 8..11 hold the server's IPv4 address, lowest octet first;
// - a heartbeat name: instance dhb-NAME of type _device-info._tcp.local. over mDNS (JmDNS).
// Multicast goes out on the loopback interface only.
package standin;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;
import javax.jmdns.impl.ServiceInfoImpl;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class KnxServer implements Closeable {

	public static final String GROUP = "239.192.39.238";
	public static final int DISCOVERY_PORT = 45170;
	private static final long ANSWER_DELAY_MS = 200;
	public static final String HEARTBEAT_TYPE = "_device-info._tcp.local.";
	private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	private final InetAddress address;
	private final HttpServer http;
	private final Map<String, String> values = new ConcurrentHashMap<String, String>();
	private MulticastSocket discoverySocket;
	private Thread discoveryThread;
	private JmDNS jmdns;

	public KnxServer(InetAddress address, int port) throws IOException {
		this(address, port, "/cgi-bin/dpadws");
	}

	public KnxServer(InetAddress address, int port, String soapPath) throws IOException {
		this.address = address;
		http = HttpServer.create(new InetSocketAddress(address, port), 0);
		http.createContext(soapPath, this::handleSoap);
		http.start();
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public String getValue(String objectId) {
		return values.get(objectId);
	}

	private void handleSoap(HttpExchange exchange) throws IOException {
		String reply;
		int status = 200;
		try {
			if (!"POST".equals(exchange.getRequestMethod()))
				throw new IllegalArgumentException("POST only");
			Element root = DocumentBuilderFactory.newDefaultNSInstance().newDocumentBuilder()
					.parse(exchange.getRequestBody())
					.getDocumentElement();
			Element method = child(child(root, "Body"), null);
			if (method == null || !"service-runonelement".equals(method.getLocalName()))
				throw new IllegalArgumentException("unknown method "
						+ (method == null ? "" : method.getLocalName()));
			String objectId = text(method, "idobject");
			String payload = text(method, "payload");
			if ("SETVALUE".equals(text(method, "operation")) && objectId != null)
				values.put(objectId, payload == null ? "" : payload);
			String value = objectId == null ? null : values.get(objectId);
			reply = "<ns:service-runonelementResponse xmlns:ns=\"" + method.getNamespaceURI()
					+ "\"><return>" + escape(value == null ? "" : value)
					+ "</return></ns:service-runonelementResponse>";
		} catch (Exception e) {
			status = 500;
			reply = "<v:Fault><faultcode>v:Client</faultcode><faultstring>"
					+ escape(String.valueOf(e.getMessage())) + "</faultstring></v:Fault>";
		}
		byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><v:Envelope xmlns:v=\"" + ENV
				+ "\"><v:Body>" + reply + "</v:Body></v:Envelope>").getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	public synchronized void answerDiscovery() throws IOException {
		if (discoverySocket != null)
			return;
		final MulticastSocket socket = new MulticastSocket(DISCOVERY_PORT);
		NetworkInterface loopback = NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress());
		socket.setNetworkInterface(loopback);
		// A TTL of 0 on the loopback interface keeps the discovery traffic on this machine, so
		// only an app on the same host can find this server, whereas a device on a network must
		// answer across that network.
		socket.setTimeToLive(0);
		final InetAddress group = InetAddress.getByName(GROUP);
		socket.joinGroup(new InetSocketAddress(group, DISCOVERY_PORT), loopback);
		final byte[] answer = new byte[16];
		byte[] ip = (address instanceof Inet4Address ? address : InetAddress.getLoopbackAddress())
				.getAddress();
		for (int i = 0; i < 4; i++)
			answer[8 + i] = ip[3 - i];
		discoverySocket = socket;
		discoveryThread = new Thread(new Runnable() {
			public void run() {
				byte[] buffer = new byte[64];
				while (!socket.isClosed()) {
					try {
						DatagramPacket request = new DatagramPacket(buffer, buffer.length);
						socket.receive(request);
						if (request.getLength() == 10) {
							// a device answers after its own processing time, inside the 1 s the app collects
							Thread.sleep(ANSWER_DELAY_MS);
							socket.send(new DatagramPacket(answer, answer.length, group, DISCOVERY_PORT));
						}
					} catch (InterruptedException e) {
						return;
					} catch (IOException e) {
						// closed
					}
				}
			}
		}, "KnxServer-discovery");
		discoveryThread.setDaemon(true);
		discoveryThread.start();
	}

	public synchronized void publishHeartbeat(String name) throws IOException {
		if (jmdns == null)
			jmdns = JmDNS.create(address);
		ServiceInfo info = ServiceInfo.create(HEARTBEAT_TYPE, name, getPort(), "KNX server stand-in");
		jmdns.registerService(info);
		// queries are only answered once the name is probed and announced
		((ServiceInfoImpl) info).waitForAnnounced(10000);
	}

	public synchronized void close() {
		http.stop(0);
		if (discoverySocket != null) {
			discoverySocket.close();
			discoverySocket = null;
		}
		if (jmdns != null) {
			try {
				jmdns.unregisterAllServices();
				jmdns.close();
			} catch (IOException e) {
			}
			jmdns = null;
		}
	}

	private static Element child(Element parent, String localName) {
		if (parent == null)
			return null;
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (localName == null || localName.equals(n.getLocalName())))
				return (Element) n;
		}
		return null;
	}

	private static String text(Element parent, String localName) {
		Element e = child(parent, localName);
		return e == null ? null : e.getTextContent();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** Arguments: host:port [dhb-name]. Runs until killed. */
	public static void main(String[] args) {
		if (args.length < 1 || args[0].lastIndexOf(':') < 0) {
			System.err.println("usage: KnxServer host:port [dhb-name]");
			System.exit(2);
		}
		int colon = args[0].lastIndexOf(':');
		KnxServer server;
		try {
			server = new KnxServer(InetAddress.getByName(args[0].substring(0, colon)),
					Integer.parseInt(args[0].substring(colon + 1)));
			server.answerDiscovery();
			if (args.length > 1)
				server.publishHeartbeat(args[1]);
		} catch (IOException e) {
			System.err.println("KNX server stand-in: " + e);
			System.exit(1);
			return;
		}
		System.out.println("KNX server stand-in: SOAP on http://" + server.address.getHostAddress()
				+ ":" + server.getPort() + "/cgi-bin/dpadws, discovery on " + GROUP + ":"
				+ DISCOVERY_PORT + (args.length > 1 ? ", heartbeat " + args[1] + "." + HEARTBEAT_TYPE : ""));
		try {
			Thread.currentThread().join();
		} catch (InterruptedException e) {
			server.close();
		}
	}
}
