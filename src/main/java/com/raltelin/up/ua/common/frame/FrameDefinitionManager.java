/*
 * Builds frame definitions from the frameType elements of a server document and groups them into
 * one FrameSet per scope owner. It also keeps a map of definitions by frame type id. Each new
 * definition is put in both places, and the listener is told about it together with any matching
 * definition from the owner's previous set. After that, ids that are gone from the new set are
 * removed from the id map. Lookups for an interaction use the interaction id or its class id,
 * depending on getIxOwnsFrames.
 */
package com.raltelin.up.ua.common.frame;

import com.raltelin.up.ua.UpsUaXmlNamespace;
import com.raltelin.up.ua.common.interaction.Interaction;
import com.raltelin.up.ua.common.interaction.UaIxn;
import com.raltelin.up.ua.common.rd.dim.RdDimNamespace;
import com.raltelin.up.ua.common.util.Log;
import com.raltelin.up.ua.common.util.XmlUtil;
import com.raltelin.up.ua.common.widget.parser.FrameWidgetAdapter;
import com.raltelin.up.ua.common.widget.parser.FrameWidgetParserImpl;
import com.raltelin.up.ua.common.widget.parser.WidgetParserFactory;
import com.raltelin.up.ua.common.xml.parser.Document;
import com.raltelin.util.j2me.collections.WlArrayList;

import java.util.Hashtable;
import java.util.Vector;

public final class FrameDefinitionManager implements FrameWidgetAdapter.Provider {

	public static interface Listener {
		public void frameDefinitionUpdated(FrameDefinition newDef, FrameDefinition oldDefIfAny);
	}

	/**
	 * Keyed by frame type id across all scopes, so a later definition with the same id replaces an
	 * earlier one.
	 */
	private final Hashtable framesByIdMap = new Hashtable();
	private final Hashtable frameSetMap;
	private Listener listener;
	private WidgetParserFactory parserFactory;
	
	public FrameDefinitionManager() {
		frameSetMap = new Hashtable(15);
	}
	
	public void setFactory(WidgetParserFactory parser) {
		if (parser == null) {
			throw new IllegalArgumentException();
		}
		parserFactory = parser;
	}

	public void setListener(Listener listener) {
		if (listener == null) {
			throw new IllegalArgumentException();
		}
		this.listener = listener;
	}
	
	public void frameDefinitionsReceived(
			Document document, 
			int framesNode, 
			long transactionId,
			String scopeName,
			String scopeOwnerId, 
			RdDimNamespace.WithJoinRelFactory ds) {

		Vector frames = XmlUtil.getChildElements(document, framesNode, "frameType");
		
		int numberOfFrames = frames.size();

		final FrameSet frameSet = new FrameSet(numberOfFrames, scopeName, transactionId, ds.getDimState());
		// The new set replaces the owner's old one at once; the old set is kept in a local
		// variable only to match definitions and clean up stale ids.
		FrameSet prevFrameSet = (FrameSet) frameSetMap.put(scopeOwnerId, frameSet);
		if (prevFrameSet != null && Log.getIsDebugEnabled()) {
			Log.debug("Previous frameset: " + prevFrameSet.getFrameSetId());
		}

		boolean bookmarkable = false;
		for (int i = 0; i < numberOfFrames; i++) {
			Integer frame = (Integer)frames.elementAt(i);


			String frameId = document.getAttributeValue(frame, UpsUaXmlNamespace.IA_FRAME_TYPE_FRAME_TYPE_ID);
			boolean isRoot = "true".equals(document.getAttributeValue(frame, UpsUaXmlNamespace.IA_FRAME_TYPE_ROOT));

			// The factory is checked inside the loop, so a document with no frameType elements
			// gets through without one and leaves an empty set in place for the owner.
			if (parserFactory == null) {
				throw new IllegalArgumentException("Frame parser not set.");
			}
			// A new parser is made for each frame, using the given data source.
			FrameWidgetParserImpl parser = parserFactory.createParser(ds);
			FrameWidgetAdapter frameController = parser.buildFrame(document, frame, isRoot);

			// if any frame supports bookmark all frames support it
			if (frameController.isBookmarkable()) {
				bookmarkable = true; 
			}
			
			String ixnMode = document.getAttributeValue(frame, UpsUaXmlNamespace.IA_FRAME_TYPE_IXN_MODE);
			if (isRoot) {
				// The frame set id comes from the root frame; if more than one frame is marked
				// root, the last one wins.
				frameSet.setFrameSetId(document.getAttributeValue(frame, UpsUaXmlNamespace.IA_FRAME_TYPE_FRAME_SET_ID));
			}
			FrameDefinition frameDef = new FrameDefinition(frameId, scopeOwnerId, isRoot, ixnMode, frameController);

			addFrameDefinition(frameSet, prevFrameSet, frameDef);
		}
		
		// The flag is true when at least one frame in the set reports that it can be bookmarked.
		frameSet.setSupportsBookmarks(bookmarkable);

		// clean up any frame definitions for this frame scope that no longer apply
		if (prevFrameSet != null) {
			final WlArrayList previous = prevFrameSet.getFrameDefinitions();
			final int numberOfPreviousFrames = previous.getSize();
			for (int i = 0; i < numberOfPreviousFrames; i++) {
				FrameDefinition previousFrame = (FrameDefinition) previous.get(i);
				if (! frameSet.hasFrameTypeWithId(previousFrame.getFrameTypeId())) {
					if (Log.getIsDebugEnabled()) {
						Log.debug("Removing frame: " + previousFrame.getFrameTypeId());
					}
					framesByIdMap.remove(previousFrame.getFrameTypeId());
				}
			}
		}
	}

