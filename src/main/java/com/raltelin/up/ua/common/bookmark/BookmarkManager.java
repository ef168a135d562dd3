/*
 * Keeps a user's saved frame bookmarks and chart bookmarks in per-user record stores, using the
 * platform persistor and the current user name. Frame bookmarks live in two stores. One holds the
 * serialized FrameUserBookmark records. The other is an index of name and record-id pairs,
 * mirrored in memory by bookmarkIndex, which every name lookup walks to find the record to read.
 * Every change to the index rewrites the whole index store through persist. The nested
 * ForChartUserBookmark keeps a separate store of chart sets keyed by task, interaction and frame
 * title, capped at fifty and evicting the oldest. All stores are closed with one shared listener
 * that turns reported errors into alerts through the error callback.
 */
package com.raltelin.up.ua.common.bookmark;

import com.raltelin.chart.UaChartSet;
import com.raltelin.chart.UaChartType;
import com.raltelin.up.ua.common.action.Action;
import com.raltelin.up.ua.common.app.InputValidator;
import com.raltelin.up.ua.common.frame.Frame;
import com.raltelin.up.ua.common.frame.FrameDefinitionManager;
import com.raltelin.up.ua.common.interaction.Interaction;
import com.raltelin.up.ua.common.interaction.IxManager;
import com.raltelin.up.ua.common.interaction.UaIxn;
import com.raltelin.up.ua.common.invocation.Invocation;
import com.raltelin.up.ua.common.invocation.InvocationManager;
import com.raltelin.up.ua.common.platform.Platform;
import com.raltelin.up.ua.common.platform.persistence.PersistenceListener;
import com.raltelin.up.ua.common.platform.persistence.PersistenceRecordReader;
import com.raltelin.up.ua.common.platform.persistence.PersistenceRecordWriter;
import com.raltelin.up.ua.common.platform.persistence.PersistenceStore;
import com.raltelin.up.ua.common.platform.persistence.Persistor;
import com.raltelin.up.ua.common.util.Log;
import com.raltelin.up.ua.common.util.ObjectUtil;
import com.raltelin.util.j2me.collections.J2meCollectionUtils;
import com.raltelin.util.j2me.collections.WlArrayList;

import java.util.Vector;

public final class BookmarkManager {
    private static final String BOOKMARKS_STORE = "raltelinUserBookmarks";
    private static final String INDEX_STORE = "raltelinUserBookmarksIndex"; //NON-NLS-1$

    private final IxManager ixMgr;
    private final InvocationManager invMgr;
    private final FrameDefinitionManager frameDefMgr;
    private final Action.ErrorCallback errorCallback;

    /**
     * Holds IndexEntry objects in the order they were read or added. readIndex replaces it with a
     * fresh Vector, so reset drops any in-memory state that was not persisted.
     */
    private Vector bookmarkIndex;
    /**
     * One listener instance is passed to every store close, including the closes made by the
     * nested chart manager.
     */
    private final BookmarkPersistenceListener persListener;

    private final ForChartUserBookmark chartBookmarkManager;

    public BookmarkManager(IxManager ixMgr, FrameDefinitionManager frameDefMgr, InvocationManager invMgr,
            Action.ErrorCallback errorCallback) {
        // All four collaborators are required; a null one is rejected before any field is set or
        // any store is opened.
        if (ixMgr == null || invMgr == null || frameDefMgr == null || errorCallback == null) {
            throw new IllegalArgumentException();
        }

        this.ixMgr = ixMgr;
        this.invMgr = invMgr;
        this.frameDefMgr = frameDefMgr;
        this.errorCallback = errorCallback;

        this.persListener = new BookmarkPersistenceListener();

        this.chartBookmarkManager = new ForChartUserBookmark();

        // Must come after persListener is assigned, because readIndex passes that listener to
        // store.close in its finally block.
        this.readIndex();
    }

    public ForChartUserBookmark getGraphicBookmarkManager() {
        return this.chartBookmarkManager;
    }

