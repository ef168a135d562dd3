package com.raltelin.up.ua.common.request;

import com.raltelin.up.ua.common.util.LwElement;

import java.util.Random;

/**
 * Base implementation of a Request.
 */

public abstract
class RequestImpl
{
    /**
     * A random offset fixed per class load and scaled by 100000. For example, nextInt giving 7
     * makes the ids 700001, 700002 and so on. Ids stay consecutive within a run but start at a
     * different base each run.
     */
    private static final long  randomPrefix  = (Math.abs(new Random().nextInt()) * 100000L);
    /**
     * Shared by all subclasses and bumped once for each auto-assigned id.
     */
    private static long  lastRequestId  = 0;

    private final String  typeString;
    private final String  shortHrStatusMessageIfUserSynchronous;
    private final boolean  isUserSynchronous;
    private final long  requestId;

    /**
     * Constructs a new RequestImpl.
     *
     * @param typeString the type of the Request to show up in the client message.
     * @param hrStatusMessageIfUserSynchronous the human-readable message to show on the UI, cannot
     *                                         be null if isUserSynchronous, otherwise can be null.
     * @param isUserSynchronous if true indicates that this Request should be sent even if it means
     *                          that other actions must be queued up until the
     *                          Request is fulfilled.
     *
     * @throws IllegalArgumentException if typeString is null
     * @throws IllegalArgumentException if hrStatusMessage is null and isUserSychronous is true
     */
    public
    RequestImpl(final String  typeString,
                final String  hrStatusMessageIfUserSynchronous,
                final boolean  isUserSynchronous)
    {
        this(typeString,
             hrStatusMessageIfUserSynchronous,
             -1L, // It will be populated by this constructor.
             isUserSynchronous);
    }

    /**
     * A negative requestId means assign a new id. Zero or positive ids are kept as given.
     */
    public
    RequestImpl(final String  typeString,
                final String  hrStatusMessageIfUserSynchronous,
                final long  requestId,
                final boolean  isUserSynchronous)
    {
        super();

        if (typeString == null)
        {
            throw new IllegalArgumentException();
        }

        // A status message is required only for user-synchronous requests.
        if ((hrStatusMessageIfUserSynchronous == null)
            &&  isUserSynchronous)
        {
            throw new IllegalArgumentException();
        }

        this.typeString = typeString;
        this.shortHrStatusMessageIfUserSynchronous = hrStatusMessageIfUserSynchronous;
        this.isUserSynchronous = isUserSynchronous;

        if (requestId < 0)
        {
            this.requestId  = (++lastRequestId + randomPrefix);
        }
        else
        {
            this.requestId = requestId;
        }
    }

    public final
    boolean
    getIsUserSynchronous()
    {
        return  this.isUserSynchronous;
    }

    public final
    String
    getHrMessageIfUserSynchronous()
    {
        return  this.shortHrStatusMessageIfUserSynchronous;
    }

    public final
    String
    getTypeString()
    {
        return  this.typeString;
    }

    public final
    long
    getId()
    {
        return  this.requestId;
    }

    public abstract
    LwElement
    createMessage();
}
