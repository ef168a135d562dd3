/*
 * Keeps submissions durable as an append-only log of typed records in a persistence store, and
 * mirrors the live ones in an in-memory map keyed by ati id. On construction,
 * StoreInitializationComputation opens the op store, replays its records into a
 * MutableSubmissionModel, reconciles it with any leftover tmp store by comparing store epochs, and
 * may compact the log. The surviving model is then turned into UaAti objects through the caller's
 * AtiFactory. After that, each record method appends one record and flushes it before any change
 * to the in-memory map, so a failed write leaves memory unchanged.
 */
package com.raltelin.up.ua.common.request.ati;

import com.raltelin.up.ua.common.platform.persistence.PersistenceListener;
import com.raltelin.up.ua.common.platform.persistence.PersistenceRecordReader;
import com.raltelin.up.ua.common.platform.persistence.PersistenceRecordWriter;
import com.raltelin.up.ua.common.platform.persistence.PersistenceStore;
import com.raltelin.up.ua.common.platform.persistence.Persistor;
import com.raltelin.up.ua.common.request.CallbackRequest;
import com.raltelin.up.ua.common.util.Log;
import com.raltelin.util.j2me.collections.J2meHashMap;
import com.raltelin.util.j2me.collections.J2meLinkedHashMap;
import com.raltelin.util.j2me.collections.J2meLruSet;
import com.raltelin.util.j2me.collections.WlArrayList;

import java.util.Enumeration;

public final class AtiRecordStore {

  private static final int CAPACITY__REMOVED_ATI_KEYS = 100;

  /**
   * Both store names are always opened and deleted together with storeNameSuffix, so different
   * suffixes give independent pairs of op and tmp stores.
   */
  private static final String STORE_NAME__OP = "raltelin.ati.op";

  private static final String STORE_NAME__TMP = "raltelin.ati.tmp";

  /**
   * Starts empty for every new instance, so it only ever holds ids removed through
   * recordSubmissionRemoved on this object.
   */
  private final J2meLruSet removedAtiKeysLruSet =
      new J2meLruSet(CAPACITY__REMOVED_ATI_KEYS);

  /**
   * Holds the stores opened during construction; close() reaches the op store through it.
   */
  private final StoreInitializationComputation initComputation;

  /**
   * The op store as left by initialization, possibly reopened after compaction or tmp recovery;
   * every new record is appended here.
   */
  private final PersistenceStore persistenceStore;

  /**
   * Live submissions by ati id; only recordSubmissionAddedOrThrow and recordSubmissionRemoved
   * change it, and only after their record is flushed.
   */
  private final J2meLinkedHashMap atiIdToAtiMap;

  public AtiRecordStore(final Persistor persistor,
                        final String storeNameSuffix,
                        final AtiFactory atiFactory)
      throws AtiException {
    super();
    // All store I/O runs inside this try, so any failure, including a corrupt or unknown record,
    // surfaces as AtiException and the cause is only logged.
    try {
      this.initComputation =
          new StoreInitializationComputation(persistor, storeNameSuffix);
      // Read only after computeStore has finished, so a store recreated by compaction or tmp
      // recovery is the one used.
      this.persistenceStore = initComputation.getOpStore();
      this.atiIdToAtiMap = getInitialStoreState(atiFactory);
    } catch (Exception thrown) {
      Log.error("Failed to initialize submission record store.", thrown);
      throw new AtiException("Failed to initialize submission record store.");
    }

  }

  public boolean isEmpty() {
    return this.atiIdToAtiMap.isEmpty();
  }

  public UaAti getAti(final String atiId) {
    return (UaAti) this.atiIdToAtiMap.get(atiId);
  }

  /**
   * @return (not sorted)
   */
  public UaAti[] getAll() {
    UaAti[] result = new UaAti[this.atiIdToAtiMap.getSize()];
    this.atiIdToAtiMap.getValues(result);
    return result;
  }

  public J2meLinkedHashMap.Iterator getIterator() {
    return this.atiIdToAtiMap.valuesIterator();
  }

  /**
   * Limited to the set's 100-key capacity; removals replayed from the log at startup are not
   * included.
   */
  public boolean getIsRecentlyRemovedAti(final String atiKey) {
    return this.removedAtiKeysLruSet.getContains(atiKey);
  }

