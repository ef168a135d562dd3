/*
 * Reads back the entries of one record kept in SharedPreferences, in write order, using keys that
 * AndroidPersistenceStore builds from the record ID and an entry index. A cursor starts at zero,
 * and each successful read advances it by one entry. A failed read leaves the cursor where it was,
 * so a retry reads the same entry. An array takes a single entry index: its length is stored under
 * the entry key and each element under an array key derived from that index. All reads are
 * synchronized on the instance, so concurrent callers each move the cursor a whole entry at a
 * time.
 */
package com.raltelin.up.ua.android.persistence;

import android.content.SharedPreferences;

import com.raltelin.up.ua.common.platform.persistence.PersistenceRecordReader;

/**
 * Simple implementation of {@link PersistenceRecordReader}. Entries are read in the order they were written.
 */
public final class AndroidPersistenceRecordReader implements PersistenceRecordReader {
	
	private final SharedPreferences prefs;
	
	private final int recordId;
	
	/**
	 * Index of the next entry to read, which equals the number of entries consumed so far.
	 */
	private int nextEntryIndex;
	
	/**
	 * @param prefs Non-<code>null</code> shared preferences.
	 * @param recordId The ID of the record being read.
	 * @throws IllegalArgumentException If <code>prefs</code> is <code>null</code>.
	 * @throws AndroidPersistenceException If no record with the given ID exists in the store.
	 */
	public AndroidPersistenceRecordReader(SharedPreferences prefs, int recordId) throws AndroidPersistenceException {
		if (prefs == null) {
			throw new IllegalArgumentException();
		}
		// A missing entry-count key reads as 0, so both absent and empty records are rejected
		// here.
		if (!getContainsRecord(prefs, recordId)) {
			throw new AndroidPersistenceException("No record with ID (" + recordId + ") in store.");
		}
		
		this.prefs = prefs;
		this.recordId = recordId;
		
		nextEntryIndex = 0;
	}
	
	@Override
	public synchronized boolean readBoolean() throws Exception {
		String entryKey = AndroidPersistenceStore.getRecordEntryKey(recordId, nextEntryIndex);
		getHasEntryOrThrow(entryKey);
		try {
			// The false default is never returned for a missing key, because presence was checked
			// above. A value of another type makes getBoolean throw ClassCastException.
			boolean value = prefs.getBoolean(entryKey, false);
			// Advance only after a successful read, so a failure leaves the cursor on this entry.
			++nextEntryIndex;
			return value;
		} catch (ClassCastException err) {
			throw new AndroidPersistenceException("Non-boolean value found for store entry.", err);
		}
	}
	
	@Override
	public synchronized int readInt() throws Exception {
		String entryKey = AndroidPersistenceStore.getRecordEntryKey(recordId, nextEntryIndex);
		getHasEntryOrThrow(entryKey);
		try {
			int value = prefs.getInt(entryKey, 0);
			++nextEntryIndex;
			return value;
		} catch (ClassCastException err) {
			throw new AndroidPersistenceException("Non-integer value found for store entry.", err);
		}
	}
	
	@Override
	public synchronized int[] readIntArray() throws Exception {
		// Save this index before readInt advances past the length. Element keys and the rollback
		// both use it: with the cursor at 3 and a stored length of 2, elements come from entry 3,
		// indexes 0 and 1, and the cursor ends at 4.
		final int entryIndex = nextEntryIndex;
		
		final int arrayLen = readInt();
		try {
			// Reject a negative length before allocating the array.
			if (arrayLen < 0) {
				throw new AndroidPersistenceException("Invalid array length (" + arrayLen + ") read from store.");
			}
			int[] values = new int[arrayLen];
			
			for (int i = 0; i < arrayLen; ++i) {
				String entryKey = AndroidPersistenceStore.getRecordArrayEntryKey(recordId, entryIndex, i);
				getHasEntryOrThrow(entryKey);
				// A non-integer element makes getInt throw ClassCastException, which reaches the
				// catch below without being wrapped.
				values[i] = prefs.getInt(entryKey, 0);
			}
			
			return values;
		} catch (Exception err) {
			// Roll back to the length entry, so the whole array, including its length, counts as
			// unread.
			nextEntryIndex = entryIndex;
			throw err;
		}
	}
	
	@Override
    public synchronized String readLegacyString() throws Exception {
		return readString();
	}
	
	@Override
	public synchronized long readLong() throws Exception {
		String entryKey = AndroidPersistenceStore.getRecordEntryKey(recordId, nextEntryIndex);
		getHasEntryOrThrow(entryKey);
		try {
			long value = prefs.getLong(entryKey, 0);
			++nextEntryIndex;
			return value;
		} catch (ClassCastException err) {
			throw new AndroidPersistenceException("Non-long value found for store entry.", err);
		}
	}
	
	@Override
	public synchronized String readString() throws Exception {
		String entryKey = AndroidPersistenceStore.getRecordEntryKey(recordId, nextEntryIndex);
		getHasEntryOrThrow(entryKey);
		try {
			String value = prefs.getString(entryKey, null);
			++nextEntryIndex;
			return value;
		} catch (ClassCastException err) {
			throw new AndroidPersistenceException("Non-string value found for store entry.", err);
		}
	}
	
	@Override
	public synchronized String[] readStringArray() throws Exception {
		final int entryIndex = nextEntryIndex;
		
		final int arrayLen = readInt();
		try {
			if (arrayLen < 0) {
				throw new AndroidPersistenceException("Invalid array length (" + arrayLen + ") read from store.");
			}
			String[] values = new String[arrayLen];
			
			for (int i = 0; i < arrayLen; ++i) {
				String entryKey = AndroidPersistenceStore.getRecordArrayEntryKey(recordId, entryIndex, i);
				getHasEntryOrThrow(entryKey);
				values[i] = prefs.getString(entryKey, null);
			}
			
			return values;
		} catch (Exception err) {
			nextEntryIndex = entryIndex;
			throw err;
		}
	}
	
	private boolean getContainsRecord(SharedPreferences prefs, int recordId) {
		// Relies on getNumEntries returning 0 when the record's count key is absent.
		return (AndroidPersistenceStore.getNumEntries(prefs, recordId) > 0);
	}
	
	private void getHasEntryOrThrow(String entryKey) throws AndroidPersistenceException {
		// A missing key means the cursor is past the record's last entry or an array element is
		// absent. The read throws instead of returning the getter's default.
		if (!prefs.contains(entryKey)) {
			throw new AndroidPersistenceException("Could not read value from store. No more data.");
		}
	}
}
