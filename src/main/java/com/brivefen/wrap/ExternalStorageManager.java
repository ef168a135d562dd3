/*
 * Tells the native layer where external storage is and keeps it updated. initialize runs once,
 * guarded by _isInitialized. It registers a broadcast receiver and immediately pushes the current
 * mounted state. It then sends the primary external directory, plus the mount points found in
 * /proc/mounts, through setExternalStorage. After that the receiver forwards each mount or unmount
 * path to the native layer and refreshes availability.
 */
package com.brivefen.wrap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * Manages detection of external storage state
 */
public class ExternalStorageManager {
	
	// Listener for changes in SD card state
	static private BroadcastReceiver mExternalStorageReceiver;
	
	static private boolean _isInitialized = false;
	static private String LOG_TAG="wrap-external-storage-mgmt";
	
	/* Performs one time initialization */
	public static void initialize() {
		
		if (!ExternalStorageManager._isInitialized) {
			
			// Watch for changes in sd card availability (i.e. mount/unmount)
        	ExternalStorageManager.startWatchingExternalStorage(Auth.getApplicationContext());
            
        	// Determine state of external storage 
        	String externalDirectory = Environment.getExternalStorageDirectory().getPath();
        	// An empty array is passed when no removable storage was found; findRemovableStorage
        	// never returns null.
        	String[] removableDirectories = ExternalStorageManager.findRemovableStorage().toArray(new String[] {});
        	ExternalStorageManager.setExternalStorage(externalDirectory, removableDirectories);
        	ExternalStorageManager._isInitialized = true;
	     }		
	}
	
	/* Determines if external storage is available and updates native layer */
	public static void updateExternalStorageState() {
		String state = Environment.getExternalStorageState();

		// Only MEDIA_MOUNTED counts as available; any other state, including a read-only mount,
		// reports false.
		boolean mounted = state.equals(Environment.MEDIA_MOUNTED);
		
		// Update availability information for native layer
		ExternalStorageManager.setExternalStorageAvailable(mounted);
	}
	
	private static Collection<String> findRemovableStorage() {
		Collection<String> removableDirectories = null;
	    String mountsFile = "/proc/mounts";
	    File procMounts = new File(mountsFile);
	    if(procMounts.canRead()){
	        // Found the procfs listing file
	    	removableDirectories = new ArrayList<String>();
	    	
	        BufferedReader reader = null;
	        try{
	            reader = new BufferedReader(new InputStreamReader(new FileInputStream(procMounts)));
	            String curLine;
	            while((curLine = reader.readLine()) != null){
	                // Fields are split on whitespace: field 0 is the device and field 1 the mount
	                // point.
	                String[] lineParts = curLine.split("\\s+");
	                if(lineParts.length >= 2){
	                    // A device containing "vold" marks a volume mount, and mount points
	                    // containing "asec" are left out. For example, device ".../vold/x" mounted
	                    // at "/mnt/ext" adds "/mnt/ext".
	                    if(lineParts[0].contains("vold") && !lineParts[1].contains("asec")){
	                    	removableDirectories.add(lineParts[1]);
	                    }
	                }
	            }
	        }catch(IOException ex){
	            // Something went wrong, report no removable storage
	            CCAPI.e(LOG_TAG, String.format("IOException while reading file %s", mountsFile), ex);
	            // Entries collected before the error are dropped, and the caller gets an empty
	            // list.
	            removableDirectories = null;
	        }finally{
	            Utility.closeStream(reader);
	        }        
	    }
	    else{
	       
	        // Something went wrong, the /proc/mounts file isn't readable
	        CCAPI.d(LOG_TAG, String.format("No %s on this device.", mountsFile));
	    	
	    }
	    
	    if (removableDirectories == null) {
	    	removableDirectories = Collections.emptyList();
	    }
	    
	    return removableDirectories;
	}

	/**
	 * Registers to receive an intent whenever the external storage changes
	 */
	private static void startWatchingExternalStorage(Context context) {
		mExternalStorageReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Each event reports a specific path first; the availability flag is refreshed
				// after the branch, whatever the action.
				CCAPI.d(LOG_TAG, String.format("Storage change: %s %s", intent.getDataString(), intent.getAction()));

				if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)) {
			        // The data string is a file: URI, which is turned into an absolute path for
			        // the native call.
			        File mountedSd = new File(URI.create(intent.getDataString()));
			        ExternalStorageManager.removableStorageMounted(mountedSd.getAbsolutePath());					
				}
				else if (intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED) || intent.getAction().equals(Intent.ACTION_MEDIA_REMOVED)) {
					File removedSd = new File(URI.create(intent.getDataString()));
					ExternalStorageManager.removableStorageUnmounted(removedSd.getAbsolutePath());					
				}
				
				ExternalStorageManager.updateExternalStorageState();
			}
		};
		IntentFilter filter = new IntentFilter();
    
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_REMOVED);
		// An IntentFilter with no data scheme matches only intents without data. These media
		// intents carry a file: URI, so without this line none would arrive.
		filter.addDataScheme("file");
		context.registerReceiver(mExternalStorageReceiver, filter);
		updateExternalStorageState();
	}    
	
	/**
	 * Unregisters the receiver for external storage
	 */
	private static void stopWatchingExternalStorage(Context context) {
		// Only the receiver stored in mExternalStorageReceiver is removed, so it must already be
		// registered with this context.
		context.unregisterReceiver(mExternalStorageReceiver);
	}	

	/* Updates native layer with external storage state information */
	private static native void setExternalStorage(String externalPath, String[] removableDirs);
	private static native void setExternalStorageAvailable(boolean ready);
	/**
	 * Called from the receiver with absolute paths, in addition to the single setExternalStorage
	 * call made at initialization.
	 */
	public static native void removableStorageMounted(String mountedSdPath);
	public static native void removableStorageUnmounted(String unmountedSdPath);	
}
