/*
 * Defines the contract a platform UI toolkit implements: factory methods that turn read-only
 * widget specs into widget handles, plus the widget, renderer, input-listener, decorator and
 * layout types those widgets use. A caller fills in a spec, hands it to the matching create method
 * and gets back a handle whose setters change the widget afterwards. The nested Utils class wraps
 * one toolkit and builds anonymous specs from plain arguments, so callers need not implement spec
 * interfaces themselves. DefaultContainerSpec does the same for containers. Utils' grid layout and
 * button renderer read the toolkit's theme, so setTheme should run before those helpers are used.
 */
package com.raltelin.up.ua.common.platform;

import com.raltelin.up.ua.common.action.Action;
import com.raltelin.up.ua.common.action.UaMenuActionList;
import com.raltelin.up.ua.common.app.CombosPanelUiModel;
import com.raltelin.up.ua.common.app.RowDetailsUiModel;
import com.raltelin.up.ua.common.platform.ll3d.api.Ll3dCanvas;
import com.raltelin.up.ua.common.platform.llui.UaGraphicsContext;
import com.raltelin.up.ua.common.platform.llui.UaInputCapabilities;
import com.raltelin.up.ua.common.platform.llui.UaInputUtils;
import com.raltelin.up.ua.common.platform.llui.UaLlUiPlatform;
import com.raltelin.up.ua.common.widget.DataChangeListener;
import com.raltelin.up.ua.common.widget.NativeActionCallback;
import com.raltelin.up.ua.common.widget.WebViewJsInterface;
import com.raltelin.up.ua.common.widget.hl.AbstractUaHlWidget;
import com.raltelin.up.ua.common.widget.hl.layout.GridLayout;
import com.raltelin.up.ua.common.widget.hl.layout.HorizontalLayout;
import com.raltelin.up.ua.common.widget.hl.layout.VerticalLayout;
import com.raltelin.up.ua.common.widget.ll.ContainerUaLlWidget;
import com.raltelin.up.ua.common.widget.parser.MultiCombsWidgetAdapter;
import com.raltelin.up.ua.common.widget.table.UaTableModel;
import com.raltelin.up.ua.common.widget.theme.UaTheme;
import com.raltelin.up.ua.common.widget.theme.UaThemeAttrs;
import com.raltelin.up.uit.api.SpecialIoTypeModel;
import com.raltelin.up.uit.api.UiFieldFormatSpec;
import com.raltelin.util.time.TimestampWithTimeZone;

public interface Toolkit {

	/**
	 * Each button renderer is for rendering only a single button.
	 */
	public interface ButtonRenderer extends UaLlUiPlatform.Painter {

		/**
		 * A renderer both measures (here) and paints (via Painter) one button, so a layout can ask
		 * for the height at a given width or the width at a given height before painting.
		 */
		int getPreferredHeight(int clampingWidth, int maxButtonHeightIfAny);

		/**
		 * Must return something that is at least as wide as neccessary to render
		 * the buttons content when using the width provided.
		 */
		int getPreferredWidth(int clampingHeight);

	}

	/**
	 * Read-only view of a button's current flags, handed to ButtonWidgetSpec.getButtonRenderer so
	 * the renderer can draw focus, pressed, disabled and hidden states differently.
	 */
	public interface ButtonState {
		
		boolean getHasFocus();
		
		boolean getIsDown();

		boolean getIsEnabled();

		boolean getIsVisible();

	}

	/**
	 * Common handle for every widget the toolkit creates; the setters change appearance or state
	 * after creation, while the spec used to create it stays unchanged.
	 */
	public interface Widget {

		void addActionsToList(UaMenuActionList list, Widget fromChild);

		/**
		 * The IfAny suffix marks values that may be null throughout this file, as
		 * getInputReadingActionIfAny's javadoc and the null label passed in createGridContainer
		 * show; here that means a widget not placed in any container.
		 */
		Container getParentContainerIfAny();

		/**
		 * Handles edge-Swipe back-gestures, returning true when swipe should not be
		 * forwarded to next possible back-handler.
		 * 
		 * @return True to stop processing of another back-gesture if possible.
		 */
		boolean handleBackGesture();

