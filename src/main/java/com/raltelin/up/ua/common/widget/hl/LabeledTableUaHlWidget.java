package com.raltelin.up.ua.common.widget.hl;

import com.raltelin.up.ua.common.action.UaMenuActionList;
import com.raltelin.up.ua.common.platform.Toolkit;
import com.raltelin.up.ua.common.widget.DataChangeListener;

/**
 * Tables have labels all the time.
 * Notes:
 *  - The table toolkit spec has a label. It is passed, together with the table, to the
 *    labeled container that wraps the table; all widget calls here go to that container.
 */
public final class LabeledTableUaHlWidget implements Toolkit.Table, CompositeWidget {
  private final Toolkit.Table table;
  private final LabeledLargeUaHlWidget container;

  public LabeledTableUaHlWidget(Toolkit.TableWidgetSpec spec, UaHlWidgetToolkit uaHlWidgetToolkit) {
    // The table is built first because the labeled container is constructed around it.
    this.table = uaHlWidgetToolkit.createTable(spec);
    // The label and context action provider come from the same spec; from here on the table is
    // reached only through this container.
    this.container = new LabeledLargeUaHlWidget(table, uaHlWidgetToolkit, spec.getLabel(), spec.getContextActionProvider());
  }

  @Override
  public ContainerUaHlWidget getEnclosingContainer() {
    return container.getEnclosingContainer();
  }

  @Override
  public void addActionsToList(UaMenuActionList actionList, Toolkit.Widget focusWidgetIfAny) {
    container.addActionsToList(actionList, focusWidgetIfAny);
  }

  @Override
  public Toolkit.Container getParentContainerIfAny() {
    return container.getParentContainerIfAny();
  }

  /**
   * Visibility and styles go to the container, not the table, so the label changes together with
   * the table.
   */
  @Override
  public void setIsVisible(boolean isVisible) {
    container.setIsVisible(isVisible);
  }

  @Override
  public void setColor(int color) {
    container.setColor(color);
  }

  @Override
  public void setEmphasized(boolean isEmphasized) {
    container.setEmphasized(isEmphasized);
  }

  @Override
  public void resetStyles() {
    container.resetStyles();
  }

  @Override
  public void setDataChangedListener(DataChangeListener listener) {
    container.setDataChangedListener(listener);
  }

  @Override
  public boolean handleBackGesture() {
    return container.handleBackGesture();
  }
}
