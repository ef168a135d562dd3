/*
 * Keeps a text value whose storage belongs to subclasses (getText and setText) and mirrors it into
 * a text field that exists only while the widget is on screen. Typing in the field reaches
 * TextChangeListener, which calls setText(text, false); if the subclass rejects the text, the
 * field is reset from getText. Subclasses report their own changes through textChanged, which
 * fires the value-changed event and, when on screen, refreshes the field and its bounds.
 * Enablement is stored here and pushed to the on-screen component when one exists.
 */
package com.raltelin.up.ua.common.widget.hl;

import com.raltelin.up.ua.common.action.Action;
import com.raltelin.up.ua.common.action.UaMenuActionList;
import com.raltelin.up.ua.common.platform.Toolkit;
import com.raltelin.up.ua.common.widget.ml.ContainerUaMlWidget;
import com.raltelin.up.ua.common.widget.ml.TextUaMlWidget;
import com.raltelin.up.ua.common.widget.theme.UaTheme;
import com.raltelin.up.ua.common.widget.theme.UaThemeAttrs;
import com.raltelin.util.ObjectUtil;

abstract class EditableTextUaHlWidget extends LabeledUaHlWidget implements Toolkit.Text {
  private final Toolkit.TextWidgetSpec spec;
  private final UaThemeAttrs.ForTextField textFieldAttrs;
  private EditableTextOnScreenComponent onScreenComponentIfAny;
  private boolean isEnabled;

  EditableTextUaHlWidget(Toolkit.TextWidgetSpec spec, UaTheme theme, boolean includeColonIfNotEditable) {
    // The third argument is true only when the spec carries an input-reading action.
    super(spec, theme, spec.getInputReadingActionIfAny() != null, includeColonIfNotEditable, true);
    this.spec = spec;
    // Enabled state starts out equal to the spec's editability.
    this.isEnabled = spec.getIsEditable();
    this.textFieldAttrs = theme.getAttrs().getForTextField(getNestingLevelInBorderedContainers(this));
  }

  public abstract String getText();

  /**
   * A false return means the text was rejected, which handleChange uses to reset the field.
   * Passing false for updateTextField skips writing the text back into the field it came from.
   */
  public abstract boolean setText(String text, boolean updateTextField);

  public final void setText(String text) {
    setText(text, true);
  }

  public final boolean getEnablement() {
    return isEnabled;
  }

  public final void setEnablement(boolean enabled) {
    // When off screen only the flag changes; the field picks it up later from isEnabled when
    // EditableTextOnScreenComponent is built.
    if (isEnabled != enabled) {
      isEnabled = enabled;
      if (onScreenComponentIfAny != null)
        onScreenComponentIfAny.setEnablement(enabled);
    }
  }

  public final void addActionsToList(UaMenuActionList actionList, Toolkit.Widget descendantWithFocus) {
    getActionProvider().addActionsToList(actionList, descendantWithFocus);
    // The input-reading action is appended after the provider's own actions.
    if (this.spec.getInputReadingActionIfAny() != null) {
      actionList.add(this.spec.getInputReadingActionIfAny());
    }
  }

  public final boolean executeDefaultAction() {
    return getActionProvider().executeDefaultAction();
  }

  //
  //
  // Non public members.
  //
  //

  protected final void textChanged(boolean updateTextField) {
    // The event fires even when off screen; only the field refresh and bounds update need the
    // on-screen component.
    fireLeafLabeledValueChangedEvent();
    if (onScreenComponentIfAny != null) {
      // updateText also asks the container to focus the text field after this one.
      if (updateTextField)
        onScreenComponentIfAny.updateText();
      // Bounds are recomputed because new text can change the preferred width and height.
      onScreenComponentIfAny.boundsChanged();
    }
  }

  final LabeledOnScreenComponent getLabeledOnScreenComponentIfAny() {
    return onScreenComponentIfAny;
  }

  protected final WidgetOnScreenComponent setOnScreen(ContainerUaMlWidget widgetContainer) {
    // The assignment's value is returned, so the stored field and the caller get the same
    // component; setOffScreenImpl clears the field again.
    return onScreenComponentIfAny = new EditableTextOnScreenComponent(widgetContainer);
  }

  abstract void setupTextField(TextUaMlWidget textField);

  final class EditableTextOnScreenComponent extends LabeledOnScreenComponent {
    private final TextUaMlWidget textField;

    EditableTextOnScreenComponent(ContainerUaMlWidget parent) {
      super(parent, null);
      this.textField = getWidgetContainer().addTextWidget();

      // The listener is attached before the initial text is written; setupTextField then runs, and
      // font and enablement are applied last.
      this.textField.setChangeListener(new TextChangeListener());
      this.textField.setText(getText());
      setupTextField(this.textField);
      this.textField.setFont(textFieldAttrs.getValueFont());
      this.textField.setEnablement(isEnabled);
    }

    public void setVisible(boolean isVisible) {
      this.textField.setVisible(isVisible);
    }

    public void updateText() {
      textField.setText(getText());
      this.getWidgetContainer().focusTextFieldAfter(this.textField);
    }

    protected int getPreferredWidthOfValueView(int maxAllowedWidth, int firstLineWidth) {
      // Example: single-line text whose widest line is 80 with firstLineWidth 120 returns 120;
      // multi-line text, or a widest line of 150, returns maxAllowedWidth.
      int prefWidth = textField.getTextWidthOfWidestLine();
      if (textField.getIsSingleLine() && prefWidth <= firstLineWidth)
        return firstLineWidth;
      return maxAllowedWidth;
    }


    protected int getPreferredHeightOfValueView(int maxAllowedWidth, int firstLineWidth, int maxAllowedHeight) {
      int prefWidth = getPreferredWidthOfValueView(maxAllowedWidth, firstLineWidth);
      // Height is measured at the same width the width calculation picks, so line wrapping
      // matches.
      return this.textField.getTotalHeightOfLinesOfText(prefWidth);
    }

    protected void layoutMlWidgetsIfAny(int x, int y, int width, int height) {
      // Visibility is re-synced from the widget on each layout.
      textField.setVisible(EditableTextUaHlWidget.this.getIsVisible());
      this.textField.setFrame(x, y, width, height);
    }

    protected void setOffScreenImpl() {
      // Focus is cleared before the reference is dropped; after this, setEnablement and
      // textChanged only update state here.
      textField.onFocus(false);
      onScreenComponentIfAny = null;
    }

    protected final int[] getScrollPostionsIfAny(int minVisibleHeight) {
      return getScrollPostionsIfAny(minVisibleHeight, 0, minVisibleHeight);
    }
  }


  private final class TextChangeListener implements TextUaMlWidget.ChangeListener {

    public void handleChange(String text) {
      // setText is called only when ObjectUtil.refEquals reports the field's text differs from
      // getText().
      if (ObjectUtil.refEquals(getText(), text) == false) {
        // false because the field already shows this text.
        if (setText(text, false) == false) {
          // User input was rejected.  Reset text box to widget value.
          if (onScreenComponentIfAny != null)
            onScreenComponentIfAny.updateText();
        }
      }
    }

    // Runs the input-reading action when an empty field gains focus.
    public void handleFocusChange(boolean hasFocus) {
      // getText() must not be null here, since its length is read.
      if (hasFocus && getText().length() == 0) {
        // This is the same action addActionsToList adds to the menu.
        Action action = spec.getInputReadingActionIfAny();
        if (action != null) {
          action.execute();
        }
      }
    }
  }
}