    /**
     * Errors are logged, not thrown, so a caller cannot tell from this call whether the bookmark
     * was saved.
     */
    public void addUserBookmark(FrameUserBookmark bookmark) {
        Persistor persistor = Platform.getInstance().getPersistor();
        String userName = Platform.getInstance().getUserName();

        PersistenceStore store = null;
        try {
            //
            // Add the bookmark to the store
            //

            store = persistor.openRecordStore(BookmarkManager.BOOKMARKS_STORE, userName, true);
            final PersistenceRecordWriter recordWriter = store.getRecordWriter();
            // The id is taken from the writer before writing so that the index entry points at the
            // record this bookmark is written into.
            final int recId = recordWriter.getRecordId();
            bookmark.writeTo(recordWriter);

            //
            // Add to index as well
            //
            this.bookmarkIndex.addElement(new IndexEntry(recId, bookmark.getName()));
            // Runs only if writeTo succeeded, so a failed write leaves both the in-memory index
            // and the index store unchanged.
            this.persist();
        } catch (Exception e) {
            Log.warn("Failed to persist bookmarks", e); //NON-NLS-1$
        } finally {
            if (store != null) {
                try {
                    store.close(this.persListener);
                } catch (Exception e) {
                    Log.error("Failed to close store", e); //NON-NLS-1$
                }
            }
        }
    }

    /**
     * Names come back in index order, which is the order readIndex loaded them followed by later
     * additions.
     */
    public String[] getBookmarkNames() {
        WlArrayList result = getBookmarkNameList();
        String[] resultArr = new String[result.getSize()];
        result.toArray(resultArr);
        return resultArr;
    }

    /**
     * Unlike addUserBookmark, failures here propagate to the caller. The store is still closed in
     * the finally block after the record has been fully read and turned into a display spec.
     */
    public Action.FrameDisplaySpec createFrameDisplaySpecFor(String bookmarkName) throws Exception {
        Persistor persistor = Platform.getInstance().getPersistor();
        String userName = Platform.getInstance().getUserName();
        PersistenceStore store = null;
        try {
            IndexEntry entry = findIndexEntryForBookmark(bookmarkName);
            int recId = entry.getRecordId();

            store = persistor.openRecordStore(BookmarkManager.BOOKMARKS_STORE, userName, false);
            PersistenceRecordReader RecordReader = store.getRecordReader(recId);
            FrameUserBookmark bookmark = FrameUserBookmark.readFrom(RecordReader);
            final Action.FrameDisplaySpec frameSpec = bookmark.createFrameDisplaySpec(this.ixMgr, this.frameDefMgr,
                    this.invMgr);
            return frameSpec;
        } finally {
            if (store != null) {
                try {
                    store.close(this.persListener);
                } catch (Exception e) {
                    Log.error("Failed to close store", e); //NON-NLS-1$
                }
            }
        }
    }

    /**
     * The types are handed to the chart manager, which uses them when parsing chart records. That
     * parsing happens only on the first chart access for a user, so the types should be set before
     * then.
     */
    public void setSupportedChartTypes(UaChartType[] supportedTypes) {
        this.chartBookmarkManager.setSupportedChartTypes(supportedTypes);
    }

    /**
     * Reloads only the frame-bookmark index from its store. The chart bookmark list is not
     * touched.
     */
    public void reset() {
        this.readIndex();
    }

    private WlArrayList getBookmarkNameList() {
        final int numBookmarks = this.bookmarkIndex.size();
        WlArrayList result = new WlArrayList(numBookmarks);
        for (int i = 0; i < numBookmarks; i++) {
            IndexEntry entry = (IndexEntry) this.bookmarkIndex.elementAt(i);
            result.add(entry.getName());
        }
        return result;

    }