  public String getStoreNameSuffix() {
    return this.initComputation.storeNameSuffix;
  }

  public void close()
      throws AtiException {
    try {
      // An error reported asynchronously through this listener is only logged, while an exception
      // thrown by close itself becomes AtiException.
      PersistenceListener persListener = new PersistenceListener() {
        public void operationCompleted(String errorIfAny) {
          if (errorIfAny != null) {
            Log.error("Failed to close store: " + errorIfAny);
          }
        }
      };
      this.initComputation.opStore.close(persListener);
    } catch (Exception thrown) {
      Log.error("Failed to close record store.", thrown);
      throw new AtiException("Failed to close record store.");
    }
  }

  /**
   * Throws if failed.
   */
  public void recordSubmissionAddedOrThrow(final String atiId,
                                           final CallbackRequest callback,
                                           final UaAti ati)
      throws AtiException {
    // The record is built before the try in addRecordAndFlush, so a null atiId or callback throws
    // IllegalArgumentException rather than AtiException. It is flushed before the map is updated;
    // if the write fails, the ati is not added in memory.
    addRecordAndFlush(new SubmissionAddedRecord(atiId, callback));

    // Indicate the submission as added in the in-memory model.
    this.atiIdToAtiMap.put(atiId, ati);
  }

  /**
   * Like the next three methods, this only appends a record; the in-memory map and its UaAti
   * objects are not touched, so the change shows in the model only when the log is replayed at the
   * next construction.
   */
  public void recordSendAttempt(final String atiId,
                                final long timeSendingAttempted)
      throws AtiException {
    addRecordAndFlush(
        new SendingAttemptRecord(atiId, timeSendingAttempted));
  }

  public void recordSubmissionSent(final String atiId, final long timeSent)
      throws AtiException {
    addRecordAndFlush(new SendingSucceededRecord(atiId, timeSent));
  }

  /**
   * Replaying this record clears the id's attempt time, sent time and error message but keeps its
   * callback, so after a restart the factory receives -1, -1 and null for it.
   */
  public void recordResending(final String atiId)
      throws AtiException {
    addRecordAndFlush(new ResendingRecord(atiId));
  }

  /**
   * A null errorMessage throws IllegalArgumentException from the record constructor before
   * anything is written.
   */
  public void recordSubmissionPermanentlyFailed(final String atiId,
                                                final String errorMessage)
      throws AtiException {
    addRecordAndFlush(
        new SendingPermanentlyFailedRecord(atiId, errorMessage));
  }

  public void recordSubmissionRemoved(final String atiId)
      throws AtiException {
    addRecordAndFlush(new SubmissionRemovedRecord(atiId));

    // Indicate the submission as removed in the in-memory model.
    this.atiIdToAtiMap.remove(atiId);
    // The removed id is remembered even though it is no longer in the map.
    this.removedAtiKeysLruSet.add(atiId);

  }

  private J2meLinkedHashMap getInitialStoreState(final AtiFactory atiFactory) {
    // Builds one UaAti per live submission through the factory, then copies them into the linked
    // map.
    return (J2meLinkedHashMap.createFromHashMap(this.initComputation.getStoreState(atiFactory)));
  }

  private void addRecordAndFlush(final Record record)
      throws AtiException {
    try {
      // Writes the type id and payload as one new record, then flushes so the record is persisted
      // before the method returns.
      record.writeRecord(this.persistenceStore.getRecordWriter());
      this.persistenceStore.flush();
    } catch (Exception thrown) {
      Log.error("Failed to add record to persistence store.", thrown);
      throw new AtiException("Failed record change in submissions.");
    }
  }

  /**
   * Reads every record in the order the store's id iterator yields them; an unknown type id throws
   * and aborts the whole read.
   */
  private static WlArrayList
  readRecordList(final PersistenceStore store)
      throws Exception {

    WlArrayList recordList = new WlArrayList(10);
    PersistenceStore.Iterator idIterator =
        store.getRecordIdIterator();
    while (idIterator.hasMoreIds()) {
      PersistenceRecordReader reader =
          store.getRecordReader(idIterator.getNextRecordId());
      recordList.add(Record.readRecord(reader));
    }
    return (recordList);
  }

