package com.raltelin.up.ua.common.app;

import com.raltelin.chart.UaChartType;
import com.raltelin.up.ua.common.action.UaMenuActionList;
import com.raltelin.up.ua.common.chart.globe.model.GlobeChartModel;
import com.raltelin.up.ua.common.frame.UaUiPlatformFrame;
import com.raltelin.up.ua.common.platform.Toolkit;

/**
 * The MIDP-specific or CDC-specific UI platform.
 */
public interface UaUiPlatform {

  /**
   * The application as seen by the UI platform.
   */
  public static interface Application {
    /**
     * If user events do not need to be reported to the server,
     * this method should return {@code false}.  Otherwise,
     * after returning {@code true}, the 
     * {@link #handleUserEvent()} method will be called (not
     * necesssarily on the UI thread) every time the user
     * interacts with the UA.
     * 
     * @return {@code true} if user events need to be communicated to the server.
     * {@code false} otherwise.
     */
    boolean getNeedToReportUserEvents();
    
    /**
     * This method may called by non-UI threads.
     */
    void handleUserEvent();

    /** TODO: Why isn't this requestDismiss...() ?
     */
    void handleExitButtonPressed();
    
    /**
     * Runs the command registered under commandName.
     */
    void runCommand(String commandName);
    
    /**
     * UI subsystem setup can be arbitrarily complex.  For example, Windows CDC requires
     * that all UI-related code be run from the UI thread (we need to know the 
     * UI thread before creating the platform UI).  This method makes it the UI code's
     * responsibility to provide a reference to the platform UI.
     * @param instance
     */
    void setUiPlatform( UaUiPlatform instance );
    
    public boolean getIsShowAlertIndicator();
  }
  
  /**
   * @see UaProgressIndicatorControls
   */
  UaProgressIndicatorControls getProgressBarControl( UaMenuActionList.Provider mainMenuCmdAdder );
  
  /**
   * Updates the state of the application alert indicator visbilitiy.
   * The alert indicator's specific meaning will vary by platform.
   * The indicator may not be shown at all.
   * 
   * @param isVisible if {@code true} the indicator will be visible (if it is visible at all).
   */
  void updateAlertIndicatorStatus( boolean isVisible );
  
  Properties getProperties();
  
  void showDialog( UaUiPlatformFrame.ForDialog newDialog );
  
  void hideKeyboardFromFrame( UaUiPlatformFrame newDialog );
  
  /**
   * 
   * @param newFrame the new frame.
   * @param oldFrame the frame to hide.
   * @param action {@link UaUiPlatformFrame#push}, {@link UaUiPlatformFrame#pop}, {@link UaUiPlatformFrame#replace}
   */
  void showFrame( UaUiPlatformFrame newFrame, UaUiPlatformFrame oldFrame, int action );

  /** TODO: Refactor into a MIDP-specific interface.
   */
  public static interface UaProgressIndicatorControls {
    void setIsVisible( String dialogAction );
  }
  
  /**
   * Various properties of the UI including derived properties (for convenience).
   */
  public static final class Properties {
    /**
     * Field names read in the opposite sense to the constructor parameters, so keep the
     * assignments below paired by meaning, not by position.
     */
    private final boolean isDialogObscuredWhenProgressIndicatorIsShown;
    private final boolean isModal;
    private final boolean isProgressIndicatorObscuredWhenFramesAreShown;
    private final boolean showProgressIndicatorWhilePreparingFrames;
    private final boolean showProgressIndicatorWhilePreparingDialogs;
    private final boolean supports3dGraphics;
    private final UaChartType supportedChartTypes[];
    private final GlobeChartModel globeChartModel;
    
    /**
     * The first two booleans are frames-obscure-progress-bar, then progress-bar-obscures-dialog.
     * Swapping them compiles silently. supportedChartTypes must be non-null. The globe chart model
     * may be null.
     */
    public Properties(
      boolean isFramesObscureProgressBar,
      boolean isProgressBarObscuresDialog,
      boolean showIndicatorWhilePreparingFrame, 
      boolean showIndicatorWhilePreparingDialog,
      boolean isModal,
      boolean supports3dGraphics,
      UaChartType[] supportedChartTypes,
      GlobeChartModel globeChartModelIfAny) {
      
      // Only the chart type array is checked. Every other object argument may be null.
      if( supportedChartTypes == null ) throw new IllegalArgumentException();
      
      this.isProgressIndicatorObscuredWhenFramesAreShown = isFramesObscureProgressBar;
      this.isDialogObscuredWhenProgressIndicatorIsShown = isProgressBarObscuresDialog;
      this.showProgressIndicatorWhilePreparingFrames = showIndicatorWhilePreparingFrame;
      this.showProgressIndicatorWhilePreparingDialogs = showIndicatorWhilePreparingDialog;
      this.isModal = isModal;
      this.supports3dGraphics = supports3dGraphics;
      // The array is kept as passed, not copied. Later changes by the caller, or by anyone holding
      // the getter's result, show through here.
      this.supportedChartTypes = supportedChartTypes;
      this.globeChartModel = globeChartModelIfAny;
    }
    
    public boolean getIsFramesObscureProgressBar()
    {
      return isProgressIndicatorObscuredWhenFramesAreShown;
    }
    
    public boolean getIsProgressBarObscuresDialog()
    {
      return isDialogObscuredWhenProgressIndicatorIsShown;
    }
    
    public boolean getIsShowProgressIndicatorWhilePreparingFrame()
    {
      return showProgressIndicatorWhilePreparingFrames;
    }
    
    public boolean getIsShowDialogWhilePreparingFrame()
    {
      return showProgressIndicatorWhilePreparingDialogs;
    }
    
    public boolean getIsModal() {
      return isModal;
    }
    
    public boolean getSupports3dGraphics() {
      return supports3dGraphics;
    }
    
    /**
     * Returns the stored array itself, so callers should not modify it.
     */
    public UaChartType[] getSupportedChartTypes() {
      return supportedChartTypes;
    }
    
    /**
     * Null when the platform was built without a globe chart model.
     */
    public GlobeChartModel getGlobeChartModelIfAny() {
      return globeChartModel;
    }
  }
  
  /**
   * Besides frames, builds modal dialogs and exposes the widget toolkit they are built with.
   */
  public static interface UiFactory extends UaUiPlatformFrame.Factory
  {
    UaUiPlatformFrame.ForDialog createMessageDialog( ModalDialogUiModel.ForMessage modalDialogUiModel );

    UaUiPlatformFrame.ForDialog createTextInputDialog( ModalDialogUiModel.ForTextInput modalDialogUiModel );
    
    Toolkit getWidgetToolkit();
  }
  
}
