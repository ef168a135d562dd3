/*
 * Shows a table as a header strip above a grid of rows, both fed by a UaTableModel, and installs a
 * view on that model so data, selection and column-layout changes flow back into the widget. Once
 * the widget is put on screen, TableOnScreenComponent builds a container that holds HeaderFrame,
 * with one Header per column handling taps for sorting and column choice, and Rows, which paints
 * rows, hit-tests pointer events and can expand the selected row into a details container.
 * Horizontal scrolling is mirrored between header and rows by paired scroll listeners that
 * remember the offset they pushed, so an echoed callback is not sent back. Table and header theme
 * attributes are looked up lazily by nesting level and then cached.
 */
package com.raltelin.up.ua.common.widget.hl;

import com.raltelin.up.ua.common.action.AbstractUpUaAction;
import com.raltelin.up.ua.common.action.Action;
import com.raltelin.up.ua.common.action.UaMenuActionList;
import com.raltelin.up.ua.common.frame.widget.RowDetailsWidgetFrameBuilder;
import com.raltelin.up.ua.common.platform.Platform;
import com.raltelin.up.ua.common.platform.Toolkit;
import com.raltelin.up.ua.common.platform.UaTimer;
import com.raltelin.up.ua.common.platform.llui.UaGraphicsContext;
import com.raltelin.up.ua.common.platform.llui.UaInputUtils;
import com.raltelin.up.ua.common.platform.llui.UaLlUiPlatform;
import com.raltelin.up.ua.common.util.Log;
import com.raltelin.up.ua.common.widget.NativeActionCallback;
import com.raltelin.up.ua.common.widget.hl.layout.VerticalLayout;
import com.raltelin.up.ua.common.widget.ll.ContainerUaLlWidget;
import com.raltelin.up.ua.common.widget.ml.ContainerUaMlWidget;
import com.raltelin.up.ua.common.widget.ml.EnumUaMlWidget;
import com.raltelin.up.ua.common.widget.ml.HwCanvasUaMlWidget;
import com.raltelin.up.ua.common.widget.ml.HwContainerUaMlWidget;
import com.raltelin.up.ua.common.widget.ml.LwUaMlWidget;
import com.raltelin.up.ua.common.widget.ml.UaMlWidget;
import com.raltelin.up.ua.common.widget.table.UaTableColLayout;
import com.raltelin.up.ua.common.widget.table.UaTableColLayoutConstraintSet;
import com.raltelin.up.ua.common.widget.table.UaTableModel;
import com.raltelin.up.ua.common.widget.table.UaTableModelImpl;
import com.raltelin.up.ua.common.widget.table.cellrenderer.TableCellRenderer;
import com.raltelin.up.ua.common.widget.table.cellrenderer.TextTableCellRenderer;
import com.raltelin.up.ua.common.widget.theme.UaMultiLineText;
import com.raltelin.up.ua.common.widget.theme.UaTheme;
import com.raltelin.up.ua.common.widget.theme.UaThemeAttrs;
import com.raltelin.up.uam.data.UaFormattedValue;

/**
 * Toolkit.Table backed by the model from the spec; all on-screen state lives in
 * TableOnScreenComponent, and the model reaches this widget only through the view installed in the
 * constructor.
 */
public final class TableUaHlWidget extends AbstractUaHlWidget implements Toolkit.Table{
	/**
	 * Upper bound on the lines a header label may wrap to, used both when measuring header height
	 * and when laying out each header's text, so the two always agree.
	 */
	public static final int MAX_HEADER_LINES = 3;
	private final Toolkit.TableWidgetSpec spec;
	private final UaThemeAttrs themeAttrs;
	private final UaTableModel model;
	/**
	 * Read once from the platform; allowSelectColumns is always its inverse, so overflowing
	 * columns are either laid out for sideways scrolling or swapped through the column picker,
	 * never both.
	 */
	private final boolean allowHorizontalScrolling;
	private final boolean allowSelectColumns;
	private final Toolkit toolkit;
	
	/**
	 * Both caches are filled on first use from the nesting level at that moment and are never
	 * refreshed afterwards.
	 */
	private UaThemeAttrs.ForTableHeader headerThemeAttrsIfAny;
	private UaThemeAttrs.ForTable tableThemeAttrsIfAny;
	
	/**
	 * Constraint set handed to the model through the view; its viewport width follows the current
	 * on-screen component.
	 */
	private final TableColLayoutConstraintSetImpl layoutConstaintSet = new TableColLayoutConstraintSetImpl();
	/**
	 * Non-null only between setOnScreen and setOffScreen; every model callback in the view checks
	 * it before touching on-screen parts.
	 */
	private TableOnScreenComponent onScreenComponentIfAny = null;
	
	/**
	 * Single value object reused for each cell fetched while drawing rows.
	 */
	private final UaFormattedValue tmpFormattedValue = new UaFormattedValue();
	
	/**
	 * Both arguments must be non-null, as must the theme's attrs and the spec's model; otherwise
	 * IllegalArgumentException is thrown.
	 */
	public TableUaHlWidget(Toolkit.TableWidgetSpec spec, UaTheme theme) {
		super(spec, theme);
		
		if(spec == null || theme == null)
			throw new IllegalArgumentException();
		
		this.spec = spec;
		this.themeAttrs = theme.getAttrs();
		this.model = spec.getTableModel();
		this.allowHorizontalScrolling = Platform.getInstance().getSupportsHorizontalScrolling();
		this.allowSelectColumns = !allowHorizontalScrolling;
		this.toolkit = spec.getToolkit();
		
		if(themeAttrs == null || model == null)
			throw new IllegalArgumentException();

		// From here the model can call the view before the widget is on screen; those callbacks
		// skip on-screen work while onScreenComponentIfAny is null.
		model.setView(new UaTableModelViewImpl());
	}

	public void addActionsToList(UaMenuActionList actionList,
			Toolkit.Widget descendantWithFocus) {
		spec.getContextActionProvider().addActionsToList(actionList, descendantWithFocus);
	}

	public WidgetOnScreenComponent getOnScreenComponentIfAny() {
		return onScreenComponentIfAny;
	}
	
	protected boolean getEnablement() {
		return true;
	}

	/**
	 * Reports whatever the row action provider's default action returns.
	 */
	protected boolean executeDefaultAction() {
		if(spec.getActionProviderForRows().executeDefaultAction()){
			return true;
		}
		return false;
	}

	/**
	 * Each call builds a fresh on-screen component, which creates header and rows and computes
	 * their initial layout, replacing any earlier one.
	 */
	protected WidgetOnScreenComponent setOnScreen(ContainerUaMlWidget parent) {
		onScreenComponentIfAny = new TableOnScreenComponent(parent);
		return onScreenComponentIfAny;
	}

	/**
	 * Nesting level used to select table, header and container theme attributes and to draw
	 * container borders.
	 */
	private int getNestingLevelInRoundContainers() {
		return AbstractUaHlWidget.getNestingLevelInBorderedContainers(this);
	}
	
	private String getLabelOrEmptyString(){
		String labelIfAny = spec.getLabel();
		if(labelIfAny == null)
			labelIfAny = "";
		return labelIfAny;
	}
		
	/**
	 * Vertical padding is applied above and below the text, hence doubled.
	 */
	private int getRowVerticalPadding(){
		return this.getTableThemeAttrs().getVerticalPadding() * 2;
	}

	/**
	 * Every row except an expanded one has this height, and pointer hit testing divides y by it;
	 * for example, a font height of 14 and padding of 3 give 20.
	 */
	private int getRowHeight(){
		return this.getThemeFont().getHeight() + this.getRowVerticalPadding();
	}

	private UaLlUiPlatform.Font getThemeFont(){
		return getTableThemeAttrs().getFontAttrs().getFont();
	}
	
	private UaThemeAttrs.ForTableHeader getTableHeaderThemeAttrs(){
		if(headerThemeAttrsIfAny == null)
			headerThemeAttrsIfAny = themeAttrs.getForTableHeader(getNestingLevelInRoundContainers());
		return headerThemeAttrsIfAny;
	}

	/**
	 * Cached like the header attributes, so the nesting level is read only on the first call.
	 */
	private UaThemeAttrs.ForTable getTableThemeAttrs(){
		if(tableThemeAttrsIfAny == null)
			tableThemeAttrsIfAny = themeAttrs.getForTable(getNestingLevelInRoundContainers());		
		return tableThemeAttrsIfAny;
	}