  /**
   * Appends each record as a new store record in list order without flushing; callers flush or
   * close the store afterwards.
   */
  private static void
  writeRecordList(final PersistenceStore store,
                  final WlArrayList recordList)
      throws Exception {

    for (int i = 0; i < recordList.getSize(); i++) {
      ((Record) recordList.get(i)).writeRecord(store.getRecordWriter());
    }
  }

  public static final class AtiException
      extends Exception {

    public AtiException(final String message) {
      super(message);
    }

  }

  /**
   * Called once per live submission during construction; the long arguments are -1 when no time
   * was recorded and the string is null when no failure was recorded.
   */
  public interface AtiFactory {

    // Throws nothing although should try to survive even if something
    //  goes wrong.
    UaAti create(CallbackRequest callback, long timeSendingAttempted, long timeSent, String errorMessageIfAny);

  }

  /**
   * A model of a persisted version of this app's submissions.
   */
  private static final class MutableSubmissionModel {
    /**
     * Each map holds the latest value replayed for an ati id; a later record for the same id
     * overwrites an earlier one.
     */
    final J2meHashMap callbackMap = new J2meHashMap();
    final J2meHashMap timeSendingAttemptedMap = new J2meHashMap();
    final J2meHashMap timeSentMap = new J2meHashMap();
    final J2meHashMap errorMessageMap = new J2meHashMap();
    /**
     * Stays -1 until a StoreOpenRecord is replayed; the last one replayed wins.
     */
    long storeEpochIfKnown = -1;

    /**
     * Replays records in list order, so the model is their cumulative effect; for example added,
     * attempt at 5, then resending leaves only the callback.
     */
    public MutableSubmissionModel(final WlArrayList recordList) {
      for (int i = 0; i < recordList.getSize(); i++) {
        Record record = (Record) recordList.get(i);
        record.applyToModel(this);
      }
    }

    /**
     * Only ids with a callback become submissions; times or errors kept for an id without a
     * callback are ignored.
     */
    J2meHashMap getSubmissions(final AtiFactory atiFactory) {

      J2meHashMap submissionMap = new J2meHashMap();
      // For each callback...
      Enumeration keys = this.callbackMap.getKeysEnumeration();
      while (keys.hasMoreElements()) {
        String atiId = (String) keys.nextElement();
        UaAti submission =
            atiFactory.create((CallbackRequest) this.callbackMap.get(atiId),
                getLongOrNegativeOneFromMap(this.timeSendingAttemptedMap, atiId),
                getLongOrNegativeOneFromMap(this.timeSentMap, atiId),
                (String) this.errorMessageMap.get(atiId));
        submissionMap.put(atiId, submission);
      }
      return (submissionMap);
    }

    /**
     * Rebuilds the shortest equivalent log from the model: per live id an added record, then
     * attempt, sent and failure records only where present. Removed and resending records never
     * appear because their effect is already folded into the maps, and the old store-open record
     * is dropped.
     */
    WlArrayList getActionRecordList() {

      WlArrayList recordList =
          new WlArrayList(this.callbackMap.size() +
          this.timeSendingAttemptedMap.size() +
          this.timeSentMap.size());

      // For each callback...
      Enumeration keys = this.callbackMap.getKeysEnumeration();
      while (keys.hasMoreElements()) {
        String atiId = (String) keys.nextElement();
        recordList.add(new SubmissionAddedRecord(
            atiId, (CallbackRequest) this.callbackMap.get(atiId)));
        long timeSendingAttemptedIfAny =
            getLongOrNegativeOneFromMap(this.timeSendingAttemptedMap, atiId);
        // Only values above -1 are rewritten, since -1 is what getLongOrNegativeOneFromMap returns
        // for a missing entry.
        if (timeSendingAttemptedIfAny > -1) {
          recordList.add(new SendingAttemptRecord(atiId, timeSendingAttemptedIfAny));
        }
        long timeSentIfAny = getLongOrNegativeOneFromMap(this.timeSentMap, atiId);
        if (timeSentIfAny > -1) {
          recordList.add(new SendingSucceededRecord(atiId, timeSentIfAny));
        }
        String errorMessageIfAny = (String) this.errorMessageMap.get(atiId);
        if (errorMessageIfAny != null) {
          recordList.add(
              new SendingPermanentlyFailedRecord(atiId, errorMessageIfAny));
        }
      }
      return (recordList);
    }

