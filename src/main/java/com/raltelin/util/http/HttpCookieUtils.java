/*
 * Parses Set-Cookie header values into cookie objects, keeps them, and builds the Cookie request
 * header for later requests. It also picks a character set for a response body from its
 * Content-Type and decodes the bytes. Set-Cookie text goes from parseSetCookieHeaderValue to
 * parseCompositeHeaderValue. That method splits the text at unquoted commas into atomic headers,
 * and each of those at semicolons into name/value params, using a character state machine that
 * shares one ParseStatus cursor. Each param group becomes a Cookie in
 * createCookieFromHeaderValueParams, and cookies whose domain or path do not fit the request are
 * dropped. A CookieSet holds the accepted cookies and, for each request, returns the unexpired
 * matching ones with the longest path first.
 */
package com.raltelin.util.http;

import com.raltelin.util.j2me.J2meComparator;
import com.raltelin.util.j2me.J2meLogger;
import com.raltelin.util.j2me.collections.J2meCollectionUtils;
import com.raltelin.util.j2me.collections.J2meHashMap;
import com.raltelin.util.j2me.collections.J2meHashSet;
import com.raltelin.util.j2me.collections.WlArrayList;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Provides static methods for extracting useful information from HTTP cookie 
 * headers.
 */
public final class HttpCookieUtils {

    /**
     * Charset returned by getCharacterEncodingToDecodeBody when the Content-Type names no charset
     * but its media type is known to be textual.
     */
    private static final String DEFAULT_CHAR_ENCODING = "UTF-8";

    /**
     * States of the per-parameter scanner in parseHeaderValueParam, in the order a well-formed
     * 'name = value;' passes through them: skip leading blanks, collect the name, skip blanks up
     * to '=', skip blanks before the value, choose token or quoted form, collect the value, then
     * discard text until ';' or ','. DONE ends the loop for one parameter.
     */
    private static final int PARSE_PARAM_STATE__BEFORE_NAME = 0;
    private static final int PARSE_PARAM_STATE__IN_NAME = 1;
    private static final int PARSE_PARAM_STATE__AFTER_NAME = 2;
    private static final int PARSE_PARAM_STATE__BEFORE_VALUE = 3;
    private static final int PARSE_PARAM_STATE__AT_VALUE_START = 4;
    private static final int PARSE_PARAM_STATE__IN_VALUE_TOKEN = 5;
    private static final int PARSE_PARAM_STATE__IN_VALUE_QUOTED = 6;
    private static final int PARSE_PARAM_STATE__AFTER_VALUE = 7;
    private static final int PARSE_PARAM_STATE__DONE = 8;

    /**
     * Holds no state and is shared by every CookieSet; it orders cookies so that longer paths come
     * first.
     */
    private static final J2meComparator COMPARATOR__COOKIE_PATH_LENGTH =
        new CookiePathLengthComparator();

    /**
     * Built once at class load; holds media types outside 'text/' that mediaTypeIsKnownToBeTextual
     * also treats as text.
     */
    private static final J2meHashSet KNOWN_TEXTUAL_MEDIA_TYPE_SET =
        HttpCookieUtils.createKnownTextualMediaTypeSet();

    /* HTTP "tspecials" characters: */
    private static final char TSPECIALS_CHARS[] = {
        '(', ')', '<', '>', '@', ',', ';', ':', '\\', '"', '/',
        '[', ']', '?', '=', '{', '}', ' ', 9/*horizontal tab*/
    };

    /* Use an array to quick-check input characters */
    private static final boolean[] IS_TOKEN_CHAR_MAP = createIsTokenCharMap();

    /**
     * Turns one Set-Cookie header value into the cookies the request may accept. Any null string
     * argument logs a warning and yields an empty array, so log must not be null. A cookie that
     * fails to build, or fails the domain and path tests in shouldRejectCookie, is left out while
     * the rest are kept. The result is never null.
     */
    public static Cookie[] parseSetCookieHeaderValue(
        J2meLogger log,
        String setCookieHeaderValue,
        String requestHost,
        String requestUrlPath) {

        if (requestHost == null ||
            requestUrlPath == null ||
            setCookieHeaderValue == null) {

            log.warn("Illegal arguments provided to cookie parser; ignoring.");
            return new Cookie[0];
        }

        HeaderValueParam[][] headerParams = 
            parseCompositeHeaderValue(setCookieHeaderValue,
                true /* isSetCookieHeader */);
        // The default cookie path is the request path up to, but not including, its last slash:
        // '/shop/cart/view' gives '/shop/cart', '/index' gives '', and a path with no slash is
        // used whole.
        int lastSlashIndex = requestUrlPath.lastIndexOf('/');
        String requestUrlDir;
        if (lastSlashIndex < 0) {
            requestUrlDir = requestUrlPath;
        } else {
            requestUrlDir = requestUrlPath.substring(0, lastSlashIndex);
        }

        WlArrayList cookieList = new WlArrayList(8);
        for (int i = 0; i < headerParams.length; ++i) {

            // Each cookie is built in its own try block, so an exception from one, such as a first
            // parameter with no '=', drops only that cookie and not the others in the header.
            try {
                Cookie cookie = 
                    createCookieFromHeaderValueParams(
                        log,
                        headerParams[i], 
                        requestHost, 
                        requestUrlDir);
                // Rejection is tested against the full request path, while the default path above
                // came from its directory, so a defaulted path always passes test 1.
                if (shouldRejectCookie(cookie, requestHost, requestUrlPath)) {
                    log.debug("Rejected cookie (" + cookie.getName() + ") from " +
                        "host/path (" +
                        requestHost + "/" + requestUrlPath + ").");
                } else {
                    cookieList.add(cookie);
                }
            } catch (Exception e) {
                /* Skip problem cookies */
            }
        }

        // Cookies keep the order in which they appeared in the header.
        return (Cookie[]) 
            cookieList.toArray(new Cookie[cookieList.getSize()]);
    }

