/*
 * Drop-down choice widget holding option labels and a selection index, where -1 means no
 * selection. The index is normalized against the labels in the constructor and
 * setSelectedOptionIndex, and recomputed in setOptions. Each change fires the value-changed event
 * and asks the on-screen component to recompute bounds. While on screen, EnumOnScreenComponent
 * paints through EnumRenderer and records its layout rectangle. A pointer select opens the enum
 * widget's dialog at that rectangle, and its ChangeListener feeds the choice back; a key select
 * cycles through the options.
 */
package com.raltelin.up.ua.common.widget.hl;

import com.raltelin.up.ua.common.platform.Toolkit;
import com.raltelin.up.ua.common.platform.llui.UaGraphicsContext;
import com.raltelin.up.ua.common.platform.llui.UaLlUiPlatform;
import com.raltelin.up.ua.common.widget.ml.ContainerUaMlWidget;
import com.raltelin.up.ua.common.widget.ml.EnumUaMlWidget;
import com.raltelin.up.ua.common.widget.theme.UaTheme;
import com.raltelin.up.ua.common.widget.theme.UaThemeAttrs;
import com.raltelin.util.j2me.J2meArrayUtils;

public final class EnumUaHlWidget extends ButtonValueUaHlWidget implements Toolkit.Enum {
  private final String label;
  private final boolean hasVerticalPadding;

  private boolean isEnabled;
  private EnumOnScreenComponent onScreenComponentIfAny;
  private int selectionIndex;
  private String[] optionLabels;

  public EnumUaHlWidget(Toolkit.EnumWidgetSpec spec, UaTheme theme, boolean hasVerticalPadding) {
    super(spec, theme, hasVerticalPadding);
    this.hasVerticalPadding = hasVerticalPadding;
    String[] labels = spec.getInitialItems();
    // Null initial items become an empty array, so normalizeSelectionIndex can read its length.
    this.optionLabels = labels != null ? labels : new String[0];
    // false means a negative default still selects the first option when options exist. Example
    // with 3 items: default -1 gives 0, default 5 gives 2; with no items the result is -1.
    this.selectionIndex = normalizeSelectionIndex(spec.getDefaultValue(), false);

    // Captured once here; it is later used as the dialog prompt.
    this.label = getLabelIfNonEmpty();
    this.isEnabled = true;
  }

  //
  // public Toolkit.Enum.
  //

  public void setOptions(String[] options) {
    if (options == null) {
      options = new String[0];
    }

    // Nothing happens, not even an event, when the new options have the same contents as the
    // current ones.
    if (J2meArrayUtils.equals(this.optionLabels, options) == false) {
      // options list has CHANGED.  Compute new selection index.
      int selectionIndex;
      // Example: old index 4 with 3 new options gives 2, and old index -1 gives 0. Unlike
      // setSelectedOptionIndex, a new list with options never keeps -1.
      if (options.length <= 0) {
        selectionIndex = -1;
      } else if (this.selectionIndex < 0) {
        selectionIndex = 0;
      } else if (this.selectionIndex < options.length) {
        selectionIndex = this.selectionIndex;
      } else {
        selectionIndex = options.length - 1;
      }

      this.optionLabels = options;
      this.selectionIndex = selectionIndex;
      fireLeafLabeledValueChangedEvent();

      EnumOnScreenComponent onScreenComponent = getEnumOnScreenComponentIfAnyImpl();
      if (onScreenComponent != null) {
        onScreenComponent.boundsChanged();
      }
    }
  }

  public int getSelectedOptionIndexIfAny() {
    return selectionIndex;
  }

  public void setSelectedOptionIndex(int index) {
    // true keeps a negative index as -1, which clears the selection; index 7 with 3 options
    // becomes 2.
    index = normalizeSelectionIndex(index, true);

    // The event and the bounds update happen only when the normalized index actually changes.
    if (selectionIndex != index) {
      selectionIndex = index;
      fireLeafLabeledValueChangedEvent();
      if (onScreenComponentIfAny != null) {
        onScreenComponentIfAny.boundsChanged();
      }
    }
  }

  public void setEnablement(boolean enabled) {
    if (this.isEnabled != enabled) {
      this.isEnabled = enabled;
      if (onScreenComponentIfAny != null) {
        onScreenComponentIfAny.setEnablement(enabled);
      }
    }
  }

  public final boolean getEnablement() {
    return this.isEnabled;
  }

  //
  // Non public members.
  //


  public UaThemeAttrs.ForEnumField getEnumAttrs() {
    UaThemeAttrs themeAttrs = getUaTheme().getAttrs();
    // Theme attributes depend on how deep the widget sits in bordered containers.
    int nestingDepth = getNestingLevelInBorderedContainers(this);
    return themeAttrs.getForEnumField(nestingDepth);
  }

  protected String getButtonLabel() {
    String text = null;
    // A negative index or a null label entry is shown as "No Selection".
    if (this.selectionIndex >= 0 && this.optionLabels != null) {
      text = this.optionLabels[this.selectionIndex];
    }

    if (text == null) {
      text = "No Selection";
    }
    return text;
  }

  LabeledUaHlWidget.LabeledOnScreenComponent getLabeledOnScreenComponentIfAny() {
    return getEnumOnScreenComponentIfAnyImpl();
  }

