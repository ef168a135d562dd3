/*
 * Builds an immutable tree of menu items from a parsed XML menu definition. Item, report-item and
 * sub-menu elements become task, report and submenu nodes, and submenus with no buildable children
 * are dropped. A timestamp read from the definition stays with the tree. Changes go through the
 * static append and removeItem methods, which return a new MainMenu built around a new root rather
 * than changing this one. Lookups for tasks, reports and labels all go through the root submenu,
 * and a menu whose root holds only the current-activities item is treated as empty.
 */
package com.raltelin.up.ua.common.app.home;

import com.raltelin.up.ua.UpsUaXmlNamespace;
import com.raltelin.up.ua.common.action.Action;
import com.raltelin.up.ua.common.action.CallbackAction;
import com.raltelin.up.ua.common.util.Log;
import com.raltelin.up.ua.common.xml.parser.Document;
import com.raltelin.util.j2me.collections.WlArrayList;

/**
 * An encapsulation of a main menu containing all task links in single 
 * tree structure.  The tree structure is not actually managed per se.
 * 
 * Objects of this class are immutable.
 */
public final class MainMenu {
  /**
   * Supplies the current menu and a single listener that is told when the menu changes;
   * MainMenuProvider in this package implements it.
   */
  public static interface Provider {

    MainMenu getMainMenuIfAny();
    
    void setListener(
      Listener listener
    );
    
    static interface Listener {
      void menuChanged();
    }
  }
  
  private final static String ROOT_LABEL = "Home";
  private final long timestamp;
  private final UaMainMenuItem.Submenu root;
  private final Action.IxnContext actionContext;

  /**
   * Same as the four-argument form with no current-activities item.
   */
  public MainMenu(
    Document doc,
    int menuDefXmlNodeId,
    Action.IxnContext actionContext
  ) {
    this( doc, menuDefXmlNodeId, actionContext, null );
  }
  
  /**
   * @param doc
   * @param menuDefXmlNodeId -1 to create an empty menu. 
   */
  public MainMenu(
    Document doc,
    int menuDefXmlNodeId,
    Action.IxnContext actionContext,
    UaMainMenuItem.CurrentActivities curActivitiesMenuItemIfAny
  ) {
    if( doc == null || actionContext == null ) throw new IllegalArgumentException();
    this.actionContext = actionContext;
    
    // Passing -1 skips both the timestamp read and the tree build, leaving timestamp -1 and root
    // null. Otherwise the attribute value must parse as a long, or Long.parseLong throws
    // NumberFormatException.
    timestamp = (menuDefXmlNodeId == -1) ? -1 : Long.parseLong( 
      doc.getAttributeValue( 
        menuDefXmlNodeId,
        UpsUaXmlNamespace.INDEX_ATTR_MENU_TIMESTAMP
      )
    );
    
    // The root is built at level 0, so its direct children get level 1; a definition whose
    // children all yield no item gives a null root.
    UaMainMenuItem.Submenu submenuRoot = (menuDefXmlNodeId == -1) 
      ? null
      : createSubMenuIfNotEmpty(
          ROOT_LABEL,
          null,
          doc, 
          doc.getElementChildren( menuDefXmlNodeId ),
          0,
          curActivitiesMenuItemIfAny
        );
    
    // Condense the root if it has a single submenu child.
    if( submenuRoot != null ) {
      // For example, a definition holding one sub-menu element and nothing else yields a menu
      // whose root is that submenu, with its own label and level 1, instead of the Home wrapper.
      UaMainMenuItem[] children = submenuRoot.getChildren();
      if( children.length == 1 && children[ 0 ] instanceof UaMainMenuItem.Submenu ) {
        submenuRoot = (UaMainMenuItem.Submenu)children[ 0 ];
      }
    }
    root = submenuRoot;
    
    Log.debug( "Parsed menu root (" + root + ")." );
  }
  
  /**
   * For menus assembled in code; unlike the parsing constructor it rejects a null root.
   */
  public MainMenu(
    long timestamp,
    UaMainMenuItem.Submenu rootIfAny,
    Action.IxnContext actionContext
  ) {
    if( rootIfAny == null || actionContext == null ) throw new IllegalArgumentException(); 
    this.timestamp = timestamp;
    this.root = rootIfAny;
    this.actionContext = actionContext;
  }
  