	public FrameDefinition getFrameDefinitionById(String id) {
		return (FrameDefinition)framesByIdMap.get(id);
	}
	
	public FrameDefinition getRootFrameDefIfAnyFor(UaIxn ixn) {
		FrameDefinition result = null;
		// No frame set for the owner gives a null result.
		FrameSet frameSetIfAny = getFrameSetFor(ixn);
		if (frameSetIfAny != null) {
			result = frameSetIfAny.getRootFrameDefFor(ixn.getCurrentModeIfAny());
		}
		return result;		
	}
	
	
	public FrameSet getFrameSetFor(UaIxn ixn) {
		// Frames come either from the interaction itself or from its interaction class, which lets
		// many instances share one set.
		String framesOwner = ixn.getIxOwnsFrames() ? ixn.getId() : ixn.getInteractionClassId();		
		return (FrameSet) frameSetMap.get(framesOwner);
	}
	
	public boolean isFramesForIxnSupportsBookmarks(Interaction aInteraction) {
		boolean isFramesForIxnSupportsBookmarks = false;
		if (aInteraction != null) {
			FrameSet frameSetContainingFramesForIx = getFrameSetFor(aInteraction);
			if (frameSetContainingFramesForIx != null && frameSetContainingFramesForIx.getSupportsBookmarks()) {
				isFramesForIxnSupportsBookmarks = true;
			}
		}
		return isFramesForIxnSupportsBookmarks;
	}
	
	public Hashtable getFrameSets() {
		// This returns the live table, so changes made by the caller affect this manager.
		return frameSetMap;
	}

	public void clearAllState() {
		this.frameSetMap.clear();
		this.framesByIdMap.clear();
	}

	public FrameWidgetAdapter getRootFrameAdapterIfAnyForIxn(Interaction aRdIx) {
		FrameDefinition rootFrameDef = getRootFrameDefIfAnyFor(aRdIx);
		    	return (rootFrameDef != null) 
		    			? rootFrameDef.getFrameAdapter() 
		    			: null;
	}
	
	// ////////////////////
	// Private methods
	private void addFrameDefinition(FrameSet newFrameSet, FrameSet prevFrameSet, FrameDefinition newDefinition) {
		String frameTypeId = newDefinition.getFrameTypeId();

		// The definition is stored before the listener is called, so the listener can already look
		// it up by id.
		framesByIdMap.put(frameTypeId, newDefinition);
		newFrameSet.addFrameDefinition(newDefinition);
		
		FrameDefinition prevDefIfAny = null;
		if (prevFrameSet != null) {
			// With no previous set, the listener gets null as the old definition.
			prevDefIfAny = prevFrameSet.findMatchingDefinitionIfAny(newDefinition);
		}
			
		// No call is made until setListener has been called.
		if (listener != null) {
			listener.frameDefinitionUpdated(newDefinition, prevDefIfAny);
		}
	}
}
