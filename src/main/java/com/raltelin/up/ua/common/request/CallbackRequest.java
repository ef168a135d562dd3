/*
 * Carries a callback from the client to the server, with an optional payload, interaction and task
 * ids, device location, action arguments and post-back fields, all fixed at construction.
 * createMessage turns this state into a "callback" element: attributes appear only for non-null
 * values, and children hold the action arguments and post-back fields. writeToRecord and
 * readFromRecord store and restore the same state as an untagged sequence of longs, booleans, ints
 * and strings, so the two must keep the same order. The nested scanners let writeToRecord walk the
 * FieldValueMap twice, first to count its entries and then to write them. UaPostBackField has its
 * own element and record forms in the same style.
 */
package com.raltelin.up.ua.common.request;

import com.raltelin.up.ua.common.interaction.data.FieldPathParams;
import com.raltelin.up.ua.common.interaction.data.FieldValueKey;
import com.raltelin.up.ua.common.interaction.data.FieldValueMap;
import com.raltelin.up.ua.common.platform.persistence.PersistenceRecordReader;
import com.raltelin.up.ua.common.platform.persistence.PersistenceRecordWriter;
import com.raltelin.up.ua.common.util.LwElement;
import com.raltelin.up.ua.common.util.ObjectUtil;
import com.raltelin.util.location.WlLngLat;

/**
 * Request to call back to the server.
 *
 */
