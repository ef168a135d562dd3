/*
 * Lays the home screen out as nested containers in one frame. First comes a "Current Activities"
 * group for interactions not reached through the main menu, then the main menu tree, walked
 * recursively with a visitor. populateFrame rebuilds everything from scratch on each call. It
 * keeps the created item controllers so refreshAllItems and clearSelectedItems can act on them. If
 * any kept item carries KPI values, it restarts the refresh timer.
 */
package com.raltelin.up.ua.common.app.home;

import com.raltelin.up.ua.common.action.Action;
import com.raltelin.up.ua.common.app.UaUiPlatform;
import com.raltelin.up.ua.common.app.ixn.UaInvocSetUserActionApi;
import com.raltelin.up.ua.common.app.kpi.UaKpiComputation;
import com.raltelin.up.ua.common.app.kpi.UaKpiValue;
import com.raltelin.up.ua.common.frame.FrameStackController;
import com.raltelin.up.ua.common.frame.UaUiPlatformFrame;
import com.raltelin.up.ua.common.frame.WidgetUaFrameUiModel;
import com.raltelin.up.ua.common.frame.widget.UaWidgetFrameUtils;
import com.raltelin.up.ua.common.interaction.UaIxSet;
import com.raltelin.up.ua.common.interaction.UaIxn;
import com.raltelin.up.ua.common.platform.Toolkit;
import com.raltelin.up.ua.common.widget.theme.UaHomeScreenItemView;
import com.raltelin.up.ua.common.widget.theme.UaHomeScreenListItemView;
import com.raltelin.up.ua.common.widget.theme.UaTheme;
import com.raltelin.up.ua.common.widget.theme.WidgetHighlightProvider;
import com.raltelin.util.j2me.collections.WlArrayList;

public final class UaHomeScreenListView extends AbstractUaHomeScreenView {

  /**
   * Null when the last population produced no tracked items; report items are not tracked, so they
   * are never refreshed, deselected or checked for KPIs here.
   */
  private ItemController[] itemControllersIfAny = null;

  public UaHomeScreenListView(UaUiPlatform.UiFactory frameFactory,
                              MainMenu.Provider mainMenuProvider, UaIxSet ixManager,
                              UaInvocSetUserActionApi taskIxnApi,
                              UaKpiComputation kpiComputation,
                              FrameStackController.EnclosingModel enclosingModel,
                              UaHomeScreenView.Enclosure enclosure) {
    super(frameFactory, mainMenuProvider, ixManager, taskIxnApi, false, kpiComputation,
      enclosingModel, enclosure);
  }

  protected UaUiPlatformFrame createFrame() {
    return UaWidgetFrameUtils.createFrame(getFrameUiModelContainer(),
            getHomeScreenLabel(), uiFactory);
  }

  public void populateFrame() {
    WlArrayList itemsList = new WlArrayList(16);
    // Clearing first makes repeated populateFrame calls replace the widgets instead of appending
    // duplicates.
    getRootContainer().clear();
    getCurrentFrame().getUiModel().setTitle(getHomeScreenLabel());
    populateReportsAndActivities(itemsList);
    populateMainMenuItems(itemsList);
    // Replaces the previous controllers; an empty list becomes null, which the loops below test
    // for.
    this.itemControllersIfAny = itemsList.getIsEmpty() ? null :
      (ItemController[])itemsList.toArray(new ItemController[itemsList.getSize()]);
    // Must run after the assignment above because getHasKpiValues reads the new controller array.
    if (getHasKpiValues()) {
      resetRefreshTimer();
    }
  }

  public void refreshAllItems() {
    if (this.itemControllersIfAny != null) {
      for (int i = 0; i < itemControllersIfAny.length; i++) {
        itemControllersIfAny[i].refresh();
      }
    }
  }

  /**
   * The list layout offers no frame navigation actions.
   */
  public Action.WithImage[] getFrameNavActionsIfAny(WidgetUaFrameUiModel.Container frameContainer) {
    return null;
  }

  public void clearSelectedItems() {
    if (itemControllersIfAny != null) {
      for (int i = 0; i < itemControllersIfAny.length; i++) {
        itemControllersIfAny[i].setIsSelected(false);
      }
    }
  }

  public UaHomeScreenItemView createItemView(Toolkit.Canvas lowLevelWidget,
                                             UaHomeScreenItemView.UiModel uiModel,
                                             Action.Executable defaultActionExecutable,
                                             UaTheme theme,
                                             WidgetHighlightProvider highlightProviderIfAny) {
    return new UaHomeScreenListItemView(lowLevelWidget, uiModel, defaultActionExecutable, theme,
      highlightProviderIfAny);
  }

  private Toolkit.Container getRootContainer() {
    return getCurrentFrame().getContainer();
  }

