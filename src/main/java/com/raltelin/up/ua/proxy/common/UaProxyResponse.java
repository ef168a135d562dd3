/*
 * Wraps the text a proxy sends back to the client. create puts a type word inside a proxyResponse
 * element, optionally with an escaped responseData attribute, and wraps that in a proxyEnvelope
 * element. createDap instead keeps a DAP message string exactly as given. CONNECTED, DISCONNECTED
 * and NO_RESPONSE_DATA are prebuilt instances without response data.
 */
package com.raltelin.up.ua.proxy.common;

public final class UaProxyResponse {

    public static final String RESPONSE_TYPE__DAP = "DAP message";

    /**
     * Safe to build at class initialization even though the tag names are declared below, because
     * those String constants are compile-time constants and are inlined.
     */
    public static final UaProxyResponse CONNECTED = create("connected");
    public static final UaProxyResponse DISCONNECTED = create("disconnected");
    public static final UaProxyResponse NO_RESPONSE_DATA = create("keepAlive");

    /*
     * XML names for UA-Proxy tags and attributes.
     */
    private static final String PROXY_RESPONSE_ENVELOPE_TAG = "proxyEnvelope";
    private static final String PROXY_RESPONSE_TAG = "proxyResponse";
    public static final String RESPONSE_DATA = "responseData";

    // static constants for proxy response type
    public static final String CONNECTED_STR = "connected";
    public static final String DISCONNECTED_STR = "disconnected";
    public static final String KEEP_ALIVE_STR = "keepAlive";

    private final String responseXmlString;

    public UaProxyResponse(String responseXmlString) {
        this.responseXmlString = responseXmlString;
    }

    public String getResponseXmlString() {
        return responseXmlString;
    }


    public static final UaProxyResponse create(String resultType, String responseData) {
        return new UaProxyResponse(makeXmlMessage(resultType, responseData));
    }

    public static final UaProxyResponse create(String resultType) {
        return new UaProxyResponse(makeXmlMessage(resultType, null));
    }

    /**
     * Carries the reason as the escaped responseData attribute of a "disconnected" response.
     */
    public static UaProxyResponse createDisconnected(String reason) {
        return create(DISCONNECTED_STR, reason);
    }

    public static final UaProxyResponse createDap(String dap) {
        return new UaProxyResponse(dap);
    }

    private static final String makeXmlMessage(String responseType, String responseData) {
        // Example: create("disconnected", "a<b") gives <proxyEnvelope><proxyResponse responseData=
        // "a&lt;b" >disconnected</proxyResponse></proxyEnvelope>; the type word itself is not
        // escaped.
        String s = (responseData == null) ? "" :
            new StringBuffer(" ").append(RESPONSE_DATA)
            .append("= \"").append(escapeXmlAttribute(responseData)).append("\" ").toString();

        String responseTag = new StringBuffer().append('<').append(PROXY_RESPONSE_TAG)
            .append(s).append(">").append(responseType)
            .append("</").append(PROXY_RESPONSE_TAG).append('>').toString();

        return putInEnvelope(responseTag);
    }

    // Escapes characters that would break out of a double-quoted XML attribute value.
    private static final String escapeXmlAttribute(String value) {
        // Single quotes are left alone, which is enough because the attribute is always written in
        // double quotes.
        StringBuffer escaped = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': escaped.append("&amp;"); break;
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '"': escaped.append("&quot;"); break;
                default: escaped.append(c); break;
            }
        }
        return escaped.toString();
    }

    private static final String putInEnvelope(String xmlBody) {
        return new StringBuffer().append('<').append(PROXY_RESPONSE_ENVELOPE_TAG).append('>')
                    .append(xmlBody).append("</").append(PROXY_RESPONSE_ENVELOPE_TAG)
                    .append(">").toString();
    }
}
