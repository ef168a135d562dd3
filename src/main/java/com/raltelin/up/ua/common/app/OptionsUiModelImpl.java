/*
 * Edits connection settings as a working copy. The constructor copies values out of
 * ConnectionProperties, and the setters change only this copy. commit writes them back and saves
 * them when asked, and it always commits the Options object. Choosing a server profile or another
 * server name also recomputes the dispatcher URL, so the order of setter calls matters.
 */
package com.raltelin.up.ua.common.app;

import com.raltelin.up.ua.common.outgoing.ConnectionProperties;
import com.raltelin.up.ua.common.platform.Options;
import com.raltelin.up.ua.common.progress.UserSynchronousOperationSet;
import com.raltelin.up.ua.proxy.common.AbstractUaConnectionProperties;

/**
 * The WoXS UA client options screen model.
 */
public final class OptionsUiModelImpl {

    private final ConnectionProperties connectionProperties;

    private final Options options;

    private final UserSynchronousOperationSet syncOpSet;

    private String username, password, dispatcherUrl, proxyUrl, serverProfileKey, otherServerName;

    private boolean useSsl;

    /**
     * Constructor.
     */
    public OptionsUiModelImpl(final ConnectionProperties connectionProperties, final Options options,
                              final UserSynchronousOperationSet syncOpSet, final boolean resetCredentials)
    {
        // All three collaborators are required; any null throws IllegalArgumentException.
        if( connectionProperties == null || options == null || syncOpSet == null )
        {
            throw new IllegalArgumentException();
        }
        this.connectionProperties = connectionProperties;
        this.options = options;
        this.syncOpSet = syncOpSet;
        // With resetCredentials the username and password start empty, so a later commit of the
        // connection properties writes empty credentials.
        this.username = resetCredentials ? "" : connectionProperties.getUsername();
        this.password = resetCredentials ? "" : connectionProperties.getPassword();
        this.dispatcherUrl = connectionProperties.getDispatcherUrl();
        this.proxyUrl = connectionProperties.getProxyUrl();
        this.serverProfileKey = connectionProperties.getServerProfileKey();
        this.otherServerName = connectionProperties.getOtherServerName();
        this.useSsl = connectionProperties.getIsUseSsl();
    }

    public Options getOptions()
    {
        return options;
    }

    public String getDispatcherUrl()
    {
        return this.dispatcherUrl;
    }

    public void commit( final boolean commitConnectionProps )
    {
        // When commitConnectionProps is false, only the options are committed and every connection
        // edit stays in this object.
        if( commitConnectionProps )
        {
            this.connectionProperties.setUsername( getUsername() );
            this.connectionProperties.setPassword( getPassword() );
            this.connectionProperties.setDispatcherUrl( getDispatcherUrl() );
            this.connectionProperties.setServerProfileKey( this.serverProfileKey );
            this.connectionProperties.setOtherServerName( this.otherServerName );
            this.connectionProperties.setUseSsl( this.useSsl );
            // saveToStore runs after all six fields are set, so the save sees the complete set of
            // edited values.
            this.connectionProperties.saveToStore();
        }
        this.options.commit();
    }

    public String getOtherServerName()
    {
        return this.otherServerName;
    }

    public void setOtherServerName( final String serverName )
    {
        this.otherServerName = serverName;
        // The URL is derived from the new name and the current useSsl, so setUseSsl must come
        // first. A later SSL change does not recompute the URL, and a later setDispatcherUrl
        // overrides it.
        setDispatcherUrl( AbstractUaConnectionProperties.getDefaultDispatcherUrlFor( serverName, this.useSsl ) );
    }

    public void setServerProfileKey( final String serverProfileKey )
    {
        this.serverProfileKey = serverProfileKey;
        // The profile's default dispatcher URL replaces any URL entered earlier; the key is passed
        // to ServerProfile.getServerProfile unchanged.
        setDispatcherUrl( ServerProfile.getServerProfile( serverProfileKey ).getDefaultDispatcherUrl() );
    }

    public String getServerProfileKey()
    {
        return serverProfileKey;
    }

    public void setDispatcherUrl( final String dispatcherUrl )
    {
        this.dispatcherUrl = dispatcherUrl;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword( final String password )
    {
        this.password = password;
    }

    public String getUsername()
    {
        return username;
    }

    public void setUsername( final String username )
    {
        this.username = username;
    }

    public UserSynchronousOperationSet getSyncOpSet()
    {
        return syncOpSet;
    }

    public String getProxyUrl()
    {
        return proxyUrl;
    }

    public void setProxyUrl( final String proxyUrl )
    {
        this.proxyUrl = proxyUrl;
    }

    public boolean isUseSsl()
    {
        return useSsl;
    }

    public void setUseSsl( final boolean useSsl )
    {
        this.useSsl = useSsl;
    }

    public String getDeviceId()
    {
        // The device id comes straight from the connection properties, not from this working copy.
        return connectionProperties.getUaId();
    }

    public boolean getHasEmptyCredentials() {
        // Reflects the credentials held in the connection properties, not unsaved edits to the
        // username or password.
        return this.connectionProperties.getHasEmptyCredentials();
    }

}