    /**
     * Splits a header value into atomic headers at unquoted commas, each an array of name/value
     * params split at semicolons. Null or empty input gives an empty outer array. An atomic header
     * that yields no param, as between two adjacent commas, is left out. For 'a=1; b=2, c=3' the
     * result is {{a=1, b=2}, {c=3}}. With isSetCookieHeader set, the first comma inside an
     * 'expires' value is kept as part of that value instead of ending the header.
     */
    public static HeaderValueParam[][] parseCompositeHeaderValue(
        String compositeHeaderValue,
        boolean isSetCookieHeader) {

        if (compositeHeaderValue == null) {
            return new HeaderValueParam[0][];
        }

        WlArrayList atomicHeaderParamsList = new WlArrayList(4);
        // One cursor is shared by every nested call, so each parse step resumes where the previous
        // one stopped.
        ParseStatus status = new ParseStatus(compositeHeaderValue);

        // While characters remain, every call to parseAtomicHeader consumes at least one of them,
        // so this loop ends.
        while (!status.finishedParsingCompositeHeader()) {
            HttpCookieUtils.parseAtomicHeader(
                status,
                atomicHeaderParamsList,
                isSetCookieHeader);
        }

        return (HeaderValueParam[][]) 
            atomicHeaderParamsList.toArray(
                new HeaderValueParam[atomicHeaderParamsList.getSize()][]);
    }

    /**
     * Given an HTTP response's <code>Content-Type</code> header value, 
     * returns a value that is appropriate as the character set name to 
     * pass to the string constructor, for example, 
     * <code>new String(byte[] bytes, String charSetName)</code>
     * @param contentTypeHeaderValue an HTTP response's <code>Content-Type</code>
     * header value
     * @return the character set name to pass to the string constructor, or
     * <code>null</code> if none is specified and the media type is not known
     * to be textual
     */
    public static String getCharacterEncodingToDecodeBody(
        String contentTypeHeaderValue) {

        String returnVal = null;

        if (contentTypeHeaderValue != null) {
            String mediaType;
            // The media type is the trimmed text before the first ';': 'text/html; charset=utf-8'
            // gives 'text/html'.
            int paramSeparatorIndex = contentTypeHeaderValue.indexOf(';');
            if (paramSeparatorIndex < 0) {
                mediaType = contentTypeHeaderValue.trim();
            } else {
                mediaType = 
                    contentTypeHeaderValue.substring(
                        0, paramSeparatorIndex).trim();
            }

            // An explicit charset wins over the media-type default. 'application/xml;
            // charset=iso-8859-1' yields 'ISO-8859-1', 'text/plain' yields UTF-8, and 'image/png'
            // yields null. Media types are matched case-sensitively.
            returnVal = HttpCookieUtils.getSpecifiedCharset(contentTypeHeaderValue);
            if (returnVal == null &&
                HttpCookieUtils.mediaTypeIsKnownToBeTextual(mediaType)) {

                returnVal = HttpCookieUtils.DEFAULT_CHAR_ENCODING;
            }
        }

        return returnVal;
    }

    /**
     * Decodes response bytes into a String. Null bytes or a null encoding throw
     * IllegalArgumentException. Any non-empty content encoding makes decompressIfNecessary throw.
     * An encoding name the platform does not know is rethrown as a plain Exception that names it.
     */
    public static String decodeBody(
        byte[] bodyBytes,
        String characterEncoding,
        String contentEncodingIfAny) throws Exception {

        if (bodyBytes == null || characterEncoding == null) {
            throw new IllegalArgumentException();
        }

        bodyBytes = 
            HttpCookieUtils.decompressIfNecessary(
                bodyBytes, contentEncodingIfAny);

        try {
            return new String(bodyBytes, characterEncoding);
        } catch (UnsupportedEncodingException e) {
            throw new Exception(
                "Character encoding (\"" + characterEncoding +
                "\") is not recognized.");
        }
    }

    /**
     * Returns <code>true</code> if we determine this cookie should be
     * rejected because its path or domain does not fit the request.
     * @param cookie a cookie parsed from the host/path in question
     * @param requestHost a host suspected of sending this cookie
     * @param requestUrlPath a URL path suspected of sending this cookie
     * @return <code>true</code> if we determine this cookie should be
     * rejected; <code>false</code> otherwise.
     */
    private static boolean shouldRejectCookie(
        Cookie cookie, String requestHost, String requestUrlPath) {

        String domain = cookie.getDomain();
        if (/* Test (1): path must prefix the request path */
            !requestUrlPath.startsWith(cookie.getPath()) ||
            domain == null ||
            domain.length() <= 1 ||
            /* Test (2+3): domain must equal the host or start with a dot */
            (!domain.equals(requestHost) && domain.charAt(0) != '.') ||
            /* Test (4): domain must contain an embedded dot */
            domain.indexOf('.', 1) < 0 ||
            domain.indexOf('.', 1) >= domain.length() - 1 ||
            /* Test (5): host must domain-match without extra dots */
            !requestHost.endsWith(domain) ||
            requestHost.substring(
                0, requestHost.length() - domain.length()).indexOf('.') >= 0) {

            return true;
        }

        return false;
    }

    /**
     * An expiration of -1 marks a session cookie, which never expires by time. Any other cookie
     * counts as expired from its exact expiration millisecond onward.
     */
    private static boolean cookieHasExpired(Cookie cookie, long time) {
        long expirationTime = cookie.getExpirationTime();
        return expirationTime != -1 && time >= expirationTime;
    }

    /**
     * A cookie is sent only if it is unexpired at time, its domain matches the host per
     * hostMatchesDomain, and its path is a plain string prefix of the request path, as '/shop' is
     * of '/shop/cart'.
     */
    private static boolean cookieIsApplicable(
        Cookie cookie, String requestHost, String requestPath, long time) {

        return !cookieHasExpired(cookie, time) &&
            hostMatchesDomain(requestHost, cookie.getDomain()) &&
            requestPath.startsWith(cookie.getPath());
    }

    private static boolean hostMatchesDomain(String host, String domain) {
        if (host.equals(domain)) {
            return true;
        }
        if (domain.length() == 0 || !host.endsWith(domain)) {
            return false;
        }
        if (domain.charAt(0) == '.') {
            return true;
        }
        return host.charAt(host.length() - domain.length() - 1) == '.';
    }

