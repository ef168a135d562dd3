/*
 * Base class that binds one native toolkit widget to a frame, a field path, interaction data and
 * menu actions. The constructor copies settings from a CreationContext, creates the static actions
 * bound to this adapter and then registers the adapter with the context. populateData passes data
 * to the subtype and logs any Exception instead of throwing it. Menu actions combine the enabled
 * static actions with dynamic ones that subclasses supply through getHasDynamicActions and
 * addDynamicActionsToList. A container sets the parent through addToContainer, which the
 * nesting-level lookup needs.
 */
package com.raltelin.up.ua.common.widget.parser;

import com.raltelin.up.ua.common.action.Action;
import com.raltelin.up.ua.common.action.IxnFrameUpUaAction;
import com.raltelin.up.ua.common.action.UaMenuActionList;
import com.raltelin.up.ua.common.frame.Frame;
import com.raltelin.up.ua.common.interaction.data.FieldPathParams;
import com.raltelin.up.ua.common.interaction.data.IxData;
import com.raltelin.up.ua.common.platform.Toolkit;
import com.raltelin.up.ua.common.util.Log;
import com.raltelin.up.ua.common.widget.parser.param.CreationContext;
import com.raltelin.up.ua.common.widget.visitor.WidgetAdapterVisitor;

public abstract class WidgetAdapter {
  
  public abstract boolean handleBackGesture();
  
  public abstract void accept(WidgetAdapterVisitor visitor);
  
  public final void addToContainer(final ContainerWidgetAdapter container) {
    // Only records the parent; the container's own state is not changed here.
    this.parentContainerIfSet = container;
  }
  
  public final void populateData(
    final IxData ixData,
    final FieldPathParams fieldPathParams,
    final boolean isDynamicUpdate
  ) {
    // ixData must be non-null, but fieldPathParams is passed on unchecked.
    if (ixData == null) throw new IllegalArgumentException();
    // Any Exception from the subtype is logged with the widget label and swallowed, so callers
    // continue normally.
    try {
      populateDataForSubtype(ixData, fieldPathParams, isDynamicUpdate);
    } catch (Exception e) {
      Log.warn("Failed to populate data for widget (" + getLabel() + ")", e);
    }
  }
  
  public final Frame getAssociatedIxFrameIfAny() {
    // enclosingFrame is non-null because the constructor rejects null.
    return enclosingFrame.getAssociatedIxFrameIfAny();
  }
  
  public final String getLabel() {
    return label;
  }
  
  public final String getDefaultValueIfAny() {
    return defaultValueIfAny;
  }
  
  public final FrameWidgetAdapter getEnclosingFrame() {
    return enclosingFrame;
  }
  
  /**
   * Returns true at the first enabled static action without asking for dynamic actions; only when
   * none is enabled does it ask the subclass. Enabled state is recomputed on every call.
   */
  public final boolean getHasAnyActions() {
    final boolean result;
    for (int i=0; i<staticActions.length; i++) {
      if (staticActions[i].computeIsEnabled()) {
        result = true;
        return result;
      }
    }
    result = getHasDynamicActions();
    return result;
  }
  
  public final void addActionsToList(
    final UaMenuActionList actionList,
    final Toolkit.Widget widgetWithFocus
  ) {
    // Enabled static actions go into the list in array order and ahead of the dynamic ones;
    // disabled ones are skipped on each call.
    for (int i=0; i<staticActions.length; i++) {
      final IxnFrameUpUaAction action = staticActions[i];
      if (action.computeIsEnabled()) {
        actionList.add(staticActions[i]);
      }
    }
    addDynamicActionsToList(actionList, widgetWithFocus);
  }
  
  public final Action[] getActions() {
    // Returns the field's own array, disabled actions included.
    return staticActions;
  }
  
  public final boolean hasActions() {
    // Counts static actions whatever their enabled state, unlike getHasAnyActions.
    return staticActions.length > 0;
  }
  
  public final int getFieldPath() {
    return fieldPath;
  }
  
  public final FieldPathParams getFieldPathParams() {
    return fieldPathParams;
  }
  
  public final IxData getIxData() {
    return ixData;
  }
  
  public final boolean getIsOptional() {
    return isOptional;
  }
  
  public final boolean getIsEditable() {
    return isEditable;
  }
  