		/**
		 * To be use to reset any style that has been manipulated internally.
		 */
		void resetStyles();
		
		void setColor(int color);

		/**
		 * Do not call this at highlevel, only descendants that do actually handle data
		 * changes should implement this.
		 */
		void setDataChangedListener(DataChangeListener dataChangedListener);

		void setEmphasized(boolean emphasized);

		void setIsVisible(boolean isVisible);

	}

	/**
	 * Description read by the toolkit when it creates a widget; every spec built in Utils returns
	 * only values captured when the spec was made, so repeated calls give the same answer.
	 */
	public interface WidgetSpec {

		NativeActionCallback getContextActionProvider();

		boolean getIsEditable();

		String getLabel();

	}

	/**
	 * Top of a widget tree; it exposes the low-level container widget and is positioned and shown
	 * by whoever hosts it, through setBounds and setOnScreen.
	 */
	public interface RootContainer extends Container {
		
		public ContainerUaLlWidget getLlContainerWidget();
		
		void setBounds(int x, int y, int w, int h);

		void setOnScreen(boolean isOnScreen);

	}

	/**
	 * Both javadocs read "Set if editable"; the getter reports the current enablement and the
	 * setter changes it.
	 */
	public interface SimpleWidget extends Widget {

		/**
		 * Set if editable.
		 */
		boolean getEnablement();

		/**
		 * Set if editable.
		 */
		void setEnablement(boolean isEnabled);

	}

	/**
	 * Widget that owns an ordered list of children; getChild takes indexes from 0 to
	 * getNumChildren() - 1, in the order addWidget added them.
	 */
	public interface Container extends Widget {
		
		/**
		 * Drawing instructions produced by LayoutAlgorithm.getDecorators; each concrete class
		 * carries the geometry of one background, border or separator.
		 */
		public interface Decorator {
			
			/**
			 * Filled rectangle whose top-left corner comes from DecoratorOrigin and whose size is
			 * w by h.
			 */
			final class Background extends DecoratorOrigin {

				private final int w;
				private final int h;

				public Background(int x, int y, int w, int h) {
					super(x, y);
					this.w = w;
					this.h = h;
				}

				public int getW() {
					return w;
				}

				public int getH() {
					return h;
				}

			}

			/**
			 * Carries no geometry, unlike the other decorators; one instance is enough to ask for
			 * borders.
			 */
			final class Border implements Decorator {

				// Marker class, is just for informing the UI about that one or even
				// multiple borders should be put around the container.

			}

			/**
			 * Horizontal line starting at the origin and running width units to the right.
			 */
			public final class HorizontalSeparator extends DecoratorOrigin {

				private final int width;

				public HorizontalSeparator(int x, int y, int width) {
					super(x, y);
					this.width = width;
				}

				public int getWidth() {
					return width;
				}

			}

			/**
			 * Shared x/y origin for positioned decorators; the private constructor can only be
			 * reached by classes declared inside Toolkit, so positioned decorators are limited to
			 * the ones in this file.
			 */
			abstract class DecoratorOrigin implements Decorator {
				
				private final int x;
				private final int y;

				private DecoratorOrigin(int x, int y) {
					this.x = x;
					this.y = y;
				}

				public int getX() {
					return x;
				}

				public int getY() {
					return y;
				}

			}

			/**
			 * Vertical line starting at the origin and running height units downward.
			 */
			final class VerticalSeparator extends DecoratorOrigin {

				private final int height;

				public VerticalSeparator(int x, int y, int height) {
					super(x, y);
					this.height = height;
				}

				public int getHeight() {
					return height;
				}

			}

		}

		/**
		 * Each toolkit implementation provides it's own layouting, so should decides
		 * itself when to start a new row and when to extend an old one.
		 */
		public interface LayoutAlgorithm {

			/**
			 * Returns the decorators to draw for a container of the target size holding the given
			 * widgets; theme attrs supply spacing and colours for both the container and its
			 * children.
			 */
			Decorator[] getDecorators(int targetWidth, int targetHeight, AbstractUaHlWidget[] widgets,
					UaThemeAttrs attrs, UaThemeAttrs.ForContainer forContainer);