    /**
     * -1 doubles as absent, so a stored time of -1 cannot be told apart from no time at all.
     */
    private static final long getLongOrNegativeOneFromMap(final J2meHashMap map,
                                                          final String key) {

      Long entryIfAny = (Long) map.get(key);
      return ((entryIfAny != null) ? (entryIfAny.longValue()) : (-1));
    }

  }

  /**
   * Contains logic to be used during AtiRecordStore initialization. This
   * class is necessary to avoid assigning fields in an AtiRecordStore
   * constructor before variables are set (in case an exception is thrown
   * in the middle). "Moving" logic from the AtiRecordStore constructor to
   * here is just a way to work around a limitation of Java.
   */
  private static final class StoreInitializationComputation {

    private final PersistenceListener storeCloseListener =
        new PersistenceErrorListener();

    private final Persistor persistor;

    private final String storeNameSuffix;

    /**
     * Reassigned by overwriteOpAndDeleteTmpStore, so it must be read again after any rewrite.
     */
    private PersistenceStore opStore;

    /**
     * Set only when compaction creates a tmp store; recovery in computeStore opens tmp into a
     * local variable instead.
     */
    private PersistenceStore tmpStore;

    /**
     * The replayed op log and its model; both are swapped for the tmp versions when the tmp store
     * wins.
     */
    private MutableSubmissionModel opModel;

    private WlArrayList opRecordList;

    /**
     * @throws IllegalArgumentException If persistor or storeNameSuffix == null
     */
    public StoreInitializationComputation(final Persistor persistor,
                                          final String storeNameSuffix) throws Exception {

      super();

      if (persistor == null ||
          storeNameSuffix == null) {
        throw new IllegalArgumentException();
      }

      this.persistor = persistor;
      this.storeNameSuffix = storeNameSuffix;
      // All store I/O happens here, so a failure leaves the constructor with an exception and no
      // half-built object.
      computeStore();
    }

    public PersistenceStore getOpStore() {
      return (this.opStore);
    }

    public J2meHashMap getStoreState(final AtiFactory atiFactory) {
      return (this.opModel.getSubmissions(atiFactory));
    }

    /**
     * Decides which log is authoritative. Compaction writes the whole new log, ending in a
     * store-open record with a higher epoch, to tmp before touching op. A tmp store left by an
     * interrupted compaction therefore either lacks that final record (epoch -1, op wins and tmp
     * is discarded) or outranks an op that was only partly rewritten, in which case tmp is copied
     * back over op.
     */
    private void computeStore()
        throws Exception {

      boolean opStoreIsAuthoritative = true;
      this.opStore =
          this.persistor.openRecordStore(STORE_NAME__OP,
          this.storeNameSuffix, true);
      this.opRecordList = readRecordList(this.opStore);
      this.opModel = new MutableSubmissionModel(this.opRecordList);

      PersistenceStore tmpStore;
      try {
        // Opened without creation so a missing tmp store is detected instead of created.
        tmpStore =
            this.persistor.openRecordStore(STORE_NAME__TMP,
            this.storeNameSuffix, false);
      } catch (Exception noTmpStore) {
        // A persistor may throw rather than return null for a store that does not exist.
        tmpStore = null;
      }
      if (tmpStore == null) {

        if (this.opRecordList.getIsEmpty()) {

          // Write an initial store-open record so that an empty op store
          //  carries a store epoch and can be told apart from a lost log.
          new StoreOpenRecord(0).writeRecord(this.opStore.getRecordWriter());
          // The model keeps epoch -1 here; the written epoch 0 is seen only at the next replay.
          this.opStore.flush();

        } else {

          compressOpStoreIfPossible();
        }

      } else {

        WlArrayList tmpRecordList = readRecordList(tmpStore);
        MutableSubmissionModel tmpModel =
            new MutableSubmissionModel(tmpRecordList);

        // Strictly less: with equal epochs, as after a finished rewrite whose tmp deletion did not
        // happen, op is kept. Example: op epoch -1 from a cut-off rewrite against tmp epoch 3
        // makes tmp authoritative.
        if (this.opModel.storeEpochIfKnown <
            tmpModel.storeEpochIfKnown) {

          opStoreIsAuthoritative = false;

        }

        if (opStoreIsAuthoritative) {

          // Close and delete tmp store.
          tmpStore.close(this.storeCloseListener);
          this.persistor.deleteRecordStore(STORE_NAME__TMP, this.storeNameSuffix);
          // Try to compress op store.
          compressOpStoreIfPossible();

        } else {

          // Overwrite records in the op store with those in the tmp store
          //  and delete tmp store.
          tmpStore.close(this.storeCloseListener);
          // tmp is closed first because overwriteOpAndDeleteTmpStore deletes it by name after
          // rewriting op.
          overwriteOpAndDeleteTmpStore(tmpRecordList);

          // Save updates to model for tmp store records.
          this.opRecordList = tmpRecordList;
          // Keeps getStoreState consistent with the rewritten op store.
          this.opModel = tmpModel;
        }
      }

    }