public final
class CallbackRequest
    extends RequestImpl
{
    /**
     * Prefix that marks a payload carrying a callback type; getType reads the word that follows
     * it.
     */
    private static final String  ATTR__TYPE  = "type=";

    /**
     * Known type words. getType returns whatever word follows the prefix, lower-cased, so it may
     * differ from these, and it returns TYPE__OTHER when the payload has no prefix.
     */
    public  static final String  TYPE__CANCEL  = "cancel";
    public  static final String  TYPE__SUBMIT  = "submit";
    public  static final String  TYPE__OTHER   = "other";

    private final String  payloadIfAny;
    private final boolean  handlesInteraction;
    private final boolean  yieldsIxImmediately;
    private final boolean  updatesOriginIxImmediately;
    private final String  originInteractionIdIfAny;
    private final String  invocationIdIfAny;
    private final String  idOfTaskToInvokeIfAny;
    private final WlLngLat  deviceLngLatIfAny;
    /**
     * Holds the constructor's dataIfAny argument. When null, the message has no arguments child
     * and the record stores a false flag.
     */
    private final FieldValueMap  actionArgsIfAny;
    /**
     * Null and an empty array are both written to a record as a count of zero, and both come back
     * from readFromRecord as null.
     */
    private final UaPostBackField[]  postBackFieldsIfAny;

    /**
     * Constructs a new CallbackRequest.
     *
     * @param isUserSynchronous if true indicates that this Request should be sent even if it means
     *                          that other actions must be queued up until the
     *                          Request is fulfilled.
     * @param payloadIfAny any payload to send back i.e. a postback.
     * @param handlesInteraction whether the UaOffContinuum can handle the Interaction.
     * @param yieldsIxImmediately whether the UaOnContinuum should yield the Interaction immediately.
     * @param updatesOriginIxImmediately whether the UaOnContinuum should notify the UaOffContinuum
     *                                   immediately that this Interaction is about to run a task
     *                                   that will cause the origin Interaction to be yielded,
     *                                   failed or aborted.
     * @param originInteractionIdIfAny the ID of the Interaction to update if any.
     * @param invocationIdIfAny the invocation ID of the Interaction to update if any.
     * @param idOfTaskToInvokeIfAny the ID of the task to initiate if any.
     * @param dataIfAny the data of the Interaction to update if any.
     * @param deviceLngLatIfAny the geographic location of the device.
     * @param postBackFieldsIfAny the fields to post back if any.
     */
    public  CallbackRequest(final boolean  isUserSynchronous,
                            final String  payloadIfAny,
                            final boolean  handlesInteraction,
                            final boolean  yieldsIxImmediately,
                            final boolean  updatesOriginIxImmediately,
                            final String  originInteractionIdIfAny,
                            final String  invocationIdIfAny,
                            final String  idOfTaskToInvokeIfAny,
                            final FieldValueMap  dataIfAny,
                            final WlLngLat  deviceLngLatIfAny,
                            final UaPostBackField[]  postBackFieldsIfAny)
    {
        // RequestImpl treats any negative id as unset, so passing -1 makes it assign a fresh id:
        // the next counter value plus a per-process random prefix.
        this(-1L,
             isUserSynchronous,
             payloadIfAny,
             handlesInteraction,
             yieldsIxImmediately,
             updatesOriginIxImmediately,
             originInteractionIdIfAny,
             invocationIdIfAny,
             idOfTaskToInvokeIfAny,
             dataIfAny,
             deviceLngLatIfAny,
             postBackFieldsIfAny);
    }

    /**
     * Keeps the given id when it is zero or more, which lets readFromRecord restore a request
     * under the id it was written with.
     */
    public
    CallbackRequest(final long  requestId,
                    final boolean  isUserSynchronous,
                    final String  payloadIfAny,
                    final boolean  handlesInteraction,
                    final boolean  yieldsIxImmediately,
                    final boolean  updatesOriginIxImmediately,
                    final String  originInteractionIdIfAny,
                    final String  invocationIdIfAny,
                    final String  idOfTaskToInvokeIfAny,
                    final FieldValueMap  dataIfAny,
                    final WlLngLat  deviceLngLatIfAny,
                    final UaPostBackField[]  postBackFieldsIfAny)
    {
        // The non-null "Sending" status satisfies RequestImpl's rule that a user-synchronous
        // request must carry a status message.
        super("Callback",
              "Sending",
              requestId,
              isUserSynchronous);

        this.payloadIfAny = payloadIfAny;
        this.handlesInteraction = handlesInteraction;
        this.yieldsIxImmediately = yieldsIxImmediately;
        this.updatesOriginIxImmediately = updatesOriginIxImmediately;
        this.originInteractionIdIfAny = originInteractionIdIfAny;
        this.invocationIdIfAny = invocationIdIfAny;
        this.idOfTaskToInvokeIfAny = idOfTaskToInvokeIfAny;
        this.deviceLngLatIfAny = deviceLngLatIfAny;
        // The map passed as dataIfAny is stored by reference as the action arguments.
        this.actionArgsIfAny = dataIfAny;
        this.postBackFieldsIfAny = postBackFieldsIfAny;
    }

    /**
     * The type of this callback as it appears on the server.
     */
    public
    String
    getType()
    {
        // For payload "type=Submit extra", typeLen is 5 and the space is at index 11, so the raw
        // type is "Submit" and the result is "submit". "type=CANCEL" has no space and yields
        // "cancel". A null payload, or one such as "mode=x", yields TYPE__OTHER.
        final String  type;
        if ((ObjectUtil.isNullOrEmpty(this.payloadIfAny) == false)
            &&  this.payloadIfAny.startsWith(ATTR__TYPE))
        {
            final int  typeLen = ATTR__TYPE.length();
            // The search starts after the prefix, so only a space that ends the type word counts.
            final int  spcIndex = this.payloadIfAny.indexOf(' ', typeLen);

            final String  typeRaw;
            if (spcIndex < 0)
            {
                typeRaw = this.payloadIfAny.substring(typeLen);
            }
            else
            {
                typeRaw = this.payloadIfAny.substring(typeLen, spcIndex);
            }

            type = typeRaw.toLowerCase();
        }
        else
        {
            type = TYPE__OTHER;
        }

        return  type;
    }

    public
    String
    getPayloadIfAny()
    {
        return  this.payloadIfAny;
    }

    /**
     * whether or not this was invoked by the current UaOnContinuum.
     */
    public
    boolean
    getHandlesInteraction()
    {
        return  this.handlesInteraction;
    }

    /**
     * Whether or not the UaOnContinuum intends to yield the Interaction immediately after this
     * callback request has been fulfilled and the Interaction is shown.
     */
    public
    boolean
    getYieldsIxImmediately()
    {
        return  this.yieldsIxImmediately;
    }

    /**
     * Whether or not the UaOnContinuum is in the midst of updating the origin Interaction, which
     * will cause the immediate yielding, failing or aborting of that Interaction.
     */
    public
    boolean
    getUpdatesOriginIxImmediately()
    {
        return  this.updatesOriginIxImmediately;
    }

    /**
     * The ID of the Interaction to update if any.
     */
    public
    String
    getOriginInteractionIdIfAny()
    {
        return  this.originInteractionIdIfAny;
    }

    /**
     * The invocation ID of the Interaction to update if any.
     */
    public
    String
    getInvocationIdIfAny()
    {
        return  this.invocationIdIfAny;
    }

    /**
     * the ID of the task to initiate if any.
     */
    public
    String
    getIdOfTaskToInvokeIfAny()
    {
        return  this.idOfTaskToInvokeIfAny;
    }

    /**
     * The geographic location of the device if known, like the lng-lat coordinates of a phone.
     */
    public
    WlLngLat
    getDeviceLngLatIfAny()
    {
        return  this.deviceLngLatIfAny;
    }

    /**
     * The data for the task to initiate or to update the new Interaction by if any.
     *
     * @see  #getOriginInteractionIdIfAny()
     * @see  #getInvocationIdIfAny()
     * @see  #getIdOfTaskToInvokeIfAny()
     */
    public
    FieldValueMap
    getActionArgsIfAny()
    {
        return  this.actionArgsIfAny;
    }

    /**
     * The fields to populate the to-be-posted response to the originating invocation by if any.
     *
     * @see  #getInvocationIdIfAny()
     */
    public
    UaPostBackField[]
    getPostBackFieldsIfAny()
    {
        return  this.postBackFieldsIfAny;
    }

    public
    LwElement
    createMessage()
    {
        // The request id and the three booleans are always set. Each optional string attribute and
        // each child element appears only when its field is non-null.
        final LwElement  result = new LwElement("callback");

        result.setAttribute("uaRequestId", this.getId());

        if (this.payloadIfAny != null)
        {
            result.setAttribute("payload", this.payloadIfAny);
        }

        result.setAttribute("handlesInteraction", this.handlesInteraction);

        result.setAttribute("yieldsIxImmediately", this.yieldsIxImmediately);

        result.setAttribute("updatesOriginIxImmediately", this.updatesOriginIxImmediately);

        // Taken at each call, so two calls on the same request produce different generationTime
        // values.
        result.setAttribute("generationTime", System.currentTimeMillis());

        if (this.originInteractionIdIfAny != null)
        {
            result.setAttribute("originInteractionId", this.originInteractionIdIfAny);
        }

        if (this.invocationIdIfAny != null)
        {
            result.setAttribute("invocationId", this.invocationIdIfAny);
        }

        if (this.idOfTaskToInvokeIfAny != null)
        {
            result.setAttribute("task", this.idOfTaskToInvokeIfAny);
        }

        if (this.deviceLngLatIfAny != null)
        {
            // The location is sent in its toString form, the same text writeToRecord stores and
            // readFromRecord later passes to WlLngLat.fromString.
            result.setAttribute("deviceLngLat", this.deviceLngLatIfAny.toString());
        }

        if (this.actionArgsIfAny != null)
        {
            result.appendChild(this.actionArgsIfAny.toLwElement());
        }

        if (this.postBackFieldsIfAny != null)
        {
            // The post-back fields go into one wrapper child, placed after the arguments child. An
            // empty array still adds an empty wrapper.
            result.appendChild(UaPostBackField.toLwElement(this.postBackFieldsIfAny));
        }

        return  result;
    }

    //--------
    // internals
    //--------

    public
    void
    writeToRecord(final PersistenceRecordWriter  writer)
        throws Exception
    {
        // The record has no names or tags, so this order must match readFromRecord exactly.
        // Optional strings are written through writeStringIfAny as a presence flag followed by the
        // text.
        writer.writeLong(this.getId());
        writer.writeBoolean(this.getIsUserSynchronous());
        writeStringIfAny(writer, this.getPayloadIfAny());
        writer.writeBoolean(this.getHandlesInteraction());
        writer.writeBoolean(this.getYieldsIxImmediately());
        writer.writeBoolean(this.getUpdatesOriginIxImmediately());
        writeStringIfAny(writer, this.getOriginInteractionIdIfAny());
        writeStringIfAny(writer, this.getInvocationIdIfAny());
        writeStringIfAny(writer, this.getIdOfTaskToInvokeIfAny());
        writeStringIfAny(writer,
                         ((this.deviceLngLatIfAny == null)
                          ? null
                          : this.deviceLngLatIfAny.toString()));

        final FieldValueMap  argsIfAny = this.getActionArgsIfAny();
        final boolean  hasArgs = (argsIfAny != null);
        // A flag, not a count, marks absent arguments. An empty map is therefore restored as a map
        // with zero entries rather than as null.
        writer.writeBoolean(hasArgs);

        if (hasArgs)
        {
            writer.writeInt(argsIfAny.getSequenceNumber());

            // The reader needs the entry count before the entries. A first scan only counts them,
            // and the second scan below writes them.
            final FvmEntryCounter  entryCounter = new FvmEntryCounter();
            argsIfAny.scanEntries(entryCounter);

            final int  numEntries = entryCounter.getNumEntries();

            writer.writeInt(numEntries);

            final FvmSerializer  serializer = new FvmSerializer(writer);
            argsIfAny.scanEntries(serializer);
        }

        // A null array counts as zero fields, so nothing follows the count.
        final int  numPostbackFields
                = (this.postBackFieldsIfAny == null)  ? 0  : this.postBackFieldsIfAny.length;

        writer.writeInt(numPostbackFields);
        for (int i = 0;  i < numPostbackFields;  i++)
        {
            this.postBackFieldsIfAny[i].writeToRecord(writer);
        }
    }

    public static
    CallbackRequest
    readFromRecord(final PersistenceRecordReader  reader)
        throws Exception
    {
        // Reads in the same order writeToRecord wrote. Any mismatch would shift every later value.
        final long  id = reader.readLong();
        final boolean  isUserSynchronous = reader.readBoolean();
        final String  payloadIfAny = readStringIfAny(reader);
        final boolean  canHandleInteraction = reader.readBoolean();
        final boolean  yieldsIxImmediately = reader.readBoolean();
        final boolean  updatesOriginIxImmediately = reader.readBoolean();
        final String  originInteractionIdIfAny = readStringIfAny(reader);
        final String  invocationIdIfAny = readStringIfAny(reader);
        final String  idOfTaskToInvokeIfAny = readStringIfAny(reader);

        final String  lngLatStrIfAny = readStringIfAny(reader);

        final boolean  hasArgs = reader.readBoolean();

        final FieldValueMap  argsIfAny;
        if (hasArgs)
        {
            final int  sequenceNumber = reader.readInt();
            // The map is rebuilt with its stored sequence number and then filled entry by entry.
            // Each key is built from the path id and the params text parsed by
            // FieldPathParams.fromString.
            argsIfAny = new FieldValueMap(sequenceNumber);

            final int  numArgs = reader.readInt();

            for (int i = 0;  i < numArgs;  i++)
            {
                final int  pathId = reader.readInt();
                final String  paramsStr = reader.readString();
                final FieldPathParams  params = FieldPathParams.fromString(paramsStr);
                final FieldValueKey  key = new FieldValueKey(pathId, params);
                final String  valueIfAny = readStringIfAny(reader);

                argsIfAny.setValue(key, valueIfAny);
            }
        }
        else 
        {
            argsIfAny = null;
        }

        final int  numPostBackFields = reader.readInt();
        final UaPostBackField[]  postBackFieldsIfAny;

        // A count of zero or less gives a null array, and the loop below does not run.
        if (numPostBackFields > 0)
        {
            postBackFieldsIfAny = new UaPostBackField[numPostBackFields];
        }
        else
        {
            postBackFieldsIfAny = null;
        }

        for (int i = 0;  i < numPostBackFields;  i++)
        {
            postBackFieldsIfAny[i] = UaPostBackField.readFromRecord(reader);
        }

        // A stored location string is turned back into a WlLngLat; an absent one stays null. The
        // stored id is passed on, so the request keeps its original id.
        return
            new CallbackRequest(
                    id,
                    isUserSynchronous,
                    payloadIfAny,
                    canHandleInteraction,
                    yieldsIxImmediately,
                    updatesOriginIxImmediately,
                    originInteractionIdIfAny,
                    invocationIdIfAny,
                    idOfTaskToInvokeIfAny,
                    argsIfAny,
                    ((lngLatStrIfAny == null)
                     ? null
                     : WlLngLat.fromString(lngLatStrIfAny)),
                    postBackFieldsIfAny);
    }

    /**
     * Writes a boolean presence flag, then the string only when it is non-null. This keeps null
     * distinct from every string across a round trip.
     */
    private static
    void
    writeStringIfAny(final PersistenceRecordWriter  writer,
                     final String  stringIfAny)
        throws Exception
    {
        writer.writeBoolean((stringIfAny != null));
        if (stringIfAny != null)
        {
            writer.writeString(stringIfAny);
        }
    }

    /**
     * Mirror of writeStringIfAny: reads the flag, then reads a string only when the flag is true.
     */
    private static
    String
    readStringIfAny(final PersistenceRecordReader  reader)
        throws Exception
    {
        final boolean  hasString = reader.readBoolean();
        final String  stringIfAny;
        if (hasString)
        {
            stringIfAny = reader.readString();
        }
        else
        {
            stringIfAny = null;
        }

        return  stringIfAny;
    }

    //----------------------------------------------------------------------------------------------
    // INTERNALS
    //----------------------------------------------------------------------------------------------

    private static final
    class FvmEntryCounter
        implements FieldValueMap.FvmScanner
    {
        /**
         * Incremented once for each entry the map passes in during a scan. The total is the count
         * writeToRecord writes before the entries.
         */
        private int  numEntries;

        public
        FvmEntryCounter()
        {
            super();
            this.numEntries = 0;  // Redundant.
        }

        public
        int
        getNumEntries()
        {
            return  this.numEntries;
        }

        //----------------------------------------
        // Implementation of FieldValueMap.FvmScanner.
        //----------------------------------------

        public
        void
        acceptFlattenedFvmEntry(final int  pathId,
                                final FieldPathParams  params,
                                final String  valueIfAny)
        {
            this.numEntries++;
        }
    }

    private static final
    class FvmSerializer
        implements FieldValueMap.FvmScanner
    {
        /**
         * Receives every entry written during writeToRecord's second scan.
         */
        private final PersistenceRecordWriter  writer;

        /**
         * @throws  IllegalArgumentException  unless <code>!(null == writer)</code>
         */
        public
        FvmSerializer(final PersistenceRecordWriter  writer)
        {
            super();

            if (null == writer)  { throw new IllegalArgumentException(); }

            this.writer = writer;
        }

        //----------------------------------------
        // Implementation of FieldValueMap.FvmScanner.
        //----------------------------------------

        public
        void
        acceptFlattenedFvmEntry(final int  pathId,
                                final FieldPathParams  params,
                                final String  valueIfAny)
            throws Exception
        {
            // Writes the path id, the params text and the optional value, which is the triple
            // readFromRecord reads back for each entry. Params is written without a presence flag,
            // so it must be non-null.
            this.writer.writeInt(pathId);
            this.writer.writeString(params.toString());
            writeStringIfAny(this.writer, valueIfAny);
        }
    }

    /**
     * Represents a server callback fields.
     */
    public static final
    class UaPostBackField
    {
        /**
         * All three strings are non-null, as the constructor enforces, which lets the record form
         * write them without presence flags.
         */
        private final String  fieldId;
        private final int  valueFieldPath;
        private final String  fieldValue;
        private final String  mechanismToken;
        private final int  sequenceNumber;

        /**
         * @throws  IllegalArgumentException  unless the following all hold:
         *                                    <ol>
         *                                      <li><code>!(null == fieldId)</code></li>
         *                                      <li><code>!(null == fieldValue)</code></li>
         *                                      <li><code>!(null == postBackMechanismToken)</code></li>
         *                                    </ol>
         */
        public
        UaPostBackField(
                final String  fieldId,
                final int  valueFieldPath,
                final String  fieldValue,
                final String  postBackMechanismToken,
                final int  sequenceNumber)
        {
            super();

            if ((null == fieldId)
                ||  (null == fieldValue)
                ||  (null == postBackMechanismToken))
            {
                throw new IllegalArgumentException();
            }

            this.fieldId           = fieldId;
            this.valueFieldPath    = valueFieldPath;
            this.fieldValue        = fieldValue;
            this.mechanismToken    = postBackMechanismToken;
            this.sequenceNumber    = sequenceNumber;
        }

        public static
        LwElement
        toLwElement(final UaPostBackField[]  postBackFields)
        {
            // Rejects a null array. An empty array gives a wrapper element with no children.
            if (null == postBackFields)  { throw new IllegalArgumentException(); }

            // Wrapper element: <postbackFields><postbackField/>...</postbackFields>
            final LwElement  fieldsEl = new LwElement("postbackFields");

            for (int i = 0;  i < postBackFields.length;  i++)
            {
                // Children are appended in array order.
                final LwElement  fieldEl = postBackFields[i].toLwElement();
                fieldsEl.appendChild(fieldEl);
            }

            return  fieldsEl;
        }

        /** The ID of the UaField. */
        public
        String
        getFieldId()
        {
            return  this.fieldId;
        }

        /** The path of the UaField. */
        public
        int
        getValueFieldPath()
        {
            return  this.valueFieldPath;
        }

        public
        String
        getFieldValue()
        {
            return  this.fieldValue;
        }

        /** The internal ID of the UaPostBackMechanism. */
        public
        String
        getPostBackMechanismToken()
        {
            return  this.mechanismToken;
        }

        /**
         * The ordinal index of the PostBackFieldSet field within its owning UaPostBackMechanism.
         */
        public
        int
        getSequenceNumber()
        {
            return  this.sequenceNumber;
        }

        public
        LwElement
        toLwElement()
        {
            // All five fields become attributes; sequenceNumber is written under the name seqNum.
            final LwElement  el = new LwElement("postbackField");

            el.setAttribute("fieldId", this.fieldId);
            el.setAttribute("value", this.fieldValue);
            el.setAttribute("seqNum", this.sequenceNumber);
            el.setAttribute("mechanismToken", this.mechanismToken);
            el.setAttribute("valueFieldPath", this.valueFieldPath);

            return  el;
        }

        public
        void
        writeToRecord(final PersistenceRecordWriter  writer)
            throws Exception
        {
            // This order must match readFromRecord below.
            writer.writeString(this.fieldId);
            writer.writeInt(this.valueFieldPath);
            writer.writeString(this.fieldValue);
            writer.writeString(this.mechanismToken);
            writer.writeInt(this.sequenceNumber);
        }

        public static
        UaPostBackField
        readFromRecord(final PersistenceRecordReader  reader)
            throws Exception
        {
            final String  fieldId = reader.readString();
            final int  valueFieldPath = reader.readInt();
            final String  fieldValue = reader.readString();
            final String  postBackMechanismToken = reader.readString();
            final int  sequenceNumber = reader.readInt();

            // Values are read in the order writeToRecord wrote them and then pass through the
            // constructor's null checks.
            return
                new UaPostBackField(
                        fieldId,
                        valueFieldPath,
                        fieldValue,
                        postBackMechanismToken,
                        sequenceNumber);
        }
    }
}