			boolean getHasBorder();

			boolean getIsDecorated();

			/**
			 * startX and startY give the offset at which the first child is placed, so the height
			 * returned covers the children starting from that point within maxWidth.
			 */
			int getPreferredHeight(AbstractUaHlWidget[] children, int maxWidth, int startX, int startY, 
					UaThemeAttrs attrs, UaThemeAttrs.ForContainer forContainer);

			int getPreferredWidth(AbstractUaHlWidget[] children, int maxHeight, UaThemeAttrs attrs,
					UaThemeAttrs.ForContainer forContainer);

			/**
			 * Positions each child inside the region starting at regionX/regionY; it is expected
			 * to agree with the preferred sizes reported above for the same children and attrs.
			 */
			void layout(AbstractUaHlWidget[] children, int regionX, int regionY, int regionHeight, UaThemeAttrs attrs,
					UaThemeAttrs.ForContainer forContainer);

		}

		public void addWidget(Widget widget);

		void clear();

		void focusFirstTextField();

		public Widget getChild(int index);

		public int getNumChildren();

	}

	/**
	 * Widget whose whole content is drawn by a CanvasRenderer; raw input arrives through the
	 * listener setters, and each setter replaces the listener set before it.
	 */
	public interface Canvas extends Widget, UaInputCapabilities {

		/**
		 * Passing true asks only for the dynamic part of the content to be repainted; false
		 * invalidates everything.
		 */
		void invalidatePainting(boolean invalidateOnlyDynamicContent);

		void setGestureListener(UaInputUtils.GestureInputListener pointerInputListener);

		void setKeyboardListener(UaInputUtils.KeyboardInputListener keyInputListenerIfAny);

		void setRenderer(CanvasRenderer renderer);

		void setSelectionListener(UaInputUtils.SelectionHandler selectionListener);

		void setTouchListener(UaInputUtils.TouchInputListener tiListener);

		void showMenu(Action[] actions);

	}

	/**
	 * Callbacks a Canvas makes into its content: paint gets the current scroll offsets and the
	 * visible area size, and the handle methods report focus, selection and clearing events.
	 */
	public interface CanvasRenderer {

		void handleCleared();

		void handleFocusLost();

		void handleFocusReceived();

		void handleSelected();

		void paint(UaGraphicsContext gc, int scrollMn, int scrollY, int areaWidth, int areaHeight);

		interface LayoutCallback {

			void setExtent(int extentX, int extentY);

		}

		/**
		 * If any of the extent values must be zero, the callback with <code>setExtent()</code> may be
		 * omitted, with other words, one may do so to avoid useless method calls.
		 */
		void performLayout(int extentX, int extentY, LayoutCallback cb);

	}

	public interface ThreeD extends Widget {

		Ll3dCanvas getCanvas();

	}

	public interface Html extends Widget {
	}

	public interface Text extends SimpleWidget {

		String getText();

		void setText(String text);

	}

	public interface Image extends SimpleWidget {

		void loadImageFromUrl(String url);

	}

	public interface Button extends SimpleWidget {
		
	}

	public interface Enum extends SimpleWidget {

		/**
		 * Index into the current options (from setOptions or the spec's initial items); IfAny
		 * marks that no option may be selected.
		 */
		int getSelectedOptionIndexIfAny();

		void setOptions(String[] options);

		void setSelectedOptionIndex(int i);

	}

	public interface Calendar extends SimpleWidget {

		String getFormattedText();

		/**
		 * Pairs with setTimeInMillisWithImplicitTimeZoneIfAny, both using epoch milliseconds; the
		 * TimestampWithTimeZone pair below carries the zone explicitly.
		 */
		long getTimestampWithImplicitTimeZoneIfAny();

		TimestampWithTimeZone getTimestampWithTimezone();

		void setTimeInMillisWithImplicitTimeZoneIfAny(long timeInMillis);

		void setTimestampWithTimeZone(TimestampWithTimeZone ts);

	}

	public interface Checkbox extends SimpleWidget {

		boolean getIsChecked();
		
		void setIsChecked(boolean isChecked);

		void setLabel(String label);

	}