    /**
     * Builds a Cookie from one atomic header's params: the first param is the cookie name and
     * value, and the rest are attributes. A missing domain or path falls back to the request host
     * or directory, and two flags record which were given so CookieSet can echo only those. The
     * expiration comes from 'expires' for version 0 and from 'max-age' for version 1. An
     * unparsable value or an unsupported version still yields a session cookie instead of failing.
     * Throws when there are no params or the first has no value.
     */
    private static Cookie createCookieFromHeaderValueParams(
        J2meLogger log,
        HeaderValueParam[] params, 
        String requestHost, 
        String requestUrlDir) throws Exception {

        if (params == null || params.length < 1) {
            String mesg =
                "Could not create cookie: no header value " +
                "parameters were spocified.";
            log.warn(mesg);
            throw new Exception(mesg);
        }

        String name = params[0].getName();
        String value = params[0].getValueIfAny();
        if (name == null) {
            throw new Exception("No cookie name was specified.");
        }
        // A first param without '=', such as 'Secure' alone, has a null value and aborts this
        // cookie; the caller skips it.
        if (value == null) {
            String mesg = "No cookie value was specified.";
            log.warn(mesg);
            throw new Exception(mesg);
        }

        // Attribute names are lower-cased so that 'Domain', 'DOMAIN' and 'domain' are all found by
        // the lookups below; values keep their case.
        J2meHashMap paramMap = new J2meHashMap();
        for (int i = 1; i < params.length; ++i) {
            paramMap.put(
                params[i].getName().toLowerCase(), 
                params[i].getValueIfAny());
        }

        String domainString =
            (String) paramMap.get("domain");
        boolean domainSpecifiedInSetCookie;
        if (domainString != null) {
            domainSpecifiedInSetCookie = true;
        } else {
            domainSpecifiedInSetCookie = false;
        }
        if (domainString == null) {
            domainString = requestHost;
        }

        String pathString =
            (String) paramMap.get("path");
        boolean pathSpecifiedInSetCookie;
        if (pathString != null) {
            pathSpecifiedInSetCookie = true;
        } else {
            pathSpecifiedInSetCookie = false;
        }
        if (pathString == null) {
            pathString = requestUrlDir;
        }

        // Secure and HttpOnly are flags: only the presence of the attribute name counts, whatever
        // value follows it.
        boolean requireSecurity =
            paramMap.containsKey("secure");

        boolean isHttpOnly =
            paramMap.containsKey("httponly");

        // The defaults are version 0 and -1, the session marker that cookieHasExpired treats as
        // never expiring.
        int version = 0;
        long expirationTime = -1 /* Session cookie */;

        String versionString = 
            (String) paramMap.get("version");
        // A version attribute other than exactly '1', such as '0' or '2', gives a version-0
        // session cookie and skips the expires and max-age parsing below.
        if (versionString != null) {
            /* We only understand version 1: */
            if (!"1".equals(versionString)) {
                log.warn(
                    "Unsupported cookie version (" +
                    versionString + ").");
                return new Cookie(
                    name,
                    value,
                    version, 
                    -1 /* Session cookie */, 
                    domainString, 
                    pathString,
                    requireSecurity,
                    isHttpOnly,
                    domainSpecifiedInSetCookie,
                    pathSpecifiedInSetCookie);
            }
            version = 1;
        }

        // Version 0 reads only 'expires' and version 1 only 'max-age'; the other attribute is
        // ignored.
        if (version == 0) {
            String expiresStr = (String) 
                paramMap.get("expires");
            if (expiresStr != null) {
                Date date;
                try {
                    // parseDate throws on a string too short for its fixed positions, on a
                    // non-numeric field or on an unknown month, and any of these falls back to a
                    // session cookie.
                    date = Cookie.DateFormatter.parseDate(expiresStr);
                } catch (Exception e) {
                    log.warn(
                        "Could not parse 'expires' parameter (" + expiresStr + ").");
                    return new Cookie(
                        name,
                        value,
                        version, 
                        -1 /* Session cookie */, 
                        domainString, 
                        pathString,
                        requireSecurity,
                        isHttpOnly,
                        domainSpecifiedInSetCookie,
                        pathSpecifiedInSetCookie);
                }
                expirationTime = date.getTime();
            } else {
                /* Session cookie */
                expirationTime = -1;
            }
        } else {
            /* Version 1: */
            String maxAgeStr = (String) 
                paramMap.get("max-age");
            if (maxAgeStr != null) {
                long maxAge;
                try {
                    maxAge = Long.parseLong(maxAgeStr);
                } catch (Exception e) {
                    log.warn(
                        "Could not parse 'max-age' (" + maxAgeStr + ").");
                    return new Cookie(
                        name,
                        value,
                        version, 
                        -1 /* Session cookie */, 
                        domainString, 
                        pathString,
                        requireSecurity,
                        isHttpOnly,
                        domainSpecifiedInSetCookie,
                        pathSpecifiedInSetCookie);
                }
                // Max-Age is in seconds from now, so '3600' gives the current time plus 3,600,000
                // ms. A non-numeric value has already fallen back to a session cookie above.
                expirationTime = System.currentTimeMillis() + (maxAge * 1000);
            }
        }

        return new Cookie(
            name, 
            value, 
            version, 
            expirationTime, 
            domainString, 
            pathString,
            requireSecurity,
            isHttpOnly,
            domainSpecifiedInSetCookie,
            pathSpecifiedInSetCookie);
    }

    /**
     * An atomic header is a single header field.
     * @param status the parse status of the composite header
     * @param atomicHeaderParamsList a list to which header values for the atomic header
     * are to be added
     * @param isSetCookieHeader <code>true</code> if the header is a
     * Set-Cookie header, in which case "expires" param values are parsed
     * more leniently, <code>false</code> otherwise.
     */
    private static void parseAtomicHeader(
        ParseStatus status, 
        WlArrayList atomicHeaderParamsList,
        boolean isSetCookieHeader) {

        // Params of this one atomic header; they are added to the outer list only if at least one
        // was parsed.
        WlArrayList paramList = new WlArrayList(4);

        // Clears the comma flag left by the previous atomic header, so this one is not ended
        // before it starts.
        status.beginParsingAtomicHeader();

        // Each call parses one param and stops at ';' or ','; a ',' also sets the flag that ends
        // this loop.
        while (!status.finishedParsingAtomicHeader()) {
            HttpCookieUtils.parseHeaderValueParam(
                status, 
                paramList,
                isSetCookieHeader);
        }

        if (paramList.getSize() > 0) {
            HeaderValueParam[] params =
                (HeaderValueParam[])
                paramList.toArray(new HeaderValueParam[paramList.getSize()]);
            atomicHeaderParamsList.add(params);
        }
    }