	/**
	 * Option value 1 selects the mode where choosing a row expands it in place; a missing option
	 * defaults to 0, and any other value keeps the plain mode, where selection runs the default
	 * row action.
	 */
	private boolean getShowExpandedRows(){
		long opt = Platform.getInstance().getOptions().getLongOption("viewRowStyle", 0L);
		return  opt == 1L;
	}
	
	/**
	 * Live constraint set the model lays columns out against, reading the on-screen layout width
	 * at call time.
	 */
	final class TableColLayoutConstraintSetImpl implements UaTableColLayoutConstraintSet{
		final TableUaHlWidget widget = TableUaHlWidget.this;

		/**
		 * Width left after the row inner margin on both sides, clamped at 0, and 0 while off
		 * screen; for example, a layout width of 320 and a margin of 8 give 304.
		 */
		public int getViewportWidth() {
			int columnPadding = TextTableCellRenderer.getRowInnerMargin(widget.getTableThemeAttrs());
			return onScreenComponentIfAny != null ? Math.max(0, onScreenComponentIfAny.getLayoutWidth() - columnPadding * 2) : 0;
		}
		
		public int getColumnSeparation(){
			return widget.getTableThemeAttrs().getColumnPadding();
		}
	}
	
	/**
	 * On-screen part of the table: one container holding the header frame and the rows, laid out
	 * so the header takes its preferred height and the rows get the remainder.
	 */
	final class TableOnScreenComponent extends WidgetOnScreenComponent{
		final TableUaHlWidget widget = TableUaHlWidget.this;
		private int layoutWidth;
		private boolean hasFocus = false;
		
		private final ContainerUaMlWidget tableContainer;
		private final Rows rows;
		private final HeaderFrame headerFrame;
		
		/**
		 * The container is created first so both the header frame and the rows are added inside
		 * it; the final dataUpdated call computes the initial layout and reports the preferred
		 * size.
		 */
		public TableOnScreenComponent(ContainerUaMlWidget parent) {
			super(parent);

			//The table is drawn within this container.
			ContainerUaMlWidget container = parent.addLwContainerWidget();
			container.setPainter(this.new BackgroundRenderer());
			
			tableContainer = container;
			
			//the header and rows' containers live within the tableContainer
			rows = new Rows(tableContainer);		
			headerFrame = new HeaderFrame(tableContainer);
			
			dataUpdated();
		}
		
		/**
		 * The model is told only when the width actually changes, and layoutWidth is updated
		 * before that call because the live constraint set reads it through getLayoutWidth.
		 */
		public void layout() {
			int tableWidth = getWidth();
			int tableHeight = getHeight();
			if(layoutWidth != tableWidth){
				layoutWidth = tableWidth;
				model.viewTableLayoutConstraintsMayHaveChanged();
			}

			setFrame(tableWidth, tableHeight);
		}

		/**
		 * The table always takes the full available width.
		 */
		public int getPreferredWidth(int availableWidth) { return availableWidth; }

		/**
		 * Preferred height is header plus all rows, capped at the available height; rows beyond
		 * that are reached by scrolling the rows container vertically.
		 */
		public int getPreferredHeight(int availableWidth, int availableHeight) {
			int prefH = getPreferredHeight(availableWidth);
			return Math.min(prefH, availableHeight);
		}
		
		/**
		 * After this, model callbacks no longer reach the header or rows.
		 */
		public void setOffScreen() {
			onScreenComponentIfAny = null;
		}

		public UaMlWidget getMlWidget() {
			return tableContainer;
		}
		
		protected String toString(String indent) { return indent; }
	
		/**
		 * Offers no scroll positions of its own.
		 */
		protected int[] getScrollPostionsIfAny(int viewPortHeight) {
			return null;
		}

		/**
		 * Focus is only recorded; selectRow sets it when a row is tapped.
		 */
		protected void setHasFocus(boolean hasFocus) {
			this.hasFocus = hasFocus;
		}
		
		protected void requestFocus() { /*do nothing*/ }
		
		private Rows getRows(){ return rows; }

		private int getPreferredHeight(int width){
			return headerFrame.getPreferredHeight(width) + rows.getPreferredHeight(width);
		}

		/**
		 * Header first, then rows, then the preferred-size notice so the parent re-lays out with
		 * the new heights.
		 */
		private void dataUpdated(){
			headerFrame.dataUpdated();
			rows.dataUpdated();
			
			preferredSizeChanged();
		}
		
		/**
		 * A column layout change needs the same refresh as a data change, since header widths and
		 * row content width both derive from column widths.
		 */
		private void colLayoutChanged(){
			headerFrame.dataUpdated();
			rows.dataUpdated();

			preferredSizeChanged();
		}
		
		/**
		 * Header height is recomputed for this width, and the rows sit directly below it; for
		 * example, a height of 300 and a header of 40 put the rows at y 40 with height 260.
		 */
		private void setFrame(int width, int height){
			int headerHeight = headerFrame.getPreferredHeight(width);
			headerFrame.setSize(width, headerHeight);
			rows.setFrame(0, headerHeight, width, height - headerHeight);
		}
		
		private int getLayoutWidth(){ return layoutWidth; }
		
		/**
		 * Fills the whole container, inset by one pixel on every side, as a rounded rectangle
		 * whose corner diameter is twice the theme's corner radius.
		 */
		private final class BackgroundRenderer implements UaLlUiPlatform.Painter{
			final TableOnScreenComponent onScreen = TableOnScreenComponent.this;

			public void paint(UaGraphicsContext graphics, int x, int y, int width, int height) {
				//Draw background
				int width2 = graphics.getWidth();
				int height2 = graphics.getHeight();
				int cornerRadius = onScreen.widget.themeAttrs.getCornerRadius();
				graphics.setColor(0xFFFFFFFF);
				graphics.fillRoundRect(1, 1, width2 - 2, height2 - 2, cornerRadius << 1, cornerRadius << 1);
			}
		}
		
		/**
		 * Draws the themed container border over the rows area, sized to the rows container and
		 * only while the widget is visible.
		 */
		private final class BorderShadowRenderer implements UaLlUiPlatform.Painter{
			final TableOnScreenComponent onScreen = TableOnScreenComponent.this;
			public void paint(UaGraphicsContext graphics, int clipX, int clipY, int clipWidth, int clipHeight) {
				if(onScreen.widget.getIsVisible()){
					int width = onScreen.rows.getWidth();
					int height = onScreen.rows.getHeight();
					UaTheme theme = onScreen.widget.getUaTheme();
					theme.getRenderer().drawRoundRectContainerBorder(graphics, 0, 0, width, height, true, onScreen.widget.getNestingLevelInRoundContainers());
				}
			}
		}

		/**
		 * Owns the header strip: a container whose painter draws the shared background, and a
		 * Headers object that is rebuilt whenever the column count changes.
		 */
		final class HeaderFrame{
			final TableOnScreenComponent onScreen = TableOnScreenComponent.this;
			private final ContainerUaMlWidget headerFrameContainer;
			private Headers headers;
			private final UaThemeAttrs.ForFont.Provider fontAttrsProvider = this.new FontAttrsProvider();
			/**
			 * Offset most recently pushed in from the rows, kept so the matching onScroll callback
			 * from the headers can be told apart from a user scroll.
			 */
			private Integer autoScrollXIfAny;
			/**
			 * Column count the current Headers was built for; starting at 0 means any non-empty
			 * model rebuilds the headers in the first dataUpdated.
			 */
			private int numColumns = 0;
			
			private HeaderFrame(ContainerUaMlWidget parent){
				headerFrameContainer = parent.addLwContainerWidget();
				headers = this.new Headers(headerFrameContainer);
				// The painter is installed after the headers are created and draws the strip
				// background beneath them.
				headerFrameContainer.setPainter(this.new HeaderBorderShadowRenderer());
				dataUpdated();
			}
			
			private HwContainerUaMlWidget createHeadersContainer(ContainerUaMlWidget parent){
				return parent.addHwContainerWidget(onScreen.widget.getLabelOrEmptyString(), onScreen.widget.getNestingLevelInRoundContainers(), false);
			}
			
			private final class FontAttrsProvider implements UaThemeAttrs.ForFont.Provider{
				final HeaderFrame headerFrame = HeaderFrame.this;
				public UaThemeAttrs.ForFont getAttrs() {
					return headerFrame.onScreen.widget.getTableHeaderThemeAttrs().getFontAttrs();
				}
			}
			