    /**
     * Linear scan that returns the first entry whose name matches under ObjectUtil.refEquals, or
     * null when none does.
     */
    private IndexEntry findIndexEntryForBookmark(String name) {
        IndexEntry result = null;
        final int numBookmarks = this.bookmarkIndex.size();
        for (int i = 0; i < numBookmarks; i++) {
            final IndexEntry entry = (IndexEntry) this.bookmarkIndex.elementAt(i);
            if (ObjectUtil.refEquals(name, entry.getName())) {
                result = entry;
                break;
            }
        }
        return result;
    }

    /**
     * Always starts from an empty Vector. A missing index store therefore yields no bookmarks, and
     * a failure part-way through keeps only the entries read before it.
     */
    private void readIndex() {
        this.bookmarkIndex = new Vector();

        Persistor p = Platform.getInstance().getPersistor();
        String userName = Platform.getInstance().getUserName();
        PersistenceStore store = null;
        try {
            store = p.openRecordStore(INDEX_STORE, userName, false);
            if (store == null) {
                // No bookmarks found...do nothing
                return;
            }

            final PersistenceStore.Iterator recIdIter = store.getRecordIdIterator();
            while (recIdIter.hasMoreIds()) {
                final PersistenceRecordReader recordReader = store.getRecordReader(recIdIter.getNextRecordId());
                // Each index record holds the name followed by the record id, in the same order
                // persist writes them.
                final String name = recordReader.readString();
                final int recId = recordReader.readInt();
                this.bookmarkIndex.addElement(new IndexEntry(recId, name));
            }

        } catch (Exception e) {
            // Any exception here, including one in the middle of reading, is treated as "no
            // bookmarks" and logged at info level only.
            Log.info("No bookmarks found"); //NON-NLS-1$
        } finally {
            if (store != null) {
                try {
                    store.close(this.persListener);
                } catch (Exception ex) {
                    Log.error("Could not close bookmarks store", ex); //NON-NLS-1$
                }
            }
        }

    }

    /**
     * The entry is removed from memory first. If deleting the stored record then fails, the name
     * is already gone from bookmarkIndex but the index store still lists it until the next
     * persist.
     */
    public void deleteBookmark(String bookmarkName) {
        IndexEntry entry = this.findIndexEntryForBookmark(bookmarkName);
        this.bookmarkIndex.removeElement(entry);

        Persistor persistor = Platform.getInstance().getPersistor();
        String userName = Platform.getInstance().getUserName();
        PersistenceStore store = null;
        try {
            store = persistor.openRecordStore(BOOKMARKS_STORE, userName, false);
            // When the store is absent, the method returns before persist, so the in-memory
            // removal is not written to the index store.
            if (store == null) {
                return;
            }
            store.deleteRecord(entry.getRecordId());
            this.persist();
        } catch (Exception e) {
            this.errorCallback.showAlert("Could not delete bookmark: " + e.getMessage(), 2);
        } finally {
            if (store != null) {
                try {
                    store.close(this.persListener);
                } catch (Exception ex) {
                    Log.error("***Could not close bookmarks store", ex); //NON-NLS-1$
                }
            }
        }
    }

    /**
     * Rebuilds the index store from scratch: it deletes the store, reopens it with create set,
     * then writes one record per entry in Vector order. A failed delete is only logged, and
     * writing still goes ahead.
     */
    public void persist() {
        Persistor p = Platform.getInstance().getPersistor();
        String userName = Platform.getInstance().getUserName();
        try {
            p.deleteRecordStore(INDEX_STORE, userName);
        } catch (Exception ex) {
            Log.warn("Could not delete bookmark record store", ex); //NON-NLS-1$
        }

        PersistenceStore store = null;
        try {
            store = p.openRecordStore(INDEX_STORE, userName, true);
            final int numBookmarks = this.bookmarkIndex.size();
            for (int i = 0; i < numBookmarks; i++) {
                final IndexEntry entry = (IndexEntry) this.bookmarkIndex.elementAt(i);
                final PersistenceRecordWriter recordWriter = store.getRecordWriter();
                recordWriter.writeString(entry.getName());
                recordWriter.writeInt(entry.getRecordId());
            }
        } catch (Exception e) {
            Log.error("Failed to persist frame stack", e); //NON-NLS-1$
        } finally {
            if (store != null) {
                try {
                    store.close(this.persListener);
                } catch (Exception ex) {
                    Log.error("Could not close bookmarks index store", ex); //NON-NLS-1$
                }
            }
        }
    }

