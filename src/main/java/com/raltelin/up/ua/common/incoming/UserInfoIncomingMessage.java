/*
 * Carries the user's admin privilege level and a cloud-rights flag, which fromXml reads from the
 * XML attributes of one element. Dispatch hands the message to the context's user-info handler,
 * which reads both values through the getters.
 */
package com.raltelin.up.ua.common.incoming;

import com.raltelin.up.ua.UpsUaXmlNamespace;
import com.raltelin.up.ua.common.app.UaAdminPrivilegeLevel;
import com.raltelin.up.ua.common.xml.parser.Document;

/**
 * Incoming message that encapsulates the user's privileges.
 *
 */
public final class UserInfoIncomingMessage extends AbstractIncomingMessage {

	/**
	 * Both fields are final and set only in the constructor, so the message cannot change once
	 * built.
	 */
	private final UaAdminPrivilegeLevel adminStatus;
	private final boolean isEffectiveRightRaltelinCloud;
	
	public UserInfoIncomingMessage(
			final long connectionSeqNum,
			final UaAdminPrivilegeLevel adminStatus,
			final boolean isEffectiveRightRaltelinCloud) {
		
		super( connectionSeqNum );
		
		this.adminStatus = adminStatus;
		this.isEffectiveRightRaltelinCloud = isEffectiveRightRaltelinCloud;
	}
	
	public final String getTypeString() {
		return "userInfo";
	}
	
	public final String getDebugString() {
		// The debug text shows only the admin level, not the cloud flag.
		return new StringBuffer( "UserInfo: admin=" ).append( adminStatus ).toString();
	}
	
	public final void dispatch( DispatchingContext context ) throws Exception {
		context.dispatchUserInfoUpdated( this );
	}
	
	public static final IncomingMessage fromXml( final Document doc, final int elemId, final long connectionSeqNum ) {
		final String adminStatusString = doc.getAttributeValue( elemId, UpsUaXmlNamespace.INDEX_ATTR_USER_INFO_ADMIN_STATUS );
		final boolean isRaltelinCloud = doc.getBooleanAttrValue( elemId, UpsUaXmlNamespace.INDEX_ATTR_IS_EFFECTIVE_RIGHT_RALTELIN_CLOUD, true );
		// The raw attribute string goes to UaAdminPrivilegeLevel.fromString without any null or
		// value check here, so a missing or unknown status is handled by fromString.
		return new UserInfoIncomingMessage( connectionSeqNum, UaAdminPrivilegeLevel.fromString( adminStatusString ), isRaltelinCloud );
	}

	public final UaAdminPrivilegeLevel getAdminStatus() {
		return adminStatus;
	}
	
	public final boolean getIsEffectiveRightRaltelinCloud() {
		return isEffectiveRightRaltelinCloud;
	}

}
