// Stand-in for the lannevia mDNS library's Lookup, handing on to JmDNS: a name such as
// dhb-NAME._device-info._tcp.local. is the instance dhb-NAME of the service type
// _device-info._tcp.local., resolved with a bounded wait. The record type and class are those of
// an address lookup (ANY, IN) and are not needed by JmDNS.
package net.lannevia.mDNS;

import java.io.IOException;
import java.net.InetAddress;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public class Lookup {

	private static final long TIMEOUT_MS = 2000;

	private final String instance;
	private final String type;
	private JmDNS jmdns;

	public Lookup(String name, int type, int dclass) {
		int dot = name.indexOf('.');
		this.instance = dot < 0 ? name : name.substring(0, dot);
		this.type = dot < 0 ? "" : name.substring(dot + 1);
	}

	public ServiceInstance[] lookupServices() throws IOException {
		if (jmdns == null)
			jmdns = JmDNS.create(InetAddress.getLoopbackAddress());
		ServiceInfo info = jmdns.getServiceInfo(type, instance, TIMEOUT_MS);
		if (info == null || info.getInetAddresses().length == 0)
			return new ServiceInstance[0];
		return new ServiceInstance[] { new ServiceInstance(info.getInetAddresses()) };
	}

	public void close() {
		if (jmdns != null) {
			try {
				jmdns.close();
			} catch (IOException e) {
			}
			jmdns = null;
		}
	}
}
