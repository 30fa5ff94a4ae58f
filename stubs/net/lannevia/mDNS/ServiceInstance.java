// Stand-in for the lannevia mDNS library's ServiceInstance: one resolved service and its
// addresses.
package net.lannevia.mDNS;

import java.net.InetAddress;

public class ServiceInstance {

	private final InetAddress[] addresses;

	public ServiceInstance(InetAddress[] addresses) {
		this.addresses = addresses;
	}

	public InetAddress[] getAddresses() {
		return addresses;
	}
}
