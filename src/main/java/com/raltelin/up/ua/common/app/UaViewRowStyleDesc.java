/*
 * Describes the two ways a row can be presented, each as a fixed ordinal paired with a display
 * name. It also exposes the fixed list of both, in ordinal order, along with their names for use
 * in a picker.
 */
package com.raltelin.up.ua.common.app;

public abstract class UaViewRowStyleDesc {
  
  public static final int VIEW_ROW_ORDINAL = 0x00;
  public static final int EXPAND_ROW_ORDINAL = 0x01;
  
  private final String name;
  private final int ordinal;
  
  protected UaViewRowStyleDesc(int ordinal, String name) {
    if( name == null ) throw new IllegalArgumentException();
    this.ordinal = ordinal;
    this.name = name;
  }
  
  public String getName() {
    return name;
  }

  public int getOrdinal() {
    return ordinal;
  }
  
  public static final UaViewRowStyleDesc[] getSupportedViews() {
    return Constants.SUPPORTED;
  }
  
  public static final String[] getSupportedNames() {
    // Names come out in the same order as getSupportedViews, so index i matches ordinal i: 0 is
    // "In Separate View" and 1 is "As Expanded Row".
    String[] ret = new String[ Constants.SUPPORTED.length ];
    for( int i = 0; i < ret.length; ++i ) {
      ret[ i ] = Constants.SUPPORTED[ i ].getName();
    }
    return ret;
  }
  
  public static int getDefaultViewOrdinal() {
    return VIEW_ROW_ORDINAL;
  }
  
  private static final class Constants {
    /**
     * Kept in a nested class so the two subclass instances are built when this array is first
     * read, not while the outer class is initialising.
     */
    static final UaViewRowStyleDesc SUPPORTED[] = { new ForView(), new ForExpand() };
  }
  
  public static final class ForView extends UaViewRowStyleDesc {

    public ForView() {
      super(VIEW_ROW_ORDINAL, "In Separate View");
    }
  }

  public static final class ForExpand extends UaViewRowStyleDesc {

    public ForExpand() {
      super(EXPAND_ROW_ORDINAL, "As Expanded Row");
    }
  }

}
