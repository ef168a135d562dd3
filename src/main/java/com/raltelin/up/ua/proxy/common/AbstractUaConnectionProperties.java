/*
 * Holds the settings a client uses to reach the dispatcher and the proxy servlet, and turns them
 * into query URLs. The setters for the dispatcher URL, proxy URL, username, password and role turn
 * null into an empty string and notify registered listeners through firePropertiesChanged unless a
 * subclass has switched notification off. setDispatcherUrl also derives the proxy URL from the
 * dispatcher's scheme and host. computeDispatcherQueryUrlObj and computeProxyQueryUrl start a
 * UaProxyUrl from the matching base URL and add the same parameters. Because of that, uaId,
 * username, password and currentVersion must be set to non-null values first.
 */
package com.raltelin.up.ua.proxy.common;

import com.raltelin.util.j2me.collections.WlArrayList;

/**
 * Properties that determine how the client connects to the server.
 * Contains URLs, credentials and version parameters.
 */
public abstract class AbstractUaConnectionProperties {

    // URL-template related constants:

    private static final String PROXY_SERVLET_PATH = "/md/ua-proxy";
    private static final String DISPATCHER_CONTEXT_PATH = "/md/ua-dispatch";

    // params

    public static final String UA_ID = "agent";
    public static final String UA_VERSION = "version";

    public static final String USERNAME = "user";
    public static final String PASSWORD = "password";
    public static final String ROLE = "role";
    public static final String DISPATCHER_URL = "dispatcherUrl";

    public static final String CURRENT_REVISION = "currentRevision";
    public static final String CURRENT_VERSION = "currentVersion";
    public static final String MIN_SERVER_REVISION = "minServerRevision";

    // Note: if you add any new, query-string or form parameters, you will
    // need to add them in appendDispatcherUrlParams below.

    private boolean isNotificationEnabled;
    /**
     * Listeners are notified in the order they were added, and the same listener added twice is
     * notified twice.
     */
    private WlArrayList listenerList;
    /**
     * Fixed at construction; when true, getDispatcherUrl and getProxyUrl return the context paths
     * and ignore the stored URLs, which setters still update.
     */
    private final boolean useRelativeUrls;
    /**
     * Stays at the servlet path until setProxyUrl runs, either directly or through
     * setDispatcherUrl.
     */
    private String proxyUrl = PROXY_SERVLET_PATH;

    /**
     * Null until setDispatcherUrl is called, so an absolute-URL instance returns null from
     * getDispatcherUrl before then.
     */
    private String dispatcherUrl;

    private String username;
    private String password;
    /**
     * Role and uaVersion start with defaults, while uaId, username, password and currentVersion
     * start null and must be set before any query URL is built.
     */
    private String role = "default-role";
    private String uaId;
    private String uaVersion = "TCP-10";

    private int currentRevision;
    private String currentVersion;
    private int serverMinimumRevision;

    public static interface Listener {
        public void connectionPropertiesChanged();
        public void connectionPropertiesSaved();
    }

    public AbstractUaConnectionProperties(boolean useRelativeUrls) {
        this.useRelativeUrls = useRelativeUrls;

        // Initial capacity only; the list grows as listeners are added.
        listenerList = new WlArrayList(2);
        isNotificationEnabled = true;
    }

    public AbstractUaConnectionProperties() {
        this(false);
    }

    public final void addListener(Listener listener)
    {
        listenerList.add(listener);
    }

    public final int getCurrentRevision() {
        return currentRevision;
    }

    public final void setCurrentRevision(int currentRevision) {
        this.currentRevision = currentRevision;
    }

    public final String getCurrentVersion() {
        return currentVersion;
    }

    public final void setCurrentVersion(String currentVersion) {
        this.currentVersion = currentVersion;
    }

    public final String getDispatcherUrl() {
        // With useRelativeUrls the result is always "/md/ua-dispatch", whatever setDispatcherUrl
        // stored.
        return (useRelativeUrls ? DISPATCHER_CONTEXT_PATH : dispatcherUrl);
    }

    public final void setDispatcherUrl(String dispatcherUrl) {
        this.dispatcherUrl = (dispatcherUrl == null ? "" : dispatcherUrl);
        // Listeners get two change events here: this one fires before the proxy URL is recomputed,
        // and setProxyUrl fires a second one after it, so a listener reading getProxyUrl on the
        // first event still sees the old value.
        firePropertiesChanged();

        // Compute the proxy url automatically.
        setProxyUrl(computeProxyUrlFromDispatcherUrl());
    }

    public final String getPassword() {
        return password;
    }

    public final void setPassword(String password) {
        this.password = (password == null ? "" : password);
        firePropertiesChanged();
    }

    public final String getProxyUrl() {
        return (useRelativeUrls ? PROXY_SERVLET_PATH : proxyUrl);
    }

    public final void setProxyUrl(String proxyUrl) {
        this.proxyUrl = (proxyUrl == null ? "" : proxyUrl);
        firePropertiesChanged();
    }

    public final String getRole() {
        return role;
    }

    public final void setRole(String role) {
        this.role = (role == null ? "" : role);
        firePropertiesChanged();
    }

    public final int getServerMinimumRevision() {
        return serverMinimumRevision;
    }

    public final void setServerMinimumRevision(int serverMinimumRevision) {
        this.serverMinimumRevision = serverMinimumRevision;
    }

    public final String getUaId() {
        return uaId;
    }

    public final void setUaId(String uaId) {
        this.uaId = uaId;
    }

    public final String getUaVersion() {
        return uaVersion;
    }

    public final void setUaVersion(String uaVersion) {
        this.uaVersion = uaVersion;
    }

