package com.raltelin.up.ua.common.net;

import com.raltelin.up.ua.UpsUaXmlNamespace;
import com.raltelin.up.ua.common.xml.parser.Document;
import com.raltelin.up.ua.common.xml.parser.XmlConstants;
import com.raltelin.up.ua.proxy.common.UaProxyResponse;

/**
 * A response of the HTTP proxy: either a DAP message, or a "proxyEnvelope" holding a
 * "proxyResponse" whose text is the response type (connected, disconnected, keepAlive) and whose
 * "responseData" attribute may carry data (for a disconnection, the encoded ConnectionResult).
 */
public final class ParsedUaProxyResponse {

	private final String responseTypeIfNotDap;
	private final String responseDataIfAny;
	private final Document dapDocumentIfAny;

	private ParsedUaProxyResponse(String responseTypeIfNotDap, String responseDataIfAny,
			Document dapDocumentIfAny) {
		this.responseTypeIfNotDap = responseTypeIfNotDap;
		this.responseDataIfAny = responseDataIfAny;
		this.dapDocumentIfAny = dapDocumentIfAny;
	}

	/**
	 * @throws Exception if the envelope does not hold a proxy response.
	 */
	public static ParsedUaProxyResponse parse(Document document) throws Exception {
		final int rootId = document.getDocumentElement();
		if (document.getNodeNameIndex(rootId) != UpsUaXmlNamespace.NNI_PROXY_RESPONSE_ENVELOPE) {
			return new ParsedUaProxyResponse(null, null, document);
		}

		final int responseId = document.getFirstChildElement(rootId);
		if (responseId == XmlConstants.NULL_NODE_ID
				|| document.getNodeNameIndex(responseId) != UpsUaXmlNamespace.NNI_PROXY_RESPONSE) {
			throw new Exception("Proxy envelope without proxy response.");
		}
		final int textId = document.getFirstChild(responseId);
		final String responseType = (textId == XmlConstants.NULL_NODE_ID || document.isElement(textId)) ? ""
				: document.getTextValue(textId).trim();
		return new ParsedUaProxyResponse(responseType,
				document.getAttributeValue(responseId, UpsUaXmlNamespace.IA_PROXY_RESPONSE_DATA), null);
	}

	public boolean isDapMessage() {
		return dapDocumentIfAny != null;
	}

	public boolean isDisconnection() {
		return UaProxyResponse.DISCONNECTED_STR.equals(responseTypeIfNotDap);
	}

	/**
	 * @return the response data of a proxy response, or null if none.
	 */
	public String getResponseData() {
		return responseDataIfAny;
	}

	public Document getDapDocumentIfAny() {
		return dapDocumentIfAny;
	}

	public String toString() {
		return isDapMessage() ? UaProxyResponse.RESPONSE_TYPE__DAP : responseTypeIfNotDap;
	}
}
