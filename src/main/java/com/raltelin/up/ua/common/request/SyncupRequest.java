package com.raltelin.up.ua.common.request;

import com.raltelin.up.ua.common.app.SyncupManagerImpl;
import com.raltelin.up.ua.common.util.LwElement;

/**
 * Syncup System Request.
 *
 * @see    SyncupManagerImpl
 */
public final
class SyncupRequest
    extends RequestImpl
{
    private final SyncupManagerImpl  syncMan;

    public
    SyncupRequest(final SyncupManagerImpl  mgr,
                  final boolean  userInitiated)
    {
        // The status message is non-null, so userInitiated may be true.
        super("Refresh",
              "Retrieving Content",
              userInitiated);

        if (mgr == null)
        {
            throw new IllegalArgumentException();
        }

        this.syncMan = mgr;
    }

    /**
     * Create the message.
     *
     * @return the message to be sent over the wire.
     */
    public final
    LwElement
    createMessage()
    {
        // The manager builds the message body, and only the request id and format flag are added
        // here.
        LwElement  result = this.syncMan.createSyncupMessage();

        // Add the request Id.
        result.setAttribute("uaRequestId", this.getId());
        
        // Declares that this client accepts the packed data set format in the reply.
        result.setAttribute("supportsPackedDataSetFormat", "true");

        return  result;
    }

}
