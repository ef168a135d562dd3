package com.raltelin.up.ua.android.persistence;

import android.content.SharedPreferences;
import android.util.Log;

import com.raltelin.up.ua.common.platform.persistence.PersistenceListener;
import com.raltelin.up.ua.common.platform.persistence.PersistenceRecordReader;
import com.raltelin.up.ua.common.platform.persistence.PersistenceRecordWriter;
import com.raltelin.up.ua.common.platform.persistence.PersistenceStore;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Android-specific implementation of {@link PersistenceStore}.
 * <p>
 * {@link SharedPreferences} is used internally for record stores. The following is a general overview of how a record
 * store is represented in {@link SharedPreferences}:
 * <ul>
 *     <li>
 *         Each {@link SharedPreferences} instance consists of an arbitrary number of records identified by a zero-based
 *         integer ID that is unique to the store.
 *     </li>
 *     <li>
 *         Each record consists of zero or more entries. (A record with zero entries exists only while it is being
 *         created.)
 *     </li>
 *     <li>
 *         A record entry may be a string, a boolean, a signed 32-bit or 64-bit integer, or an array of strings or
 *         32-bit integers.
 *     </li>
 *     <li>
 *         Entries are identified by a zero-based integer index that is unique within the record.
 *     </li>
 * </ul>
 * Each entry stores data in {@link SharedPreferences}, which is a simple key-value store. Each value consists of a
 * map of key value pairs, where each key is a <code>String</code> and where each value is either a <code>String</code>,
 * an integer, a long, a float, or a boolean. The following encoding scheme is used for single entries and array
 * entries:
 * <ul>
 *     <li>
 *         For a single entry in a given record, the SharedPreferences key is based on the record ID and the entry's
 *         index in its corresponding record, and the corresponding SharedPreferences value is the entry's value.
 *     </li>
 *     <li>
 *         For an array entry in a given record, the SharedPreferences key is based on the record ID and the index of
 *         the entry, and the corresponding SharedPreferences value is an integer storing the length of the array. Each
 *         individual array element is stored under a SharedPreferences key based on the record ID, the index of the
 *         entry and the element's index within the array.
 *     </li>
 *     <li>
 *         The number of entries in each record is stored under a separate entry count key based on the record ID.
 *     </li>
 * </ul>
 */
public final class AndroidPersistenceStore implements PersistenceStore {

	/**
	 * Keys for record 3, entry 1: count RecordEntryCount3, value Record3Entry1, array element 0
	 * Record3Entry1Index0. Entry keys have a digit or '-' after "Record", so they never match the
	 * count prefix when IDs are scanned.
	 */
	private static final String RECORD_ENTRY_COUNT_PREFIX = "RecordEntryCount";
	
	private static final String RECORD_ENTRY_KEY_PREFIX = "Record";
	
	private static final String RECORD_ENTRY_INDEX_SEP = "Entry";
	
	private static final String RECORD_ENTRY_ARRAY_INDEX_SEP = "Index";
	
	private final SharedPreferences prefs;
	
	private final SharedPreferences.Editor prefsEditor;
	
	private final Vector<Integer> recordIdVector;
	
	private AndroidPersistenceRecordWriter recordWriterIfAny;
	
	private AndroidPersistenceStore(SharedPreferences prefs) {
		if (prefs == null) {
			throw new IllegalArgumentException();
		}
		
		this.prefs = prefs;
		// One editor is shared by the store and its record writer; all puts and removes stay
		// pending until flush or close commits them.
		this.prefsEditor = prefs.edit();
		// IDs are scanned only once, here; after that getNewRecordId and deleteRecord keep the
		// vector in step.
		recordIdVector = getRecordIdVector();
	}
	
	/**
	 * @return A new instance wrapping the record store represented by <code>prefs</code>.
	 * @throws IllegalArgumentException If <code>prefs</code> is <code>null</code>.
	 */
	public static AndroidPersistenceStore getOrCreateStore(SharedPreferences prefs) {
		return new AndroidPersistenceStore(prefs);
	}
	