    private void compressOpStoreIfPossible()
        throws Exception {

      WlArrayList compressedRecordList = this.opModel.getActionRecordList();
      // Rewrites only if it shrinks the log: the compacted list plus one new store-open record
      // must be shorter than the current log. Example: 10 records compacting to 4 gives 4 < 9, so
      // 5 records are written; 6 records compacting to 5 gives 5 < 5, false, and nothing changes.
      if (compressedRecordList.getSize() < this.opRecordList.getSize() - 1) {

        // Increment store epoch in the compressed record list.
        compressedRecordList.add(
            new StoreOpenRecord(this.opModel.storeEpochIfKnown + 1));

        this.tmpStore =
            this.persistor.openRecordStore(STORE_NAME__TMP,
            this.storeNameSuffix, true);
        // tmp holds the whole new log before op is deleted, so an interruption from here on can be
        // recovered from tmp at the next start.
        writeRecordList(this.tmpStore, compressedRecordList);
        this.tmpStore.close(this.storeCloseListener);

        // Overwrite op store with compressed, ati-only record list.
        overwriteOpAndDeleteTmpStore(compressedRecordList);
      }

    }

    /**
     * Order matters: op is closed, deleted, recreated empty, filled and flushed, and only then is
     * tmp deleted, so tmp still holds a complete copy until op is complete again. Any open tmp
     * store must be closed before this is called.
     */
    private void overwriteOpAndDeleteTmpStore(final WlArrayList recordList)
        throws Exception {

      // Re-create op store, make it contain the same
      //  records as ArrayList recordList.
      this.opStore.close(this.storeCloseListener);
      this.persistor.deleteRecordStore(STORE_NAME__OP, this.storeNameSuffix);

      this.opStore =
          this.persistor.openRecordStore(STORE_NAME__OP,
          this.storeNameSuffix, true);
      writeRecordList(this.opStore, recordList);
      this.opStore.flush();

      // Delete tmp store.
      this.persistor.deleteRecordStore(STORE_NAME__TMP, this.storeNameSuffix);
    }

  }

  /**
   * Close listener shared by initialization; a reported close error is only logged and does not
   * stop startup.
   */
  private static final class PersistenceErrorListener
      implements PersistenceListener {

    private PersistenceErrorListener() {
      super();
    }

    public void operationCompleted(final String errorIfAny) {
      if (errorIfAny != null) {
        Log.error("Failed to close store: " + errorIfAny);
      }
    }

  }

  // A persisted store record.
  private abstract static class Record {
    /**
     * Written first in every record and used by readRecord to pick the subclass, so these ids are
     * part of the stored format.
     */
    private final int recordTypeId;

    protected Record(final int recordTypeId) {
      super();
      this.recordTypeId = recordTypeId;
    }

