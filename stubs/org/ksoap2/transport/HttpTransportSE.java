// Stand-in for kSOAP2's HttpTransportSE: POSTs the envelope to the URL as SOAP 1.1 over
// HttpURLConnection, and puts the first value of the reply's response element into the
// envelope. An HTTP error or a SOAP Fault throws IOException.
package org.ksoap2.transport;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class HttpTransportSE {

	private final String url;
	/**
	 * Ignored in this stub; in kSOAP2, setting it keeps the request and reply text in requestDump
	 * and responseDump.
	 */
	public boolean debug;

	public HttpTransportSE(String url) {
		this.url = url;
	}

	public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException {
		byte[] request = envelope.toXml().getBytes("UTF-8");
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(20000);
			connection.setReadTimeout(20000);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("SOAPAction", soapAction);
			connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
			connection.setFixedLengthStreamingMode(request.length);
			OutputStream out = connection.getOutputStream();
			out.write(request);
			out.close();
			int status = connection.getResponseCode();
			InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
			byte[] reply = in == null ? new byte[0] : in.readAllBytes();
			Element body = null;
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setNamespaceAware(true);
				Element root = factory.newDocumentBuilder()
						.parse(new ByteArrayInputStream(reply)).getDocumentElement();
				body = firstElement(root, "Body");
			} catch (Exception e) {
				if (status < 400)
					throw new IOException("unreadable SOAP reply: " + e.getMessage(), e);
			}
			Element result = body == null ? null : firstElement(body, null);
			if (result != null && "Fault".equals(result.getLocalName())) {
				Element faultString = firstElement(result, "faultstring");
				// kSOAP2 throws a SoapFault, an IOException subclass that carries the fault's
				// parts; this stub throws a plain IOException with only the faultstring text.
				throw new IOException("SOAP Fault: "
						+ (faultString == null ? "" : faultString.getTextContent()));
			}
			if (status >= 400 || result == null)
				throw new IOException("HTTP " + status + " from " + url);
			Element value = firstElement(result, null);
			envelope.setResponse(value == null ? result.getTextContent() : value.getTextContent());
		} finally {
			connection.disconnect();
		}
	}

	/** The first child element with the given local name, or the first child element at all. */
	private static Element firstElement(Element parent, String localName) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (localName == null || localName.equals(n.getLocalName())))
				return (Element) n;
		}
		return null;
	}
}