			/**
			 * Headers sizes its header array once in its constructor, so a different column count
			 * forces a clear and rebuild; labels and sizes are refreshed in either case.
			 */
			private void dataUpdated(){
				int newNumColumns = onScreen.widget.model.getNumColumns();
				if(numColumns != newNumColumns){
					headerFrameContainer.clear();
					headers = this.new Headers(headerFrameContainer);
					numColumns = newNumColumns;
				}
				headers.updateHeaderLabels();
				headers.setSize(headerFrameContainer.getWidth(), headerFrameContainer.getHeight());
			}
			
			private int getPreferredHeight(int width){
				return headers.getPreferredHeight(width);
			}		

			/**
			 * The offset is stored before scrolling because the headers container can report the
			 * scroll back through Headers.onScroll.
			 */
			private void setScroll(int x){
				autoScrollXIfAny = new Integer(x);
				headers.setScroll(x);
			}
			
			private void setSize(int width, int height) {
				headerFrameContainer.setFrame(0, 0, width, height);
				headers.setSize(width, height);
			}
			
			/**
			 * Draws the background across the whole strip, passed as both leftmost and rightmost,
			 * and fetches header attributes from the theme on every paint instead of from the
			 * cache.
			 */
			private final class HeaderBorderShadowRenderer implements UaLlUiPlatform.Painter{
				final HeaderFrame headerFrame = HeaderFrame.this;
				public void paint(UaGraphicsContext graphics, int clipX, int clipY, int clipWidth, int clipHeight) {
					if(headerFrame.onScreen.widget.getIsVisible()){				
						UaThemeAttrs.ForTableHeader headerAttrs = headerFrame.onScreen.widget.getUaTheme().getAttrs().getForTableHeader(headerFrame.onScreen.widget.getNestingLevelInRoundContainers());
						headerFrame.onScreen.widget.getUaTheme().getRenderer().drawTableHeaderBackground(graphics, 
								headerFrame.headerFrameContainer.getWidth(), 
								headerFrame.headerFrameContainer.getHeight(), false, headerAttrs, true, true);
					}					
				}
			}
			
			/**
			 * Holds the horizontally scrolling header container and one Header per model column at
			 * the time of construction.
			 */
			final class Headers implements ContainerUaLlWidget.ScrollListener{
				final HeaderFrame headerFrame = HeaderFrame.this;
				/**
				 * Used only to measure label heights in getPreferredHeight; each Header keeps its
				 * own text for drawing.
				 */
				private final UaMultiLineText multiLineText = new UaMultiLineText(headerFrame.fontAttrsProvider, true, false);
				private final HwContainerUaMlWidget headersContainer;
				private Header[] headerFields = new Header[0];
			
				public Headers(ContainerUaMlWidget parent){
					headersContainer = headerFrame.createHeadersContainer(parent);
					headersContainer.setScrollListener(this);
							
					headerFields = new Header[headerFrame.onScreen.widget.model.getNumColumns()];
					for(int i = 0; i < headerFields.length; ++i)
						headerFields[i] = this.new Header(i, headersContainer);
				}

				/**
				 * Pairs with Rows.onScroll: when rows call setScroll with 50, the echoed callback
				 * with x 50 only clears the marker, while a callback with any other x, or with no
				 * marker pending, is a user scroll and is forwarded to the rows.
				 */
				public void onScroll(int x, int y) {
					if(headerFrame.autoScrollXIfAny == null){ //no auto scroll, take control
						headerFrame.onScreen.rows.setScroll(x);
					}
					else{	//auto scroll
						if(x != headerFrame.autoScrollXIfAny.intValue()){ //auto scrolling terminated with no new scroll, take control
							headerFrame.onScreen.rows.setScroll(x);
						}
						headerFrame.autoScrollXIfAny = null;
					}
				}

				/**
				 * A width that differs from the live viewport width gets a look-ahead layout
				 * computed against that width; otherwise the model's current layout is used.
				 */
				private int getPreferredHeight(int width){
					UaTableColLayout layout;
					if(width != headerFrame.onScreen.widget.layoutConstaintSet.getViewportWidth()){ //make a look-ahead layout
						UaTableColLayoutConstraintSet constraints = this.new LookAheadConstraintSet(width);
						layout = headerFrame.onScreen.widget.model.getLayoutForConstraintSet(constraints, headerFrame.onScreen.widget.allowHorizontalScrolling);
					}
					else{ 
						layout = headerFrame.onScreen.widget.model.getLayout();
					}
					
					// Height is the tallest wrapped label over all columns, with text width equal
					// to column width less padding on both sides; for example, a 100 wide column
					// with padding 6 leaves 88, and with no columns the result is 0.
					int columnPadding = headerFrame.onScreen.widget.getTableThemeAttrs().getColumnPadding();
					int prefHeight = 0;
					Boolean trueBoolean = new Boolean(true);
					for(int i = 0; i < layout.getNumCols(); ++i){
						UaTableModel.ColDataSource dataSource = layout.getColDataSource(i);
						String label = dataSource.getLabel();
						int textWidth = layout.getColWidth(i) - (columnPadding << 1);
						int stringHeight = headerFrame.onScreen.widget.getUaTheme().getRenderer().computeTableHeaderHeight(label, textWidth, trueBoolean, multiLineText, MAX_HEADER_LINES, headerFrame.onScreen.widget.getTableHeaderThemeAttrs(), columnPadding);
						if(stringHeight > prefHeight)
							prefHeight = stringHeight;
					}
					return prefHeight;
				}
				
				/**
				 * Each header first refreshes its text and flags from the model, then all are
				 * repositioned.
				 */
				private void updateHeaderLabels(){
					for(int i = 0; i < headerFields.length; ++i)
						headerFields[i].updateFromModel();

					layoutHeaders();
				}
				
				/**
				 * Only the horizontal offset is mirrored; the header strip never scrolls
				 * vertically.
				 */
				private void setScroll(int x){
					headersContainer.setScrollOffset(x, 0);
				}
				
				private void setSize(int width, int height){
					headersContainer.setFrame(0, 0, width, height);					
					layoutHeaders();
				}
				
				/**
				 * Each header is its column width plus one padding, the first gets half a padding
				 * more, and the last is stretched to the container edge when short; for example,
				 * widths 80 and 60 with padding 10 in a 200 wide container give 95 at x 0 and 105
				 * at x 95. A container width of 0 disables the stretch.
				 */
				private void layoutHeaders(){
					int width = headersContainer.getWidth();
					int height = headersContainer.getHeight();				
					int x2 = 0;
					for(int i = 0; i < headerFields.length; ++i){
						int oldWidth = headerFrame.onScreen.widget.model.getColumn(i).getWidth();
						int padding = headerFrame.onScreen.widget.getTableThemeAttrs().getColumnPadding();
						int w = oldWidth + padding;
						if(i == 0) w += padding/2; //extra left padding
						if(i == headerFields.length - 1 && width > 0 && x2 + w < width)
							w = width - x2; //last header stretch to the end
						headerFields[i].setFrame(x2, 0, w, height);
						x2 += w;
					}
					// Content size is the summed header width, so the headers container can scroll
					// when columns are wider than the strip.
					headersContainer.setContentSize(x2, height);
				}
				
				/**
				 * Each header is the painter, selection handler and gesture handler of its own
				 * container, and caches its wrapped label text.
				 */
				final class Header implements UaLlUiPlatform.Painter{
					final Headers headers = Headers.this;
					private final ContainerUaMlWidget headerWidget;
					private final UaMultiLineText headerText;
					/**
					 * True while pressed; paint draws the pressed background only then.
					 */
					private boolean isDown = false;
					/**
					 * True when the model offers more than one data source for this column index;
					 * set in updateFromModel.
					 */
					private boolean canChangeColumn = false;
					private final int columnIndex;
					
					private Header(int columnIndex, ContainerUaMlWidget parent){
						this.columnIndex = columnIndex;
						headerWidget = parent.addLwContainerWidget();
						headerWidget.setPainter(this);				
						SelectionHandler selectionHandler = this.new SelectionHandler();
						headerWidget.setSelectionHandler(selectionHandler, this.new HeaderTapAnimationHighlighter(selectionHandler));
						headerWidget.setGestureHandler(selectionHandler);

						headerText = new UaMultiLineText(headers.headerFrame.fontAttrsProvider, true, false);
					}
					