  protected AbstractUaHlWidget.WidgetOnScreenComponent setOnScreen(ContainerUaMlWidget widgetContainer) {
    this.onScreenComponentIfAny = new EnumOnScreenComponent(widgetContainer);
    return this.onScreenComponentIfAny;
  }

  private EnumOnScreenComponent getEnumOnScreenComponentIfAnyImpl() {
    return onScreenComponentIfAny;
  }

  private UaThemeAttrs.ForDropDown getDropDownAttrs() {
    int nestingDepth = getNestingLevelInBorderedContainers(this);
    UaThemeAttrs.ForDropDown result = getUaTheme().getAttrs().getForEnumField(nestingDepth).getDropDownAttrs();
    return result;
  }

  private int normalizeSelectionIndex(int newSelectionIndex, boolean preserveValueIfNoSelection) {
    // Rules: no options always gives -1, too-large values clamp to the last index, and negative
    // values become 0 unless the caller asked to keep no selection.
    if (this.optionLabels.length <= 0 || (preserveValueIfNoSelection && newSelectionIndex < 0)) {
      newSelectionIndex = -1;
    } else if (newSelectionIndex >= this.optionLabels.length) {
      newSelectionIndex = this.optionLabels.length - 1;
    } else if (newSelectionIndex < 0) {
      newSelectionIndex = 0;
    }
    return newSelectionIndex;
  }

  private final class EnumOnScreenComponent extends ButtonValueOnScreenComponent {
    private final EnumUaMlWidget enumMlWidget;
    private final ContainerUaMlWidget parent;

    private int valueX;
    private int valueY;
    private int valueWidth;
    private int valueHeight;

    EnumOnScreenComponent(ContainerUaMlWidget parent) {
      super(parent, new EnumRenderer());
      this.parent = parent;
      // One enum widget is created per on-screen component and deleted from the parent in
      // setOffScreenImpl.
      this.enumMlWidget = getWidgetContainer().addEnumWidget();
    }

    public void onPointerSelect() {
      // Input is ignored while disabled.
      if (isEnabled) {
        // The dialog is refilled from current state and given a new listener each time it opens.
        this.enumMlWidget.setOptions(optionLabels);
        this.enumMlWidget.setSelectedOptionIndex(selectionIndex);
        this.enumMlWidget.setPrompt(label);
        this.enumMlWidget.setSelectionChangeListener(new ChangeListener());
        // The frame comes from the last layoutMlWidgetsIfAny call, and is all zeros before the
        // first layout.
        this.enumMlWidget.setFrame(this.valueX, this.valueY, this.valueWidth, this.valueHeight);
        this.enumMlWidget.showDialog();
      }
    }


    public void onKeySelect() {
      // Cycles through items, wrapping when it hits the end.
      if (isEnabled) {
        // Example with 3 options: index 2 becomes 3, which wraps to 0; index -1 becomes 0. With no
        // options this gives 0, which setSelectedOptionIndex normalizes back to -1.
        int selection = getSelectedOptionIndexIfAny() + 1;
        if (selection >= optionLabels.length) {
          selection = 0;
        }
        setSelectedOptionIndex(selection);
      }
    }

    protected int getPreferredWidthOfValueView(int maxAllowedWidth, int firstLineWidth) {
      // The width follows the current button label, capped at the allowed width.
      int width = getDropDownAttrs().computeWidth(getButtonLabel());
      return Math.min(width, maxAllowedWidth);
    }

    protected int getPreferredHeightOfValueView(int maxAllowedWidth, int firstLineWidth, int maxAllowedHeight) {
      // The height ignores width and depends only on the padding flag.
      int height = getDropDownAttrs().computeHeight(hasVerticalPadding);
      return height;
    }


    protected void setOffScreenImpl() {
      this.parent.deleteChildWidget(this.enumMlWidget);
      onScreenComponentIfAny = null;
    }

    protected void layoutMlWidgetsIfAny(int x, int y, int width, int height) {
      // This only records the rectangle; the enum widget gets it as its frame when the dialog
      // opens.
      this.valueX = x;
      this.valueY = y;
      this.valueWidth = width;
      this.valueHeight = height;
    }
  }

  private final class ChangeListener implements EnumUaMlWidget.SelectionChangeListener {
    public void handleSelection(int index) {
      // A dialog choice goes through the normal setter, so it is normalized and fires the event.
      setSelectedOptionIndex(index);
    }
  }

  private final class EnumRenderer implements UaLlUiPlatform.Painter {
    public void paint(UaGraphicsContext gc, int xIgnored, int yIgnored, int widthIgnored, int heightIgnored) {
      if (getIsVisible()) {
        // The size comes from the graphics context; the passed rectangle is ignored.
        int w = gc.getWidth();
        int h = gc.getHeight();

        String text = getButtonLabel();
        UaThemeAttrs.ForDropDown attrs = getDropDownAttrs();
        EnumOnScreenComponent onScreenComponent = getEnumOnScreenComponentIfAnyImpl();
        // Focus and pressed state are read from the on-screen component, and disabled is passed as
        // the negation of isEnabled.
        getUaTheme().getRenderer().drawDropDown(gc, attrs, w, h, text, onScreenComponent.getHasFocus(), onScreenComponent.getIsDown(), !isEnabled, hasVerticalPadding);
      }
    }
  }
}