	/**
	 * Redeclares the Widget method because, per the Widget javadoc, only widgets that actually
	 * handle data changes should implement it, and tables are such widgets.
	 */
	public interface Table extends Widget {

		@Override
		void setDataChangedListener(DataChangeListener dataChangedListener);

	}

	public interface SimpleWidgetSpec extends WidgetSpec {

		UiFieldFormatSpec getFormatSpecIfAny();

	}

	/**
	 * Two kinds of input listener, told apart through accept and the Visitor: accept calls the
	 * visit overload for the concrete kind, so a canvas can wire pointer/keyboard listeners or a
	 * selection handler without instanceof checks.
	 */
	public interface CanvasInputListener {

		public interface PointerAndKeyboard extends CanvasInputListener {

			public UaInputUtils.KeyboardInputListener getKeyboardInputListenerIfAny();

			public UaInputUtils.GestureInputListener getPointerInputListenerIfAny();

		}
		
		public interface Selection extends CanvasInputListener {

			/**
			 * Delays in milliseconds applied around selection down and up events; IfAny marks that
			 * no delay may be configured.
			 */
			long getDownDelayMsIfAny();

			UaInputUtils.SelectionHandler getSelectionHandler();

			long getUpDelayMsIfAny();

		}

		interface Visitor {

			void visit(PointerAndKeyboard inputListner);

			void visit(Selection il);

		}

		void accept(Visitor v);

	}

	/**
	 * May be null until setTheme has been called; createButton's renderer and createGridLayout in
	 * Utils read it.
	 */
	public UaTheme getThemeIfSet();

	public void setTheme(UaTheme theme);

	public UaLlUiPlatform getLowLevelUiPlatform();

	/**
	 * Each create method takes a spec describing the widget and returns the toolkit's own
	 * implementation behind the matching handle interface.
	 */
	public Canvas createCanvas(WidgetSpec spec);

	public RootContainer createRootContainer(ContainerWidgetSpec spec);

	public Container createContainer(ContainerWidgetSpec spec);

	/**
	 * Integer fields come back as Text handles, so their value is read and written as a string
	 * through getText/setText.
	 */
	public Text createInt(IntWidgetSpec spec);

	/**
	 * Utils routes every string field through this labeled variant rather than createString.
	 */
	public Text createLabeledString(StringWidgetSpec spec);

	public Text createString(StringWidgetSpec spec);

	public Text createSignature(StringWidgetSpec spec);

	public ThreeD createLl3d(Hl3dWidgetSpec spec);

	public Image createUrlImage(ImageWidgetSpec spec);

	public Button createButton(ButtonWidgetSpec spec);

	public Enum createEnum(EnumWidgetSpec spec);

	public Table createTable(TableWidgetSpec spec);

	public Html createWebView(WebViewWidgetSpec spec);

	/**
	 * The dateTime flag is passed next to the spec, although DateWidgetSpec also has
	 * getIsDateTime.
	 */
	public Calendar createCalendar(DateWidgetSpec spec, boolean dateTime);

	public Checkbox createCheckbox(BooleanWidgetSpec spec);

	/**
	 * The default value is an int while the bounds are long; Utils.createInt derives getMaxChars
	 * from the digits of the two bounds.
	 */
	public interface IntWidgetSpec extends TextWidgetSpec {

		int getDefaultValue();

		long getMaxValue();

		long getMinValue();

	}

	public interface StringWidgetSpec extends TextWidgetSpec {

		String getDefaultValue();

		boolean getIsDisableAutomaticInput();

		boolean getIsEmail();

		boolean getIsPassword();

		boolean getIsSingleLine();

	}

	public interface TextWidgetSpec extends SimpleWidgetSpec {

		/**
		 * Returning null means that there is no actions.
		 */
		public Action getInputReadingActionIfAny();

		boolean getIsInteractive();

		public int getMaxChars();

	}

	public interface Hl2dWidgetSpec extends WidgetSpec {

	}

	public interface Hl3dWidgetSpec extends WidgetSpec {

	}

	public interface ImageWidgetSpec extends SimpleWidgetSpec {

	}