					/**
					 * Turns tap highlight on and off into the handler's down and up, which repaint
					 * the header.
					 */
					private final class HeaderTapAnimationHighlighter extends UaMlWidget.TapAnimationHighlighter{
						final Header header = Header.this;
						private final SelectionHandler selectionHandler;
					
						private HeaderTapAnimationHighlighter(SelectionHandler selectionHandler){
							this.selectionHandler = selectionHandler;
						}
						
						public void setIsHighlighted(boolean isHighlighted, int x, int y) {
							if(isHighlighted)
								selectionHandler.onDown(x, y);
							else
								selectionHandler.onUp(x, y);
						}
					}
					
					/**
					 * Pointer selection is deferred by TAP_DELAY milliseconds on the event timer
					 * so that a double tap can cancel it; at most one deferred task is pending at
					 * a time.
					 */
					final class SelectionHandler implements UaInputUtils.SelectionHandler, UaInputUtils.GestureInputListener{
						private static final long TAP_DELAY = 200L;
						final Header header = Header.this;
						private UaTimer.Task selectionTaskIfAny;
						public SelectionHandler(){}
						/**
						 * While a task is pending, further pointer selects are ignored.
						 */
						public void onPointerSelect() {
							if(selectionTaskIfAny == null){
								selectionTaskIfAny = Platform.getInstance().getEventThreadManager().getTimer().scheduleTask(this.new Task(), "Select header", TAP_DELAY);
							}
						}

						/**
						 * Key selection bypasses sorting and cycles the column's data source.
						 */
						public void onKeySelect() { header.nextColumnSelection(); }

						public void onDown(int x, int y) {
							isDown = true;
							header.headerWidget.invalidate();
						}

						public void onUp(int x, int y) {
							isDown = false;
							header.headerWidget.invalidate();
						}

						public boolean getIsDown() {	return isDown; }

						/**
						 * Only event 25 is acted on, and only for numeric columns: the pending
						 * single-tap task is cancelled and the column's bars are toggled. Every
						 * event is reported as handled, and on other columns a pending single tap
						 * still runs.
						 */
						public boolean handlePointer(int pointerEvent, boolean isOutside, int x, int y, long timestampMs) {
							if(pointerEvent == 25) { //double tap toggles the bars of numeric columns
								UaTableModel.ColDataSource column = header.headers.headerFrame.onScreen.widget.model.getColumn(header.columnIndex);
								if(column instanceof UaTableModelImpl.NumericColDataSource) { 
									if(selectionTaskIfAny != null) {
										//Ensure double tap action is not treated as single
										selectionTaskIfAny.cancelIfNotAlreadyRun();
										selectionTaskIfAny = null;
									}
									UaTableModelImpl.NumericColDataSource numDataSource = (UaTableModelImpl.NumericColDataSource) column;
									numDataSource.toggleBars();
								}
							}
							return true;
						}
						
						/**
						 * The field is cleared before onSelection runs so that a later tap can
						 * schedule a new task.
						 */
						private final class Task implements Runnable{
							public void run() {
								selectionTaskIfAny = null;
								onSelection();
							}
						}

						/**
						 * The index check guards against columns removed while the task was
						 * pending. With a single data source and sorting allowed, taps cycle none,
						 * ascending, descending, none; the preferred-size notice follows because
						 * the sort arrow can change header height.
						 */
						public void onSelection(){
							if(header.headers.headerFrame.onScreen.widget.model.getNumColumns() > header.columnIndex){
								UaTableModel.ColDataSource column = header.headers.headerFrame.onScreen.widget.model.getColumn(header.columnIndex);
								boolean canSort = column.getCanSort();
								if(header.canChangeColumn == false && canSort){
									UaTableModel.Sort sortIfAny = header.headers.headerFrame.onScreen.widget.model.getSortIfAny();
									if(sortIfAny != null && sortIfAny.getColumn() == column){ //we have a sort on this column already, toggle it.
										boolean direction = sortIfAny.getDirection();
										if(direction) //ascending, switch to descending
											header.sortColumn(false);
										else //descending, remove the sort
											header.removeSorting();
									}
									else //new sort
										header.sortColumn(true);
									
									header.headers.headerFrame.onScreen.preferredSizeChanged();
								}
								else{
									// The menu holds the sort action when the column can be sorted. The column picker is
									// added only when horizontal scrolling is unavailable and the
									// column has several sources. With a single action it runs at
									// once instead of showing a menu.
									UaMenuActionList actionList = new UaMenuActionList();
									if(canSort)
										actionList.add(header.getSortAction());
									if(header.headers.headerFrame.onScreen.widget.allowSelectColumns  && header.canChangeColumn)
										actionList.add(header.getSelectColumnAction());
									if(!actionList.getIsEmpty()){
										if(actionList.getNumActions() == 1)
											actionList.getActions()[0].execute();
										else
											header.headers.headerFrame.onScreen.showMenu(actionList.getActions());
									}
								}
							}
						}
					}
					
					/**
					 * The pressed background is drawn only while down; otherwise the strip
					 * background from HeaderBorderShadowRenderer shows through. Text is drawn
					 * inside a box inset by the column padding on both sides and the header's top
					 * and bottom paddings.
					 */
					public void paint(UaGraphicsContext graphics, int x, int y, int width, int height) {
						UaThemeAttrs.ForTableHeader headerAttrs = headers.headerFrame.onScreen.widget.getTableHeaderThemeAttrs();
						UaThemeAttrs.ForTable attrs = headers.headerFrame.onScreen.widget.getTableThemeAttrs();
						UaTableModel.Sort sortIfAny = headers.headerFrame.onScreen.widget.model.getSortIfAny();
						UaTableModel.ColDataSource column = headers.headerFrame.onScreen.widget.model.getColumn(columnIndex);
						Boolean sortDirectionIfSorted = null;
						if(sortIfAny != null && column.equals(sortIfAny.getColumn()))
							sortDirectionIfSorted = new Boolean(sortIfAny.getDirection());

						UaTheme.Renderer renderer = headers.headerFrame.onScreen.widget.getUaTheme().getRenderer();
						
						int headerWidth = graphics.getWidth();
						int headerHeight = graphics.getHeight();

						boolean isLeftHeader = columnIndex == 0;
						boolean isRightmost = columnIndex == headers.headerFields.length - 1;
						
						//draw the background
						if(isDown)
							renderer.drawTableHeaderBackground(graphics, headerWidth, headerHeight, isDown, headerAttrs, isLeftHeader, isRightmost);

						int columnPadding = headers.headerFrame.onScreen.widget.getTableThemeAttrs().getColumnPadding();
						int topPadding = headerAttrs.getVerticalPaddingTop() + headerAttrs.getVerticalInnerPaddingTop();
						int vPadding = topPadding + headerAttrs.getVerticalInnerPaddingBottom();						
						graphics.pushBounds(columnPadding, topPadding, headerWidth - (columnPadding << 1), headerHeight - vPadding);
						
						renderer.drawTableHeader(graphics, attrs, headerAttrs, headers.headerFrame.onScreen.widget.model.getLayout().getColDataSource(columnIndex).getColAlignment().getHorizontal(), headerText, sortDirectionIfSorted);
						graphics.popBounds();

						//separator
						if(columnIndex > 0){
							graphics.setColor(attrs.getSeparatorColor());
							graphics.drawLine(0, 0, 0, headerHeight);
						}
					}
					
					private Action getSelectColumnAction(){
						return new SelectColumnAction("Select Column");
					}
					
					/**
					 * Follows the same cycle as a direct tap: an unsorted or differently sorted
					 * column offers ascending, an ascending sort offers descending, and a
					 * descending sort offers removal.
					 */
					private Action getSortAction(){
						UaTableModel.ColDataSource column = headers.headerFrame.onScreen.widget.model.getColumn(columnIndex);
						UaTableModel.Sort sortIfAny = headers.headerFrame.onScreen.widget.model.getSortIfAny();
						boolean isAscending;
						if(sortIfAny == null || !sortIfAny.getColumn().equals(column))
							isAscending = true;
						else{
							boolean direction = sortIfAny.getDirection();
							if(direction)
								isAscending = false;
							else
								return new RemoveSortAction("Remove Sort");
						}
						
						String sortLabel = isAscending? "Sort Ascending": "Sort Descending";
						return new SortAction(sortLabel, isAscending);
					}
					