    /**
     * A header value parameter is a header value name/value pair of a 
     * single header value.  For example, "sid=30925" and "version=0"
     * are two examples of header value parameters in the header values 
     * "sid=30925; version=0" and "sid=30925; sid=20941".
     * @param status the parse status of the composite header
     * @param paramList a list to which header values for the atomic header
     * are to be added
     * @param isSetCookieHeader <code>true</code> if the header is a
     * Set-Cookie header, in which case "expires" param values are parsed
     * more leniently, <code>false</code> otherwise.
     */
    private static void parseHeaderValueParam(
        ParseStatus status, 
        WlArrayList paramList,
        boolean isSetCookieHeader) {

        // Scans one 'name[=value]' param with the shared cursor. When a character must be handled
        // by the next state, it is pushed back with unGetChar so that state reads it first. Trace
        // 'sid=30925; v=1': 's' is pushed back into IN_NAME, which collects 'sid'. '=' is pushed
        // back, then consumed in AFTER_NAME. '3' is pushed back twice before IN_VALUE_TOKEN
        // collects '30925'. ';' then ends the param with the cursor on the space.
        int state = PARSE_PARAM_STATE__BEFORE_NAME;
        boolean prevCharWasEscapeChar = false;
        // Set-Cookie only: true while collecting a value whose name is 'expires' in any case,
        // which enables the relaxed characters of isCharAllowedInSetCookieExpiresValue.
        boolean nameIsExpires = false;
        // Lets just one comma into an expires value, the one after the weekday; a second comma
        // ends the value and the atomic header as usual.
        boolean noCommaYetInSetCookieExpiresValue = true;
        StringBuffer nameBuf = null;
        StringBuffer valueBuf = null;

        for (char ch; 
            status.hasNextChar() && state != PARSE_PARAM_STATE__DONE;) {

            ch = status.nextChar();

            switch (state) {

                case PARSE_PARAM_STATE__BEFORE_NAME:
                    if (HttpCookieUtils.getIsSpaceOrTab(ch)) {
                        continue;
                    }
                    // A ',' before any name ends the atomic header with no param, as with an empty
                    // list item.
                    if (ch == ',') {
                        status.setFoundAtomicHeaderEnd();
                        state = PARSE_PARAM_STATE__DONE;
                        continue;
                    }
                    // Any other character starts a name and is pushed back so IN_NAME reads it. If
                    // it is not a token character the name stays empty and is still recorded, so a
                    // stray ';' yields a param named '' with a null value.
                    status.unGetChar();
                    nameBuf = new StringBuffer();
                    state = PARSE_PARAM_STATE__IN_NAME;
                    continue;

                case PARSE_PARAM_STATE__IN_NAME:
                    if (HttpCookieUtils.isNameChar(ch)) {
                        nameBuf.append(ch);
                        continue;
                    }
                    status.unGetChar();
                    state = PARSE_PARAM_STATE__AFTER_NAME;
                    continue;

                case PARSE_PARAM_STATE__AFTER_NAME:
                    if (HttpCookieUtils.getIsSpaceOrTab(ch)) {
                        continue;
                    }
                    if (ch == '=') {
                        state = PARSE_PARAM_STATE__BEFORE_VALUE;
                        continue;
                    }
                    // No '=' follows the name, so the param has no value and valueBuf stays null;
                    // AFTER_VALUE then consumes the pushed-back character.
                    status.unGetChar();
                    state = PARSE_PARAM_STATE__AFTER_VALUE;
                    continue;

                case PARSE_PARAM_STATE__BEFORE_VALUE:
                    if (HttpCookieUtils.getIsSpaceOrTab(ch)) {
                        continue;
                    }
                    status.unGetChar();
                    state = PARSE_PARAM_STATE__AT_VALUE_START;
                    continue;

                case PARSE_PARAM_STATE__AT_VALUE_START:

                    // Created before the value's form is known, so 'name=' with nothing usable
                    // after it gets an empty value rather than null.
                    valueBuf = new StringBuffer();

                    // The name is compared case-insensitively, so 'Expires' also enables the
                    // relaxed value rules.
                    if (isSetCookieHeader) {
                        nameIsExpires =
                            "expires".equals(
                                nameBuf.toString().toLowerCase());
                    }

                    if (HttpCookieUtils.isTokenChar(ch)) {
                        status.unGetChar();
                        state = PARSE_PARAM_STATE__IN_VALUE_TOKEN;
                        continue;
                    }
                    // The opening quote is consumed here and not stored; IN_VALUE_QUOTED consumes
                    // the closing one.
                    if (ch == '"') {
                        state = PARSE_PARAM_STATE__IN_VALUE_QUOTED;
                        continue;
                    }
                    status.unGetChar();
                    state = PARSE_PARAM_STATE__AFTER_VALUE;
                    continue;

                case PARSE_PARAM_STATE__IN_VALUE_TOKEN:
                    if (HttpCookieUtils.isTokenChar(ch)) {
                        valueBuf.append(ch);
                        continue;
                    }
                    // Outside the token set, a Set-Cookie expires value may still take ':', ' '
                    // and one ','. Any other character, or a second comma, ends the value and is
                    // read again by AFTER_VALUE.
                    if (isSetCookieHeader &&
                        nameIsExpires &&
                        (ch != ',' || noCommaYetInSetCookieExpiresValue) &&
                        HttpCookieUtils.isCharAllowedInSetCookieExpiresValue(ch)) {

                        if (ch == ',') {
                            noCommaYetInSetCookieExpiresValue = false;
                        }

                        valueBuf.append(ch);
                        continue;
                    }
                    status.unGetChar();
                    state = PARSE_PARAM_STATE__AFTER_VALUE;
                    continue;

                // Inside quotes every character is kept, including ';' and ','. A backslash is
                // dropped and the character after it is kept literally, so the quoted text a\"b
                // gives a"b. If the input ends inside the quotes, the value read so far is kept.
                case PARSE_PARAM_STATE__IN_VALUE_QUOTED:
                    if (prevCharWasEscapeChar) {
                        prevCharWasEscapeChar = false;
                        valueBuf.append(ch);
                        continue;
                    }
                    if (ch == '"') {
                        state = PARSE_PARAM_STATE__AFTER_VALUE;
                        continue;
                    }
                    if (ch == '\\') {
                        prevCharWasEscapeChar = true;
                        continue;
                    }
                    valueBuf.append(ch);
                    continue;

                // Text after the value up to ';' or ',' is discarded, for example anything after a
                // closing quote. A ',' also ends the atomic header, while a ';' ends only the
                // param.
                case PARSE_PARAM_STATE__AFTER_VALUE:
                    if (ch == ';') {
                        state = PARSE_PARAM_STATE__DONE;
                        continue;
                    }
                    if (ch == ',') {
                        status.setFoundAtomicHeaderEnd();
                        state = PARSE_PARAM_STATE__DONE;
                    }
                    continue;

                default:
                    continue;
            }
        }

        // nameBuf is non-null once any character other than a blank or a leading ',' was read, so
        // trailing blanks alone add no param.
        if (nameBuf != null) {
            /* We parsed at least one character with something non-null to 
             * set the name or value to, so we turn it into a parameter: */
            String name = nameBuf.toString();
            String value = (valueBuf == null) ? null : valueBuf.toString();

            HeaderValueParam param = new HeaderValueParam(name, value);
            paramList.add(param);
        }
    }