	/**
	 * The toolkit calls getButtonRenderer with the button's live state and theme attributes; the
	 * Utils implementation builds a new default renderer on every call.
	 */
	public interface ButtonWidgetSpec extends WidgetSpec {

		public Action getButtonAction();

		public ButtonRenderer getButtonRenderer(ButtonState state, UaThemeAttrs.ForButtonField buttonAttrs);

	}

	public interface CombosPanelWidgetSpec extends WidgetSpec {

		public CombosPanelUiModel getModel();

	}

	public interface LabeledButtonWidgetSpec extends WidgetSpec {

		public Action getButtonAction();

		public String getButtonLabel();

	}

	public interface TableWidgetSpec extends WidgetSpec {

		NativeActionCallback getActionProviderForRows();

		public RowDetailsUiModel getRowDetailsUiModel(int rowIndex);

		public UaTableModel getTableModel();

		public Toolkit getToolkit();

	}

	public interface WebViewWidgetSpec extends WidgetSpec {

		boolean getIsJavascriptEnabled();

		public String getUrl();

		public WebViewJsInterface getWebViewJsInterface();

	}

	public interface ChoiceWidgetSpec extends SimpleWidgetSpec {

		public boolean getIsTabStyle();

		public String[] getItemLabels();

	}

	public interface EnumWidgetSpec extends SimpleWidgetSpec {

		public int getDefaultValue();

		public String[] getInitialItems();

	}

	public interface DateWidgetSpec extends SimpleWidgetSpec {

		public boolean getIsDateTime();

		/**
		 * Boxed Integer so null can stand for "no default offset"; a value gives the offset in
		 * minutes.
		 */
		public Integer getDefaultOffsetInMinutesIfAny();

	}

	public interface ContainerWidgetSpec extends WidgetSpec {

		Container.LayoutAlgorithm getLayoutAlgorithmIfAny();

	}

	public interface BooleanWidgetSpec extends SimpleWidgetSpec {

		public boolean getDefaultValue();

	}

	public interface FrameCloseHandler {

		void closeFrame();

	}

	/**
	 * Wraps one toolkit and turns plain arguments into anonymous spec objects, so callers can
	 * create widgets without writing spec classes; the specs capture the arguments and return them
	 * unchanged.
	 */
	public static final class Utils {

		private final Toolkit toolkit;

		/**
		 * A null toolkit is rejected at once so each later create call can use the field without
		 * checking it.
		 */
		public Utils(Toolkit toolkit) {
			if (toolkit == null) {
				throw new IllegalArgumentException();
			}
			this.toolkit = toolkit;
		}

		public Toolkit getToolkit() {
			return toolkit;
		}

		/**
		 * Canvas specs built here are never editable; the label may be null.
		 */
		public Canvas createCanvasWidget(final NativeActionCallback nativeActionCallback, final String labelIfAny) {

			return toolkit.createCanvas(new WidgetSpec() {

				@Override
				public NativeActionCallback getContextActionProvider() {
					return nativeActionCallback;
				}

				@Override
				public boolean getIsEditable() {
					return false;
				}

				@Override
				public String getLabel() {
					return labelIfAny;
				}

			});

		}

		/**
		 * Common body of the shorter createString overloads: the spec it builds has no context
		 * actions, no input-reading action and no format spec.
		 */
		private Text createString(final String label, final boolean isEditable, final boolean isInteractive,
				final SpecialIoTypeModel.Barcode barcodeModelIfAny, final String defaultValue, final boolean isSingleLine,
				final boolean isEmail, final boolean isPassword, final int maxChars,
				final boolean isDisableAutomaticInput) {

			return toolkit.createLabeledString(new StringWidgetSpec() {

				@Override
				public String getLabel() {
					return label;
				}

				@Override
				public NativeActionCallback getContextActionProvider() {
					return NativeActionCallback.FixedActionProvider.NO_ACTIONS;
				}

				@Override
				public Action getInputReadingActionIfAny() {
					return null;
				}

				@Override
				public boolean getIsEditable() {
					return isEditable;
				}

				@Override
				public boolean getIsInteractive() {
					return isInteractive;
				}

				@Override
				public boolean getIsSingleLine() {
					return isSingleLine;
				}

				@Override
				public boolean getIsEmail() {
					return isEmail;
				}

				@Override
				public boolean getIsPassword() {
					return isPassword;
				}

				@Override
				public int getMaxChars() {
					return maxChars;
				}

				@Override
				public String getDefaultValue() {
					return defaultValue;
				}

				@Override
				public boolean getIsDisableAutomaticInput() {
					return isDisableAutomaticInput;
				}

				@Override
				public UiFieldFormatSpec getFormatSpecIfAny() {
					return null;
				}

			});

		}