					private final class SortAction extends AbstractUpUaAction{
						private final boolean isAscending;
						public SortAction(String label, boolean isAscending){
							super(label);
							this.isAscending = isAscending;
						}

						public boolean getIsEnabled() { return true; }
						/**
						 * After sorting, size and bounds are both reported so the parent re-lays
						 * out and repaints the table.
						 */
						public void execute(){
							sortColumn(isAscending);
							headers.headerFrame.onScreen.preferredSizeChanged();
							headers.headerFrame.onScreen.boundsChanged();
						}
					}
					
					private final class RemoveSortAction extends AbstractUpUaAction{
						public RemoveSortAction(String label){
							super(label);
						}
						public boolean getIsEnabled() { return true; }
						public void execute(){
							removeSorting();
							headers.headerFrame.onScreen.preferredSizeChanged();
							headers.headerFrame.onScreen.boundsChanged();
						}
					}
					
					private final class SelectColumnAction extends AbstractUpUaAction{
						public SelectColumnAction(String label){
							super(label);
						}
						public boolean getIsEnabled() { return true; }
						public void execute(){ showColumnSelectionSheet(); }
					}
					
					/**
					 * Text is re-wrapped because the available width depends on the new frame.
					 */
					private void setFrame(int x, int y, int width, int height){
						headerWidget.setFrame(x, y, width, height);
						updateLayout();					
					}
					
					/**
					 * Recomputes canChangeColumn, which decides between a direct sort and the
					 * action menu in onSelection.
					 */
					private void updateFromModel(){
						UaTableModel.ColDataSource[] colDataSources = headers.headerFrame.onScreen.widget.model.getAvailDataSources(columnIndex);
						canChangeColumn = colDataSources.length > 1;
						
						updateLayout();
					}
					
					/**
					 * Text width is the header width less padding on both sides. When this column
					 * is the sorted one, a space is appended and the arrow image is passed at
					 * index label.length(), the position of that space, so the arrow follows the
					 * label.
					 */
					private void updateLayout(){
						String label = headers.headerFrame.onScreen.widget.model.getColumn(columnIndex).getLabel();

						int columnPadding = headers.headerFrame.onScreen.widget.getTableThemeAttrs().getColumnPadding();
						int paddingLeft = columnPadding;
						int paddingRight = columnPadding;
						UaTableModel.ColDataSource column = headers.headerFrame.onScreen.widget.model.getColumn(columnIndex);
						UaTableModel.Sort sortIfAny = headers.headerFrame.onScreen.widget.model.getSortIfAny();
						int maxTextWidth = headerWidget.getWidth() - paddingLeft - paddingRight;
						if(sortIfAny != null && sortIfAny.getColumn().equals(column)){
							UaTheme theme = headers.headerFrame.onScreen.widget.getUaTheme();
							UaTheme.ImageNameSet imageNameSet = theme.getImageNameSet();
							boolean direction = sortIfAny.getDirection();
							String arrowFileName = imageNameSet.getTableHeaderSortArrowFileName(direction);
							UaMultiLineText.ImageProvider imageProvider = new UaMultiLineText.ImageProvider(theme.getImageSet().loadImage(arrowFileName), label.length());
							headerText.updateLineLayout(maxTextWidth, 0, label + ' ', MAX_HEADER_LINES, false, null, new UaMultiLineText.ImageProvider[]{imageProvider});
						}
						else{
							headerText.updateLineLayout(maxTextWidth, 0, label, MAX_HEADER_LINES, false);
						}
						
						headerWidget.invalidate();
					}
					
					/**
					 * A temporary enum widget is added under the header, offered the source labels
					 * and removed after showDialog returns; the initial index is set before the
					 * listener is attached, so setting it cannot trigger a column change.
					 */
					private void showColumnSelectionSheet(){
						// Select their column in the table
						UaTableModel.ColDataSource[] availDataSources = headers.headerFrame.onScreen.widget.model.getAvailDataSources(columnIndex);
						if (availDataSources.length > 1) {
							String[] options = new String[availDataSources.length];
							for (int i = 0; i < options.length; ++i) {
								options[i] = availDataSources[i].getLabel();
							}
							int initialIndex = headers.headerFrame.onScreen.widget.model.getIndexOfColDataSourceAmongAvailableSources(columnIndex);
							EnumUaMlWidget enumWidget = headerWidget.addEnumWidget();
							enumWidget.setOptions(options);
							EnumUaMlWidget.SelectionChangeListener changeListener = this.new SelectionChangeListener(availDataSources);
							enumWidget.setSelectedOptionIndex(initialIndex);
							enumWidget.setSelectionChangeListener(changeListener);
							enumWidget.showDialog();
							headerWidget.deleteChildWidget(enumWidget);
						}
					}
					
					private final class SelectionChangeListener implements EnumUaMlWidget.SelectionChangeListener {
						private final UaTableModel.ColDataSource[] availDataSources;
						
						private SelectionChangeListener(UaTableModel.ColDataSource[] availDataSources){
							this.availDataSources = availDataSources;
						}
						
						public void handleSelection(int newSelectionIndex) {
							// Indexes outside the sources, such as -1, change nothing.
							if(newSelectionIndex >= 0 && newSelectionIndex < availDataSources.length)
								headers.headerFrame.onScreen.widget.model.setColIndex(columnIndex, availDataSources[newSelectionIndex]);
						}
					}
					
					/**
					 * Replaces any existing sort with a sort on this column, then re-wraps the
					 * label for the new arrow.
					 */
					private void sortColumn(boolean isAscending){
						UaTableModel.ColDataSource column = headers.headerFrame.onScreen.widget.model.getColumn(columnIndex);
						UaTableModel.Sort newSort = new UaTableModel.Sort(column, isAscending);
						headers.headerFrame.onScreen.widget.model.sort(newSort);
						updateLayout();
						headerWidget.invalidate();
					}

					/**
					 * The label is re-laid out so the arrow disappears.
					 */
					private void removeSorting(){
						headers.headerFrame.onScreen.widget.model.removeSorting();
						updateLayout();
						headerWidget.invalidate();
					}
					
					/**
					 * Advances to the next source and wraps around; for example, with 3 sources
					 * and current index 2 the new index is 0. With one source nothing changes.
					 */
					private void nextColumnSelection(){
						UaTableModel.ColDataSource[] dataSources = headers.headerFrame.onScreen.widget.model.getAvailDataSources(columnIndex);
						if(dataSources.length > 1){
							int oldSelection = headers.headerFrame.onScreen.widget.model.getIndexOfColDataSourceAmongAvailableSources(columnIndex);
							int newSelection = (oldSelection + 1) % dataSources.length;
							headers.headerFrame.onScreen.widget.model.setColIndex(columnIndex, dataSources[newSelection]);
						}
					}
				}
				
				/**
				 * Constraint set with a fixed width, used to measure header height at a width
				 * other than the live one; unlike the live set, it subtracts no margins.
				 */
				final class LookAheadConstraintSet implements UaTableColLayoutConstraintSet{
					final Headers headers = Headers.this;
					private final int width;
					
					private LookAheadConstraintSet(int width){
						this.width = width;
					}
					
					public int getColumnSeparation() {
						return headers.headerFrame.onScreen.widget.getTableThemeAttrs().getColumnPadding();
					}
					
					public int getViewportWidth() {
						return width;
					}
				}
			}
		}
	
		/**
		 * Scrollable rows area: a canvas inside a scrollable container paints all rows, a sibling
		 * canvas draws the border, and in expanded mode a details container for the selected row
		 * sits inside the same scroll container.
		 */
		final class Rows implements ContainerUaLlWidget.ScrollListener, UaInputUtils.GestureInputListener{
			final TableOnScreenComponent onScreen = TableOnScreenComponent.this;
			private final HwContainerUaMlWidget rowContentContainer;
			private final LwUaMlWidget rowContent;
			/**
			 * Border canvas is given the same frame as the rows container in setFrame.
			 */
			private final HwCanvasUaMlWidget borderWidget;
			/**
			 * Colours come from the nested-container theme at construction time and stay fixed
			 * afterwards.
			 */
			private final int fillColor;
			private final int focusColor;
			/**
			 * Same echo marker as in HeaderFrame, for offsets pushed from the headers.
			 */
			private Integer autoScrollXIfAny;	
			private boolean selectedRowIfAnyHasFocus = false;
			private int contentWidth = 0;
			/**
			 * Details component of the expanded selected row; null when no row is expanded.
			 */
			private AbstractUaHlWidget.WidgetOnScreenComponent expandedRowOnScreenComponentIfAny;
			/**
			 * -1 means none; downRowIfAny is the row the pointer went down on, and focusRowIfAny
			 * is the row drawn in the focus colour.
			 */
			private int downRowIfAny = -1;
			private int focusRowIfAny = -1;
			
