/*
 * Turns a special input model into a reading action by visiting it: a barcode model gets whatever
 * createBarcodeScannerIfAny returns, while a signature model gets null.
 */
package com.raltelin.up.ua.common.platform;

import com.raltelin.up.ua.common.action.Action;
import com.raltelin.up.uit.api.SpecialIoTypeModel;

public abstract class SpecialInputTypeReadingActionFactory {
	private SpecialInputTypeReadingAction createdActionIfAny;
	
	// null if not supported
	public SpecialInputTypeReadingAction createSpecialInputTypeReadingActionIfAny(SpecialIoTypeModel model, Action.IxnContext ixnActionContext) {
		// Reset first, so a model whose visit assigns nothing returns null rather than the action
		// left from an earlier call.
		createdActionIfAny = null;
			model.accept(new SpecialIoTypeModel.Visitor() {
				public void visitBarcode(SpecialIoTypeModel.Barcode barcodeModel) {
					// Kept in a field because the anonymous visitor cannot assign a local
					// variable.
					createdActionIfAny = createBarcodeScannerIfAny(barcodeModel, ixnActionContext.getActionContext());
				}
				public void visitSignature(SpecialIoTypeModel.Signature signature) {
				}
			});
		return createdActionIfAny;
	}


	protected abstract SpecialInputTypeReadingAction.BarcodeScanner createBarcodeScannerIfAny(SpecialIoTypeModel.Barcode barcodeModel, Action.Context actionContext);
}