		/**
		 * Full variant for callers that need context actions or a format spec; both may be null.
		 */
		public Text createString(final String label, final boolean isEditable, final boolean isInteractive,
				final String defaultValue, final boolean isSingleLine, final boolean isEmail, final boolean isPassword,
				final int maxChars, final boolean isDisableAutomaticInput, final NativeActionCallback actionProviderIfAny,
				final UiFieldFormatSpec uiFormatSpecIfAny) {

			return toolkit.createLabeledString(new StringWidgetSpec() {

				@Override
				public String getLabel() {
					return label;
				}

				@Override
				public NativeActionCallback getContextActionProvider() {
					// A null provider is replaced by NO_ACTIONS on each call, so the toolkit never
					// receives a null provider from this spec.
					return actionProviderIfAny == null ? NativeActionCallback.FixedActionProvider.NO_ACTIONS : actionProviderIfAny;
				}

				@Override
				public Action getInputReadingActionIfAny() {
					return null;
				}

				@Override
				public boolean getIsEditable() {
					return isEditable;
				}

				@Override
				public boolean getIsInteractive() {
					return isInteractive;
				}

				@Override
				public boolean getIsSingleLine() {
					return isSingleLine;
				}

				@Override
				public boolean getIsEmail() {
					return isEmail;
				}

				@Override
				public boolean getIsPassword() {
					return isPassword;
				}

				@Override
				public int getMaxChars() {
					return maxChars;
				}

				@Override
				public String getDefaultValue() {
					return defaultValue;
				}

				@Override
				public boolean getIsDisableAutomaticInput() {
					return isDisableAutomaticInput;
				}

				@Override
				public UiFieldFormatSpec getFormatSpecIfAny() {
					return uiFormatSpecIfAny;
				}

			});

		}

		/**
		 * Convenience overload: not an email field and automatic input left enabled.
		 */
		public Text createString(final String label, final boolean isEditable, final boolean isInteractive,
								 final String defaultValue, final boolean isSingleLine, final boolean isPassword,
								 final int maxChars) {

			return createString(label, isEditable, isInteractive, null, defaultValue,
					isSingleLine, false, isPassword, maxChars, false);

		}

		/**
		 * Convenience overload that leaves out only the barcode model, passing null for it.
		 */
		public Text createString(final String label, final boolean isEditable, final boolean isInteractive,
								 final String defaultValue, final boolean isSingleLine, final boolean isEmail,
								 final boolean isPassword, final int maxChars, final boolean isDisableAutomaticInput) {

			return createString(label, isEditable, isInteractive, null, defaultValue, isSingleLine,
					isEmail, isPassword, maxChars, isDisableAutomaticInput);

		}


		/**
		 * Builds an integer field whose character limit is derived from its bounds instead of
		 * being passed in.
		 */
		public Text createInt(final String label, final boolean isEditable, final boolean isInteractive,
				final Action inputReadingActionIfAny, final int defaultValue, final long minValue, final long maxValue,
				final UiFieldFormatSpec uiFormatSpecIfAny) {

			// Width of the longer bound including its minus sign: minValue -1000 and maxValue 50
			// give max(5, 2) = 5; minValue 0 and maxValue 9999 give max(1, 4) = 4.
			int maxChars = Math.max(Long.toString(minValue).length(), Long.toString(maxValue).length());

			return toolkit.createInt(new IntWidgetSpec() {

				@Override
				public String getLabel() {
					return label;
				}

				@Override
				public NativeActionCallback getContextActionProvider() {
					return NativeActionCallback.FixedActionProvider.NO_ACTIONS;
				}

				@Override
				public Action getInputReadingActionIfAny() {
					return inputReadingActionIfAny;
				}

				@Override
				public boolean getIsEditable() {
					return isEditable;
				}

				@Override
				public boolean getIsInteractive() {
					return isInteractive;
				}

				@Override
				public int getDefaultValue() {
					return defaultValue;
				}

				@Override
				public long getMaxValue() {
					return maxValue;
				}

				@Override
				public long getMinValue() {
					return minValue;
				}

				@Override
				public int getMaxChars() {
					return maxChars;
				}

				@Override
				public UiFieldFormatSpec getFormatSpecIfAny() {
					return uiFormatSpecIfAny;
				}

			});

		}

