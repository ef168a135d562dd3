/*
 * Keeps option defaults in a static table filled at class load, with TCP as the default network
 * protocol.
 */
package com.raltelin.up.ua.j2;

import java.util.Hashtable;

public abstract class J2meOptions
{
    protected static final Hashtable DEFAULTS = new Hashtable();
    
    public static final String [] NETWORK_PROTOCOL_OPTIONS = new String [] {
    	"HTTP" ,
    	"TCP" 
    };
    
    static
    {
    	DEFAULTS.put( "networkProtocol" , "TCP" );
    }
}