	/**
	 * @return A new instance wrapping the record store represented by <code>prefs</code>.
	 * @throws IllegalArgumentException If <code>prefs</code> is <code>null</code>.
	 * @throws AndroidPersistenceException If the shared preferences is empty.
	 */
	public static AndroidPersistenceStore getStoreOrThrow(SharedPreferences prefs) throws AndroidPersistenceException {
		if (prefs == null) {
			throw new IllegalArgumentException();
		}
		
		// Any key at all counts as an existing store, even one that holds no records.
		if (getIsEmpty(prefs)) {
			throw new AndroidPersistenceException("Could not open store.");
		}
		
		return new AndroidPersistenceStore(prefs);
	}
	
	/**
	 * @param prefs Non-<code>null</code> shared preferences.
	 * @throws AndroidPersistenceException If the shared preferences could not be cleared.
	 */
	public static void clearStore(SharedPreferences prefs) throws AndroidPersistenceException {
		SharedPreferences.Editor prefsEditor = prefs.edit();
		
		prefsEditor.clear();
		// commit reports failure by returning false, which is turned into an exception.
		if (!prefsEditor.commit()) {
			throw new AndroidPersistenceException("Could not delete record store.");
		}
	}
	
	@Override
	public void close(PersistenceListener listener) {
		// The listener is called exactly once: with null on success, or with a message on failure.
		if (!prefsEditor.commit()) {
			listener.operationCompleted("Could not persist record store.");
		} else {
			listener.operationCompleted(null);
		}
	}
	
	@Override
	public void deleteRecord(int recordId) throws Exception {
		final String recordEntryCountKey = getRecordEntryCountKey(recordId);
		// Existence is checked against committed preferences, so a record whose writes are still
		// pending in the editor is reported as missing.
		if (!prefs.contains(recordEntryCountKey)) {
			throw new AndroidPersistenceException("Record with ID (" + recordId + ") does not exist.");
		}
		
		final int recordEntries = prefs.getInt(recordEntryCountKey, 0);
		final Set<String> prefsKeySet = prefs.getAll().keySet();
		for (int i = 0; i < recordEntries; ++i) {
			final String recordEntryKey = getRecordEntryKey(recordId, i);
			prefsEditor.remove(recordEntryKey);
			// Array elements are stored under their own keys, so remove those as well.
			final String arrayKeyPrefix = recordEntryKey + RECORD_ENTRY_ARRAY_INDEX_SEP;
			for (String key : prefsKeySet) {
				if (key.startsWith(arrayKeyPrefix)) {
					prefsEditor.remove(key);
				}
			}
		}
		
		prefsEditor.remove(recordEntryCountKey);
		
		// The boxed Integer selects Vector.remove(Object); passing the int would remove by
		// position instead.
		recordIdVector.remove(new Integer(recordId));
	}

	@Override
	public Iterator getRecordIdIterator() throws Exception {
		return new RecordIterator(recordIdVector.elements());
	}

	@Override
	public PersistenceRecordReader getRecordReader(int recordId) throws Exception {
		return new AndroidPersistenceRecordReader(prefs, recordId);
	}
	
	@Override
	public PersistenceRecordWriter getRecordWriter() throws Exception {
		return getRecordWriter(getNewRecordId(), true);
	}
	
	public PersistenceRecordWriter getRecordWriter(int recordId, boolean newRecord) throws Exception {
		// We reuse the same record writer instance, pointing it at the given record.
		if (recordWriterIfAny == null) {
			// Every caller gets this same writer object, so one record must be finished before
			// another writer is requested.
			recordWriterIfAny = new AndroidPersistenceRecordWriter(prefs, prefsEditor, recordId, newRecord);
		} else {
			recordWriterIfAny.setRecordId(recordId, newRecord);
		}
		
		return recordWriterIfAny;
	}
	
	@Override
	public void flush() throws Exception {
		if (!prefsEditor.commit()) {
			throw new AndroidPersistenceException("Could not persist record store.");
		}
	}
	
	static String getRecordEntryCountKey(int recordId) {
		return (RECORD_ENTRY_COUNT_PREFIX + recordId);
	}
	