			private Rows(ContainerUaMlWidget parent){
				rowContentContainer = parent.addHwContainerWidget(onScreen.widget.getLabelOrEmptyString(), onScreen.widget.getNestingLevelInRoundContainers(), true);
				rowContent = rowContentContainer.addLwCanvasWidget();
				rowContent.setPainter(this.new RowContentPainter());

				borderWidget = parent.addHwCanvasWidget();
				borderWidget.setPainter(onScreen.new BorderShadowRenderer());
				rowContentContainer.setScrollListener(this);
				rowContentContainer.setIsVerticallyScrollable(true);
				
				rowContent.setGestureHandler(this);
				
				UaThemeAttrs themeAttrs = onScreen.widget.themeAttrs;
				int nestingLevel = onScreen.widget.getNestingLevelInRoundContainers();
				UaThemeAttrs.ForContainer forContainer = themeAttrs.getForNestedContainer(nestingLevel);
				fillColor = forContainer.getFillColor();
				focusColor = forContainer.getFocusColor();
			}
			
			/**
			 * At least 1, so an empty table still reserves one row for the "No Data" text.
			 */
			public int getNumRows(){
				int numRows = onScreen.widget.model.getNumRows();
				if(numRows == 0)
					numRows = 1;
				return numRows;
			}
			
			/**
			 * Content is re-laid out before the border takes the same frame, so the new height is
			 * known when the container repaints.
			 */
			public void setFrame(int x, int y, int width, int height){
				rowContentContainer.setFrame(x, y, width, height);
				rowsChanged();

				borderWidget.setFrame(x, y, width, height);
				rowContentContainer.invalidate();
			}
			
			public int getHeight(){ return rowContentContainer.getHeight(); }	
			public int getWidth(){ return rowContentContainer.getWidth(); }
			
			/**
			 * Vertical offset is kept; only x follows the headers.
			 */
			public void setScroll(int x){
				autoScrollXIfAny = new Integer(x);
				rowContentContainer.setScrollOffset(x, rowContentContainer.getScrollY());	
			}
			
			/**
			 * Mirror of Headers.onScroll: an echoed offset only clears the marker, anything else
			 * is forwarded to the header strip.
			 */
			public void onScroll(int x, int y) {
				if(autoScrollXIfAny == null){ //no auto scroll, take control
					onScreen.headerFrame.setScroll(x);
				}
				else{	//auto scroll
					if(autoScrollXIfAny.intValue() != x){ //auto scrolling terminated with no new scroll, take control
						onScreen.headerFrame.setScroll(x);
					}
					autoScrollXIfAny = null;
				}
			}

			/**
			 * Maps y to a row, shifting rows below an expanded selection; with row height 20,
			 * selected row 2 and an expanded height of 100, y 130 maps to row 2 and y 150 to row
			 * 3. Code 21 records and highlights the down row, 22 selects only if released over
			 * that same row, 23 rehighlights or unhighlights depending on whether the pointer is
			 * still over it, 24 starts a tap animation, 20 unhighlights, 25 is ignored, and
			 * anything else is logged and reported unhandled.
			 */
			public boolean handlePointer(int pointerEvent, boolean isOutside, int x, int y, long timestampMs) {
				boolean handled = true;
				int eventRowIfAny = isOutside ? -1 : (y / onScreen.widget.getRowHeight());
				int selectedRowIfAny = onScreen.widget.model.getSelectedRowIfAny();
				if(expandedRowOnScreenComponentIfAny != null){
					if(eventRowIfAny > selectedRowIfAny){
						int expRowHeight = getExpandedRowHeight();
						int newEventRowIfAny = ((y - expRowHeight) / onScreen.widget.getRowHeight()) + 1;
						if(newEventRowIfAny > selectedRowIfAny)
							eventRowIfAny = newEventRowIfAny;
						else
							eventRowIfAny = selectedRowIfAny;
					}
				}
				switch(pointerEvent){
				case 20:
					unhighlightRow(eventRowIfAny);
					break;
				case 21:
					downRowIfAny = eventRowIfAny;	
					highlightRow(downRowIfAny);
					break;
				case 22:
					boolean overRow = downRowIfAny == eventRowIfAny;
					downRowIfAny = -1;
					unhighlightRow(eventRowIfAny);
					if(overRow)
						selectRow(eventRowIfAny);
					break;
				case 23:
					if(downRowIfAny != eventRowIfAny)
						unhighlightRow(eventRowIfAny);
					else
						highlightRow(eventRowIfAny);
					break;
				case 24:
					TapAnimation tapAnimation = this.new TapAnimation(eventRowIfAny);
					onScreen.getMlWidget().addMlWidgetAnimation(tapAnimation, null);
					break;
				case 25:
					break;
				default:
					Log.warn("handlePointer - got unimplemented pointerType: " + pointerEvent);
					handled = false;
				}
				return handled;
			}

			/**
			 * An expanded row never counts as shorter than a normal row.
			 */
			private int getExpandedRowHeight(){
				return expandedRowOnScreenComponentIfAny == null ? 0 :
					Math.max(expandedRowOnScreenComponentIfAny.getHeight(), onScreen.widget.getRowHeight());
			}
			
			/**
			 * Rows after the expanded one are pushed down by the expanded height less one row;
			 * with row height 20, selected row 2 and expanded height 100, row 4 starts at 100 + 80
			 * - 20 = 160.
			 */
			private int getRowY(int rowIndex){
				int baseY = rowIndex * onScreen.widget.getRowHeight();
				if(expandedRowOnScreenComponentIfAny != null && rowIndex > onScreen.widget.model.getSelectedRowIfAny())
					baseY = getExpandedRowHeight() + baseY - onScreen.widget.getRowHeight();
				return baseY;
			}
			
			/**
			 * Inverse of getRowY, using the expanded component's actual y: any point inside it
			 * maps to the selected row; with expY 40, expH 100 and row height 20, y 170 maps to
			 * (170 - 100 + 20) / 20 = 4.
			 */
			private int getRowIndexAtY(int y){
				int rowHeight= onScreen.widget.getRowHeight();
				int i;
				if(expandedRowOnScreenComponentIfAny == null)
					i = y / rowHeight;
				else{
					int expY = expandedRowOnScreenComponentIfAny.getY();
					if(y < expY)
						i = y / rowHeight;
					else{
						int expH = expandedRowOnScreenComponentIfAny.getHeight();				
						if(y < expY + expH)
							i = onScreen.widget.model.getSelectedRowIfAny();
						else
							i = (y - expH + rowHeight) / rowHeight;
					}
				}
				return i;
			}

			/**
			 * Any current expansion is taken off screen first, and if the view is scrolled past
			 * its top the scroll is reduced by its height less one row so visible rows do not
			 * jump. An index of -1 only collapses; otherwise a details container is built from the
			 * row's UI model and placed in the scroll container.
			 */
			private void expandRow(int rowIndex){
				if(expandedRowOnScreenComponentIfAny != null){
					int y = expandedRowOnScreenComponentIfAny.getY();
					int h = expandedRowOnScreenComponentIfAny.getHeight();
					expandedRowOnScreenComponentIfAny.setOffScreen();
					//offset the scroll if needed
					int scrollX = rowContentContainer.getScrollX();
					int scrollY = rowContentContainer.getScrollY();
					if(scrollY > y)
						rowContentContainer.setScrollOffset(scrollX, scrollY - h + onScreen.widget.getRowHeight());
				}
				expandedRowOnScreenComponentIfAny = null;

				onScreen.preferredSizeChanged();

				if(rowIndex >= 0){
					Toolkit.Container container = onScreen.widget.toolkit.createContainer(this.new TableRowFrameContainerListener());
					RowDetailsWidgetFrameBuilder.populateContainer(onScreen.widget.spec.getRowDetailsUiModel(rowIndex), onScreen.widget.toolkit, container);
					ContainerUaHlWidget hlContainer = (ContainerUaHlWidget) container;
					hlContainer.setParentContainer(onScreen.widget.getParentContainerIfAny());
					hlContainer.setOnScreen(rowContentContainer);
					expandedRowOnScreenComponentIfAny = hlContainer.getOnScreenComponentIfAny();
	
					onScreen.preferredSizeChanged();
					onScreen.boundsChanged();
	
					rowContent.invalidate();
					rowContentContainer.invalidate();
				}
			}
			
