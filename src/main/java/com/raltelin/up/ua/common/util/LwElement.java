/*
 * Builds a small XML element tree in memory and serializes it. Attributes are stored as
 * preformatted name="value" strings in insertion order, and children as nested elements.
 * appendContent writes the start tag, each child recursively and the end tag into a buffer the
 * caller supplies. There is no text content, only attributes and children.
 */
package com.raltelin.up.ua.common.util;

import com.raltelin.util.j2me.collections.WlArrayList;

public class LwElement {

	private WlArrayList attributes;
	private WlArrayList children;
	private final String name;
	
	public LwElement( String tagName ) {
		name = tagName;
	}
	
	public void appendChild( LwElement child ) {
		if ( children == null ) {
			children = new WlArrayList( 3 );
		}
		children.add( child );
	}

	/**
	 * Only string values are escaped; boolean and long text holds no XML special characters.
	 */
	public void setAttribute( final String name, final String value ) {
		internalSetAttribute( name, value, true );
	}
	
	public void setAttribute( final String name, final boolean value ) {
		internalSetAttribute( name, String.valueOf( value ), false );
	}
	
	public void setAttribute( final String name, final long value ) {
		internalSetAttribute( name, String.valueOf( value ), false );
	}
	
	/**
	 * Each element gets an explicit end tag even with no children: element "a" with attribute x
	 * set to 1 gives <a x="1"></a>.
	 */
	public void appendContent( final StringBuffer content ) {
		content.append( "<" ).append( name );
		if ( attributes != null ) {
			final int numAttributes = attributes.getSize();
			for ( int i = 0; i < numAttributes; i++ ) {
				final String attribute = (String) attributes.get( i ); 
				content.append( " " ).append( attribute );
			}
		}
		content.append( ">" );
		if ( children != null ) {
			final int numChildren = children.getSize();
			for ( int i = 0; i < numChildren; i++ ) {
				final LwElement child = (LwElement) children.get( i ); 
				child.appendContent( content );
			}
		}
		content.append( "</" ).append( name ).append( ">" );
	}

	/**
	 * Attribute names are written as given, and setting the same name twice appends a second
	 * attribute instead of replacing the first.
	 */
	private final void internalSetAttribute( final String name, final String value, final boolean doEscape ) {
		if ( attributes == null ) {
			attributes = new WlArrayList( 6 );
		}
		final StringBuffer attribute = new StringBuffer( 64 );
		final String s = doEscape ? xmlEscape( value ) : value;
		attribute.append( name ).append( "=\"" ).append( s ).append( "\"" );
		attributes.add( attribute.toString() );
	}
	
	/**
	 * Escapes the five XML special characters, so "a<b" becomes "a&lt;b". A null argument throws.
	 */
	public static final String xmlEscape( String unescaped ) {
		// The 20 extra characters leave room for entity expansion before the buffer has to grow.
		final StringBuffer sb = new StringBuffer( unescaped.length() + 20 );
		for ( int i = 0; i < unescaped.length(); i++ ) {
			final char c = unescaped.charAt( i );
			switch ( c ) {
		      case '<': sb.append( "&lt;" ); break;
		      case '>': sb.append( "&gt;" ); break;
		      case '\"': sb.append( "&quot;" ); break;
		      case '&': sb.append( "&amp;" ); break;
		      case '\'': sb.append( "&apos;" ); break;
		      default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
}