    /**
     * Clears memory, then deletes the three stores in turn. A failure on the index store only
     * raises an alert. A failure on the bookmarks store or the graphic store raises an alert and
     * rethrows, so a bookmarks-store failure leaves the graphic store in place.
     */
    public void deleteAll() throws Exception {
        this.bookmarkIndex.removeAllElements();
        Persistor p = Platform.getInstance().getPersistor();
        String userName = Platform.getInstance().getUserName();
        try {
            p.deleteRecordStore(INDEX_STORE, userName);
        } catch (Exception e) {
            this.errorCallback.showAlert("Could not delete bookmarks index store: " + e.getMessage(),
                    2);
        }
        try {
            p.deleteRecordStore(BOOKMARKS_STORE, userName);
        } catch (Exception e) {
            this.errorCallback.showAlert("Could not delete bookmarks store: " + e.getMessage(),
                    2);
            throw e;
        }

        try {
            p.deleteRecordStore(ForChartUserBookmark.STORE_NAME__GRAPHIC_BOOKMARKS, userName);
        } catch (Exception e) {
            this.errorCallback.showAlert("Could not delete graphic bookmarks store: " + e.getMessage(),
                    2);
            throw e;
        }
    }

    /**
     * Deletes the same three stores as deleteAll, but ignores every failure and raises no alert.
     */
    public void clear() {
        this.bookmarkIndex.removeAllElements();
        final String userName = Platform.getInstance().getUserName();
        deleteRecordStoreIfExists(BookmarkManager.INDEX_STORE, userName);
        deleteRecordStoreIfExists(BookmarkManager.BOOKMARKS_STORE, userName);
        deleteRecordStoreIfExists(ForChartUserBookmark.STORE_NAME__GRAPHIC_BOOKMARKS, userName);
    }

    private void deleteRecordStoreIfExists(String storeName, String userName) {
        final Persistor p = Platform.getInstance().getPersistor();
        try {
            p.deleteRecordStore(storeName, userName);
        } catch (Exception ignoreItDoesntExistTheCallerJustDoesntCare) { // NOPMD
        }
    }

    public int getNumBookmarks() {
        return this.bookmarkIndex.size();
    }

    public boolean getHasFrameUserBookmarks() {
        return this.getNumBookmarks() > 0;
    }

    /**
     * The validator returns an error message, or null when the input is acceptable. For example,
     * "" gets the empty-name message, a name already in the index gets the duplicate message, and
     * any other name gets null. The check reads the live index each time it runs.
     */
    public InputValidator getBookmarkNameValidator() {
        return new InputValidator() {
            public String validate(String input) {
                return ObjectUtil.isNullOrEmpty(input) ? "You must provide a non-empty name."
                        : getBookmarkNameList().containsNonNullObject(input) ? "A bookmark with the given name already exists." : null;
            }
        };
    }

    ////////////////////////////////////////////// Nested classes ///////////////////////////////////
    private static final class IndexEntry {
        /**
         * Immutable pair linking a bookmark name to its record id in the bookmarks store.
         */
        private final int recordId;
        private final String bookmarkName;

        public IndexEntry(int recordId, String bookmarkName) {
            this.recordId = recordId;
            this.bookmarkName = bookmarkName;
        }

        public final int getRecordId() {
            return this.recordId;
        }

        public final String getName() {
            return this.bookmarkName;
        }
    }

    /**
     * A non-static inner class, so it can reach the outer errorCallback. A null message means the
     * operation succeeded, and nothing is reported.
     */
    private final class BookmarkPersistenceListener implements PersistenceListener {
        public void operationCompleted(String errorMessage) {
            if (errorMessage != null) {
                Log.error("Failure in Persisting Bookmarks:" + errorMessage); //NON-NLS-1$
                BookmarkManager.this.errorCallback.showAlert("Could not save bookmarks: " + errorMessage,
                        2);
            }
        }
    }