  /**
   * With no original, or an original without a root, a new level-0 Home submenu holding only
   * newItems is stamped with the current time and ctx. Otherwise the original root's append result
   * keeps the original timestamp and context, and ctx is not used.
   */
  public static MainMenu append( MainMenu original, UaMainMenuItem newItems[], Action.IxnContext ctx )
  {
    MainMenu mm;
    if( original == null || original.root == null ) {
      UaMainMenuItem.Submenu newRoot = new UaMainMenuItem.Submenu( 0, ROOT_LABEL, null, newItems );
      mm = new MainMenu(
                    System.currentTimeMillis(),
                    newRoot,
                    ctx
                  );
    } else {
      UaMainMenuItem.Submenu newRoot = original.root.append( newItems );
      mm = new MainMenu(
                    original.timestamp,
                    newRoot,
                    original.actionContext
                  );
    }
    return mm;
  }
  
  /**
   * Returns the original as given, possibly null, when there is no tree. Otherwise the root
   * filtered of itemToRemove is cast to Submenu and wrapped with the same timestamp and context;
   * the constructor rejects a null root.
   */
  public static MainMenu removeItem( MainMenu original, UaMainMenuItem itemToRemove ) {
    if( original != null && original.root != null ) {
      UaMainMenuItem.Submenu newRoot = (UaMainMenuItem.Submenu)original.root.filterOut( itemToRemove );
      original = new MainMenu(
                    original.timestamp,
                    newRoot,
                    original.actionContext
                  );
    }
    return original;
  }
  
  public long getTimestamp() {
    return timestamp;
  }
  
  /**
   * The third case means a menu whose root's single child is the current-activities item reports
   * empty, so the lookups below return nothing for it.
   */
  public boolean isEmpty() {
    return 
      root == null 
      || root.isEmpty()
      || hasOnlyCurrentActivitiesItem();
  }
  
  public UaMainMenuItem.Submenu getRootIfAny() {
    return root;
  }
  
  /**
   * After condensation the root can be a sub-menu with its own label, so this is not always Home.
   */
  public String getRootLabel() {
    return (root != null)
      ? root.getLabel()
      : ROOT_LABEL;
  }
  
  /**
   * Only the root's first child is checked, so a current-activities item in any other position is
   * not returned.
   */
  public UaMainMenuItem.CurrentActivities getCurrentActivitiesItemIfAny() {
    UaMainMenuItem.CurrentActivities ret = null;
    if( root != null && root.getChildren().length != 0 ) {
      UaMainMenuItem firstChild = root.getChildren()[ 0 ];
      ret = ( firstChild instanceof UaMainMenuItem.CurrentActivities )
        ? (UaMainMenuItem.CurrentActivities)firstChild
        : null;
    }
    return ret;
  }
  
  public boolean containsTask( String menuItemTaskId ) {
    // The isEmpty check runs first, so root is not dereferenced when it is null.
    return 
      !isEmpty() && 
      root.getMenuItemForTask( menuItemTaskId ) != null;
  }

  public boolean containsReport( String ixnDefId ) {
    return 
      !isEmpty() && 
      root.getMenuItemForReport( ixnDefId ) != null;
  }

  public UaMainMenuItem.Task getMenuItemForTask( String taskId ) {
    return isEmpty() ? null : root.getMenuItemForTask( taskId );
  }
  
  /**
   * Returns null when the menu is empty or no task item matches the label.
   */
  public String getTaskIdForLabelIfAny( String taskLabel )
  {
    String taskId = null;
    
    if( !isEmpty() )
    {
      UaMainMenuItem.Task taskItem = root.getMenuItemForLabel( taskLabel );
      if( taskItem != null ) taskId = taskItem.getTaskId();
    }
    
    return taskId;
  }

  private boolean hasOnlyCurrentActivitiesItem() {
    return (
      root != null && 
      root.getChildren().length == 1 &&
      root.getChildren()[ 0 ] instanceof UaMainMenuItem.CurrentActivities
    );
  }
  
