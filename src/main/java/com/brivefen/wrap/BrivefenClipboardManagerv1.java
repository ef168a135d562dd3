package com.brivefen.wrap;

import android.os.Build;
import android.text.TextUtils;

import com.symantec.eme.jstylet.annotation.JStyletWrapMethod;
import com.symantec.eme.jstylet.annotation.JStyletWrapper;

import java.io.Serializable;

@JStyletWrapper(wrappedClass="android.text.ClipboardManager")
public class BrivefenClipboardManagerv1 {
	
    private static final String TAG = "BrivefenClipboardManager";

    @JStyletWrapMethod(originalMethod="ori_setText", wrappedMethod="setText")
    public void wrap_setText(CharSequence clip)
    {
    	CCAPI.v(TAG, "wrap_setText( clip )"
                + Policy.getCopySharing());
    	String item = Policy.getCopySharing();
    	// The policy value selects the action. "block" shows a dialog and drops the text, "allow"
    	// calls the original, and "workspace" redirects the text. Any other value, including null,
    	// only logs.
    	if ( "block".equals(item))
    	{
    		// policy definition is block , so do NOT send the content to clipboard.
    		Auth.showDialog();
    	}
    	else if ( "allow".equals(item))
    	{
    		// policy definition is allow , do original setText
    		ori_setText(clip);
    	}
    	else if ( "workspace".equals(item))
    	{
    		// clear the system clipboard, then set data to internal clipboard
    		ori_setText("");
    		
    		// Both checks are substring matches, so a release string such as "2.3.6" qualifies.
    		if( Build.MANUFACTURER.indexOf("samsung", 0) >= 0)
    		{
    			if(Build.VERSION.RELEASE.indexOf("2.3", 0) >= 0)
    			{
    				// Do it only if we detect a Samsung 2.3 system
    				BrivefenClipboardExManager.clearSamsungClipBoardV23();
    			}
    		}
    		
    		CharSequence generalClipData = clip;
    		// Non-Serializable CharSequences are copied into a plain String, dropping any spans.
    		// The stored value is therefore a Serializable or null.
    		if( clip != null && !(clip instanceof Serializable) ) {
    			generalClipData = new String( clip.toString() );
    		}
    		Utility.copyObjectToSecureClipboard(generalClipData, 1);
    		
    		// If the Samsung external clipboard is available, save the text there too
    		if(BrivefenClipboardExManager.isWrapAvailable()) {
    			// This receives the original clip, not the converted copy stored above.
    			BrivefenClipboardExManager.saveToExClipBoard(clip);
    		}
    	}
    	else
    	{
    		CCAPI.v(TAG, "policy item is wrong");
    	}
    }
    private final void ori_setText(CharSequence clip)
    {
        throw new UnsupportedOperationException();
    }
    

    @JStyletWrapMethod(originalMethod="ori_getText", wrappedMethod="getText")
    @SuppressWarnings("deprecation")
    public CharSequence wrap_getText()
    {
    	CCAPI.v(TAG, "wrap_getText( ) : "
                + Policy.getCopySharing());
    	
    	CharSequence retStr = ori_getText();
    	// TextUtils.isEmpty treats null and "" alike, so either result triggers the fallback. A
    	// stored object that is not a CharSequence leaves the original result unchanged.
    	if(TextUtils.isEmpty(retStr)) {
    		Object obj = Utility.pasteObjectFromSecureClipboard(1);
    		if(obj instanceof CharSequence)
    			retStr = (CharSequence)obj;
    	}
    	return retStr;
    }
    private final CharSequence ori_getText()
    {
        throw new UnsupportedOperationException();        
    }
    
    @JStyletWrapMethod(originalMethod="ori_hasText", wrappedMethod="hasText")
    public boolean wrap_hasText()
    {
    	boolean bRet = ori_hasText();
    	// The secure entry counts only as a non-empty CharSequence. An empty string or a non-text
    	// object keeps the result false.
    	if(!bRet) {
    		CharSequence copyContent = null;
    		Object obj = Utility.pasteObjectFromSecureClipboard(1);
    		if(obj instanceof CharSequence)
    			copyContent = (CharSequence)obj;
    		if(null != copyContent && copyContent.length() > 0) {
    			bRet = true;
    		} else {
    			bRet = false;
    		}
    	}
    	
    	return bRet;
    }
    
    private boolean ori_hasText()
    {
        throw new UnsupportedOperationException();
    }
    
    // ---------- Utility Methods -------------------------------------------------------------------

    
    // save to sys clip board
    static public void saveToSysClipBoard(CharSequence text){
		// Writes only to secure-clipboard entry 1, using the same conversion as wrap_setText, and
		// never touches the platform clipboard.
		CharSequence generalClipData = text;
		if( text != null && !( text instanceof Serializable ) ) {
			generalClipData = new String( text.toString() );
		}
		Utility.copyObjectToSecureClipboard(generalClipData, 1);
    }
}
