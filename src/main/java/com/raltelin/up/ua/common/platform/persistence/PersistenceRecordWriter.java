package com.raltelin.up.ua.common.platform.persistence;

/** 
 * Saving a persistant record requires interfacing with persistence
 * library algorithms, so persistence services provide writer facilities. 
 * 
 * SHOULD BE CALLED WITHIN OBJECT SERIALIZATION METHOD ONLY.
 */
public interface PersistenceRecordWriter
{
	
	/** 
	 * Identifies the item that is being written. 
	 */ 
	public int getRecordId();
	
	/**
	 * Writes an array of strings to the record.
	 */
	public void write(String []strings) throws Exception; 

	/**
	 * Each call adds the next value to the record. A reader must call the matching read method for
	 * each value, in this same order.
	 */
	public void writeIntArray(int []ints) throws Exception;
	
	public void writeBoolean(boolean yes) throws Exception;

	public void writeInt(int b) throws Exception;
	
	public void writeString(String str) throws Exception;
			
	public void writeLong(long val) throws Exception;

}
