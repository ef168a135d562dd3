package com.brivefen.wrap;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.IBinder;

import com.symantec.eme.jstylet.JStylet;
import com.symantec.eme.jstylet.JStyletException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Wraps the vendor clipboard manager found by reflection. Two signatures exist, with and without a
 * Context, and injection wires whichever one initialize detected.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class BrivefenClipboardExManager {
	
    private static final String TAG = "BrivefenClipboardExManager";

    private static final String CLIPBOARD_EX_MANAGER_CLASS_NAME = "android.sec.clipboard.ClipboardExManager";
    private static final String  CLIPBOARD_DATA_CLASS_NAME = "android.sec.clipboard.data.ClipboardData";
    private static final String CLIPBOARD_DATA_TEXT_CLASS_NAME = "android.sec.clipboard.data.list.ClipboardDataText";
    
    /**
     * Null means not probed yet. After initialize it is TRUE only when every class and method
     * below was found.
     */
    private static Boolean canWrap = null;
    /**
     * Chooses between the _new and _old wrappers in injection. It has meaning only when canWrap is
     * TRUE.
     */
    private static boolean newVersion = false;
    // The Samsung-specific classes.
    private static Class<?> clipboardExManagerClass = null;
    private static Class<?> clipboardDataClass = null;
    private static Class<?> clipboardDataTextClass = null;
    // Methods of interest on the Samsung-specific classes.
    private static Method clipboardExManager_setData = null;
    private static Method clipboardExManager_getData = null;
    private static Method clipboardDataText_GetText = null;
    private static Method clipboardDataText_SetText = null;

    /**
     * Synchronized with the null check, so probing runs at most once. On failure some fields may
     * already be set even though canWrap is FALSE.
     */
    private static synchronized void initialize(){
    	if (null == canWrap){
	    	try{
	        	// The first order of business is to try to find the Samsung-specific
	    		// ClipboardExManager and other supporting classes.
	
	    		// First, we'll try to load ClipboardExManager.
	    		clipboardExManagerClass = Class.forName( CLIPBOARD_EX_MANAGER_CLASS_NAME );
	    		// Then, some classes ClipboardExManager depends on.
				clipboardDataClass = Class.forName( CLIPBOARD_DATA_CLASS_NAME );
				clipboardDataTextClass = Class.forName( CLIPBOARD_DATA_TEXT_CLASS_NAME );
				// And, lastly, some methods on those classes.
				clipboardDataText_GetText = clipboardDataTextClass.getMethod( "GetText" );
				clipboardDataText_SetText = clipboardDataTextClass.getMethod( "SetText", CharSequence.class );
				// Now to find the getData and setData methods of interest on the ClipboardExManager class.
				try{
					// If the new version of ClipboardExManager is present,
					// it will contain getData(Context, int) and setData(Context, ClipboardData).
					clipboardExManager_getData = clipboardExManagerClass.getDeclaredMethod("getData", Context.class, int.class ); // new
					clipboardExManager_setData = clipboardExManagerClass.getDeclaredMethod("setData", Context.class, clipboardDataClass );    // new
					newVersion = true;
					CCAPI.d(TAG, "The newer version of class ClipboardExManager is available.");
				}catch( NoSuchMethodException ex ){
					// If the new versions were not available, maybe we can find the older methods.
					clipboardExManager_getData = clipboardExManagerClass.getDeclaredMethod("getData", int.class  ); // old
					clipboardExManager_setData = clipboardExManagerClass.getDeclaredMethod("setData", clipboardDataClass  ); // old
					newVersion = false;
					CCAPI.d(TAG, "The older version of class ClipboardExManager is available.");
				}
				// We were able to successfully locate everything!
				canWrap = Boolean.TRUE;
	    	}catch(ClassNotFoundException ex){
	    		// Looks like the class is not present; we won't be able to run.
	    		canWrap = Boolean.FALSE;
	    		// The classes are loaded in order, so a non-null manager class means only a
	    		// companion class is missing.
	    		if( clipboardExManagerClass == null )
	    			CCAPI.d(TAG, "Class ClipboardExManager is not available.");
	    		else
	    			CCAPI.e(TAG, String.format("Class ClipboardExManager is available, but one of its companion classes is not: %s", ex.toString()));
	    	}catch(NoSuchMethodException ex){
	    		// Looks like we were unable to find one of the methods we need to wrap.
	    		// We won't be able to run.
	    		canWrap = Boolean.FALSE;
	    		CCAPI.e(TAG, String.format("Class ClipboardExManager is available, but one of its methods could not be found: %s", ex.toString()));
	    	}
	    }
    }

    /**
     * Here we wrap setData() from the new version of the Samsung-specific ClipboardExManager class.
     * This new version accepts a Context parameter, so it needed a new wrapper.
     * 
     * Parameter Class | The Context in which the set is happening.
     * Parameter Class | The data that we would like to put on the external clipboard.
     */
    public boolean wrap_setData_new(Context cxt, Object clipboardData){
    	boolean ret = false;
    	CCAPI.v(TAG, "wrap_setData( Context, ClipboardData ) : "
                + Policy.getCopySharing());
    	String item = Policy.getCopySharing();
    	if ( "block".equals(item))
    	{
    		// policy definition is block , so do NOT send the content to clipboard.
 
    		Auth.showDialog();
    	}
    	else if ( "allow".equals(item))
    	{
    		// policy definition is enable , do original setData
    		ret = ori_setData_new(cxt, clipboardData);
    	}
    	else if ( "workspace".equals(item))
    	{
    		// policy definition is workspace , do original setData with an empty data to reset external clipboard
    		try
    		{
    			// A freshly built, empty ClipboardDataText overwrites whatever other apps could
    			// read. The getData wrappers compare against an equal empty instance.
    			Object emptyClipBoardData = clipboardDataTextClass.newInstance();
    			ori_setData_new(cxt, emptyClipBoardData);
    			
    			// and then set data to internal clipboard
    			Utility.copyObjectToSecureClipboard(clipboardData, 2);
    			
    			// And set copied content to system clipboard if its type is text
    			if(clipboardDataTextClass.isInstance(clipboardData)) {
    				CharSequence saveString = (CharSequence)clipboardDataText_GetText.invoke(clipboardData);
    				// Above GINGERBREAD_MR1 (that is, API 11 and later) slot 1 holds a parceled
    				// ClipData, otherwise a Serializable CharSequence. The writer must match the
    				// reader of the running version.
    				if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
    					BrivefenClipboardManagerv11.saveToSysClipBoard(saveString);
    				} else {
    					BrivefenClipboardManagerv1.saveToSysClipBoard(saveString);
    				}
    				// Non-text data is still kept in slot 2, but the call then returns false.
    				ret = true;
    			}
    		} catch (InstantiationException e) {
    			CCAPI.e(TAG, "Exception while creating an object of type ClipboardDataText.", e);
    		} catch (IllegalAccessException e) {
    			CCAPI.e(TAG, "Exception while creating an object of type ClipboardDataText.", e);
    		} catch (IllegalArgumentException e) {
    			CCAPI.e(TAG, "Exception while invoking ClipboardDataText.GetText.", e);
    		} catch (InvocationTargetException e) {
    			CCAPI.e(TAG, "Exception while invoking ClipboardDataText.GetText.", e);
    		}
    	}
    	else
    	{
    		CCAPI.v(TAG, "policy item is wrong");
    	}
    	return ret;
    }
    
    /**
     * This is actually just a pointer to the original, unwrapped method.  It does nothing.  Using hotswap at runtime, it
     * gets wired up to point at what is actually the original setData() method from the Samsung-specific ClipboardExManager
     * that we have wrapped.
     * 
     * Parameter Class | The Context in which the set is happening.
     * Parameter Class | The data to put on the external clipboard.
     */
    private boolean ori_setData_new(Context cxt, Object clip){
        // Never runs once injection has wired it. Calling it before then throws.
        throw new UnsupportedOperationException();
    }

    /**
     * Here we wrap getData() from the new version of the Samsung-specific ClipboardExManager class.  This new version
     * accepts a Context parameter, so it needed a new wrapper different from the old one.
     * 
     * Parameter Class | The Context in which the get is happening.
     * Parameter Class | The level of the external clipboard data to retrieve.
     * 
     * @return Returns the object currently on the external clipboard.
     */
    public Object wrap_getData_new(Context cxt, int nFormatID){
    	CCAPI.v(TAG, "wrap_getData( Context, int ) : "
                + Policy.getCopySharing());
    	Object ClipboardData = null;
    	
    	try {
			ClipboardData = clipboardDataTextClass.newInstance();
		} catch (InstantiationException e) {
			CCAPI.e(TAG, "Exception while creating an object of type ClipboardDataText.", e);
		} catch (IllegalAccessException e) {
			CCAPI.e(TAG, "Exception while creating an object of type ClipboardDataText.", e);
		}    	
        
		// Maybe the original setData did a set...
    	Object retObj = ori_getData_new(cxt, nFormatID);
		// Or maybe our setData did a set...
    	if( null == retObj || ClipboardData == null || ClipboardData.equals(retObj) ) {
    		Object obj = Utility.pasteObjectFromSecureClipboard(2);
    		if(clipboardDataClass.isInstance(obj)) {
    			retObj = obj;
    		}
    	}

    	return retObj;
    }
    
    /**
     * This is actually just a pointer to the original, unwrapped method.  It does nothing.  Using hotswap at runtime, it
     * gets wired up to point at what is actually the original getData() method from the Samsung-specific ClipboardExManager
     * that we have wrapped.
     * 
     * Parameter Class | The Context in which the get is happening.
     * Parameter Class | The level of the external clipboard data to retrieve.
     * 
     * @return Returns the object currently on the external clipboard.
     */
    private final Object ori_getData_new(Context cxt, int nFormatID){
        throw new UnsupportedOperationException();
    }
    
    /**
     * Here we wrap setData() from the older version of the Samsung-specific ClipboardExManager class.  This older version
     * does not accept a Context parameter and required a new wrapper different from the other one.
     * 
     * Parameter Class | The data that we would like to put on the external clipboard.
     */
    public boolean wrap_setData_old(Object clipboardData){
    	boolean ret = false;
    	CCAPI.v(TAG, "wrap_setData( ClipboardData ) : "
                + Policy.getCopySharing());
    	String item = Policy.getCopySharing();
    	if ( "block".equals(item))
    	{
    		// policy definition is block , so do NOT send the content to clipboard.
 
    		Auth.showDialog();
    	}
    	else if ( "allow".equals(item))
    	{
    		// policy definition is enable , do original setData
    		ret = ori_setData_old(clipboardData);
    	}
    	else if ( "workspace".equals(item))
    	{
    		// policy definition is workspace , do original setData with an empty data to reset external clipboard
    		try
    		{
    			Object emptyClipBoardData = clipboardDataTextClass.newInstance();
    			// The return value of this clearing call is ignored, as in the Context variant.
    			ori_setData_old(emptyClipBoardData);
    			
    			// and then set data to internal clipboard
    			Utility.copyObjectToSecureClipboard(clipboardData, 2);

    			// And set copied content to system clipboard if its type is text
    			if(clipboardDataTextClass.isInstance(clipboardData)) {
    				CharSequence saveString = (CharSequence)clipboardDataText_GetText.invoke(clipboardData);
    				if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
    					BrivefenClipboardManagerv11.saveToSysClipBoard(saveString);
    				} else {
    					BrivefenClipboardManagerv1.saveToSysClipBoard(saveString);
    				}
    				ret = true;
    			}
    		} catch (InstantiationException e) {
    			CCAPI.e(TAG, "Exception while creating an object of type ClipboardDataText.", e);
    		} catch (IllegalAccessException e) {
    			CCAPI.e(TAG, "Exception while creating an object of type ClipboardDataText.", e);
    		} catch (IllegalArgumentException e) {
    			CCAPI.e(TAG, "Exception while invoking ClipboardDataText.GetText.", e);
    		} catch (InvocationTargetException e) {
    			CCAPI.e(TAG, "Exception while invoking ClipboardDataText.GetText.", e);
    		}
    	}
    	else
    	{
    		CCAPI.v(TAG, "policy item is wrong");
    	}
    	return ret;
    }
    
    /**
     * This is actually just a pointer to the original, unwrapped method.  It does nothing.  Eventually, via hotswap,
     * this will be wired up to point at the original setData() method from the older Samsung-specific ClipboardExManager.
     * 
     * Parameter Class | The data to put on the external clipboard.
     */
    private boolean ori_setData_old(Object clip){
        throw new UnsupportedOperationException();
    }
    
    /**
     * Here we wrap getData() from the older version of the Samsung-specific ClipboardExManager class.  This older version
     * did not accept a Context parameter.  Furthermore, it required a new wrapper different from the other one.
     * 
     * Parameter Class | The level of the external clipboard data to retrieve.
     * 
     * @return Returns the object currently on the external clipboard.
     */
    public Object wrap_getData_old(int nFormatID){
    	CCAPI.v(TAG, "wrap_getData( Context, int ) : "
                + Policy.getCopySharing());
    	Object ClipboardData = null;
    	
    	try {
			ClipboardData = clipboardDataTextClass.newInstance();
		} catch (InstantiationException e) {
			CCAPI.e(TAG, "Exception while creating an object of type ClipboardDataText.", e);
		} catch (IllegalAccessException e) {
			CCAPI.e(TAG, "Exception while creating an object of type ClipboardDataText.", e);
		}    	
		// Maybe the original setData did a set...
    	Object retObj = ori_getData_old(nFormatID);
		// Or maybe our setData did a set...
    	if( null == retObj || ClipboardData == null || ClipboardData.equals(retObj) ) {
    		Object obj = Utility.pasteObjectFromSecureClipboard(2);
    		if(clipboardDataClass.isInstance(obj)) {
    			retObj = obj;
    		}
    	}

    	return retObj;
    }
    
    /**
     * This is actually just a pointer to the original, unwrapped method.  It does nothing.  Eventually, via hotswap,
     * this will be wired up to point at the original getData() method from the older Samsung-specific ClipboardExManager.
     * 
     * Parameter Class | The level of the external clipboard data to retrieve.
     * 
     * @return Returns the object currently on the external clipboard.
     */
    private final Object ori_getData_old(int nFormatID){
        throw new UnsupportedOperationException();
    }
    
    /**
     * This method allows the client to determine whether this Wrap is available or not.  It would be
     * unavailable if the Samsung-specific ClipboardExManager wasn't present, for instance.
     * @return true if wrapping is available; false otherwise.
     */
    static public boolean isWrapAvailable(){
    	// Lazily probes on first use, so callers need not call initialize themselves.
    	if( null == canWrap ) initialize();
    	return canWrap;
    }
    
    /**
     * Here we perform the wirings on the specified JStylet injector.
     * 
     * Parameter Class | The injector we'll use to wire everything up.
     * 
     * @throws JStyletException Exception thrown by JStylet.
     */
    static public void injection( JStylet injector ) throws JStyletException{
    	if(isWrapAvailable()){ 
    		try{
    			// Which wiring we do depends on whether the new or old version of the class is present.
    			if( newVersion ){
        			// Do the new set of wirings.
		            injector.hotswap( // source, part 1
	                        clipboardExManager_getData, 
	                        BrivefenClipboardExManager.class.getDeclaredMethod("wrap_getData_new", new Class<?>[]{Context.class, int.class}), // destination
	                        BrivefenClipboardExManager.class.getDeclaredMethod("ori_getData_new",  new Class<?>[]{Context.class, int.class})  // dynamic pointer, type 1
	                    );
		            injector.hotswap( // source, part 2
	                        clipboardExManager_setData,
	                        BrivefenClipboardExManager.class.getDeclaredMethod("wrap_setData_new", new Class<?>[]{Context.class, Object.class} ), // destination
	                        BrivefenClipboardExManager.class.getDeclaredMethod("ori_setData_new",  new Class<?>[]{Context.class, Object.class}  )  // dynamic pointer, type 2
	                    );
    			}else{
        			// Do the old set of wirings.
		            injector.hotswap( // source, part 1
	                        clipboardExManager_getData, 
	                        BrivefenClipboardExManager.class.getDeclaredMethod("wrap_getData_old", new Class<?>[]{int.class}), // destination
	                        BrivefenClipboardExManager.class.getDeclaredMethod("ori_getData_old",  new Class<?>[]{int.class})  // dynamic pointer, type 1
	                    );
		            injector.hotswap( // source, part 2
	                        clipboardExManager_setData,
	                        BrivefenClipboardExManager.class.getDeclaredMethod("wrap_setData_old", new Class<?>[]{Object.class} ), // destination
		                    BrivefenClipboardExManager.class.getDeclaredMethod("ori_setData_old",  new Class<?>[]{Object.class}  )  // dynamic pointer, type 2
		                );
    			}
				CCAPI.d(TAG, "Class ClipboardExManager has been wrapped.");
			}catch(NoSuchMethodException ex){
				// This isn't something that should ever happen.
				CCAPI.e(TAG, "Internal error: Expected method could not be found.", ex);
				// Reached only if the wrapper names or parameter lists above no longer match the
				// declared methods.
				throw new JStyletException("Internal error: Expected method in class BrivefenClipboardExManager could not be found.",ex);
			}
    	}
    }
    
    // ---------- Utility Methods -------------------------------------------------------------------

    static public void saveToExClipBoard(CharSequence text){
		Object ClipboardData = null;
		try {
			ClipboardData = clipboardDataTextClass.newInstance();
			clipboardDataText_SetText.invoke(ClipboardData, text);
			Utility.copyObjectToSecureClipboard(ClipboardData, 2);
		} catch (InstantiationException e) {
			CCAPI.e(TAG, "Exception while creating an object of type ClipboardDataText.", e);
		} catch (IllegalAccessException e) {
			CCAPI.e(TAG, "Exception while creating an object of type ClipboardDataText.", e);
		} catch (IllegalArgumentException e) {
			CCAPI.e(TAG, "Exception while invoking ClipboardDataText.SetText.", e);
		} catch (InvocationTargetException e) {
			CCAPI.e(TAG, "Exception while invoking ClipboardDataText.SetText.", e);
		}
    }
    
    //The workaround is to call below function when there is any change in external clipboard.
    static public void clearSamsungClipBoardV23()
    {
    	try
    	{
    		CCAPI.v(TAG, "clearSamsungClipBoardV23 start !!!");
    		Class<?> c = null;
            c = Class.forName("android.os.ServiceManager");
            Method m;
    		
    		m = c.getMethod("getService", String.class);
    		
    		IBinder b = (IBinder)m.invoke(null, "clipboardEx");
    		
			Class<?> Stub = null;
			Stub = Class.forName("android.sec.clipboard.IClipboardService$Stub");
			Method asInterface;
			asInterface = Stub.getMethod("asInterface", IBinder.class);
			
			Object powerMan = asInterface.invoke(null, b);
			
			// Set external clipboard
			
			String clearStr = "";
			Object  mClipboardData = clipboardDataTextClass.newInstance();
			clipboardDataText_SetText.invoke(mClipboardData, clearStr);
			
			// setClipboard
			Method SetClipboardData = powerMan.getClass().getMethod("SetClipboardData", int.class, clipboardDataClass );
			SetClipboardData.invoke(powerMan, 2, mClipboardData);
    	}
    	catch(Exception e)
    	{
    		CCAPI.e(TAG, "clearSamsungClipBoardV23 error is: ", e);
    	}
    }
}
