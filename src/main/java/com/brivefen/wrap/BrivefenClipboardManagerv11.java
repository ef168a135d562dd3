/*
 * Routes setPrimaryClip, getPrimaryClip and hasText of android.content.ClipboardManager through
 * the copy-sharing policy, using the same JStylet pairing of wrap_ and ori_ methods. Under
 * "workspace", the whole ClipData is stored as a Parcelable in the secure clipboard, passing 1,
 * and the system clipboard gets an empty plain-text clip. Reads rebuild a ClipData from that
 * parcel through ClipData.CREATOR whenever the system clipboard yields nothing usable.
 */
package com.brivefen.wrap;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipDescription;
import android.os.Build;
import android.os.Parcel;
import android.text.TextUtils;

import com.symantec.eme.jstylet.annotation.JStyletWrapMethod;
import com.symantec.eme.jstylet.annotation.JStyletWrapper;

@JStyletWrapper(wrappedClass="android.content.ClipboardManager")
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class BrivefenClipboardManagerv11 {
	
    private static final String TAG = "BrivefenClipboardManager";
	
    @JStyletWrapMethod(originalMethod="ori_setPrimaryClip", wrappedMethod="setPrimaryClip")
	public void wrap_setPrimaryClip(ClipData clip)
	{
		CCAPI.v(TAG, "wrap_setPrimaryClip( clip ) : "
                + Policy.getCopySharing());
		String item = Policy.getCopySharing();
		if ( "block".equals(item))
		{
			// policy definition is block , so do NOT send the content to clipboard.
			Auth.showDialog();
		}
		else if ( "allow".equals(item))
		{
			// policy definition is enable , do original setPrimaryClip
			ori_setPrimaryClip(clip);
		}
		else if ( "workspace".equals(item))
		{
			// This replaces the system clip with one labelled "sym" whose text is "", so the real
			// content stays only in the secure store.
			ori_setPrimaryClip(ClipData.newPlainText("sym",""));
			
			// The full ClipData is parcelled, with every item and its description.
			Utility.copyParcelableToSecureClipboard(clip, 1);
			
			// If the Samsung external clipboard is available, save plain text there too
			if(BrivefenClipboardExManager.isWrapAvailable()) {
				// Only the first MIME type and the first item are checked. A clip that lists
				// "text/html" before "text/plain" is therefore not mirrored to the Samsung
				// clipboard.
				if(clip.getDescription().getMimeTypeCount() > 0 && ClipDescription.MIMETYPE_TEXT_PLAIN.equals(clip.getDescription().getMimeType(0))) {
					if(clip.getItemCount() > 0) {
						ClipData.Item clipItem = clip.getItemAt(0);
						BrivefenClipboardExManager.saveToExClipBoard(clipItem.getText());
					}
				}
			}
		}
		else
		{
			CCAPI.v(TAG, "policy item is wrong");
		}
	}
	private void ori_setPrimaryClip(ClipData clip)
	{
        throw new UnsupportedOperationException();
	}
	
	
    @JStyletWrapMethod(originalMethod="ori_getPrimaryClip", wrappedMethod="getPrimaryClip")
	public ClipData wrap_getPrimaryClip()
	{
		CCAPI.v(TAG, "wrap_getPrimaryClip( ) : "
                + Policy.getCopySharing());
		
		ClipData retClipData = ori_getPrimaryClip();
		// The fallback applies when the clip is null, has zero items, or its first item coerces to
		// empty text. If nothing is stored, the original result, possibly null, is returned.
		if( null == retClipData || retClipData.getItemCount() == 0 || TextUtils.isEmpty(retClipData.getItemAt(0).coerceToText(Auth.getApplicationContext()))) {
			Parcel obj = Utility.pasteParcelableFromSecureClipboard(1);
			if(obj != null) {
				retClipData = ClipData.CREATOR.createFromParcel(obj);
			}
		}
		
		return retClipData;
	}

	private ClipData ori_getPrimaryClip()
	{
        throw new UnsupportedOperationException();				
	}
	
    @JStyletWrapMethod(originalMethod="ori_hasText", wrappedMethod="hasText")
	public boolean wrap_hasText()
	{
		boolean bRet = ori_hasText();
		if(!bRet) {
			Parcel obj = Utility.pasteParcelableFromSecureClipboard(1);
			if(obj != null) {
				ClipData clipData = ClipData.CREATOR.createFromParcel(obj);
				// This uses getText rather than coerceToText, so a stored clip whose first item
				// holds only a URI still leaves the result false.
				if(null != clipData && clipData.getItemCount() > 0) {
					CharSequence text = clipData.getItemAt(0).getText();
					if(null != text && text.length() > 0) {
						bRet = true;
					} else {
						bRet = false;
					}
				}
			}
		}
		return bRet;
	}
    private boolean ori_hasText()
    {
        throw new UnsupportedOperationException();
    }
    
    // ---------- Utility Methods -------------------------------------------------------------------
    
    static public void saveToSysClipBoard(CharSequence text){
		// The clip is built with a null label and stored only in secure entry 1, in the same
		// parcel form that wrap_getPrimaryClip and wrap_hasText read back.
		ClipData data = ClipData.newPlainText( null, text );
		Utility.copyParcelableToSecureClipboard(data, 1);    	
    }
}
