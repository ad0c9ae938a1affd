package com.tm.v.d.router;

/**
 * url here is a host name or address with no scheme or port.
 */
public class UpnpRequests {

	public static String getStatusUrl(String url) {
		return "http://" + url + "/iad_status.stm";
	}	
	
	public static String getCommonLinkRequest(String url) {
		return buildSoapRequest(url);
	}
	
	public static int getUpnpPort() {
		return 49000;
	}
	
	// SOAP request for GetCommonLinkProperties
	private static String buildSoapRequest(String url) {
		String STUN = "/igdupnp/control/WANCommonIFC1";
		String SERVICE = "urn:schemas-upnp-org:service:WANCommonInterfaceConfig:1";
		String ACTION = "GetCommonLinkProperties";
		StringBuilder strBuilder = new StringBuilder();
		// Header lines end with CRLF, and a blank CRLF line separates them from the XML body, as
		// HTTP/1.1 requires.
		strBuilder.append("POST " + STUN + " HTTP/1.1\r\n");
		strBuilder.append("Host: " + url + ":" + getUpnpPort() + "\r\n");
		// The router closes the connection after replying, so the response ends at end of stream.
		strBuilder.append("Connection: close\r\n");
		strBuilder.append("Content-Length: 250\r\n");
		// The SOAPAction is the service type and the action name joined by "#".
		strBuilder.append("SOAPAction: " + SERVICE + "#" + ACTION + "\r\n");
		strBuilder.append("Content-Type: text/xml; charset=\"utf-8\"" + "\r\n");
		strBuilder.append("Accept: */*" + "\r\n");
		strBuilder.append("\r\n");
		strBuilder.append("<s:Envelope s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">");
		strBuilder.append("<s:Body>");
		strBuilder.append("<u:" + ACTION + " xmlns:u=\"" + SERVICE + "\"/>");
		strBuilder.append("</s:Body>");
		strBuilder.append("</s:Envelope>");
		strBuilder.append("\r\n");
		return strBuilder.toString();

	}
}
