package com.raltelin.up.ua.android.persistence;

import android.content.SharedPreferences;

import com.raltelin.up.ua.common.platform.persistence.PersistenceRecordWriter;

/**
 * Simple Android implementation of {@link PersistenceRecordWriter}. Each value is written as its own entry through
 * the shared preferences editor; nothing is persisted until the editor is committed.
 *
 */
public final class AndroidPersistenceRecordWriter implements PersistenceRecordWriter {
	
	private final SharedPreferences prefs;
	
	private final SharedPreferences.Editor editor;
	
	private int recordId;
	
	private int numEntries;
	
	/**
	 * @param prefs Non-<code>null</code> shared preferences.
	 * @param editor Non-<code>null</code> editor for <code>prefs</code>.
	 * @param recordId The ID of the record to write to.
	 * @param newRecord Flag. If <code>true</code>, starts a new record. Otherwise, appends to an existing one.
	 * @throws IllegalArgumentException If <code>prefs</code> or <code>editor</code> is <code>null</code>.
	 */
	AndroidPersistenceRecordWriter(SharedPreferences prefs, SharedPreferences.Editor editor, int recordId,
	        boolean newRecord) {
		if ((prefs == null) || (editor == null)) {
			throw new IllegalArgumentException();
		}
		
		this.prefs = prefs;
		this.editor = editor;
		
		setRecordId(recordId, newRecord);
	}
	
	@Override
	public int getRecordId() {
		return recordId;
	}
	
	@Override
	public synchronized void write(String[] strArray) throws Exception {
		if (strArray == null) {
			throw new IllegalArgumentException();
		}
		
		// An array takes one entry index: its length is stored under the entry key and each
		// element under the array key for the same index, e.g. Record2Entry0Index1.
		editor.putInt(AndroidPersistenceStore.getRecordEntryKey(recordId, numEntries), strArray.length);
		
		for (int i = 0; i < strArray.length; ++i) {
			editor.putString(AndroidPersistenceStore.getRecordArrayEntryKey(recordId, numEntries, i), strArray[i]);
		}
		
		incrAndWriteEntryCount();
	}

	@Override
	public synchronized void writeBoolean(boolean bool) throws Exception {
		editor.putBoolean(AndroidPersistenceStore.getRecordEntryKey(recordId, numEntries), bool);
		incrAndWriteEntryCount();
	}

	@Override
	public synchronized void writeInt(int integer) throws Exception {
		editor.putInt(AndroidPersistenceStore.getRecordEntryKey(recordId, numEntries), integer);
		incrAndWriteEntryCount();
	}

	@Override
	public synchronized void writeIntArray(int[] intArray) throws Exception {
		if (intArray == null) {
			throw new IllegalArgumentException();
		}
		
		editor.putInt(AndroidPersistenceStore.getRecordEntryKey(recordId, numEntries), intArray.length);
		
		for (int i = 0; i < intArray.length; ++i) {
			editor.putInt(AndroidPersistenceStore.getRecordArrayEntryKey(recordId, numEntries, i), intArray[i]);
		}
		
		incrAndWriteEntryCount();
	}

	@Override
	public synchronized void writeLong(long value) throws Exception {
		editor.putLong(AndroidPersistenceStore.getRecordEntryKey(recordId, numEntries), value);
		incrAndWriteEntryCount();
	}
	
	@Override
	public synchronized void writeString(String str) throws Exception {
		editor.putString(AndroidPersistenceStore.getRecordEntryKey(recordId, numEntries), str);
		incrAndWriteEntryCount();
	}

	public synchronized void setRecordId(int recordId, boolean newRecord) {
		this.recordId = recordId;
		
		// Appending continues from the committed entry count; a new record starts again at entry
		// index 0.
		numEntries = (newRecord) ? 0 : AndroidPersistenceStore.getNumEntries(prefs, recordId);
	}
	
	private void incrAndWriteEntryCount() {
		// The count is rewritten after every value, so the stored count always equals the entries
		// put so far, e.g. three writes to record 7 leave 3 under RecordEntryCount7.
		editor.putInt(AndroidPersistenceStore.getRecordEntryCountKey(recordId), ++numEntries);
	}
}
