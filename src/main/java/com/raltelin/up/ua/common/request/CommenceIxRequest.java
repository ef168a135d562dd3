/*
 * Reports to the server that an Interaction has begun, as an "ixCommenced" element carrying the
 * request id and the interaction's id and invocation id.
 */
package com.raltelin.up.ua.common.request;

import com.raltelin.up.ua.common.interaction.Interaction;
import com.raltelin.up.ua.common.util.LwElement;

/**
 * Request to report that an Interaction has commenced.
 *
 */
public final
class CommenceIxRequest
    extends RequestImpl
{
    private final Interaction  ix;

    public
    CommenceIxRequest(final Interaction  ixn)
    {
        // Not user-synchronous, so a null status message is allowed, and RequestImpl generates the
        // id.
        super("CommenceIx",
              null,
              false);

        if (null == ixn)  { throw new IllegalArgumentException(); }

        this.ix = ixn;
    }

    public
    LwElement
    createMessage()
    {
        final LwElement  result = new LwElement("ixCommenced");

        result.setAttribute("uaRequestId", this.getId());
        result.setAttribute("ixId", this.ix.getId());
        result.setAttribute("invocationId", this.ix.getInvocationId());

        return  result;
    }
}