    public final String getUsername() {
        return username;
    }

    public final void setUsername(String username) {
        this.username = (username == null ? "" : username);
        firePropertiesChanged();
    }

    /**
     * True only for fields set to empty (a null argument counts, since the setters store it as
     * ""); a field never set is null and does not count as empty.
     */
    public final boolean getHasEmptyCredentials() {
        return "".equals(username) || "".equals(password);
    }

    /**
     * Same URL as computeDispatcherQueryUrlObj, rendered as a string, with every parameter value
     * URL-encoded.
     */
    public final String computeDispatcherQueryUrl() {
        UaProxyUrl url = computeDispatcherQueryUrlObj();
        return url.asString();
    }

    public final UaProxyUrl computeDispatcherQueryUrlObj() {
        UaProxyUrl url = new UaProxyUrl(getDispatcherUrl());
        appendDispatcherUrlParams(url);
        return url;
    }

    /**
     * Carries the same parameters as the dispatcher query, but starts from the proxy URL.
     */
    public final UaProxyUrl computeProxyQueryUrl() {
        UaProxyUrl url = new UaProxyUrl(getProxyUrl());
        appendDispatcherUrlParams(url);
        return url;
    }

    /**
     * Returns the URL with the current password value replaced by asterisks, or unchanged when no
     * password is set or it is empty.
     */
    public final String getUrlWithObfuscatedPassword(String urlString) {
        if (urlString == null)
        {
            urlString = null;
        }
        else if (password != null && password.length() != 0)
        {
            urlString = UaProxyUrl.getUrlWithObfuscatedParameter(urlString, AbstractUaConnectionProperties.PASSWORD, password);
        }
        return urlString;
    }

    public final static String getDefaultProxyUrlFor(String serverHost, boolean isHttps) {
        return (serverHost == null ? null :
                new StringBuffer("http").append(isHttps ? "s" : "").append("://")
                .append(serverHost).append("/wuup/uaproxy").toString());
    }

    public final static String getDefaultClientUpdateUrlFor(String serverHost) {
        return (serverHost == null ? null :
                new StringBuffer("http://").append(serverHost).append("/ua").toString());
    }

    public final static String getDefaultDispatcherUrlFor(String serverHost, boolean isHttps) {
        return (serverHost == null ? null :
                new StringBuffer("http").append(isHttps ? "s" : "")
                .append("://")
                .append(serverHost).append(DISPATCHER_CONTEXT_PATH).toString());
    }

    /**
     * Unlike firePropertiesChanged, this notifies listeners even while notification is disabled.
     */
    protected final void firePropertiesSaved()
    {
        for (int i = 0; i < listenerList.getSize(); i++) {
            Listener listener = (Listener)listenerList.get(i);
            listener.connectionPropertiesSaved();
        }
    }

    protected final void firePropertiesChanged()
    {
        // Subclasses can turn this off to apply several setters without sending an event for each
        // one.
        if (isNotificationEnabled)
        {
            for (int i = 0; i < listenerList.getSize(); i++) {
                Listener listener = (Listener)listenerList.get(i);
                listener.connectionPropertiesChanged();
            }
        }
    }

    protected final void setIsNotificationEnabled(boolean isEnabled)
    {
        this.isNotificationEnabled = isEnabled;
    }

    /**
     * Important: if you add any new fields that need to be translated into
     * a uaUrl form parameter (or query-string parameter), you must add them
     * in here!!
     */
    private final void appendDispatcherUrlParams(UaProxyUrl url) {
        // Checked up front so the URL gets no parameters at all on failure; the two revision ints
        // default to 0 and need no check.
        if (uaId == null || uaVersion == null || username == null ||
                password == null || role == null || currentVersion == null) {
            throw new RuntimeException("Invalid connection parameters.");
        }

        url.addParameter(AbstractUaConnectionProperties.UA_ID, getUaId());
        url.addParameter(AbstractUaConnectionProperties.UA_VERSION, getUaVersion());
        url.addParameter(AbstractUaConnectionProperties.USERNAME, getUsername());
        url.addParameter(AbstractUaConnectionProperties.PASSWORD, getPassword());
        url.addParameter(AbstractUaConnectionProperties.ROLE, getRole());
        // The int overload stores the revision as its decimal string.
        url.addParameter(AbstractUaConnectionProperties.CURRENT_REVISION, getCurrentRevision());
        url.addParameter(AbstractUaConnectionProperties.CURRENT_VERSION, getCurrentVersion());
        url.addParameter(AbstractUaConnectionProperties.MIN_SERVER_REVISION,
                getServerMinimumRevision());
    }

    private final String computeProxyUrlFromDispatcherUrl()
    {
        String udatedProxyUrl;

        // An empty dispatcher URL is returned as is, so setDispatcherUrl("") also sets the proxy
        // URL to "".
        if (dispatcherUrl == null || dispatcherUrl.length() == 0) {
            udatedProxyUrl = dispatcherUrl;
        } else {
            int protocolPos = dispatcherUrl.indexOf("://");
            // Without a scheme, or without a path after the host, the current proxy URL is kept
            // unchanged.
            if (protocolPos < 0) {
                udatedProxyUrl = proxyUrl;
            } else {
                int pathPos = dispatcherUrl.indexOf("/", protocolPos + 3);
                if (pathPos < 0) {
                    udatedProxyUrl = proxyUrl;
                } else {
                    udatedProxyUrl = new StringBuffer(
                            dispatcherUrl.substring(0, pathPos)).append(PROXY_SERVLET_PATH).toString();
                }
            }
        }
        return udatedProxyUrl;
    }
}
