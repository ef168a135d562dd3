package com.raltelin.up.ua.common.platform.persistence;

/** 
 * Rebuilding a persistant record requires interfacing with persistence
 * library algorithms, so persistence services provide reader facilities. 
 * 
 * SHOULD BE CALLED WITHIN OBJECT DESERIALIZATION CONSTRUCTOR ONLY.
 */
public interface PersistenceRecordReader
{
	/**
	 * None of these calls takes a field name, so values come back in the order they were written.
	 * Read them in the same order and with the same types the writer used.
	 */
	public int[] readIntArray() throws Exception;
	
	public String[] readStringArray() throws Exception;
	
	public boolean readBoolean() throws Exception;
	
	public int readInt() throws Exception;
	
	public String readString() throws Exception;
	
	/** 
	 * This call reads a string from the record that was possibly written
	 * with an older version of the software. The call exists for compatibility
	 * reasons. 
	 */ 
	public String readLegacyString() throws Exception;
		
	public long readLong() throws Exception;
}