    /**
     * Reads the type id, then hands the reader to the matching subclass, which reads the rest;
     * each subclass passes its own constant up instead of reading the id again.
     */
    public static final Record
    readRecord(final PersistenceRecordReader reader)
        throws Exception {

      Record result;
      int recordTypeId = reader.readInt();
      switch (recordTypeId) {
        case 0:
          result = new SubmissionAddedRecord(reader);
          break;
        case 1:
          result = new SendingAttemptRecord(reader);
          break;
        case 2:
          result = new SendingSucceededRecord(reader);
          break;
        case 3:
          result = new SubmissionRemovedRecord(reader);
          break;
        case 4:
          result = new StoreOpenRecord(reader);
          break;
        case 5:
          result = new SendingPermanentlyFailedRecord(reader);
          break;
        case 6:
          result = new ResendingRecord(reader);
          break;

        default:
          // An id outside 0 to 6 ends the read and so fails the whole store initialization.
          throw new Exception("No record type matched " +
              "record type ID (\"" + recordTypeId + "\").");
      }
      return (result);
    }

    /**
     * Layout is an int type id followed by subclass data; for action records that is the ati id
     * string followed by the action data.
     */
    public final void
    writeRecord(final PersistenceRecordWriter writer)
        throws Exception {

      writer.writeInt(this.recordTypeId);
      writeRecordSpecificData(writer);
    }

    protected abstract void
    writeRecordSpecificData(final PersistenceRecordWriter writer)
        throws Exception;

    /**
     * Replay step used by MutableSubmissionModel; each subclass updates only its own maps or the
     * epoch.
     */
    public abstract void applyToModel(MutableSubmissionModel model);
  }

  private static final class SubmissionAddedRecord
      extends ActionRecord {

    private static final int RECORD_TYPE_ID = 0;

    private final CallbackRequest callback;

    public SubmissionAddedRecord(final String atiId,
                                 final CallbackRequest callback) {
      super(RECORD_TYPE_ID, atiId);
      if (callback == null) {
        throw new IllegalArgumentException();
      }
      this.callback = callback;
    }

    public SubmissionAddedRecord(final PersistenceRecordReader reader)
        throws Exception {
      super(RECORD_TYPE_ID, reader);
      this.callback = CallbackRequest.readFromRecord(reader);
    }

    protected void writeActionData(final PersistenceRecordWriter writer)
        throws Exception {

      this.callback.writeToRecord(writer);
    }

    public void applyToModel(final MutableSubmissionModel model) {
      model.callbackMap.put(this.getSubmissionId(), this.callback);
    }

  }

  private abstract static class ActionRecord
      extends Record {

    private final String atiId;

    protected ActionRecord(final int recordTypeId,
                           final String atiId) {

      super(recordTypeId);
      // Only the constructor used for writing checks for null; the reading constructor takes
      // whatever string the reader returns.
      if (atiId == null) {
        throw new IllegalArgumentException();
      }
      this.atiId = atiId;
    }

    protected ActionRecord(final int recordTypeId,
                           final PersistenceRecordReader reader)
        throws Exception {

      super(recordTypeId);
      this.atiId = reader.readString();
    }

    protected final void
    writeRecordSpecificData(final PersistenceRecordWriter writer)
        throws Exception {

      writer.writeString(this.atiId);
      writeActionData(writer);
    }

    protected String getSubmissionId() {
      return (this.atiId);
    }

    protected abstract void
    writeActionData(PersistenceRecordWriter writer)
        throws Exception;

  }

  private static final class SendingAttemptRecord
      extends ActionRecord {

    private static final int RECORD_TYPE_ID = 1;

    private final long timeSendingAttempted;

    protected SendingAttemptRecord(final String atiId,
                                   final long timeSendingAttempted) {

      super(RECORD_TYPE_ID, atiId);
      this.timeSendingAttempted = timeSendingAttempted;
    }

    public SendingAttemptRecord(final PersistenceRecordReader reader)
        throws Exception {
      super(RECORD_TYPE_ID, reader);
      this.timeSendingAttempted = reader.readLong();
    }

    protected void writeActionData(final PersistenceRecordWriter writer)
        throws Exception {
      writer.writeLong(this.timeSendingAttempted);
    }

    public void applyToModel(final MutableSubmissionModel model) {
      // Boxed as a Long, the type getLongOrNegativeOneFromMap casts back to.
      model.timeSendingAttemptedMap.put(this.getSubmissionId(),
          new Long(this.timeSendingAttempted));
    }

  }