    /**
     * A non-static inner class that relies on the outer invMgr and persListener. Its list is
     * loaded lazily and reloaded whenever the platform user name changes.
     */
    public final class ForChartUserBookmark {
        private static final String STORE_NAME__GRAPHIC_BOOKMARKS = "raltelinGraphicBookmarks"; //NON-NLS-1$
        private static final int MAX_GRAPHIC_BOOKMARKS = 50;

        private final WlArrayList chartBookmarkRecordList;
        private UaChartType[] supportedUaChartTypes;
        /**
         * Set to one more than the highest sequence number read from the store, then incremented
         * for each new record. New records therefore sort after all existing ones, and index 0
         * stays the oldest.
         */
        private long nextSequenceNumber;
        /**
         * The user name the list was loaded for. A null value forces a load on first use.
         */
        private String userNameUsedToInitBookmarkListIfAny;

        public ForChartUserBookmark() {
            // Init fields.
            this.chartBookmarkRecordList = new WlArrayList(MAX_GRAPHIC_BOOKMARKS / 10);
            this.supportedUaChartTypes = new UaChartType[0];
            this.nextSequenceNumber = 0;
            this.userNameUsedToInitBookmarkListIfAny = null;
        }

        /**
         * Returns the chart set of the bookmark matching this frame's task, interaction and title,
         * or null when there is no match.
         */
        public UaChartSet getChartSetForCurrentInteractionIfAny(Frame ixnFrame)//NOPMD
        {
            this.initGraphicBookmarksIfNecessary();
            final int existingChartBookmarkIndexIfAny = this.getExistingChartBookmarkIndexIfAny(ixnFrame);
            return (existingChartBookmarkIndexIfAny < 0) ? null : ((ChartUserBookmarkRecord) this.chartBookmarkRecordList
                    .get(existingChartBookmarkIndexIfAny)).getBookmark().getChartSet();
        }

        public void setSupportedChartTypes(UaChartType[] supportedTypes) {
            this.supportedUaChartTypes = supportedTypes;
        }