  private boolean getHasKpiValues() {
    boolean result = false;
    if (this.itemControllersIfAny != null) {
      UaKpiValue[] kpiValues = null;
      loop:
      for (int i = 0; i < itemControllersIfAny.length; i++) {
        // Only task and interaction controllers can carry KPI values; custom action controllers
        // are passed over.
        if (itemControllersIfAny[i] instanceof TaskItemController) {
          kpiValues = ((TaskItemController)itemControllersIfAny[i]).getKpiValuesIfAny();
        }
        else if (itemControllersIfAny[i] instanceof IxItemController) {
          kpiValues = ((IxItemController)itemControllersIfAny[i]).getKpiValuesIfAny();
        }
        // Stops at the first controller with a non-empty array; for items [task without KPIs,
        // interaction with 2 KPIs] the result becomes true at index 1.
        if (kpiValues != null && kpiValues.length > 0) {
          result = true;
          break loop;
        }
      }
    }
    return result;
  }

  private void populateReportsAndActivities(WlArrayList itemsList) {
    Toolkit.Container rootContainer = getRootContainer();
    // Null when there are none, in which case no "Current Activities" container is added at all.
    UaIxn[] nonMainMenuIxns = getSortedNonMainMenuIxnsIfAny();
    if (nonMainMenuIxns != null) {
      Toolkit.Container container = toolkitUtils.createContainer("Current Activities",
              true);
      // One highlight provider is shared by every item in this group, bound to the group's
      // container.
      WidgetHighlightProvider highlightProvider = new WidgetHighlightProvider.Default(container,
              theme);
      rootContainer.addWidget(container);
      addUnreferencedIxnMenuItems(container, nonMainMenuIxns, highlightProvider, itemsList);
    }
  }

  private void addUnreferencedIxnMenuItems(Toolkit.Container container, UaIxn[] ixns,
                                           WidgetHighlightProvider highlightProvider,
                                           WlArrayList itemsList) {
    for (int i = 0; i < ixns.length; i++) {
      IxItemController itemController = new IxItemController(ixns[i], highlightProvider,
              itemSelectionListener);
      container.addWidget(itemController.getWidget());
      itemsList.add(itemController);
    }
  }

  private void populateMainMenuItems(WlArrayList itemsList) {
    MainMenu mainMenu = mainMenuProvider.getMainMenuIfAny();
    UaMainMenuItem.Submenu rootFolder = mainMenu == null ? null : mainMenu.getRootIfAny();
    if (rootFolder != null) {
      int numChildren = rootFolder.getNumItems();
      for (int i = 0; i < numChildren; i++) {
        // Top-level children go straight into the root container; only submenus introduce nested
        // containers.
        addMainMenuItems(rootFolder.getChild(i), getRootContainer(), itemsList);
      }
    }
  }

  private void addMainMenuItems(final UaMainMenuItem mainMenuItem,
                                final Toolkit.Container enclosingContainer,
                                final WlArrayList itemsList) {
    // The visitor chooses the widget by item type, and recursion through visitSubmenu handles any
    // nesting depth.
    mainMenuItem.accept(new UaMainMenuItem.Visitor() {
      public void visitTask(UaMainMenuItem.Task taskItem) {
        TaskItemController taskItemController =
          new TaskItemController(taskItem, createHighlightProvider(), itemSelectionListener);
        enclosingContainer.addWidget(taskItemController.getWidget());
        itemsList.add(taskItemController);
      }

      public void visitSubmenu(UaMainMenuItem.Submenu submenu) {
        // The submenu container is filled with all its descendants before it is added to its
        // parent.
        Toolkit.Container subMenuContainer = toolkitUtils.createContainer(
          submenu.getLabel(), true);
        int numChildren = submenu.getNumItems();
        for (int i = 0; i < numChildren; i++) {
          addMainMenuItems(submenu.getChild(i), subMenuContainer, itemsList);
        }
        enclosingContainer.addWidget(subMenuContainer);
      }

      public void visitReport(UaMainMenuItem.Report report) {
        // A report whose interaction id matches no interaction is dropped silently, and matched
        // reports are shown but not added to itemsList.
        UaIxn ixnIfAny = getIxnByIdStr(report.getReportIxnId());
        if (ixnIfAny != null) {
          IxItemControllerWithLabel ixItemController =
            new IxItemControllerWithLabel(ixnIfAny, report.getLabel(), report.getIconIdIfAny(),
              createHighlightProvider(), itemSelectionListener);
          enclosingContainer.addWidget(ixItemController.getWidget());
        }
      }

      public void visitCurrentActivities(UaMainMenuItem.CurrentActivities currentActivities) {
        // Current activities are added separately by populateReportsAndActivities.
      }

      public void visitCustomAction(UaMainMenuItem.CustomAction customAction) {
        CustomItemController controller = new CustomItemController(customAction,
          itemSelectionListener, createHighlightProvider(), false);
        enclosingContainer.addWidget(controller.getWidget());
        itemsList.add(controller);
      }

      // A new provider per item, tied to the container that item is added to.
      private WidgetHighlightProvider createHighlightProvider() {
        return new WidgetHighlightProvider.Default(enclosingContainer,
          theme);
      }
    });
  }

}
