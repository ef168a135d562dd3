/*
 * Builds a "syncup" LwElement that reports the client's current domain metadata. It lists each
 * invocation with its interactions, the timestamps of frame sets tied to an interaction class, and
 * the main menu timestamp. The constructor captures four managers from UaDomainMetadata once. Each
 * createSyncupMessage call makes a fresh SyncupMessage that reads those managers at that moment,
 * so the element reflects state at call time.
 */
package com.raltelin.up.ua.common.app;

import com.raltelin.up.ua.common.app.home.MainMenu;
import com.raltelin.up.ua.common.frame.FrameDefinitionManager;
import com.raltelin.up.ua.common.frame.FrameSet;
import com.raltelin.up.ua.common.interaction.Interaction;
import com.raltelin.up.ua.common.interaction.IxManager;
import com.raltelin.up.ua.common.invocation.Invocation;
import com.raltelin.up.ua.common.invocation.InvocationManager;
import com.raltelin.up.ua.common.invocation.UaDomainMetadata;
import com.raltelin.up.ua.common.util.LwElement;
import com.raltelin.util.j2me.collections.WlArrayList;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Builds syncup messages from the domain metadata.
 *
 */
public final class SyncupManagerImpl {
	private final InvocationManager invMgr;
	private final IxManager ixMgr;
	private final FrameDefinitionManager frameDefMgr;
	private final MainMenu.Provider mainMenuProvider;

	public SyncupManagerImpl(UaDomainMetadata domainMetadata) {
		if (domainMetadata == null) {
			// A null metadata object is rejected at construction, so the manager fields are read
			// from a non-null object.
			throw new IllegalArgumentException();
		}
		invMgr = domainMetadata.getInvMgr();
		ixMgr = domainMetadata.getIxMgr();
		frameDefMgr = domainMetadata.getFrameDefMgr();
		mainMenuProvider = domainMetadata.getMenuProvider();
	}

	public LwElement createSyncupMessage() {
		SyncupMessage msg = new SyncupMessage();
		return msg.toLwElement();
	}

	private final class SyncupMessage {

		public LwElement toLwElement() {
			LwElement e = new LwElement("syncup");

			// Child order is every inv element, each with its nested ix elements, then the
			// frameDef elements, then the menu element.
			addInvocationsIxs(e);
			addFrameDefinitions(e);
			addMenuDefinition(e);
			
			return e;
		}

		/** Adds frameDef info for the frame sets that belong to an interaction class */
		private void addFrameDefinitions(LwElement e) {
			// Keys are interaction class ids, cast to String and written as classId. Hashtable
			// enumeration order is unspecified, so the order among frameDef elements is not fixed.
			Hashtable frameSets = frameDefMgr.getFrameSets();
			// For each frame set, find its timestamp and class id, construct
			// frameDef elements and add them into parent element.
			Enumeration keys = frameSets.keys();
			while (keys.hasMoreElements()) {
				String ixClassId = (String) keys.nextElement();
				FrameSet fs = (FrameSet) frameSets.get(ixClassId);
				// Frame sets that do not belong to an interaction class produce no frameDef
				// element.
				if (fs.belongsToIxClass()) {
					long timestamp = fs.getTimestamp();
					LwElement lwe = new LwElement("frameDef");
					lwe.setAttribute("classId", ixClassId);
					lwe.setAttribute("timestamp", timestamp);
					e.appendChild(lwe);
				}
			}
		}

		/** Builds a menu element with the main menu's timestamp */
		private void addMenuDefinition(LwElement e) {
			LwElement menu = new LwElement("menu");
			// The menu element is always appended; without a main menu it carries no timestamp
			// attribute.
			MainMenu mainMenu = mainMenuProvider.getMainMenuIfAny();
			if (mainMenu != null) {
				menu.setAttribute("timestamp", mainMenu.getTimestamp());
			}
			e.appendChild(menu);
		}

		/** Adds inv/ix info */
		private void addInvocationsIxs(LwElement e) {
			// Maps invocation id to a WlArrayList of interactions; it is fetched once and reused
			// for every invocation.
			Hashtable ixTable = ixMgr.getInteractionInvocationTable();
			for (Enumeration invs = invMgr.getInvocations(); invs
					.hasMoreElements();) {
				Invocation inv = (Invocation) invs.nextElement();

				LwElement invElem = createInvocationElement(inv);
				e.appendChild(invElem);

				appendInteractions(inv, invElem, ixTable);
			}
		}

		private void appendInteractions(Invocation inv, LwElement invElem,
				Hashtable ixTable) {
			// An invocation with no entry in the table gets an inv element with no ix children.
			WlArrayList ixsVector = (WlArrayList) ixTable.get(inv.getId());
			if (ixsVector == null)
				return;

			int numIxs = ixsVector.getSize();
			for (int i = 0; i < numIxs; ++i) {
				Interaction ix = (Interaction) ixsVector.get(i);
				appendIxElement(invElem, ix);
			}
		}

		private void appendIxElement(LwElement invElem, Interaction ix) {
			LwElement ixElem = new LwElement("ix");
			invElem.appendChild(ixElem);

			ixElem.setAttribute("id", ix.getId());
			ixElem.setAttribute("name", ix.getName());
			ixElem.setAttribute("state", ix.getState());
			// An interaction without ix data is sent with dataSeqNum -1.
			int dataSeqNum = -1;
			if (ix.getIxData() != null)
				dataSeqNum = ix.getIxData().getSeqNum();
			ixElem.setAttribute("dataSeqNum", dataSeqNum);

			// The class and ixModeId attributes appear only when the interaction has them.
			if (ix.hasIxClass()) {
				ixElem.setAttribute("class", ix.getInteractionClassId());
			}
			if (ix.getCurrentModeIfAny() != null) {
				ixElem.setAttribute("ixModeId", ix.getCurrentModeIfAny());
			}
			FrameSet frameSet = frameDefMgr.getFrameSetFor(ix);
			// Include frame set info if appropriate
			if (frameSet != null) {
				ixElem.setAttribute("timestamp", frameSet.getTimestamp());
				ixElem.setAttribute("frameSetId", frameSet.getFrameSetId());
			}
		}

		private LwElement createInvocationElement(Invocation inv) {
			LwElement result = new LwElement("inv");
			result.setAttribute("id", inv.getId());
			// modalIxId is written only when the invocation has a modal interaction id.
			if (null != inv.getModalIxnIdIfAny()) {
				result.setAttribute("modalIxId", inv.getModalIxnIdIfAny());
			}
			return result;
		}
	}
}