			/**
			 * Spec of the details container: no label, not editable, no context actions and a
			 * vertical layout; closing it collapses the expansion.
			 */
			private final class TableRowFrameContainerListener implements Toolkit.ContainerWidgetSpec{
				final Rows rows = Rows.this;
				public TableRowFrameContainerListener(){ }

				public String getLabel() { return null; }

				public boolean getIsEditable() { return false; }

				public NativeActionCallback getContextActionProvider() {
					return NativeActionCallback.FixedActionProvider.NO_ACTIONS;
				}

				public Toolkit.Container.LayoutAlgorithm getLayoutAlgorithmIfAny() {
					return new VerticalLayout(false, false, false);
				}
	
				public void closeActive() {
					rows.expandRow(-1);
				}
			} 

			/**
			 * Highlights its row on creation; update runs until the 250 ms interpolation reports
			 * done, then unhighlights, selects the row and returns false to end. Only the
			 * interpolator's completion decides the outcome.
			 */
			private final class TapAnimation implements UaAnimator.Animation{
				final Rows rows = Rows.this;
				public static final long TAP_ANIMATION_MILLIS = 250;
				private static final int TAP_ANIMATION_START = 0;
				private static final int TAP_ANIMATION_END = 100;
				
				private final int row;
				private final UaAnimator.LinearInterpolation linearInterpolator;
				
				public TapAnimation(int row) {
					this.row = row;
					rows.highlightRow(row);
					linearInterpolator = new UaAnimator.LinearInterpolation(TAP_ANIMATION_START, TAP_ANIMATION_END, TAP_ANIMATION_MILLIS);
				}
				
				public boolean update() {
					linearInterpolator.getInterpolatedValue();

					if (linearInterpolator.isDone()) {
						rows.unhighlightRow(row);
						rows.selectRow(row);
						return false;
					}
					return true;
				}
			}
			
			/**
			 * In expanded mode, tapping the already selected row clears the selection, for example
			 * selected 3 and tap 3 gives -1. In plain mode any selection runs the rows' default
			 * action. The model then reports the change through the view's selectedRowChanged.
			 */
			private void selectRow(int rowIndex){
				boolean showExpandedRows = onScreen.widget.getShowExpandedRows();
				onScreen.widget.model.setSelectedRowIfAny(showExpandedRows && onScreen.widget.model.getSelectedRowIfAny() == rowIndex ? -1 : rowIndex);
				if(!onScreen.hasFocus)
					onScreen.setHasFocus(true);
				if(onScreen.widget.model.getSelectedRowIfAny() >= 0 && !showExpandedRows)
					onScreen.widget.spec.getActionProviderForRows().executeDefaultAction();
			}

			/**
			 * Only the old and new focus row strips are repainted, not the whole content.
			 */
			private void highlightRow(int row){
				int oldFocusRowIfAny = focusRowIfAny;
				int rowHeight = onScreen.widget.getRowHeight();
				downRowIfAny = row;
				focusRowIfAny = downRowIfAny;
				if(oldFocusRowIfAny >= 0)
					rowContentContainer.invalidate(0, getRowY(oldFocusRowIfAny), contentWidth, rowHeight);
								
				if(focusRowIfAny >= 0){
					onScreen.setHasFocus(true);
					rowContentContainer.invalidate(0, getRowY(row), contentWidth, rowHeight);
				}
			}

			/**
			 * Focus is cleared only when the pointer is no longer over the row it went down on, so
			 * a release on that same row keeps the focus colour.
			 */
			private void unhighlightRow(int row){
				int rowHeight = onScreen.widget.getRowHeight();
				int oldHighlightRowIfAny = downRowIfAny;
				int overRow = row;
				downRowIfAny = -1;
				
				if(oldHighlightRowIfAny != overRow) //no longer down on this row
					focusRowIfAny = -1;

				if(oldHighlightRowIfAny != -1){
					int rowY = getRowY(oldHighlightRowIfAny);
					rowContentContainer.invalidate(0, rowY, contentWidth, rowHeight);
				}					
			}

			/**
			 * All rows but one at normal height, plus the larger of a row height and the expanded
			 * component's preferred height; for example, 5 rows of 20 with an expanded height of
			 * 100 give 80 + 100 = 180. Width matters only for the expanded component.
			 */
			private int getPreferredHeight(int width){
				int rowHeight = onScreen.widget.getRowHeight();
				int numRows = getNumRows();
				int baseHeight = rowHeight * (numRows - 1);
				int i;
				if(expandedRowOnScreenComponentIfAny == null)
					i = baseHeight + rowHeight;
				else{
					int expRowPrefHeight = expandedRowOnScreenComponentIfAny.getPreferredHeight(width, Integer.MAX_VALUE);
					if(expRowPrefHeight < rowHeight)
						i = baseHeight + rowHeight;
					else
						i = baseHeight + expRowPrefHeight;
				}
				return i;
			}

			private void dataUpdated(){
				rowsChanged();
			}

			private void rowsChanged(){
				layoutRows();
				rowContentContainer.invalidate();
			}

			/**
			 * With no selected row the index is -1, so expandRow only collapses.
			 */
			private void selectedRowChanged(){
				//When rows are shown expanded, expand the newly selected row.
				if(onScreen.widget.getShowExpandedRows()){
					onScreen.widget.onScreenComponentIfAny.getRows().expandRow(onScreen.widget.model.getSelectedRowIfAny());
					layoutRows();
					onScreen.widget.onScreenComponentIfAny.preferredSizeChanged();
				}
			}
			
			/**
			 * Scrolling happens only when the focus state actually changes.
			 */
			private void setSelectedRowIfAnyHasFocus(boolean hasFocus){
				if(selectedRowIfAnyHasFocus != hasFocus){
					selectedRowIfAnyHasFocus = hasFocus;
					scrollToViewSelectedRowIfNecessary();
				}
			}
			
			/**
			 * Scrolls just enough to show the focus row; for example, with scroll 0, view height
			 * 100, row y 160 and row height 20, the minimum offset is 80, so the view scrolls to
			 * 80.
			 */
			private void scrollToViewSelectedRowIfNecessary(){
				int scrollX = rowContentContainer.getScrollX();
				int scrollY = rowContentContainer.getScrollY();
				int height = rowContentContainer.getHeight();
				int rowHeight = onScreen.widget.getRowHeight();
				int rowY = getRowY(focusRowIfAny);
				if(scrollY > rowY)
					rowContentContainer.setScrollOffset(scrollX, rowY);

				int minYToShowRow = (rowY + rowHeight) - height;
				if(scrollY < minYToShowRow)
					rowContentContainer.setScrollOffset(scrollX, minYToShowRow);				
				
				rowContentContainer.invalidate(0, rowY, contentWidth, rowHeight);
			}

			/**
			 * Content width is all column widths plus one padding per column and one extra; for
			 * example, widths 80 and 60 with padding 10 give 170. An expanded component sits at
			 * the selected row's y, centred in the slot when shorter than a row.
			 */
			private void layoutRows(){
				int numColumns = onScreen.widget.model.getNumColumns();
				int padding = onScreen.widget.getTableThemeAttrs().getColumnPadding();
				int width = onScreen.widget.model.getWidthOfAllColumnsBefore(numColumns) + numColumns * padding + padding;
				int height = getPreferredHeight(width);
				rowContent.setFrame(0, 0, width, height);
				rowContentContainer.setContentSize(width, height);
				contentWidth = width;
				if(expandedRowOnScreenComponentIfAny != null){
					int expPreferredWidth = expandedRowOnScreenComponentIfAny.getPreferredWidth(width);
					int expPreferredHeight = expandedRowOnScreenComponentIfAny.getPreferredHeight(width, height);
					int rowHeight = onScreen.widget.getRowHeight();
					int expRowY = onScreen.widget.getRowHeight() * onScreen.widget.model.getSelectedRowIfAny();
					//center a short expanded row within the row slot
					if(expPreferredHeight < rowHeight)
						expRowY += (rowHeight - expPreferredHeight) / 2;
					expandedRowOnScreenComponentIfAny.setBounds(0, expRowY, expPreferredWidth, expPreferredHeight, expPreferredHeight);
				}
			}