  private static final class SendingSucceededRecord
      extends ActionRecord {

    private static final int RECORD_TYPE_ID = 2;

    private final long timeSent;

    protected SendingSucceededRecord(final String atiId,
                                     final long timeSent) {

      super(RECORD_TYPE_ID, atiId);
      this.timeSent = timeSent;
    }

    public SendingSucceededRecord(final PersistenceRecordReader reader)
        throws Exception {
      super(RECORD_TYPE_ID, reader);
      this.timeSent = reader.readLong();
    }

    protected void writeActionData(final PersistenceRecordWriter writer)
        throws Exception {
      writer.writeLong(this.timeSent);
    }

    public void applyToModel(final MutableSubmissionModel model) {
      model.timeSentMap.put(this.getSubmissionId(), new Long(this.timeSent));
    }

  }

  private static final class SendingPermanentlyFailedRecord
      extends ActionRecord {

    private static final int RECORD_TYPE_ID = 5;

    private final String errorMessage;

    public SendingPermanentlyFailedRecord(final String atiId,
                                          final String errorMessage) {
      super(RECORD_TYPE_ID, atiId);
      if (errorMessage == null) {
        throw new IllegalArgumentException();
      }
      this.errorMessage = errorMessage;
    }

    public SendingPermanentlyFailedRecord(final PersistenceRecordReader reader)
        throws Exception {
      super(RECORD_TYPE_ID, reader);
      this.errorMessage = reader.readString();
    }

    protected void writeActionData(final PersistenceRecordWriter writer)
        throws Exception {
      writer.writeString(this.errorMessage);
    }

    public void applyToModel(final MutableSubmissionModel model) {
      model.errorMessageMap.put(this.getSubmissionId(), this.errorMessage);
    }

  }

  private static final class ResendingRecord
      extends ActionRecord {

    private static final int RECORD_TYPE_ID = 6;

    public ResendingRecord(final String atiId) {
      super(RECORD_TYPE_ID, atiId);
    }

    public ResendingRecord(final PersistenceRecordReader reader)
        throws Exception {
      super(RECORD_TYPE_ID, reader);
    }

    protected void writeActionData(final PersistenceRecordWriter writer) {
      // No data...
    }

    public void applyToModel(final MutableSubmissionModel model) {
      String atiId = this.getSubmissionId();
      model.timeSendingAttemptedMap.remove(atiId);
      model.timeSentMap.remove(atiId);
      model.errorMessageMap.remove(atiId);
    }

  }

  private static final class SubmissionRemovedRecord
      extends ActionRecord {

    private static final int RECORD_TYPE_ID = 3;

    public SubmissionRemovedRecord(final String atiId) {
      super(RECORD_TYPE_ID, atiId);
    }

    public SubmissionRemovedRecord(final PersistenceRecordReader reader)
        throws Exception {
      super(RECORD_TYPE_ID, reader);
    }

    protected void writeActionData(final PersistenceRecordWriter writer) {
      // No data...
    }

    /**
     * Clears all four maps, so getSubmissions and getActionRecordList no longer see the id and
     * compaction drops its whole history.
     */
    public void applyToModel(final MutableSubmissionModel model) {
      String atiId = this.getSubmissionId();
      model.callbackMap.remove(atiId);
      model.timeSendingAttemptedMap.remove(atiId);
      model.timeSentMap.remove(atiId);
      model.errorMessageMap.remove(atiId);
    }

  }

  private static final class StoreOpenRecord
      extends Record {

    private static final int RECORD_TYPE_ID = 4;

    private final long storeEpoch;

    public StoreOpenRecord(final long storeEpoch) {
      super(RECORD_TYPE_ID);
      // Rejects negative epochs, so -1 only ever means no store-open record was replayed.
      if (storeEpoch < 0) {
        throw new IllegalArgumentException();
      }
      this.storeEpoch = storeEpoch;
    }

    public StoreOpenRecord(final PersistenceRecordReader reader)
        throws Exception {
      super(RECORD_TYPE_ID);
      this.storeEpoch = reader.readLong();
    }

    protected void
    writeRecordSpecificData(final PersistenceRecordWriter writer)
        throws Exception {
      writer.writeLong(this.storeEpoch);
    }

    public void applyToModel(final MutableSubmissionModel model) {
      // Later store-open records override earlier ones, though compaction leaves just one.
      model.storeEpochIfKnown = this.storeEpoch;
    }
  }

}