        /**
         * A null chartSet removes the matching bookmark. A non-null one replaces the matching
         * bookmark or adds a new one. A replacement is appended with a fresh sequence number, so
         * it becomes the newest entry.
         */
        public void setChartSetForCurrentInteraction(UaChartSet chartSet, Frame frame) throws Exception {
            this.initGraphicBookmarksIfNecessary();

            if (frame == null) {
                throw new Exception("Unable to get current frame when setting chart set."); //NON-NLS-1$
            }
            final UaIxn ixn = frame.getInteraction();
            if (!(ixn instanceof Interaction)) {
                throw new Exception("Unable to get interaction when setting chart set."); //NON-NLS-1$
            }
            final Interaction interaction = (Interaction) ixn;
            // The new bookmark is built before the store is opened, so a failure in createFor
            // leaves both the store and the list untouched.
            final ChartUserBookmark newBookmarkIfAny = (chartSet != null) ? ChartUserBookmark.createFor(frame, interaction.getName(),
                    invMgr, chartSet) : null;

            final int existingChartBookmarkIndexIfAny = this.getExistingChartBookmarkIndexIfAny(frame);

            // With a null chartSet and no existing match there is nothing to do, so no store is
            // opened.
            if ((chartSet != null) || (existingChartBookmarkIndexIfAny >= 0)) {
                final int elementToRemoveIfAny;
                if (existingChartBookmarkIndexIfAny >= 0) {
                    elementToRemoveIfAny = existingChartBookmarkIndexIfAny;
                } else if (this.chartBookmarkRecordList.getSize() >= MAX_GRAPHIC_BOOKMARKS) {
                    // Eviction applies only when adding a new key to a full list. For example,
                    // with 50 records and a chart set for an unseen interaction, the record at
                    // index 0, the lowest sequence number, is deleted and the list stays at 50.
                    elementToRemoveIfAny = 0; // Just get rid of the first item.
                } else {
                    elementToRemoveIfAny = -1;
                }

                final Persistor persistor = Platform.getInstance().getPersistor();
                final String userName = Platform.getInstance().getUserName();
                PersistenceStore store = persistor.openRecordStore(STORE_NAME__GRAPHIC_BOOKMARKS, userName, true);
                if (store == null) {
                    throw new Exception("Could not get chart bookmark record store."); //NON-NLS-1$
                }
                final ChartUserBookmarkRecord newRecordIfAny;
                try {
                    if (elementToRemoveIfAny >= 0) {
                        final ChartUserBookmarkRecord oldRecord = (ChartUserBookmarkRecord) this.chartBookmarkRecordList
                                .get(elementToRemoveIfAny);
                        store.deleteRecord(oldRecord.getRecordId());
                    }
                    if (newBookmarkIfAny != null) {
                        final PersistenceRecordWriter writer = store.getRecordWriter();
                        final int newRecordId = writer.getRecordId();
                        newRecordIfAny = new ChartUserBookmarkRecord(newRecordId, this.nextSequenceNumber++, newBookmarkIfAny);
                        newRecordIfAny.writeTo(writer);
                    } else {
                        newRecordIfAny = null;
                    }
                } finally {
                    // The store is closed even if the delete or write throws. The in-memory list
                    // is changed only after this point, so an exception leaves it as it was
                    // before.
                    store.close(persListener);
                }

                if (elementToRemoveIfAny >= 0) {
                    // The index found earlier is still valid because the list has not been
                    // modified since the lookup.
                    this.chartBookmarkRecordList.remove(elementToRemoveIfAny);
                }
                if (newRecordIfAny != null) {
                    this.chartBookmarkRecordList.add(newRecordIfAny);
                }

            }
        }

        public void removeChartSetForCurrentInteraction(Frame frame) throws Exception {
            this.setChartSetForCurrentInteraction(null, frame);
        }

        /**
         * A bookmark matches on three values: the task id of the interaction's invocation, the
         * interaction name and the frame title. If any of these or the invocation is missing, the
         * result is -1, and the first match in list order is returned.
         */
        private int getExistingChartBookmarkIndexIfAny(Frame frame) {
            if (frame == null) {
                return -1;
            }
            final UaIxn ixn = frame.getInteraction();
            if (!(ixn instanceof Interaction)) {
                return -1;
            }
            final Interaction interaction = (Interaction) ixn;
            final String frameTitle = frame.getTitle();
            final String interactionName = interaction.getName();
            final String invocationId = interaction.getInvocationId();
            final Invocation invocation = invMgr.getInvocationById(invocationId);
            if (invocation == null) {
                return -1;
            }
            final String taskId = invocation.getTaskId();
            if ((taskId == null) || (interactionName == null) || (frameTitle == null)) {
                return -1;
            }

            final int numBookmarks = this.chartBookmarkRecordList.getSize();
            for (int i = 0; i < numBookmarks; i++) {
                final ChartUserBookmark bookmark = ((ChartUserBookmarkRecord) this.chartBookmarkRecordList.get(i)).getBookmark();
                if (taskId.equals(bookmark.getTaskId()) && interactionName.equals(bookmark.getInteractionName())
                        && frameTitle.equals(bookmark.getFrameTitle())) {
                    return i;
                }
            }
            return -1;
        }

