package com.raltelin.up.ua.common.incoming;

import com.raltelin.up.ua.common.xml.parser.Document;

/**
 * Holds a menu definition's document and root node id without parsing it. The message keeps a
 * reference to the document, so the document must remain usable until dispatch.
 */
public final class MenuDefinitionMessage extends AbstractIncomingMessage {
	
	// // Private Data Members ///////////////////////////////////////////
	
	private final Document document;
	
	private final int menuDefinitionNodeId;
	
	// // Constructors ///////////////////////////////////////////
	
	/**
	 * Creates a new <code>MenuDefinitionMessage</code> from the given
	 * <code>document</code>, rooted at <code>menuDefNodeId</code>.
	 * <p>
	 * Note that this constructor does not parse the definition from the given
	 * <code>document</code>.
	 * 
	 * @throws IllegalArgumentException If <code>document</code> is
	 *   <code>null</code>, or if <code>menuDefNodeId</code> is less than zero.
	 */
	public MenuDefinitionMessage(final Document document, 
			final int menuDefNodeId, final long connectionSeqNum) {
		super(connectionSeqNum);
		// Rejects a null document and negative node ids, which makes getMenuDefinitionNodeId
		// always return a value of at least zero.
		if (document == null || menuDefNodeId < 0) {
			throw new IllegalArgumentException();
		}
		this.document = document;
		this.menuDefinitionNodeId = menuDefNodeId;
	}
	
	// // Public Method(s) ///////////////////////////////////////////
	
	/**
	 * ID of the root element of this menu definition.
	 * 
	 * @return an integer greater than or equal to zero.
	 */
	public final int getMenuDefinitionNodeId() {
		return menuDefinitionNodeId;
	}
	
	public final Document getDocument() {
		return document;
	}
	
	// From AbstractIncomingMessage ///////////////////////////////////////////
	
	public final String getTypeString() {
		return "MenuDef";
	}
	
	public final String getDebugString() {
		return new StringBuffer("MenuDef: nodeId=").append(
				menuDefinitionNodeId).toString();
	}
	
	public final void dispatch(final DispatchingContext context) {
		context.dispatchMenuDefinition(this);
	}
}