    private static boolean getIsSpaceOrTab(char ch) {
        return ch == ' ' || ch == '\t';
    }

    /**
     * Names follow the same token rule as unquoted values.
     */
    private static boolean isNameChar(char ch) {
        return HttpCookieUtils.isTokenChar(ch);
    }

    /**
     * The ch < 0x80 test keeps the index inside the 128-entry map, so every non-ASCII character is
     * rejected.
     */
    private static boolean isTokenChar(char ch) {
        return ch >= 0 && ch < 0x80 && HttpCookieUtils.IS_TOKEN_CHAR_MAP[ch];
    }

    private static boolean isCharAllowedInSetCookieExpiresValue(char ch) {
        /* Within a Set-Cookie "expires" value, parsing is relaxed so that
         * a date such as
         *
         *  expires=Tue, 31-Aug-2010 00:00:00 GMT
         *
         * is read as a single value rather than being split at the comma.
         */

        /* Accept only colon, comma, and space: */
        return 
            ch == ':' ||
            ch == ',' ||
            ch == ' ';
    }

    /**
     * Builds the lookup used by isTokenChar. It marks 32 through 126 true, then clears every
     * tspecials character, leaving the controls 0-31 and 127 false. So 'a', '-' and '.' are token
     * characters, while ';', '=' and space are not. It reads TSPECIALS_CHARS during static
     * initialization, so that array's declaration must stay above the field that calls this
     * method.
     */
    private static boolean[] createIsTokenCharMap() {

        /* Token grammar:
         *
         *   token          = 1*<any CHAR except CTLs or tspecials>
         *   CHAR           = <any US-ASCII character (octets 0 - 127)>
         *   CTL            = <any US-ASCII control character
         *                    (octets 0 - 31) and DEL (127)>
         *   tspecials      = "(" | ")" | "<" | ">" | "@"
         *                  | "," | ";" | ":" | "\" | <">
         *                  | "/" | "[" | "]" | "?" | "="
         *                  | "{" | "}" | SP | HT
         *   SP             = <US-ASCII SP, space (32)>
         *   HT             = <US-ASCII HT, horizontal-tab (9)>
         */

        boolean[] isTokenCharMap = new boolean[128];

        int i;
        for (i = 32; i < 127; ++i) {
            isTokenCharMap[i] = true;
        }

        for (i = 0; i < HttpCookieUtils.TSPECIALS_CHARS.length; ++i) {
            isTokenCharMap[HttpCookieUtils.TSPECIALS_CHARS[i]] = false;
        }

        return isTokenCharMap;
    }

    /**
     * Returns the charset, if one is specified in the "Content-Type" header 
     * value, or returns <code>null</code> if no charset is specified.
     * @param contentTypeString an HTTP 1.1 "Content-Type" header value
     * @return the charset, if one is specified in the "Content-Type" header 
     * value, or <code>null</code> if no charset is specified
     */
    private static String getSpecifiedCharset(String contentTypeString) {

        String returnVal = null;

        if (contentTypeString != null) {

            /* Parse out any parameters from media-type/charset, for example, 
             * text/html;param1=foo;param2=bar => param1=foo, param2=bar:
             */
            int paramSeparatorIndex = contentTypeString.indexOf(';');
            if (paramSeparatorIndex >= 0) {

                /* Parameter list was detected. */

                String remainingParams =
                    contentTypeString.substring(
                        paramSeparatorIndex + 1).trim();

                // Walks the parameters one at a time until a charset is found or none remain, and
                // the first charset parameter wins. For text/html; q=1; charset="utf-8", the
                // second pass finds the name 'charset' and the value "UTF-8". That value is
                // upper-cased before its quotes are stripped, giving UTF-8. A parameter with no
                // '=' is skipped.
                while (returnVal == null && remainingParams != null) {
                    String paramList = remainingParams;
                    remainingParams = null;

                    paramSeparatorIndex = paramList.indexOf(';');
                    if (paramSeparatorIndex >= 0) {
                        /* At least one more parameter was detected. */
                        remainingParams = paramList.substring(paramSeparatorIndex + 1);
                        paramList = paramList.substring(0, paramSeparatorIndex).trim();
                    }

                    int equalsIndex = paramList.indexOf('=');
                    if (equalsIndex >= 0) {
                        String parameterName =
                            paramList.substring(0, equalsIndex).trim().toLowerCase();
                        if ("charset".equals(
                            parameterName)) {

                            returnVal =
                                paramList.substring(equalsIndex + 1).trim().
                                toUpperCase();

                            if (returnVal.startsWith("\"") &&
                                returnVal.endsWith("\"")) {

                                /* Strip surrounding quotes: */
                                returnVal =
                                    returnVal.substring(1, returnVal.length() - 1);
                            }
                        }
                    }
                }
            }
        }

        return returnVal;
    }

    /**
     * Any non-empty content encoding throws; with none, the bytes are returned as they are.
     */
    private static byte[] decompressIfNecessary(
        byte[] bodyBytes,
        String contentEncodingIfAny) throws Exception {

        if (contentEncodingIfAny != null && contentEncodingIfAny.length() != 0) {
            /* Only the identity content-encoding (which requires no
             * decompressing) is supported:
             */
            throw new Exception(
                "Content encoding (\"" + contentEncodingIfAny +
                "\") is not recognized.");
        }

        return bodyBytes;
    }

    /**
     * Returns <code>true</code> if the specified media type is known to
     * be textual, <code>false</code> otherwise.
     * @param mediaType the media type to evaluate
     * @return <code>true</code> if the specified media type is known to
     * be textual, <code>false</code> otherwise
     */
    private static boolean mediaTypeIsKnownToBeTextual(String mediaType) {
        // The 'text/' prefix covers every text subtype, and the set adds the listed XML types. The
        // match is exact and case-sensitive, so parameters must already be stripped from
        // mediaType.
        return 
            mediaType.startsWith("text/") ||
            KNOWN_TEXTUAL_MEDIA_TYPE_SET.contains(mediaType);
    }

    private static J2meHashSet createKnownTextualMediaTypeSet() {
        J2meHashSet mediaTypeSet =
            J2meHashSet.create(
                new String[] {
                    "application/xml", 
                    "application/xhtml+xml"});

        return mediaTypeSet;
    }

    /**
     * Holds accepted cookies and answers which of them to send for a request. Cookies enter only
     * through setCookies and leave through setCookies or removeExpiredCookies.
     */
    public static final class CookieSet {

