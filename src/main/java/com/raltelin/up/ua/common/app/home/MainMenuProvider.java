/*
 * Holds the current main menu and keeps it in step with new menu definitions and with an admin
 * privilege. Each definition replaces the menu entirely, then a built-in Contact Us item is
 * appended while UA-only items are included. After that the listener is told, and task-map
 * listeners are told the map has loaded. A privilege change switches the Contact Us item on or off
 * through setIncludeUaOnlyItems. The task map reads whichever menu is current at the moment it is
 * called.
 */
package com.raltelin.up.ua.common.app.home;

import com.raltelin.up.ua.common.action.AbstractUpUaAction;
import com.raltelin.up.ua.common.action.Action;
import com.raltelin.up.ua.common.app.session.UaAdminAccountPriv;
import com.raltelin.up.ua.common.invocation.UaTaskMap;
import com.raltelin.up.ua.common.platform.Platform;
import com.raltelin.up.ua.common.platform.UaBranding;
import com.raltelin.up.ua.common.platform.UaEmailClient;
import com.raltelin.up.ua.common.widget.theme.UaTheme;
import com.raltelin.up.ua.common.xml.parser.Document;
import com.raltelin.util.j2me.J2meLogger;
import com.raltelin.util.j2me.collections.WlArrayList;

public final class MainMenuProvider implements MainMenu.Provider
{
  private final TaskMapImpl taskMap = new TaskMapImpl();

  private final Action.IxnContext.Provider actionContextProvider;
  private final UaAdminAccountPriv adminPrivs;
  private final UaTheme uaTheme;
  private final J2meLogger logger;
  /**
   * Created once, so the same instance that is appended is later handed to MainMenu.removeItem.
   */
  private final UaMainMenuItem uaOnlyItem;
  
  private MainMenu mainMenuIfAny;
  private Listener listener;
  /**
   * Starts true, the same state clearAllState restores.
   */
  private boolean includeUaOnlyItems = true;

  public MainMenuProvider(
    final Action.IxnContext.Provider actionContextProvider,
    UaAdminAccountPriv adminPrivs, 
    UaTheme uaTheme, 
    J2meLogger logger
  ) {
    if( logger == null || uaTheme == null || actionContextProvider == null || adminPrivs == null ) throw new IllegalArgumentException();
    this.actionContextProvider = actionContextProvider;
    this.adminPrivs = adminPrivs;
    this.uaTheme = uaTheme;
    this.logger = logger;
    this.uaOnlyItem = createUaSideOnlyItems();

    // On each privilege change the Contact Us item is included exactly when
    // getIsEffectiveRightRaltelinCloud returns true.
    this.adminPrivs.addListener(
      new UaAdminAccountPriv.Listener()
      {
        public void adminPrivChanged() {
          setIncludeUaOnlyItems(MainMenuProvider.this.adminPrivs.getIsEffectiveRightRaltelinCloud());
        }
      }
    );
  } // Constructor

  public MainMenu getMainMenuIfAny()
  {
    return mainMenuIfAny;
  }
  
  public void setListener( final Listener listener ) {
    this.listener = listener;
  }
  
  public UaTaskMap getTaskMap() {
    return taskMap;
  }
  
  public void handleNewMenuDef( 
    final Document document,
    final int newMenuDefinitionNodeId
  ) {
    logger.debug( "Updating menu." );
    
    // A node id of -1 gives a menu with no root; appending the UA-only item then creates a new
    // Home root holding only that item.
    MainMenu newMainMenuIfAny = new MainMenu( 
      document, 
      newMenuDefinitionNodeId, 
      getActionContext()
    );
    
    mainMenuIfAny = newMainMenuIfAny;
    // Appended again here because the new menu is built only from the definition and never holds
    // the built-in item.
    if( includeUaOnlyItems ) addUaSideItems();
    notifyListener();
    
    // Fired after the menu listener, so task-map listeners see the new menu through the task map.
    taskMap.fireTaskMapLoaded();
  }

  /**
   * Neither the menu listener nor the task-map listeners are notified here.
   */
  public void clearAllState( ) {
    mainMenuIfAny = null; 
    includeUaOnlyItems = true;
  }
  
  /**
   * Listener will be notified of any change.
   */
  public void setIncludeUaOnlyItems( boolean doInclude ) {
    // Does nothing when the value is unchanged, so a repeated call neither appends a second item
    // nor notifies.
    if( includeUaOnlyItems != doInclude ) {
      includeUaOnlyItems = doInclude;
      if( includeUaOnlyItems ) addUaSideItems();
      else removeUaSideItems();
      notifyListener();
    }
  }
  