		/**
		 * Shorthand with no input-reading action and no format spec.
		 */
		public Text createInt(final String label, final boolean isEditable, final boolean isInteractive,
				 final int defaultValue, final long minValue, final long maxValue) {

			return createInt(label, isEditable, isInteractive, null, defaultValue, minValue, maxValue, null);

		}

		/**
		 * Checkbox spec with no context actions and no format spec; defaultValue is the initial
		 * checked state.
		 */
		public Checkbox createCheckBox(final String label, final boolean isEditable, final boolean defaultValue) {

			return toolkit.createCheckbox(new BooleanWidgetSpec() {

				@Override
				public String getLabel() {
					return label;
				}

				@Override
				public NativeActionCallback getContextActionProvider() {
					return NativeActionCallback.FixedActionProvider.NO_ACTIONS;
				}

				@Override
				public boolean getIsEditable() {
					return isEditable;
				}

				@Override
				public boolean getDefaultValue() {
					return defaultValue;
				}

				@Override
				public UiFieldFormatSpec getFormatSpecIfAny() {
					return null;
				}

			});

		}

		/**
		 * The items array is handed to the spec as given, and defaultIndexIfAny is returned as the
		 * spec's default index.
		 */
		public Enum createEnum(final String label, final boolean isEditable, final int defaultIndexIfAny,
				final String[] items) {

			return toolkit.createEnum(new EnumWidgetSpec() {

				@Override
				public String getLabel() {
					return label;
				}

				@Override
				public NativeActionCallback getContextActionProvider() {
					return NativeActionCallback.FixedActionProvider.NO_ACTIONS;
				}

				@Override
				public boolean getIsEditable() {
					return isEditable;
				}

				@Override
				public int getDefaultValue() {
					return defaultIndexIfAny;
				}

				@Override
				public String[] getInitialItems() {
					return items;
				}

				@Override
				public UiFieldFormatSpec getFormatSpecIfAny() {
					return null;
				}

			});

		}

		public Button createButton(final String label, final Action buttonAction) {

			// Label and action are both required because the spec returns them to the toolkit and
			// to the renderer.
			if (label == null || buttonAction == null) {
				throw new IllegalArgumentException();
			}

			return toolkit.createButton(new ButtonWidgetSpec() {

				@Override
				public Action getButtonAction() {
					return buttonAction;
				}

				@Override
				public NativeActionCallback getContextActionProvider() {
					// The context menu offers the same action the button triggers; a new provider
					// wrapping it is made on each call.
					return new NativeActionCallback.SingleActionProvider(buttonAction);
				}

				@Override
				public boolean getIsEditable() {
					return false;
				}

				@Override
				public String getLabel() {
					return label;
				}

				@Override
				public ButtonRenderer getButtonRenderer(ButtonState buttonState, UaThemeAttrs.ForButtonField buttonAttrs) {
					// Uses the toolkit's current theme, which may still be null if setTheme has
					// not been called, together with this spec's label.
					return ButtonRendererFactory.createDefaultButtonRenderer(
							toolkit.getThemeIfSet(), buttonState, buttonAttrs, getLabel());
				}

			});

		}