        private final WlArrayList cookieList = new WlArrayList(4);

        /**
         * Merges newly parsed cookies in two passes. First it removes each stored cookie whose
         * domain, path and name all equal, case-sensitively, those of a new one. Then it appends
         * every non-null new cookie. cookies must not be null but may contain null entries.
         */
        public void setCookies(Cookie[] cookies) {
            int setSize = this.cookieList.getSize();

            int i;
            // Walks backwards so that removing index i leaves the indices still to visit
            // unchanged.
            for (i = setSize - 1; i >= 0; --i) {
                Cookie cookieInSet = (Cookie) this.cookieList.get(i);
                for (int j = 0; j < cookies.length; ++j) {
                    Cookie cookie = cookies[j];
                    if (cookie != null &&
                        cookieInSet.getDomain().equals(cookie.getDomain()) &&
                        cookieInSet.getPath().equals(cookie.getPath()) &&
                        cookieInSet.getName().equals(cookie.getName())) {

                        this.cookieList.remove(i);
                        break;
                    }
                }
            }

            // Because removal ran first, a new cookie with expiration 0 deletes its stored match
            // without replacing it.
            for (i = 0; i < cookies.length; ++i) {
                Cookie cookieIfAny = cookies[i];
                /* A cookie with an expiration time of zero is treated as
                 * already expired and is not stored: */
                if (cookieIfAny != null && cookieIfAny.getExpirationTime() != 0) {
                    this.cookieList.add(cookieIfAny);
                }
            }
        }

        /**
         * Drops the cookies that cookieHasExpired reports at time; session cookies (-1) stay.
         * Walks backwards for the same index reason as setCookies.
         */
        public void removeExpiredCookies(long time) {
            int setSize = this.cookieList.getSize();
            for (int i = setSize - 1; i >= 0; --i) {
                Cookie cookie = (Cookie) this.cookieList.get(i);
                if (HttpCookieUtils.cookieHasExpired(cookie, time)) {
                    this.cookieList.remove(i);
                }
            }
        }

        /**
         * Returns a new array of the stored cookies applicable at time, longest path first, so
         * cookies for '/shop/cart' precede those for '/shop'. An empty set gives an empty array.
         */
        public Cookie[] getApplicableCookies(
            String requestHost, String requestPath, long time) {

            WlArrayList applicableCookieList = new WlArrayList(4);
            int setSize = this.cookieList.getSize();
            for (int i = 0; i < setSize; ++i) {
                Cookie cookie = (Cookie) this.cookieList.get(i);
                if (HttpCookieUtils.cookieIsApplicable(
                    cookie, requestHost, requestPath, time)) {

                    applicableCookieList.add(cookie);
                }
            }

            Cookie[] cookies =
                (Cookie[]) applicableCookieList.toArray(
                    new Cookie[applicableCookieList.getSize()]);

            J2meCollectionUtils.sort(cookies, COMPARATOR__COOKIE_PATH_LENGTH);
            
            return cookies;
        }

        /**
         * Builds a Cookie request header value, or returns null when nothing applies. If any
         * applicable cookie has version 1 or more, the value starts with '$Version=1', and each
         * cookie adds $Path and $Domain when those were given in Set-Cookie. Otherwise it is plain
         * name=value pairs. A version-1 cookie a=1 with given path '/x' plus a version-0 cookie
         * b=2 gives '$Version=1, a=1; $Path=/x, b=2'.
         */
        public String getCookieHeaderValue(
            String requestHost, String requestPath, long time) {

            Cookie[] cookies =
                this.getApplicableCookies(requestHost, requestPath, time);
            if (cookies == null || cookies.length == 0) {
                return null;
            }

            boolean useVersionOne = false;

            int i;
            for (i = 0; i < cookies.length; ++i) {
                if (cookies[i].getVersion() >= 1) {
                    useVersionOne = true;
                    break;
                }
            }

            StringBuffer strBuf = new StringBuffer();
            if (useVersionOne) {
                strBuf.append("$Version=1");
            }

            for (i = 0; i < cookies.length; ++i) {
                Cookie cookie = cookies[i];
                // The separator goes before every cookie after the first, and before the first as
                // well when '$Version=1' leads.
                if (useVersionOne || i > 0) {
                    strBuf.append(", ");
                }
                strBuf.append(cookie.getName());
                strBuf.append('=');
                strBuf.append(cookie.getValue());
                if (useVersionOne) {
                    if (cookie.getPathSpecifiedInSetCookie()) {
                        strBuf.append("; $Path=");
                        strBuf.append(cookie.getPath());
                    }
                    if (cookie.getDomainSpecifiedInSetCookie()) {
                        strBuf.append("; $Domain=");
                        strBuf.append(cookie.getDomain());
                    }
                }
            }

            return strBuf.toString();
        }

    }

    /**
     * Cursor over one header value, shared by the parsing methods. unGetChar steps back one
     * character and is only called right after nextChar, so the index never drops below zero.
     * foundAtomicHeaderEnd is set on an unquoted ',' and cleared by beginParsingAtomicHeader. The
     * composite parse ends only when the text runs out.
     */
    private static final class ParseStatus {
    
        public boolean foundAtomicHeaderEnd = false;
        public int nextCharIndex = 0;

        private final String headerValue;

        public ParseStatus(String headerValue) {
            this.headerValue = headerValue;
        }

        public boolean finishedParsingCompositeHeader() {
            return !this.hasNextChar();
        }

        public boolean finishedParsingAtomicHeader() {
            return 
                !this.hasNextChar() || 
                this.foundAtomicHeaderEnd;
        }

        public boolean hasNextChar() {
            return this.nextCharIndex < this.headerValue.length();
        }

        public char nextChar() {
            return this.headerValue.charAt(this.nextCharIndex++);
        }

        public void unGetChar() {
            --this.nextCharIndex;
        }

        public void setFoundAtomicHeaderEnd() {
            this.foundAtomicHeaderEnd = true;
        }

        public void beginParsingAtomicHeader() {
            this.foundAtomicHeaderEnd = false;
        }
    }

    /**
     * One parsed name[=value] pair. The name is required and may be empty; the value is null when
     * no '=' followed the name.
     */
    public static final class HeaderValueParam {

        private final String name;
        private final String valueIfAny;

        public HeaderValueParam(
            String name, String value) {

            if (name == null) {
                throw new IllegalArgumentException();
            }

            this.name = name;
            this.valueIfAny = value;
        }

        public String getName() {
            return this.name;
        }

        public String getValueIfAny() {
            return this.valueIfAny;
        }
    }

