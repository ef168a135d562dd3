/*
 * Describes each selectable home screen layout style as an ordinal plus a human-readable name. The
 * ordinal is the value stored in the layout style option, and the controller tests it with
 * isGridStyle. The supported styles live in one shared array, in ordinal order.
 */
package com.raltelin.up.ua.common.app.home;

/**
 * Contains the names and ordinals for the various possible home screen layout styles.
 */
public abstract class UaHomeScreenLayoutStyleDesc {

  /**
   * These ordinals equal the styles' positions in SUPPORTED, so index and ordinal coincide.
   */
  public static final int LIST_VIEW_ORDINAL = 0;
  public static final int TILE_VIEW_ORDINAL = 1;

  private final int ordinal;
  private final String hrName;

  protected UaHomeScreenLayoutStyleDesc(int ordinal, String hrName) {
    if (hrName == null) {
      throw new IllegalArgumentException();
    }
    this.ordinal = ordinal;
    this.hrName = hrName;
  }

  public String getHrName() {
    return hrName;
  }

  public int getOrdinal() {
    return ordinal;
  }

  /**
   * Returns the shared array itself, so a caller that writes into it changes what every later
   * caller sees.
   */
  public static final UaHomeScreenLayoutStyleDesc[] getSupportedStyles() {
    return Constants.SUPPORTED;
  }

  public static final String[] getSupportedStyleHrNames() {
    // Names come out in SUPPORTED order, giving {"List View", "Tile View"}.
    String[] hrNames = new String[Constants.SUPPORTED.length];
    for (int i = 0; i < hrNames.length; i++) {
      hrNames[i] = Constants.SUPPORTED[i].getHrName();
    }
    return hrNames;
  }

  public static int getDefaultStyleOrdinal() {
    return TILE_VIEW_ORDINAL;
  }

  /**
   * Only ordinal 1 counts as grid; 0 and any unknown ordinal choose the list view.
   */
  public static boolean isGridStyle(int ordinal) {
    return ordinal == TILE_VIEW_ORDINAL;
  }

  /**
   * Holder class whose array is built when the class is first used, on the first call that reads
   * SUPPORTED.
   */
  private static final class Constants {
    static final UaHomeScreenLayoutStyleDesc[] SUPPORTED = {
                new ForList(), new ForTiled(),
    };
  }

  public static final class ForList extends UaHomeScreenLayoutStyleDesc {
    public ForList() {
      super(LIST_VIEW_ORDINAL, "List View");
    }
  }

  public static final class ForTiled extends UaHomeScreenLayoutStyleDesc {
    public ForTiled() {
      super(TILE_VIEW_ORDINAL, "Tile View");
    }
  }
}
