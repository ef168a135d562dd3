package com.raltelin.up.ua.common.platform.persistence;

/** 
 * A store of persisted records that can be iterated, read, written
 * and deleted.
 */
public interface PersistenceStore
{

	/** 
	 * This function is called to delete the record with the
	 * specified id from the record store. 
	 */
	public void deleteRecord(int ruid) throws Exception;
	
	/** 
	 * Iterator for Record IDs.  
	 */
	public static interface Iterator
	{
		/**
		 * Returns true while getNextRecordId still has an id to return, so check it before each
		 * call to getNextRecordId.
		 */
		public boolean hasMoreIds();
		
		/**
		 * Returns the next record id. These are the ids that getRecordReader and deleteRecord take
		 * as their argument.
		 */
		public int getNextRecordId();
	}
	
	/** 
	 * Returns an iterator over the record ids of the store.
	 */ 
	public Iterator getRecordIdIterator() throws Exception;
		
	/** 
	 * Ensures that any queued store transactions are actually
	 * performed to the store and finished (ie flushed).
	 */ 
	public void flush() throws Exception;
	
	
	/** 
	 * Close the open store object. Free up resources as necessary.
	 */
	public void close(PersistenceListener listener);
	
	/** 
	 * Prepare to read state of the specified record from the persistence layer. 
	 */
	public PersistenceRecordReader getRecordReader(int recordId) throws Exception;

	/** 
	 * Prepare to write state to backing persistence layer, adding another 
	 * record to the underlying persistent store.
	 */
	public PersistenceRecordWriter getRecordWriter() throws Exception;

}