  private Action.IxnContext getActionContext() {
    return actionContextProvider.get();
  }
  
  private void addUaSideItems( ) {
    logger.debug( "Adding ua-only menu items." );
    // When there is no menu yet, append builds one holding only the Contact Us item, stamped with
    // the current time.
    mainMenuIfAny = MainMenu.append( 
      mainMenuIfAny, 
      new UaMainMenuItem[] { uaOnlyItem },
      getActionContext()
    );
  }

  
  private void removeUaSideItems() {
    if( mainMenuIfAny != null ) {
      mainMenuIfAny = MainMenu.removeItem( mainMenuIfAny, uaOnlyItem );
    }
  }
  
  private UaMainMenuItem createUaSideOnlyItems() {
    Action feedbackAction = new AbstractUpUaAction.ForRunnable(
      "Contact Us",
      uaTheme.getImageNameSet().getEmailIconName(),
      new SendFeedbackExecutable( actionContextProvider, logger )
    );
    return new UaMainMenuItem.CustomAction( feedbackAction );
  }
  
  private void notifyListener() {
    if( listener != null ) {
      listener.menuChanged();
    }
  }
  
  
  /**
   * Runs when Contact Us is chosen. With no permitted email client it shows the sales address in
   * an alert; otherwise it starts a message to that address with the subject "Inquiry about" plus
   * the app name and an empty body. Any exception from sending is logged at debug level and not
   * rethrown.
   */
  private static final class SendFeedbackExecutable implements Runnable {
    private final J2meLogger logger;
    private final Action.IxnContext.Provider actionContextProvider;
    
    public SendFeedbackExecutable( 
      final Action.IxnContext.Provider actionContextProvider, 
      final J2meLogger logger
    ) {
      if( actionContextProvider == null || logger == null ) throw new IllegalArgumentException(); 
      this.actionContextProvider = actionContextProvider;
      this.logger = logger;
    }

    public void run() {
      UaEmailClient mailClient = Platform.getInstance().getManagedDeviceContext().getEmailClientIfPermitted();
      UaBranding branding = Platform.getInstance().getBranding();
      if( mailClient == null ) {
        actionContextProvider.get().getActionContext().showAlert( new StringBuffer()
          .append( "Send us an email: " )
          .append( branding.getSalesEmail() )
          .toString(),
          0
        );
      } else {
        try {
          mailClient.sendEmail( 
            branding.getSalesEmail(), 
            new StringBuffer().append( "Inquiry about " ).append( branding.getAppName() ).toString(), 
            "" 
          );
        } catch( Exception e ) {
          logger.debug( "Could not send feedback email.", e );
        }
      }
    }
  }

  /**
   * Every lookup reads owner.mainMenuIfAny at call time, so its results follow menu replacement
   * and clearAllState.
   */
  private final class TaskMapImpl implements UaTaskMap {
    final MainMenuProvider owner = MainMenuProvider.this;
    private final WlArrayList listeners = new WlArrayList( 2 );
    
    public String getLabelForTaskIfAny( String taskId ) {
      String label = null;
      if( owner.mainMenuIfAny != null ) {
        UaMainMenuItem.Task menItem = owner.mainMenuIfAny.getMenuItemForTask( taskId );
        if( menItem != null ) label = menItem.getLabel();
      }
      return label;
    }
    
    public String getTaskIdForLabelIfAny( String label ) {
      return ( owner.mainMenuIfAny == null )
        ? null
        : owner.mainMenuIfAny.getTaskIdForLabelIfAny( label );
    }
    
    public String getInputIxnClassIdIfAti( String taskId ) {
      String inputIxnClassIdIfAny = null;
      if( owner.mainMenuIfAny != null ) {
        UaMainMenuItem.Task taskMenuItem = owner.mainMenuIfAny.getMenuItemForTask( taskId );
        if( taskMenuItem != null ) {
          inputIxnClassIdIfAny = taskMenuItem.getInputIxnClassIdIfAti();
        }
      }
      return inputIxnClassIdIfAny;
    }
    
    
    /**
     * Expects a menu to be loaded, since mainMenuIfAny is dereferenced without a null check.
     */
    public Task getTask( String taskId ) {
      return owner.mainMenuIfAny.getMenuItemForTask( taskId );
    }
    
    public void addListener( Listener listener ) {
      this.listeners.add( listener );
    }
    
    /**
     * Listeners are called in the order they were added.
     */
    private void fireTaskMapLoaded() {
      for( int i = 0; i < listeners.getSize(); ++i ) {
        ((Listener)listeners.get( i )).taskMapLoaded();
      }
    }
  } // TaskMapImpl
}
