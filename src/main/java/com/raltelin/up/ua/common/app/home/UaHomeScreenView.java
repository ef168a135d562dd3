package com.raltelin.up.ua.common.app.home;

import com.raltelin.up.ua.common.frame.UaUiPlatformFrame;

/**
 * Represents the home screen.
 */
public interface UaHomeScreenView {

  /**
   * The frame now shown. The controller swaps views, and so frames, when the layout style changes.
   */
  UaUiPlatformFrame getCurrentFrame();

  /**
   * Clear selected items.
   */
  void clearSelectedItems();

  /**
   * Refresh all items on the screen.
   */
  void refreshAllItems();

  /**
   * Populates the current home screen frame.
   */
  void populateFrame();
  /**
   * Callback to the owner. scheduleRefresh restarts the periodic item refresh.
   */
  public interface Enclosure {
    public void scheduleRefresh();
  }

}
