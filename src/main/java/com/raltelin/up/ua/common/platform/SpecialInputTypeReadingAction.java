package com.raltelin.up.ua.common.platform;

import com.raltelin.up.ua.common.action.Action;
import com.raltelin.up.ua.common.action.IxnFrameUpUaAction;
import com.raltelin.up.ua.common.widget.parser.SimpleWidgetAdapter;
import com.raltelin.up.ua.common.widget.parser.WidgetAdapter;

/**
 * Action that reads a value from a special input source and writes it into the widget it was run
 * on. Subclasses supply readSpecialInput.
 */
public abstract class SpecialInputTypeReadingAction extends IxnFrameUpUaAction.WithoutWidget {
	/**
	 * Static, so every instance shares it: it holds the widget stored by the most recent enabled
	 * executeOnWidgetAdapter call of any instance. Each callback keeps its own widget.
	 */
	private static SimpleWidgetAdapter simpleWidgetAdapter;
	public SpecialInputTypeReadingAction(String name, Action.Context actionContext) {
		super(name, actionContext);
	}
	
	/**
	 * Returns false for null and for any widget that is not a SimpleWidgetAdapter.
	 */
	public boolean getIsEnabledFor(WidgetAdapter widget) {
		return widget instanceof SimpleWidgetAdapter;
	}
	
	@Override
	public void executeOnWidgetAdapter(WidgetAdapter widgetIfAny) {
		// Other widgets, and null, are ignored and no input is read.
		if (getIsEnabledFor(widgetIfAny)) {
			// Stored before reading starts, because the callback takes its widget from this
			// field when it is created.
			simpleWidgetAdapter = (SimpleWidgetAdapter) widgetIfAny;
			readSpecialInput(new CallbackImpl());
		}
	}
	
	protected abstract void readSpecialInput(Callback callback);
	
	public static interface Callback {
		public void scanCompleted(String data);
	}

	public static abstract class BarcodeScanner extends SpecialInputTypeReadingAction {
		private final ScanType[] acceptedScanTypes;
		public BarcodeScanner(Action.Context actionContext) {
			this(actionContext, new ScanType[] {ScanType.GENERAL});
		}
		/**
		 * acceptedScanTypes must not be null. The array is kept as given, not copied, so
		 * getAcceptedScanTypes returns the caller's own array.
		 */
		public BarcodeScanner(Action.Context actionContext, ScanType[] acceptedScanTypes) {
			super("Scan Bar Code", actionContext);
			if (acceptedScanTypes == null) throw new IllegalArgumentException();
			this.acceptedScanTypes = acceptedScanTypes;
		}
		/**
		 * Final, so barcode subclasses implement scanBarcode instead.
		 */
		protected final void readSpecialInput(Callback callback) {
				scanBarcode(callback);
		}
		protected final ScanType[] getAcceptedScanTypes() {
			return acceptedScanTypes;
		}
		protected abstract void scanBarcode(Callback callback);
		public static final class ScanType {
			public static ScanType GENERAL = new ScanType();
			public static ScanType[] createScanTypesFromBarcodeModelTypes(String[] barcodeModelBarcodeTypesIfNotAll) {
				return new ScanType[] {GENERAL};
			}
		}
	}
	
	private static final class CallbackImpl implements Callback {
		private static final long serialVersionUID = 5442864739450278655L;
		
		private final SimpleWidgetAdapter widget;
		
		private CallbackImpl() {
			widget = simpleWidgetAdapter;
		}
		
		@Override
		public void scanCompleted(String data) {
			// Writes into the widget that was stored when this callback was created.
			widget.setData(data);
		}
	}
}