    /**
     * Immutable parsed cookie. expirationTime is milliseconds since the epoch, or -1 for a session
     * cookie. Name, value, domain and path must be non-null or the constructor throws
     * IllegalArgumentException. The domain and path flags tell whether each was given in
     * Set-Cookie or defaulted from the request.
     */
    public static final class Cookie {

        private final String name, value;
        private final int version;
        private final long expirationTime;
        private final String domain, path;
        private final boolean isSecure, isHttpOnly;
        private final boolean domainSpecifiedInSetCookie;
        private final boolean pathSpecifiedInSetCookie;

        public Cookie(
            String name,
            String value, 
            int version,
            long expirationTime, 
            String domain, 
            String path, 
            boolean secure,
            boolean isHttpOnly,
            boolean domainSpecifiedInSetCookie,
            boolean pathSpecifiedInSetCookie) {

            if (name == null || 
                value == null || 
                path == null || 
                domain == null) {

                throw new IllegalArgumentException();
            }

            this.name = name;
            this.value = value;
            this.version = version;
            this.expirationTime = expirationTime;
            this.domain = domain;
            this.path = path;
            this.isSecure = secure;
            this.isHttpOnly = isHttpOnly;
            this.domainSpecifiedInSetCookie = domainSpecifiedInSetCookie;
            this.pathSpecifiedInSetCookie = pathSpecifiedInSetCookie;
        }

        public String getDomain() {
            return this.domain;
        }

        public long getExpirationTime() {
            return this.expirationTime;
        }

        public String getName() {
            return this.name;
        }

        public String getPath() {
            return this.path;
        }

        public boolean getIsSecure() {
            return this.isSecure;
        }

        public boolean getIsHttpOnly() {
            return this.isHttpOnly;
        }

        public String getValue() {
            return this.value;
        }

        public int getVersion() {
            return this.version;
        }

        public boolean getDomainSpecifiedInSetCookie() {
            return this.domainSpecifiedInSetCookie;
        }

        public boolean getPathSpecifiedInSetCookie() {
            return this.pathSpecifiedInSetCookie;
        }

        /**
         * Renders the cookie as a Set-Cookie value. Domain appears only if it was given originally
         * and Path always appears. Expires appears only for a positive time, so a session cookie
         * (-1) has none, and the version is not written. Example: 'sid=1; Domain=.example.org;
         * Path=/; Secure'.
         */
        public String toSetCookieHeaderValue() {
            StringBuffer sb = new StringBuffer();

            sb.append(this.name).append('=').append(this.value).append("; ");

            if (this.domainSpecifiedInSetCookie) {
                sb.append("Domain").
                    append('=').append(this.domain).append("; ");
            }

            sb.append("Path").
                append('=').append(this.path);

            if (this.expirationTime > 0) {
                sb.append("; ").
                    append("Expires").
                    append('=').
                    append(
                        DateFormatter.formatDate(
                            new Date(this.expirationTime)));
            }
            if (this.isSecure) {
                sb.append("; ").append("Secure");
            }
            if (this.isHttpOnly) {
                sb.append("; ").append("HttpOnly");
            }

            return sb.toString();
        }

        /**
         * Debug text: expirations of 0 and -1 are shown as plain numbers, other times as formatted
         * dates.
         */
        public String toString() {
            String s = (this.expirationTime != 0 && this.expirationTime != -1) ?
                HttpCookieUtils.Cookie.DateFormatter.formatDate(
                    new Date(this.expirationTime)) :
                new StringBuffer().append(this.expirationTime).toString();

            return
                "name=[" + this.name + "] " +
                   "value=[" + this.value + "] " +
                   "version=[" + this.version + "] " +
                   "expirationTime=[" + s + "] " +
                   "domain=[" + this.domain + "] " +
                   "path=[" + this.path + "] " +
                   "secure=[" + this.isSecure + "]" +
                   " httponly=[" + this.isHttpOnly + "]";
        }

        /**
         * Converts between Date and the 'Wdy, DD-Mon-YYYY HH:MM:SS' cookie date form in GMT. Its
         * month and weekday names are not hard-coded. They are read at class load from
         * Date.toString, which prints three-letter English abbreviations such as 'Sun' and 'Jan'.
         */
        private static final class DateFormatter {

            /**
             * Maps an abbreviation such as 'Jan' to its Calendar month index; used by parseDate.
             */
            private static final J2meHashMap STR_TO_CAL_MONTH_MAP =
                new J2meHashMap();

            /**
             * The reverse of the map above; used by formatDate.
             */
            private static final J2meHashMap CAL_MONTH_TO_STR_MAP =
                new J2meHashMap();

            /**
             * Maps a Calendar DAY_OF_WEEK value to its abbreviation; used by formatDate.
             */
            private static final J2meHashMap CAL_DAY_OF_WEEK_TO_STR_MAP =
                new J2meHashMap();

            static {
                // Runs after the three map fields above are created, so their declarations must
                // stay before this block.
                DateFormatter.init(
                    DateFormatter.STR_TO_CAL_MONTH_MAP,
                    DateFormatter.CAL_MONTH_TO_STR_MAP,
                    DateFormatter.CAL_DAY_OF_WEEK_TO_STR_MAP);
            }

            /**
             * Formats in GMT as 'Wdy, DD-Mon-YYYY HH:MM:SS GMT', padding day and time fields to
             * two digits. parseDate reads this form back and ignores the ' GMT' suffix.
             */
            private static String formatDate(Date date) {
                Calendar cal =
                    Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                cal.setTime(date);

                String dayOfWeek =
                    (String) DateFormatter.CAL_DAY_OF_WEEK_TO_STR_MAP.get(
                        new Integer(cal.get(Calendar.DAY_OF_WEEK)));

                String mon =
                    (String) DateFormatter.CAL_MONTH_TO_STR_MAP.get(
                        new Integer(cal.get(Calendar.MONTH)));

                int day = cal.get(Calendar.DAY_OF_MONTH);
                int hr = cal.get(Calendar.HOUR_OF_DAY);
                int mi = cal.get(Calendar.MINUTE);
                int se = cal.get(Calendar.SECOND);
                int year = cal.get(Calendar.YEAR);

                return
                    dayOfWeek + ", " + 
                        pad2(day) + "-" + mon + "-" + year + " " +
                        pad2(hr) + ":" + pad2(mi) + ":" + pad2(se) + " " + 
                        "GMT";
            }

            /**
             * Pads to two digits: 5 gives '05', and 12 stays '12'.
             */
            private static String pad2(int n) {
                return n < 10 ? "0" + n : String.valueOf(n);
            }

