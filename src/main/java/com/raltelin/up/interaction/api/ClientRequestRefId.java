/*
 * Identifies a client request by pairing a user agent id with a request id, both required
 * non-null. toString joins them with "+" and fromString splits at the first "+", so a value
 * round-trips when both parts are non-empty and the user agent id has no "+". equals and hashCode
 * compare both parts.
 */
package com.raltelin.up.interaction.api;

/**
* <p>A reference id for an request made from a client.</p>
*/
public final class ClientRequestRefId
{
    private final String userAgentId;
    private final String uaRequestId;

    public ClientRequestRefId(String userAgentId, String uaRequestId)
    {
        if ( (userAgentId==null) || (uaRequestId==null) ) {
            throw new IllegalArgumentException();
        }
        this.userAgentId = userAgentId;
        this.uaRequestId = uaRequestId;
    }

    public String getUserAgentId() {
        return userAgentId;
    }

    public String getUaRequestId() {
        return uaRequestId;
    }

    @Override
    public final boolean equals(Object other)
	{
        boolean same = false;
        if (other instanceof ClientRequestRefId)
		{
            ClientRequestRefId otherClientRefId = (ClientRequestRefId) other;
            if ( userAgentId.equals( otherClientRefId.getUserAgentId() ) &&
                uaRequestId.equals( otherClientRefId.getUaRequestId() ) ) {
                same = true;
            }
        }
        return same;
    }

    @Override
    public final String toString()
	{
        return new StringBuffer().append(userAgentId).append(ID_SEPARATOR).append(uaRequestId).toString();
    }

    @Override
    public final int hashCode()
	{
        // XOR of the two field hashes stays consistent with equals, which compares the same two
        // fields.
        return userAgentId.hashCode() ^ uaRequestId.hashCode();
    }

	public static ClientRequestRefId fromString(String clientRefId)
	{
		ClientRequestRefId id;
		// A null string gives a null id rather than an exception.
		if (clientRefId == null)
		{
			id = null;
		}
		else
		{
			int sepIndex = clientRefId.indexOf(ID_SEPARATOR);
			// Rejects a missing separator (-1), one at the start (empty user agent id) or one at
			// the end (empty request id); "ua1+r7" splits at index 3 into "ua1" and "r7", "ab+c+d"
			// gives "ab" and "c+d", and "ua1+" throws.
			if ( (sepIndex<=0) || (clientRefId.length()==(sepIndex+1)) )
			{
				throw new IllegalArgumentException();
			}
			String uaId = clientRefId.substring(0, sepIndex);
			String uaReqId = clientRefId.substring(sepIndex + 1);
			id = new ClientRequestRefId(uaId, uaReqId);
		}
		return id;
	}

    private final static String ID_SEPARATOR = "+";
}