        private void initGraphicBookmarksIfNecessary() {
            final String userName = Platform.getInstance().getUserName();
            // Loading is skipped when the same user name was already loaded. Because the name is
            // recorded before loading, a failure below is not retried for that user until the name
            // changes.
            if (!ObjectUtil.refEquals(this.userNameUsedToInitBookmarkListIfAny, userName)) {
                this.userNameUsedToInitBookmarkListIfAny = userName;
                this.chartBookmarkRecordList.clear();
                this.nextSequenceNumber = 0;

                try {
                    final PersistenceStore store = Platform.getInstance().getPersistor().openRecordStore(STORE_NAME__GRAPHIC_BOOKMARKS, userName, true);
                    try {
                        final PersistenceStore.Iterator recordIdIter = store.getRecordIdIterator();
                        while (recordIdIter.hasMoreIds()) {
                            final int recordId = recordIdIter.getNextRecordId();
                            final PersistenceRecordReader reader = store.getRecordReader(recordId);
                            final ChartUserBookmarkRecord record = ChartUserBookmarkRecord.readFrom(reader, this.supportedUaChartTypes);
                            this.chartBookmarkRecordList.add(record);
                            // Tracks the highest sequence number seen. For example, records with
                            // sequences 3, 7 and 5 leave nextSequenceNumber at 8.
                            if (record.getSequenceNumber() >= this.nextSequenceNumber) {
                                this.nextSequenceNumber = record.getSequenceNumber() + 1;
                            }
                        }
                    } catch (Exception err) {
                        Log.error("Error reading chart bookmark.", err);
                    } finally {
                        store.close(persListener);
                    }
                } catch (Exception e) {
                    Log.error("Unable to read chart bookmark store.");
                    this.chartBookmarkRecordList.clear();
                    this.nextSequenceNumber = 0;
                    return;
                }

                // Sorting by sequence number puts the oldest record first, which is what the
                // eviction at index 0 relies on, whatever order the store iterator returns ids in.
                final ChartUserBookmarkRecord[] records = (ChartUserBookmarkRecord[]) this.chartBookmarkRecordList
                        .toArray(new ChartUserBookmarkRecord[this.chartBookmarkRecordList.getSize()]);
                J2meCollectionUtils.sort(records);
                this.chartBookmarkRecordList.clear();
                this.chartBookmarkRecordList.addAll(records);
            }
        }
    }

    /**
     * Pairs a chart bookmark with its store record id and a sequence number, and orders records by
     * that sequence number.
     */
    private static final class ChartUserBookmarkRecord implements J2meCollectionUtils.J2meComparable {
        private final int recordId;
        private final long sequenceNumber;
        private final ChartUserBookmark bookmark;

        ChartUserBookmarkRecord(int recordId, long sequenceNumber, ChartUserBookmark bookmark) {
            if (bookmark == null) {
                throw new IllegalArgumentException();
            }
            this.recordId = recordId;
            this.sequenceNumber = sequenceNumber;
            this.bookmark = bookmark;
        }

        public int getRecordId() {
            return this.recordId;
        }

        public long getSequenceNumber() {
            return this.sequenceNumber;
        }

        public ChartUserBookmark getBookmark() {
            return this.bookmark;
        }

        /**
         * The record layout is the record id, the sequence number, the bookmark, then a boolean
         * flag. readFrom must read them in this same order.
         */
        public void writeTo(PersistenceRecordWriter writer) throws Exception {
            writer.writeInt(this.recordId);
            writer.writeLong(this.sequenceNumber);
            this.bookmark.writeTo(writer);
            writer.writeBoolean(false);
        }

        public int compareTo(Object o) {
            final ChartUserBookmarkRecord other = (ChartUserBookmarkRecord) o;
            // The result is taken from the sign of the long difference instead of casting it to
            // int, since a cast could drop high bits and return the wrong sign for large
            // differences.
            final long diff = this.sequenceNumber - other.sequenceNumber;
            return (diff == 0) ? 0 : ((diff > 0) ? 1 : -1);
        }

        public static ChartUserBookmarkRecord readFrom(PersistenceRecordReader reader, UaChartType[] supportedUaChartTypes) throws Exception {
            final int recordId = reader.readInt();
            final long sequenceNumber = reader.readLong();
            final ChartUserBookmark bookmark = ChartUserBookmark.readFrom(reader, supportedUaChartTypes);
            reader.readBoolean(); // Trailing flag, always written as false by writeTo
            return new ChartUserBookmarkRecord(recordId, sequenceNumber, bookmark);
        }
    }
}
