/*
 * Collects query parameters for a base URL and renders them as one URL string. Parameters live in
 * a Hashtable, so adding a name again replaces its value. asString emits them in the table's
 * enumeration order, not in insertion order. Values are URL-encoded, but names and the base URL
 * are appended as given. Flags such as keepAlive, dap and connect are stored as the string "true"
 * and read back by comparing against it. A static helper masks one parameter's value inside an
 * already rendered URL string.
 */
package com.raltelin.up.ua.proxy.common;

import com.raltelin.util.net.UrlEncoderDecoder;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A base URL together with its query-string parameters.
 */
public final class UaProxyUrl {

    public static final String PARAM_KEEP_ALIVE = "keepAlive";
    public static final String PARAM_IS_DAP_MESSAGE = "dap";
    public static final String PARAM_IS_CONNECT_REQUEST = "connect";
    public static final String PARAM_GZIP_RESPONSE_BODY_FLAG = "gzip-body";

    private final String initUrl;
    /**
     * Hashtable rejects null keys and values, so addParameter with a null value throws
     * NullPointerException.
     */
    private final Hashtable params = new Hashtable(); //key is the param name, the value is the string value


    public UaProxyUrl(String initUrl)
    {
        this.initUrl = initUrl;
    }

    public String asString() {
        StringBuffer url = new StringBuffer(256);
        url.append(initUrl);

        // With no parameters the base URL is returned with no '?' added.
        if (params.size() > 0) {
            url.append('?');
            boolean firstParam = true;

            for (Enumeration paramNames = params.keys(); paramNames.hasMoreElements();) {
                if (!firstParam) {
                    url.append('&');
                } else {
                    firstParam = false;
                }

                String paramName  = (String) paramNames.nextElement();
                String paramValue = (String) params.get(paramName);
                // Only values are encoded; a name containing '&' or '=' would go into the URL
                // unchanged.
                String urlEncodedVal  = UrlEncoderDecoder.encode(paramValue);

                url.append(paramName).append('=').append(urlEncodedVal);
            }
        }
        return url.toString();
    }

    public void addParameter(String name, String value)
    {
        params.put(name, value);
    }

    /**
     * Stores the decimal string, e.g. 0 becomes "0".
     */
    public void addParameter(String name, int value)
    {
        addParameter(name, String.valueOf(value));
    }

    public void addBooleanParameter(String paramName)
    {
        addParameter(paramName, "true");
    }

    public String getParameter(String name)
    {
        return (String)params.get(name);
    }

    /**
     * Any value other than exactly "true", or a missing parameter, reads as false.
     */
    public boolean isEmptyCheckForMoreData()
    {
        return "true".equals(getParameter(PARAM_KEEP_ALIVE));
    }

    public boolean isConnectRequest()
    {
        return "true".equals(getParameter(PARAM_IS_CONNECT_REQUEST));
    }

    public boolean isDapMessage()
    {
        return "true".equals(getParameter(PARAM_IS_DAP_MESSAGE));
    }

    public void setIsEmptyCheckForMoreData()
    {
        addParameter(PARAM_KEEP_ALIVE, "true");
    }

    public void setIsDapMessage()
    {
        addParameter(PARAM_IS_DAP_MESSAGE, "true");
    }

    public void setIsConnectRequest()
    {
        addParameter(PARAM_IS_CONNECT_REQUEST, "true");
    }


    public static String getUrlWithObfuscatedParameter(
            String urlString, String param, String value)
    {
        // Works on the rendered URL, so the length to cut is that of the encoded value, not the
        // raw one.
        int encodedValueLength = UrlEncoderDecoder.encode(value).length();

        // First, need to find the param by name.
        int paramIndex = urlString.indexOf(new StringBuffer(param).append('=').toString());
        if (paramIndex != -1)
        {
            int valueStartIndex = paramIndex + param.length() + 1;
            // Assumes the encoded value follows "name=" directly. Example: "u?password=abc&x=1"
            // has "password=" at 2, so the value spans 11 to 14 and the result is
            // "u?password=*********&x=1".
            int valueEndIndex = valueStartIndex + encodedValueLength;

            String urlSubStringWithObfuscatedValue
                = new StringBuffer(urlString.substring(0, valueStartIndex))
                        .append("*********")
                        .toString();

            urlString = new StringBuffer(urlSubStringWithObfuscatedValue)
                        .append(urlString.substring(valueEndIndex, urlString.length()))
                        .toString();

        }
        return urlString;
    }
}