  public final String getUiNodeId() {
    return uiNodeId;
  }
  
  public final Toolkit.Widget getNativeWidget() {
    return nativeWidget;
  }
  
  public final int getKpiPriorityIfAny() {
    return kpiPriorityIfAny;
  }
  
  public final int getSeverityFieldPathIfAny() {
    return severityValueFieldPath;
  }
  
  public final void setColor(final int rgb) {
    nativeWidget.setColor(rgb);
  }
  
  public abstract String toDebugString(int indent);
  
  protected final boolean hasFieldPath() {
    // A negative field path means no field is bound to this widget.
    return fieldPath >= 0;
  }
  
  protected abstract void populateDataForSubtype(
    IxData ixData,
    FieldPathParams fieldPathParams,
    boolean isDynamicUpdate);
  
  protected final String toDebugStringDefault(final int indent) {
    final StringBuffer b = new StringBuffer();
    // Indents by one space per level so that nested widgets line up in the debug output.
    for (int i=0; i<indent; i++) b.append(' ');
    b.append(toString()).append(' ').append(nativeWidget).append('\n');
    return b.toString();
  }
  
  protected final ContainerWidgetAdapter getParentContainerIfSet() {
    return parentContainerIfSet;
  }
  
  /**
   * One more than the nesting level of the parent container.
   */
  protected final int getNestingLevelWithinRoundContainer() {
    // Recurses through the parents, so addToContainer must have been called on this adapter and on
    // each parent in the chain.
    return parentContainerIfSet.getNestingLevelWithinRoundContainer() + 1;
  }
  
  protected abstract boolean getHasDynamicActions();
  
  protected abstract void addDynamicActionsToList(
    final UaMenuActionList actionList,
    final Toolkit.Widget widgetWithFocus
  );
  
  public boolean executeDefaultAction() {
    return false;
  }
  
  public String toString() {
    return this.getClass().getName() + " (" + getLabel() + ")";
  }
  
  public void setEmphasized(boolean emphasized) {
    nativeWidget.setEmphasized(emphasized);
  }
  
  /**
   * Can be overriden by subclasses of WidgetAdapter in order to
   * unset style modifiers set on the UA Widget object.
   */
  public void resetModifiers() {
    nativeWidget.resetStyles();
  }
  
  public WidgetAdapter(
    final Toolkit.Widget nativeWidget,
    final CreationContext context,
    final FrameWidgetAdapter enclosingFrame
  ) {
    if (
      context == null ||
      nativeWidget == null ||
      enclosingFrame == null
    ) throw new IllegalArgumentException();
    this.nativeWidget = nativeWidget;
    this.enclosingFrame = enclosingFrame;
    this.label = context.getLabel();
    this.uiNodeId = context.getUiNodeId();
    this.fieldPath = context.getFieldPath();
    // Starts as NULL_PARAMS rather than a value from the context; the field is protected and not
    // final, so it can be replaced later.
    this.fieldPathParams = FieldPathParams.NULL_PARAMS;
    // Passes this before any subclass constructor body has run.
    this.staticActions =
      IxnFrameUpUaAction.WithoutWidget.createActions(
        context.getActionsWithoutWidgets(), this);
    this.paramsLength = context.getParamsLength();
    this.isOptional = context.getIsOptional();
    this.isEditable = context.getIsEditable();
    this.defaultValueIfAny = context.getDefaultValueAsString();
    this.kpiPriorityIfAny = context.getKpiPriorityIfAny();
    this.severityValueFieldPath = context.getSeverityFieldPathIfAny();
    // Registration comes last, after every field in this class has been set.
    context.setWidgetAdapter(this);
  }
  
  /**
   * Not assigned in this class; populateData passes the data on to subclasses without storing it
   * here.
   */
  protected IxData ixData;
  
  private final String label;
  private final boolean isEditable;
  private final String uiNodeId;
  private final String defaultValueIfAny;
  private final int kpiPriorityIfAny;
  private final int severityValueFieldPath;
  private final IxnFrameUpUaAction[] staticActions;
  
  protected final int paramsLength;
  protected final int fieldPath;
  protected FieldPathParams fieldPathParams;
  
  private ContainerWidgetAdapter parentContainerIfSet;
  private final Toolkit.Widget nativeWidget;
  private final FrameWidgetAdapter enclosingFrame;
  private final boolean isOptional;
}