			/**
			 * Paints only the rows and separators that intersect the dirty area, then the backdrop
			 * behind any expanded row.
			 */
			private final class RowContentPainter implements UaLlUiPlatform.Painter{
				final Rows rows = Rows.this;
				
				public void paint(UaGraphicsContext graphics, int paintX, int paintY, int paintWidth, int paintHeight) {
					UaThemeAttrs.ForTable attrs = rows.onScreen.widget.getTableThemeAttrs();
					int columnPadding = attrs.getColumnPadding();
					int separatorColor = attrs.getSeparatorColor();
					int altRowColor = attrs.getAltRowColor();
					int rowHeight = rows.onScreen.widget.getRowHeight();

					//Special handling for no data
					if(rows.onScreen.widget.model.getNumRows() == 0 || rows.onScreen.widget.model.getNumColumns() == 0){
						drawRow(graphics, paintX, paintWidth, columnPadding, altRowColor, 0, rowHeight, 0);
						return;
					}

					int minIndex = rows.getRowIndexAtY(paintY);
					int maxIndex = rows.getRowIndexAtY(paintY + paintHeight);
					
					// Clamped because the dirty area can reach past the last row.
					if(minIndex < 0) minIndex = 0;
					int maxRow = rows.getNumRows() - 1;
					if(maxIndex > maxRow) maxIndex = maxRow;

					int rowY;
					int i;
					
					// Rows before the selected one are drawn here and the selected row is skipped,
					// since its area is filled later behind the expanded component.
					if(rows.expandedRowOnScreenComponentIfAny != null){
						int selectedRow = rows.onScreen.widget.model.getSelectedRowIfAny();
						if(selectedRow < maxIndex){
							rowY = rows.getRowY(minIndex);
							for(i = minIndex; i < selectedRow; ++i){
								drawRow(graphics, paintX, paintWidth, columnPadding, altRowColor, rowY, rowHeight, i);
								rowY += rowHeight;
							}
							minIndex = Math.max(selectedRow + 1, minIndex);
						}
					}

					rowY = rows.getRowY(minIndex);
					for(i = minIndex; i <= maxIndex; ++i){
						drawRow(graphics, paintX, paintWidth, columnPadding, altRowColor, rowY, rowHeight, i);
						rowY += rowHeight;
					}

					//Draw separators
					//separator goes on left edge of column.
					int curX = rows.onScreen.widget.model.getColumn(0).getWidth() + columnPadding;
					int numColumns = rows.onScreen.widget.model.getNumColumns();
					for(i = 1; i < numColumns; ++i){
						int lineX = curX + (columnPadding >> 1);
						if(lineX >= paintX){
							graphics.setColor(separatorColor);
							graphics.drawLine(lineX, 0, lineX, graphics.getHeight());
						}
						curX += rows.onScreen.widget.model.getColumn(i).getWidth() + columnPadding;
						if(curX > paintX + paintWidth)
							break;
					}
					
					// Fills the expanded row's slot in its row colour and draws separator lines
					// above and below it.
					if(rows.expandedRowOnScreenComponentIfAny != null){
						//given all the drawing going on when drawing rows, we need to draw the background behind the child component
						int selectedRow = rows.onScreen.widget.model.getSelectedRowIfAny();
						graphics.setColor(selectedRow % 2 == 1 ? altRowColor : rows.fillColor);
						int x2 = 0;
						int y2 = selectedRow * rows.onScreen.widget.getRowHeight();
						int w = graphics.getWidth();
						int h = rows.getExpandedRowHeight();
						graphics.fillRect(x2, y2, w, h);
						graphics.setColor(separatorColor);
						graphics.drawLine(x2, y2, x2 + w, y2);
						int y3 = y2 + h;
						graphics.drawLine(x2, y3, x2 + w, y3);
					}
				}

				/**
				 * Row colour alternates by index parity, with the focus row overriding it. Columns
				 * left of the paint area are skipped, each cell is drawn by its column's renderer
				 * inside its own bounds and clip, and the first column is indented by tree depth
				 * times padding, for example depth 2 with padding 6 gives 12.
				 */
				private void drawRow(UaGraphicsContext drawable, int paintX, int paintWidth, int columnPadding, int altRowColor, int y, int height, int rowIndex){
					int baseColor = (rowIndex % 2 == 1) ? altRowColor : rows.fillColor;
					int color = (rowIndex == focusRowIfAny) ? rows.focusColor : baseColor;
					int width = drawable.getWidth();
					drawable.setColor(color);
					
					//Draw row background
					int rowWidth = rows.rowContentContainer.getWidth(); 
					drawable.fillRect(0, y, width, height);

					UaThemeAttrs.ForTable tableAttrs = rows.onScreen.widget.getTableThemeAttrs();
					//For no data, draw the text
					if(rows.onScreen.widget.model.getNumRows() == 0 || rows.onScreen.widget.model.getNumColumns() == 0){
						// Centred horizontally in the rows container and vertically in the row.
						String noDataText = "No Data";
						UaThemeAttrs.ForFont emphTableFontAttrs = tableAttrs.getEmphValueFontAttrs();
						UaLlUiPlatform.Font stringFont = emphTableFontAttrs.getFont();
						drawable.setFont(stringFont);
						drawable.setColor(emphTableFontAttrs.getColor());
						int textWidth = stringFont.getTextWidth(noDataText);
						int textHeight = stringFont.getHeight();
						UaLlUiPlatform p = drawable.getLowLevelUiPlatform();
						drawable.drawText(noDataText, (rowWidth - textWidth) / 2, (height - textHeight) / 2, p.getTextAnchorTopLeft());
						return;
					}

					//Draw cols
					int rowIndent = rows.onScreen.widget.model.getDepthOfTreeNodeAtRow(rowIndex) * tableAttrs.getColumnPadding();
					int curX = 0;
					int numColumns = rows.onScreen.widget.model.getNumColumns();
					for(int i = 0; i < numColumns; ++i){
						UaTableModel.ColDataSource column = rows.onScreen.widget.model.getColumn(i);
						int paddedColumnWidth = column .getWidth() + columnPadding;
						int rightX = curX + paddedColumnWidth;
						if(rightX < paintX)
							curX = rightX;
						else{
							column.getCellFormattedValue(rows.onScreen.widget.tmpFormattedValue, rowIndex);
							TableCellRenderer renderer = column.getRenderer();
							int leftX = curX + columnPadding;
							if(i == 0) leftX += rowIndent;
							int clipWidth= curX + paddedColumnWidth - leftX;
							drawable.pushBounds(leftX, y, clipWidth, height);
							drawable.pushClip(0, 0, clipWidth, height);
							// The renderer is handed the row index and a clip starting at 0,0,
							// since the bounds already shifted the origin to the cell.
							renderer.paint(drawable, 0, 0, clipWidth, height, rowIndex);
							drawable.popClip();
							drawable.popBounds();
							curX += paddedColumnWidth;
							if(curX > paintX + paintWidth) 
								return;
						}
					}				
				}
			}
		}
	}

	/**
	 * The model's view of this widget: supplies layout constraints and forwards model
	 * notifications to the on-screen component when there is one.
	 */
	private final class UaTableModelViewImpl implements UaTableModel.View{
		final TableUaHlWidget widget = TableUaHlWidget.this;
		
		public UaTableColLayoutConstraintSet getTableColLayoutConstraintSet(){
			return layoutConstaintSet;	
		}

		/**
		 * Columns overflow the viewport only when horizontal scrolling is supported.
		 */
		public boolean getShouldLayoutOverflowColumns(){
			return widget.allowHorizontalScrolling;
		}
	
		public void dataChanged(){
			if(onScreenComponentIfAny != null)
				onScreenComponentIfAny.dataUpdated();
		}
		
		/**
		 * The value-change event fires even when the table is off screen; the focus flag follows
		 * whether any row is selected.
		 */
		public void selectedRowChanged(){
			int rowIfAny = model.getSelectedRowIfAny();
			if(onScreenComponentIfAny != null){
				onScreenComponentIfAny.getRows().selectedRowChanged();
				onScreenComponentIfAny.getRows().setSelectedRowIfAnyHasFocus(rowIfAny >= 0);					
			}
			widget.fireValueChangedEvent();
		}

		public void colLayoutChanged() {
			if(onScreenComponentIfAny != null)
				onScreenComponentIfAny.colLayoutChanged();
		}
	}
}