	static String getRecordEntryKey(int recordId, int entryIndex) {
		return (RECORD_ENTRY_KEY_PREFIX + recordId + RECORD_ENTRY_INDEX_SEP + entryIndex);
	}
	
	public static String getRecordArrayEntryKey(int recordId, int entryIndex, int arrayIndex) {
		return (getRecordEntryKey(recordId, entryIndex) + RECORD_ENTRY_ARRAY_INDEX_SEP + arrayIndex);
	}
	
	/**
	 * @param key
	 * @return The record ID read from the given entry count record key, or -1 if read failed.
	 */
	static int getRecordIdFromEntryCountKey(String key) {
		int recordId = -1;
		if (key.startsWith(RECORD_ENTRY_COUNT_PREFIX)) {
			try {
				String entryCountStr = key.substring(RECORD_ENTRY_COUNT_PREFIX.length());
				// RecordEntryCount12 yields 12. A non-numeric suffix is logged and gives -1, and
				// RecordEntryCount-1 also gives -1, so negative IDs are never listed.
				recordId = Integer.parseInt(entryCountStr);
			} catch (NumberFormatException e) {
				Log.w(AndroidPersistenceStore.class.getSimpleName() + ".getRecordIdFromEntryCountKey",
				    "Invalid record key (" + key + ") in store.");
			}
		}
		
		return recordId;
	}
	
	static int getNumEntries(SharedPreferences prefs, int recordId) {
		// A missing count key reads as 0, which callers treat as "no such record".
		return prefs.getInt(getRecordEntryCountKey(recordId), 0);
	}
	
	private static boolean getIsEmpty(SharedPreferences prefs) {
		Map<String, ?> prefsMap = prefs.getAll();
		return ((prefsMap == null) || prefsMap.isEmpty());
	}
	
	/**
	 * Does an exhaustive loop through the record store. The resulting vector starts out sorted in ascending order.
	 * 
	 * @return Vector of known zero-based record IDs within this store.
	 */
	private Vector<Integer> getRecordIdVector() {
		Vector<Integer> recordIdVector = new Vector<Integer>();
		Set<String> prefsKeySet = prefs.getAll().keySet();
		
		// Every key in the store is examined, so this is a bit slow for large numbers of records.
		for (String key : prefsKeySet) {
			int recordId = getRecordIdFromEntryCountKey(key);
			if (recordId >= 0) {
				recordIdVector.add(new Integer(recordId));
			}
		}
		
		// The key set comes in no particular order, so sort the IDs low to high.
		Collections.sort(recordIdVector);
		
		return recordIdVector;
	}
	
	/**
	 * @return One more than the largest ID currently used in this store, or 0 if the store has no records. Also adds
	 *        the new ID to the vector of IDs.
	 */
	private int getNewRecordId() {
		final int numRecords = recordIdVector.size();
		
		int newRecordId;
		if (recordIdVector.size() > 0) {
			Integer largestRecordId = recordIdVector.firstElement();
			// Find the largest ID.
			for (int i = 1; i < numRecords; ++i) {
				Integer currentRecordId = recordIdVector.elementAt(i);
				if (largestRecordId.compareTo(currentRecordId) < 0) {
					largestRecordId = currentRecordId;
				}
			}
			
			// Example: IDs {0, 2, 5} give 6. Gaps left by deleted records are not reused.
			newRecordId = largestRecordId.intValue() + 1;
		} else {
			newRecordId = 0;
		}
		
		// Presumes a record will be written under the new ID.
		recordIdVector.add(new Integer(newRecordId));
		
		return newRecordId;
	}
	
	/**
	 * Nested class implementing {@link PersistenceStore.Iterator}.
	 */
	private static final class RecordIterator implements PersistenceStore.Iterator {
		
		private final Enumeration<Integer> recordEnum;
		
		public RecordIterator(Enumeration<Integer> recordEnum) {
			this.recordEnum = recordEnum;
		}

		@Override
        public int getNextRecordId() {
			// Throws NoSuchElementException once all IDs are used up, so check hasMoreIds first.
			return recordEnum.nextElement().intValue();
		}

		@Override
        public boolean hasMoreIds() {
			return recordEnum.hasMoreElements();
		}
	}
}
