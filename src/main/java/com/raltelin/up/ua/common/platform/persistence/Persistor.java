package com.raltelin.up.ua.common.platform.persistence;

/** 
 * Opens and deletes persistence stores.
 */
public interface Persistor
{
	/**
	 * Opens the named record store.
	 * @param rsName
	 * 		final name for the store that includes any prefix.
	 * @param writerKey
	 * 		The writer key for the store's space.
	 * @param allowCreate
	 * 		true if you want the store to be created if it doesn't already exist. 
	 */
	public PersistenceStore openRecordStore(String rsName, String writerKey, boolean allowCreate) throws Exception;
	
	/**
	 * Deletes the named record store.
	 * @param rsName
	 * 		final name for the store that includes any prefix.
	 * @param writerKey
	 * 		The writer key for the store's space.
	 */
	public void deleteRecordStore(String rsName, String writerKey) throws Exception;
	
}
