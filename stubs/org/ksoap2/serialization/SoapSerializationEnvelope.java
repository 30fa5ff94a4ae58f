// Stand-in for kSOAP2's SoapSerializationEnvelope: writes a SOAP 1.1 envelope around the
// request object and holds the value the reply carried.
package org.ksoap2.serialization;

public class SoapSerializationEnvelope {

	public static final int VER11 = 110;
	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	public final int version;
	private Object bodyOut;
	private Object response;

	public SoapSerializationEnvelope(int version) {
		this.version = version;
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}

	/**
	 * Gives back whatever HttpTransportSE stored, here the reply's text, whereas the kSOAP2
	 * envelope reads its parsed body and throws SoapFault when that body holds a fault.
	 */
	public Object getResponse() {
		return response;
	}

	public void setResponse(Object response) {
		this.response = response;
	}

	/** The request as an XML document. */
	public String toXml() {
		StringBuilder xml = new StringBuilder();
		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		xml.append("<v:Envelope xmlns:v=\"").append(ENV).append("\"><v:Header/><v:Body>");
		if (bodyOut instanceof SoapObject) {
			SoapObject method = (SoapObject) bodyOut;
			xml.append("<n0:").append(method.name).append(" xmlns:n0=\"")
					.append(escape(method.namespace)).append("\">");
			for (String[] property : method.properties) {
				xml.append('<').append(property[0]).append('>')
						.append(escape(property[1])).append("</").append(property[0]).append('>');
			}
			xml.append("</n0:").append(method.name).append('>');
		}
		xml.append("</v:Body></v:Envelope>");
		return xml.toString();
	}

	private static String escape(String text) {
		if (text == null)
			return "";
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;");
	}
}