            /**
             * Reads fields at fixed offsets, all as GMT: day 5-6, month 8-10, year 12-15, hour
             * 17-18, minute 20-21 and second 23-24. The weekday and anything after index 24 are
             * not read. A shorter string, a non-numeric field or a month text not among the map's
             * keys makes this throw a runtime exception.
             */
            private static Date parseDate(String dateStr) {
                Calendar cal =
                    Calendar.getInstance(TimeZone.getTimeZone("GMT"));

                /* Assume a string with fixed field positions that looks
                 * like this: 
                 *
                 *  Wdy, DD-Mon-YYYY HH:MM:SS
                 */
                String day = dateStr.substring(5, 7);
                String mon = dateStr.substring(8, 11);
                String year = dateStr.substring(12, 16);
                String hr = dateStr.substring(17, 19);
                String mi = dateStr.substring(20, 22);
                String se = dateStr.substring(23, 25);

                cal.set(Calendar.YEAR, Integer.parseInt(year));
                cal.set(
                    Calendar.MONTH, 
                    ((Integer) DateFormatter.STR_TO_CAL_MONTH_MAP.get(mon)).intValue());
                cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(day));
                cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hr));
                cal.set(Calendar.MINUTE, Integer.parseInt(mi));
                cal.set(Calendar.SECOND, Integer.parseInt(se));

                return cal.getTime();
            }

            /**
             * Fills both month maps from one Calendar in the default time zone. It then fills the
             * weekday map by stepping DAY_OF_MONTH across seven consecutive days of one fixed
             * month, pairing each with SUNDAY through SATURDAY in order. That pairing relies on
             * the first of those days falling on a Sunday. The Calendar and Date.toString use the
             * same default time zone, so the printed weekday belongs to the day that was set.
             */
            private static void init(
                J2meHashMap strToMonthMap,
                J2meHashMap monthToStrMap,
                J2meHashMap calDowToStrMap) { 

                Calendar cal = Calendar.getInstance();

                DateFormatter.init(
                    cal, Calendar.JANUARY, strToMonthMap, monthToStrMap);
                DateFormatter.init(
                    cal, Calendar.FEBRUARY, strToMonthMap, monthToStrMap);
                DateFormatter.init(
                    cal, Calendar.MARCH, strToMonthMap, monthToStrMap);
                DateFormatter.init(
                    cal, Calendar.APRIL, strToMonthMap, monthToStrMap);
                DateFormatter.init(
                    cal, Calendar.MAY, strToMonthMap, monthToStrMap);
                DateFormatter.init(
                    cal, Calendar.JUNE, strToMonthMap, monthToStrMap);
                DateFormatter.init(
                    cal, Calendar.JULY, strToMonthMap, monthToStrMap);
                DateFormatter.init(
                    cal, Calendar.AUGUST, strToMonthMap, monthToStrMap);
                DateFormatter.init(
                    cal, Calendar.SEPTEMBER, strToMonthMap, monthToStrMap);
                DateFormatter.init(
                    cal, Calendar.OCTOBER, strToMonthMap, monthToStrMap);
                DateFormatter.init(
                    cal, Calendar.NOVEMBER, strToMonthMap, monthToStrMap);
                DateFormatter.init(
                    cal, Calendar.DECEMBER, strToMonthMap, monthToStrMap);

                cal.set(Calendar.YEAR, 2012);
                cal.set(Calendar.MONTH, Calendar.JUNE);

                cal.set(Calendar.DAY_OF_MONTH, 17);
                calDowToStrMap.put(
                    new Integer(Calendar.SUNDAY),
                    DateFormatter.getDowString(cal));

                cal.set(Calendar.DAY_OF_MONTH, 18);
                calDowToStrMap.put(
                    new Integer(Calendar.MONDAY),
                    DateFormatter.getDowString(cal));

                cal.set(Calendar.DAY_OF_MONTH, 19);
                calDowToStrMap.put(
                    new Integer(Calendar.TUESDAY),
                    DateFormatter.getDowString(cal));

                cal.set(Calendar.DAY_OF_MONTH, 20);
                calDowToStrMap.put(
                    new Integer(Calendar.WEDNESDAY),
                    DateFormatter.getDowString(cal));

                cal.set(Calendar.DAY_OF_MONTH, 21);
                calDowToStrMap.put(
                    new Integer(Calendar.THURSDAY),
                    DateFormatter.getDowString(cal));

                cal.set(Calendar.DAY_OF_MONTH, 22);
                calDowToStrMap.put(
                    new Integer(Calendar.FRIDAY),
                    DateFormatter.getDowString(cal));

                cal.set(Calendar.DAY_OF_MONTH, 23);
                calDowToStrMap.put(
                    new Integer(Calendar.SATURDAY),
                    DateFormatter.getDowString(cal));
            }

            /**
             * Records one month both ways, for example Calendar.JANUARY (0) and 'Jan'.
             */
            private static void init(
                Calendar cal,
                int month,
                J2meHashMap strToMonthMap,
                J2meHashMap monthToStrMap) {

                Integer mon = new Integer(month);
                String monStr = DateFormatter.getMonthString(cal, month);
                strToMonthMap.put(monStr, mon); 
                monthToStrMap.put(mon, monStr);
            }

            /**
             * Day 1 is set so that a current day such as the 31st cannot roll the date into the
             * following month when the target month is shorter. The year stays the current one.
             * Date.toString begins 'Wdy Mon ', so characters 4-6 are the month.
             */
            private static String getMonthString(
                Calendar cal, int month) {

                cal.set(Calendar.DAY_OF_MONTH, 1);
                cal.set(Calendar.MONTH, month);
                return cal.getTime().toString().substring(4, 7);
            }

            /**
             * Characters 0-2 of Date.toString are the weekday abbreviation.
             */
            private static String getDowString(Calendar cal) {
                /* Day of week */
                return cal.getTime().toString().substring(0, 3);
            }
        }
    }

    /**
     * Orders cookies by path length, longest first: '/a/b' (4) comes before '/a' (2), and equal
     * lengths compare as 0.
     */
    private static final class CookiePathLengthComparator implements J2meComparator {

        private CookiePathLengthComparator() {}

        public int compare(Object o1, Object o2) {
            Cookie c1 = (Cookie) o1;
            Cookie c2 = (Cookie) o2;

            int pathLength1 = c1.getPath().length();
            int pathLength2 = c2.getPath().length();

            return pathLength1 == pathLength2 ? 0 :
                pathLength1 > pathLength2 ? -1 :
                1;
        }
    }
}