		/**
		 * Web views get no label and no context actions, and their spec reports them as editable.
		 */
		public Html createWebView(final String url, final boolean isJavascriptEnabled,
								  final WebViewJsInterface webViewJsInterface) {

			if (url == null) {
				throw new IllegalArgumentException();
			}

			return toolkit.createWebView(new WebViewWidgetSpec() {

				@Override
				public String getUrl() {
					return url;
				}

				@Override
				public boolean getIsJavascriptEnabled() {
					return isJavascriptEnabled;
				}

				@Override
				public WebViewJsInterface getWebViewJsInterface() {
					return webViewJsInterface;
				}

				@Override
				public String getLabel() {
					return null;
				}

				@Override
				public NativeActionCallback getContextActionProvider() {
					return NativeActionCallback.FixedActionProvider.NO_ACTIONS;
				}

				@Override
				public boolean getIsEditable() {
					return true;
				}

			});

		}

		/**
		 * Shorthand for a container without context actions.
		 */
		public Container createContainer(String labelIfAny, boolean hasBorder) {

			return createContainer(labelIfAny, NativeActionCallback.FixedActionProvider.NO_ACTIONS, hasBorder);

		}

		public Container createContainer(String labelIfAny, NativeActionCallback contextActionProvider, boolean hasBorder) {

			// Vertical, non-centered layout with separators; hasBorder is passed as the layout's
			// isRounded flag.
			DefaultContainerSpec containerSpec =
					new DefaultContainerSpec(labelIfAny, contextActionProvider,
						createVerticalLayout(false, true, hasBorder));

			return toolkit.createContainer(containerSpec);

		}

		/**
		 * Null label and null provider are accepted; DefaultContainerSpec turns the null provider
		 * into NO_ACTIONS.
		 */
		public Container createGridContainer() {

			ContainerWidgetSpec gridContSpec = new DefaultContainerSpec(null, null, createGridLayout());
			return toolkit.createContainer(gridContSpec);

		}

		/**
		 * Passes this Utils on so the adapter can create its child widgets through the same
		 * toolkit.
		 */
		public Container createCombosPanel(Container parentContainer, final CombosPanelUiModel uiModel) {

			return MultiCombsWidgetAdapter.create(this, parentContainer, uiModel);

		}

		public HorizontalLayout createHorizontalLayout(boolean centerContent) {
			return new HorizontalLayout(centerContent);
		}

		public VerticalLayout createVerticalLayout(boolean centerContent, boolean hasSeparators, boolean isRounded) {
			return new VerticalLayout(centerContent, hasSeparators, isRounded);
		}

		/**
		 * Reads the theme without a null check, so setTheme must have been called first; the
		 * column provider is built from the home-screen attributes of that theme.
		 */
		public GridLayout createGridLayout() {
			UaThemeAttrs attrs = toolkit.getThemeIfSet().getAttrs();
			return new GridLayout(attrs, new GridLayout.DefaultNumColumnsProvider(attrs.getForHomeScreen(1)));
		}

	}

	/**
	 * Fixed container spec used by Utils: label and layout may be null, the context action
	 * provider never is, and the container always reports itself as editable.
	 */
	final static class DefaultContainerSpec implements ContainerWidgetSpec {

		private final String labelIfAny;
		private final NativeActionCallback contextActionProvider;
		private final Container.LayoutAlgorithm layoutIfAny;

		public DefaultContainerSpec(String labelIfAny, NativeActionCallback contextActionProviderIfAny, Container.LayoutAlgorithm layoutIfAny) {
			this.labelIfAny = labelIfAny;
			// Normalizing here means getContextActionProvider needs no null check on each call.
			this.contextActionProvider = contextActionProviderIfAny != null
					? contextActionProviderIfAny : NativeActionCallback.FixedActionProvider.NO_ACTIONS;
			this.layoutIfAny = layoutIfAny;
		}

		@Override
		public NativeActionCallback getContextActionProvider() {
			return contextActionProvider;
		}

		@Override
		public boolean getIsEditable() {
			return true;
		}

		@Override
		public String getLabel() {
			return labelIfAny;
		}

		@Override
		public Container.LayoutAlgorithm getLayoutAlgorithmIfAny() {
			return layoutIfAny;
		}

		/**
		 * Default spec: no label, no context actions, and a vertical non-centered layout with
		 * separators and without rounding.
		 */
		public static ContainerWidgetSpec createDefault() {
			return new DefaultContainerSpec(null, null, new VerticalLayout(false, true, false));
		}

	}
	
}