  /**
   * Maps one element to a menu item by its node name; any other element kind gives null, which the
   * caller skips. Task items get an action built from the task id, label and this menu's action
   * context, while report items get a null action. Sub-menu elements recurse through
   * createSubMenuIfNotEmpty at the level they were given.
   */
  private UaMainMenuItem buildMenuItem( Document doc, int elementId, int level ) {
    UaMainMenuItem ret = null;
    final int nni = doc.getNodeNameIndex( elementId );
    
    if( nni == UpsUaXmlNamespace.NNI_ITEM ) {
      String taskLabel = doc.getAttributeValue( elementId, UpsUaXmlNamespace.IA_ITEM_LABEL );
      String iconId = doc.getAttributeValue( elementId, UpsUaXmlNamespace.IA_ITEM_ICON_ID );
      String taskId = doc.getAttributeValue( elementId, UpsUaXmlNamespace.INDEX_ATTR_ITEM_TASK_ID );
      String inputIxnClassId = doc.getAttributeValue( elementId, UpsUaXmlNamespace.INDEX_ATTR_ITEM_INPUT_IXN_CLASS_ID );
      
      Action action = CallbackAction.createForMainMenuAction( taskId, taskLabel, actionContext).createAction( null );
      
      ret = new UaMainMenuItem.Task( level, taskLabel, iconId, taskId, inputIxnClassId, action);
    } else if ( nni == UpsUaXmlNamespace.NNI_REPORT_ITEM) {
      String reportLabel = doc.getAttributeValue( elementId, UpsUaXmlNamespace.IA_ITEM_LABEL );
      String iconId = doc.getAttributeValue( elementId, UpsUaXmlNamespace.IA_ITEM_ICON_ID );
      String reportId = doc.getAttributeValue( elementId, UpsUaXmlNamespace.INDEX_ATTR_ITEM_REPORT_IXN_ID );
      
      ret = new UaMainMenuItem.Report( level, reportLabel, iconId, reportId, null );
    } else if( nni == UpsUaXmlNamespace.NNI_SUB_MENU ) {
      String groupLabel = doc.getAttributeValue( elementId, UpsUaXmlNamespace.INDEX_ATTR_SUB_MENU_LABEL );
      String iconId = doc.getAttributeValue( elementId, UpsUaXmlNamespace.IA__SUB_MENU_ICON_ID );
      
      int[] childElementIds = doc.getElementChildren( elementId );
      ret = createSubMenuIfNotEmpty( groupLabel, iconId, doc, childElementIds, level, null );
    }
    
    return ret;
  }
  
  private UaMainMenuItem.Submenu createSubMenuIfNotEmpty(
    final String label,
    final String iconId,
    Document doc, 
    int[] childElementIds,
    final int level,
    UaMainMenuItem.CurrentActivities firstChildOfRootIfAny
  ) {
    // Children are built one level deeper: items under the level-0 root get level 1, and items
    // inside a level-1 sub-menu get level 2.
    WlArrayList items = new WlArrayList( childElementIds.length );
    
    for( int i = 0; i < childElementIds.length; ++ i ) {
      UaMainMenuItem item = buildMenuItem( doc, childElementIds[ i ], level + 1 );
      if( item != null ) {
        items.add( item );
      }
    }
    
    UaMainMenuItem.Submenu ret;
    // A submenu with no buildable children yields null, so buildMenuItem returns null and the
    // parent skips it, which can leave the parent empty too.
    if( items.getIsEmpty() ) {
      ret = null;
    } else {
      UaMainMenuItem[] itemArray = new UaMainMenuItem[ items.getSize() ];
      items.toArray( itemArray );
      ret = new UaMainMenuItem.Submenu( level, label, iconId, itemArray );
      
      // Only the root call from the constructor passes a current-activities item; buildMenuItem
      // always passes null for nested sub-menus.
      if( firstChildOfRootIfAny != null )
      {
        ret = ret.replaceCurActivitiesItem( firstChildOfRootIfAny );
      }
    }
    return ret;
  }

}
