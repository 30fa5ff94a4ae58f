/*
 * Rewrites a URL so that a host whose name starts with the heartbeat prefix is replaced by an IP
 * address found through an mDNS service lookup, and formats a network interface's hardware address
 * as colon-separated hex. replaceHostnameWithIP drives the chain: parseHostFromURL extracts the
 * host, parseAddress decides whether to resolve it, and resolveHeartbeatHostname builds the query
 * name for resolveHeartbeatAddress. Every method logs through WebService.logger, which must
 * already be set.
 */
package eu.evmenia.optima;

import android.util.Log;

import java.io.IOException;
import java.net.NetworkInterface;
import java.net.URI;
import java.util.Collections;
import java.util.List;

import net.posick.mDNS.Lookup;
import net.posick.mDNS.ServiceInstance;

import org.xbill.DNS.DClass;
import org.xbill.DNS.Type;

public class Utils {

	public static final String HEARTBEAT_HOSTNAME_PREFIX = "dhb-";
	public static final String HEARTBEAT_INFO_SERVICE_TYPE = "_device-info._tcp.local.";

	/**
	 * Matches the name case-insensitively, and a null name takes the first enumerated interface;
	 * the first match ends the search, so one without a hardware address gives "" instead of
	 * trying another. Any exception also yields "".
	 */
	public static String getMACAddress(String interfaceName) {
		WebService.logger.log("fetching MAC address", "UTILS");
		try {
			List<NetworkInterface> interfaces = Collections
					.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces) {
				if (interfaceName != null) {
					if (!intf.getName().equalsIgnoreCase(interfaceName))
						continue;
				}
				byte[] mac = intf.getHardwareAddress();
				if (mac == null)
					return "";
				StringBuilder buf = new StringBuilder();
				for (int i = 0; i < mac.length; i++) {
					buf.append(String.format("%02X:", mac[i]));
				}
				// Drops the trailing colon, e.g. bytes 0x0A,0x1B give "0A:1B:" and then "0A:1B".
				if (buf.length() > 0)
					buf.deleteCharAt(buf.length() - 1);
				return buf.toString();
			}
		} catch (Exception ex) {
			Log.d(Utils.class.getCanonicalName(),
					"failed reading MAC address: " + ex.getMessage());
		}
		return "";
	}

	private static String resolveHeartbeatAddress(String hostname,
			boolean tryAgain) {
		WebService.logger.log(
				"trying to resolve Heartbeat hostname: " + hostname, "UTILS");
		String ip = "";
		Lookup lookup = null;
		try {
			lookup = new Lookup(hostname, Type.ANY, DClass.IN);
			ServiceInstance[] services = lookup.lookupServices();
			if (services == null || services.length == 0) {
				WebService.logger.log("no services discovered", "UTILS");
			} else {
				WebService.logger.log("services discovered: " + services.length,
						"UTILS");
				// Only the first discovered service and its first address are used; with none, ip
				// stays empty.
				ServiceInstance service = services[0];
				if (service.getAddresses() != null)
					ip = service.getAddresses()[0].getHostAddress();
			}
		} catch (Exception e) {
			WebService.logger.log("error resolving Heartbeat hostname: "
					+ e.getMessage(), "UTILS");
			e.printStackTrace();
		} finally {
			// The lookup is closed whether or not resolution failed, and an error while closing is
			// ignored.
			if (lookup != null) {
				try {
					lookup.close();
				} catch (IOException e) {
				}
			}
		}
		WebService.logger.log("resolved Heartbeat address: " + ip, "UTILS");
		// An empty result triggers one more attempt with tryAgain false, so at most two lookups
		// run per call.
		if ((ip == null || ip.length() == 0) && tryAgain) {
			WebService.logger.log("failed resolving Heartbeat hostname", "UTILS");
			if (tryAgain) {
				WebService.logger.log("failed resolving Heartbeat hostname, " +
						"trying a 2nd time", "UTILS");
				ip = resolveHeartbeatAddress(hostname,false);
			}
		}
		return ip;
	}

	private static String resolveHeartbeatHostname(String hostname,
			String service) {
		// For example "dhb-box" becomes the query name "dhb-box._device-info._tcp.local.".
		return resolveHeartbeatAddress(hostname + "." + service, true);
	}

	private static String parseAddress(String address) {
		WebService.logger.log("analyzing address: " + address, "UTILS");
		String ip;
		if (address.startsWith(HEARTBEAT_HOSTNAME_PREFIX)) {
			WebService.logger.log(
					"local and Heartbeat hostname found: " + address, "UTILS");
			ip = resolveHeartbeatHostname(address,
					HEARTBEAT_INFO_SERVICE_TYPE);
			// When resolution gives nothing, the original host name is kept.
			if (ip == null || ip.length()==0)
				ip = address;
		} else {
			WebService.logger.log(
					"remote or normal VOIP IP/URL found: " + address, "UTILS");
			ip = address;
		}
		return ip;
	}

	private static String parseHostFromURL(String url) {
		String result = null;
		try {
			URI uri = new URI(url);
			result = uri.getHost();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Falls back to the text before the first colon when parsing throws or gives no host;
		// "dhb-box:5060" parses with "dhb-box" as scheme and no host, so the result is "dhb-box".
		if (url != null && (result == null || result.length() == 0)) {
			result = url.split(":")[0];
		}
		WebService.logger.log(
				"parsed host from URL " + url + ": " + result, "UTILS");
		return result;
	}

	/**
	 * Looks for a hostname and if found it is resolved to an IP.
	 */
	public static String replaceHostnameWithIP(String url) {
		String result = url;
		WebService.logger.log(
				"trying to replace hostname with IP in URL: " + url, "UTILS");
		String host = parseHostFromURL(url);
		if (host != null) {
			String resolvedHostname = parseAddress(host);
			// String.replace swaps every occurrence of the host text in the URL; a null host, from
			// a null url, leaves the result as given.
			result = url.replace(host, resolvedHostname);
		}
		WebService.logger.log("hostname with IP replaced in URL: " + result,
				"UTILS");
		return result;
	}
}
