/*
 * Tracks which chart screen is shown and drives movement between charts. The constructor picks the
 * preferred chart by ID, or else the first chart, and runs a chart-type visitor to build a typed
 * screen model; an exception leaves a bad-chart screen instead. Every screen change goes through
 * setScreenModel, which notifies the attached View and asks it to redraw. Drilling down pushes the
 * current chart spec and its map spec onto paired stacks; going back pops them, and when no prior
 * chart remains, navigation is handed back to the chart model. Menus combine a close action,
 * screen-specific chart actions and an optional publish action, while the nested visitor
 * interfaces let the view dispatch on the concrete screen type.
 */
package com.raltelin.up.ua.common.chart;

import com.raltelin.chart.UaChartSpec;
import com.raltelin.chart.UaChartType;
import com.raltelin.chart.UaChartVisitor;
import com.raltelin.chart.mdd.model.MddChartSpec;
import com.raltelin.up.ua.common.action.AbstractUpUaAction;
import com.raltelin.up.ua.common.action.Action;
import com.raltelin.up.ua.common.action.UaMenuActionList;
import com.raltelin.up.ua.common.chart.mdd.model.MddChartModel;
import com.raltelin.up.ua.common.chart.mdd.ui.model.MddBarChartScreenModel;
import com.raltelin.up.ua.common.chart.mdd.ui.model.MddLineChartScreenModel;
import com.raltelin.up.ua.common.chart.mdd.ui.model.MddNonBadChartScreenModel;
import com.raltelin.up.ua.common.chart.mdd.ui.model.MddPieChartScreenModel;
import com.raltelin.up.ua.common.chart.mdd.ui.model.MddTransitionScreenModel;
import com.raltelin.up.ua.common.util.Log;
import com.raltelin.util.j2me.J2meArrayUtils;
import com.raltelin.util.j2me.collections.WlBoundedStack;

/**
 * UI model for navigating between charts, including drilling down into further charts and going back to
 * previously shown ones.
 */
public final class UaChartNavUiModel {

   // stacks for back button
   private final WlBoundedStack previousChartStack = new WlBoundedStack( 10, true );
   /**
    * The two stacks move in step: navigateToSelection pushes a chart spec and its map spec
    * together, and handleBackPressed pops one of each, so entries at the same depth belong to the
    * same chart.
    */
   private final WlBoundedStack previousFvmMapStack = new WlBoundedStack( 10, true );

   // set by constructor
   private final UaChartModel model;
   private final String frameLabel;
   /**
    * Built once in the constructor around the initial chart's map spec; each visit replaces the
    * current screen model through setScreenModel.
    */
   private final UaChartVisitor screenModelVisitor;

   /**
    * Null until the constructor's visit or its fallback sets it; handleEscape, handleSelection and
    * getMenuActions each handle the null case.
    */
   private ScreenModel screenModel; // set by setScreenModel
   /**
    * While null, screen changes are still stored, but nothing is notified or redrawn.
    */
   private View view = null;

   /**
    * @param model not null
    */
   public UaChartNavUiModel( UaChartModel model, String frameLabel, String preferredInitChartIdIfAny ) {
      if ( model == null ) {
         throw new IllegalArgumentException();
      }
      this.model = model;
      this.frameLabel = frameLabel;
      final int numCharts = model.getNumCharts();
      // Checked before any getChart call, so getChart(0) below always has a chart to return.
      if ( numCharts <= 0 ) {  // we should never have a chart model with no charts
         throw new IllegalArgumentException();
      }
      UaChartSpec initChart = null;
      // Linear search by chart ID where the first match wins. Example: with IDs "a" and "b",
      // preferred "b" picks the second chart, while preferred "z" or null falls through to the
      // first chart.
      if ( preferredInitChartIdIfAny != null ) {
         for( int i = 0; i < numCharts; ++i ) {
            final UaChartSpec chart = model.getChart( i );
            if ( chart.getRdscChartSpec().getChartId().equals( preferredInitChartIdIfAny ) ) {
               initChart = chart;
               break;
            }
         }
      }
      if ( initChart == null ) {
         initChart = model.getChart( 0 );
      }
      final MddChartSpec.FvmToRdscMapSpec fvmToRdscMapSpecIfAny = initChart.getFvmToRdscMapSpecIfAny();

      // The visitor captures the map spec taken from the initial chart above. Every screen model
      // it creates gets that map spec.
      screenModelVisitor = createScreenModelVisitor( fvmToRdscMapSpecIfAny );

      // accept dispatches on the concrete chart type to the visitor's pie, bar or line method,
      // which calls setScreenModel. Any exception, including one from a screen model constructor,
      // leaves a BadChartScreenModel carrying the exception message.
      try {
         initChart.getRdscChartSpec().accept( screenModelVisitor );
      } catch ( Exception e ) {
         Log.error( new StringBuffer().append( "Exception while visiting chart." ).toString(), e );
         setScreenModel( new BadChartScreenModel( this, initChart.getRdscChartSpec(), e.getMessage(), null ) );
      }
   }

   /**
    * Builds the visitor that sets the screen model of the visited chart, with the given map spec.
    */
   private UaChartVisitor createScreenModelVisitor( final MddChartSpec.FvmToRdscMapSpec fvmToRdscMapSpecIfAny ) {
      // Each visit casts the model to MddChartModel; if the model is another kind, the cast throws
      // and the caller's catch block turns it into a bad-chart screen.
      return new UaChartVisitor() {

         public void visit( MddChartSpec.PieChart chart ) throws Exception {
            setScreenModel( new MddPieChartScreenModel( UaChartNavUiModel.this, chart, fvmToRdscMapSpecIfAny,
                  (MddChartModel) model ) );
         }

         public void visit( MddChartSpec.BarChart chart ) throws Exception {
            setScreenModel( new MddBarChartScreenModel( UaChartNavUiModel.this, chart, fvmToRdscMapSpecIfAny,
                  (MddChartModel) model ) );
         }

         public void visit( MddChartSpec.LineChart chart ) throws Exception {
            setScreenModel( new MddLineChartScreenModel( UaChartNavUiModel.this, chart, fvmToRdscMapSpecIfAny,
                  (MddChartModel) model ) );
         }
      };
   }

   public void setView( View view ) {
      this.view = view;
   }

   public View getView() {
      return view;
   }
   
   /**
    * The only place screenModel is assigned. The field is stored before the view is told, so
    * screenModelChanged can already read the new model through getScreenModel; the redraw follows.
    */
   public void setScreenModel( ScreenModel newScreenModel ) {
      screenModel = newScreenModel;
      if (view != null) {
         view.screenModelChanged();
      }
      fireRedraw();
   }

   public ScreenModel getScreenModel() {
      return screenModel;
   }

   public String getFrameLabel() {
      return frameLabel;
   }
   
   public void fireRedraw() {
      if (view != null) {
         view.redraw();
      }
   }

   /**
    * Clears the opaque view state held by the current screen model and asks the view to reset its
    * state for the chart's ID; chartSpec must be non-null whenever a view is attached.
    */
   public void resetViewState( MddChartSpec.RdscChartSpec chartSpec ) {
      final ScreenModel screenModel = getScreenModel();
      if ( screenModel != null ) {
         screenModel.setViewStateObj( null );
      }

      if (view != null) {
         view.resetViewState( chartSpec.getChartId() );
      }
   }
   
   /**
    * With no screen, or on a bad chart, escape ends navigation with false because it is not an
    * explicit return to data; on a chart screen it goes back one chart. A transition screen
    * matches neither branch, so escape does nothing during a transition.
    */
   public void handleEscape() {
      if ( screenModel == null ) {
         finishNavigation( false );
      } else if ( screenModel instanceof NonBadChartScreenModel ) {
         ( (NonBadChartScreenModel) screenModel ).handleBackPressed( System.currentTimeMillis() );
      } else if ( screenModel instanceof BadChartScreenModel ) {
         finishNavigation( false );
      }
   }

   /**
    * With no screen model the menu opens, and the instanceof checks below are false for null, so
    * nothing else runs. On a chart screen selection drills down, on a bad chart it opens the menu,
    * and on a transition it does nothing.
    */
   public void handleSelection() {
      if ( screenModel == null ) {
         handleMenuButtonPressed();
      }
      if ( screenModel instanceof NonBadChartScreenModel ) {
         ( (NonBadChartScreenModel) screenModel ).navigateToSelection( System.currentTimeMillis() );
      } else if ( screenModel instanceof BadChartScreenModel ) {
         handleMenuButtonPressed();
      }
   }
   
   /**
    * The menu appears only when a view is attached and the action array is non-empty.
    */
   public void handleMenuButtonPressed() {
      if (view != null) {
         final Action[] actions = getMenuActions();
         if ( actions.length > 0 ) {
            view.showMenu( actions );
         }
      }
   }

   /**
    * Tells the chart model whether the user asked to go back to the data: true from the close
    * action and from selecting a chart with no drill-down target, false from escape and from going
    * back past the first chart.
    */
   private void finishNavigation( boolean userExplicitlySelectedGoBackToData ) {
      model.processGraphicNavCompleted( userExplicitlySelectedGoBackToData );
   }
   
   /**
    * The close label is "View Table" when charts are the primary view and "Back to Data"
    * otherwise; both run the same completion with true. The close action is placed first in every
    * case.
    */
   public Action[] getMenuActions() {
      final String actionLabel;
      if ( model.getAreChartsPrimaryView() ) {
         actionLabel = "View Table";
      } else {
         actionLabel = "Back to Data";
      }
      
      final AbstractUpUaAction closeAction = new AbstractUpUaAction( actionLabel ) {

         public void execute() {
            model.processGraphicNavCompleted( true );
         }
      };

      final Action[] actions;
      if ( screenModel == null ) {
         actions = new Action[] { closeAction };
      } else {
         final UaMenuActionList actionList = new UaMenuActionList();
         actionList.add( closeAction );

         // If the screen's actions fail, the error is logged and the menu still offers close, the
         // publish action if any, and whatever the screen added before the exception.
         try {
            screenModel.addActionsAndSeparatorToList( actionList );
         } catch ( Exception e ) {
            Log.error( 
                  new StringBuffer().append( "Unable to add actions for graphics screen to list." )
                  .toString(), e );
         }

         // Appended last, and only when a screen model exists and the model returns an action.
         final Action publishActionIfAny = model.getPublishSettingsActionIfAdmin();
         if ( publishActionIfAny != null ) {
            actionList.add( publishActionIfAny );
         }

         actions = actionList.getActions();
      }
      return actions;
   }

   /**
    * Each action captures chartSpec when the menu is built, so it acts on the chart that was shown
    * when the menu opened.
    */
   private void addAddEditRemoveActionsToList( UaMenuActionList actionList, final MddChartSpec.RdscChartSpec chartSpec ) {
      actionList.add( new AbstractUpUaAction( "Add Chart" ) {

         public void execute() {
            model.addChart( chartSpec.getChartId() );
         }
      } );
      actionList.add( new AbstractUpUaAction( "Edit Chart" ) {

         public void execute() {
            model.editChart( chartSpec );
         }
      } );
      actionList.add( new AbstractUpUaAction( "Remove Chart" ) {

         public void execute() {
            model.removeChart( chartSpec );
         }
      } );
   }

   
   /**
    * Implemented by the UI layer; the navigation model calls it only after setView has attached
    * one.
    */
   public interface View {

      public void showMenu( Action[] actions );

      void screenModelChanged();

      void redraw();

      void resetViewState( String chartId );
   }

   public interface ControlsFromApplication {

      Action getPublishSettingsActionIfAdmin();
   }

   
   /**
    * Shared by chart and bad-chart screens. Switching charts goes through
    * setScreenModelForChartSpec, which wraps the subtype hook so that any exception becomes a
    * BadChartScreenModel for the target chart.
    */
   public static abstract class NonTransitionScreenModel extends ScreenModel {

      protected NonTransitionScreenModel( UaChartNavUiModel navUiModel ) {
         super( navUiModel );
      }
      
      protected final void setScreenModelForChartSpec( long time, MddChartSpec.RdscChartSpec untypedNextChartSpec,
            MddChartSpec.FvmToRdscMapSpec fvmToRdscMapSpecIfAny ) {

         try {
            setScreenModelForChartSubtype( time, untypedNextChartSpec, fvmToRdscMapSpecIfAny );
         } catch ( Exception e ) {
            Log.error( new StringBuffer().append( "Exception while visiting chart." ).toString(), e );
            navUiModel.setScreenModel( new BadChartScreenModel( navUiModel, untypedNextChartSpec,
                  e.getMessage(), null ) );
         }
      }

      protected abstract void setScreenModelForChartSubtype( long time, MddChartSpec.RdscChartSpec untypedNextChartSpec,
            MddChartSpec.FvmToRdscMapSpec fvmToRdscMapSpecIfAny ) throws Exception;

      /**
       * Example: the current chart c1 has relation r, and the model holds c1(r), c2(r, available
       * type) and c3(s); only c2 gets an action. Choosing it switches without pushing onto the
       * back stacks, so back skips the chart being left.
       */
      protected final void addOtherChartActionsToList( UaMenuActionList actionList, 
            final MddChartSpec.RdscChartSpec chartSpec ) {
         final UaChartModel model = navUiModel.model;
         final UaChartType[] availableChartTypes = model.getAvailableChartTypes();
         final int numCharts = model.getNumCharts();
         for( int i = 0; i < numCharts; ++i ) {
            final UaChartSpec otherChart = model.getChart( i );
            final MddChartSpec.RdscChartSpec otherChartSpec = otherChart.getRdscChartSpec();
      
            // the action is only shown for other charts of an available chart type that share the same
            // relation ID with the current chart
            if ( !chartSpec.getChartId().equals( otherChartSpec.getChartId() )
                  && otherChartSpec.getRelationId().equals( chartSpec.getRelationId() )
                  && J2meArrayUtils.contains( availableChartTypes, otherChartSpec.getChartType() ) ) {
               
               // Label format is "<type name>: <chart name>".
               final String actionName = new StringBuffer().append( otherChartSpec.getChartTypeName() )
                  .append( ": " ).append( otherChartSpec.getChartName() ).toString();
               final Action action = new AbstractUpUaAction( actionName ) {

                  public void execute() {
                     setScreenModelForChartSpec( System.currentTimeMillis(), otherChartSpec, 
                           otherChart.getFvmToRdscMapSpecIfAny() );
                  }
               };
               actionList.add( action );
            }
         }
      }
   }

   /**
    * Screen for a chart that was built without error; it keeps the spec and map spec so that
    * drill-down can push them for the back button.
    */
   public static abstract class NonBadChartScreenModel extends NonTransitionScreenModel {

      protected final MddChartSpec.RdscChartSpec rdscChartSpec;
      protected final MddChartSpec.FvmToRdscMapSpec fvmToRdscMapSpecIfAny;

      protected NonBadChartScreenModel( UaChartNavUiModel navUiModel, MddChartSpec.RdscChartSpec chartSpec, 
            final MddChartSpec.FvmToRdscMapSpec fvmToRdscMapSpecIfAny ) throws Exception {
         super( navUiModel );
         if ( chartSpec == null ) {
            throw new IllegalArgumentException();
         }
         this.rdscChartSpec = chartSpec; 
         this.fvmToRdscMapSpecIfAny = fvmToRdscMapSpecIfAny;
      }

      // copies the navigation model and chart specs of another screen model for the same chart
      protected NonBadChartScreenModel( NonBadChartScreenModel other ) {
         super( other.navUiModel );
         rdscChartSpec = other.rdscChartSpec;
         fvmToRdscMapSpecIfAny = other.fvmToRdscMapSpecIfAny;
      }

      public final String getChartId() {
         return rdscChartSpec.getChartId();
      }

      public final String getChartLabel() {
         return rdscChartSpec.getChartName();
      }

      /**
       * Menu order for chart screens: related-chart actions, a separator, type-specific actions,
       * then add, edit and remove.
       */
      protected final void addActionsAndSeparatorToList( UaMenuActionList actionList ) {
         addOtherChartActionsToList( actionList, rdscChartSpec );

         actionList.addSeparator();
         addChartTypeSpecificActions( actionList );
         navUiModel.addAddEditRemoveActionsToList( actionList, rdscChartSpec );
      }

      protected abstract void addChartTypeSpecificActions( UaMenuActionList actionList );
      
      /**
       * Example: after drilling A to B to C, back on C shows B with B's map spec, back again shows
       * A, and a third back finds the chart stack empty and ends navigation with false.
       */
      public final void handleBackPressed( long time ) {
         MddChartSpec.RdscChartSpec priorChartIfAny;
         if ( navUiModel.previousChartStack.getIsEmpty() ) {
            priorChartIfAny = null;
         } else {
            priorChartIfAny = (MddChartSpec.RdscChartSpec) navUiModel.previousChartStack.pop();
         }

         final MddChartSpec.FvmToRdscMapSpec priorMapSpecIfAny;
         if ( navUiModel.previousFvmMapStack.getIsEmpty() ) {
            priorMapSpecIfAny = null;
         } else {
            priorMapSpecIfAny = (MddChartSpec.FvmToRdscMapSpec) navUiModel.previousFvmMapStack.pop();
         }

         if ( priorChartIfAny != null ) {
            setScreenModelForChartSpec( time, priorChartIfAny, priorMapSpecIfAny );
         } else {
            navUiModel.finishNavigation( false );
         }
      }

      /**
       * With no drill-down target, or when getChartById returns null, navigation ends with true. A
       * chart that drills into itself is rebuilt without a push, so back does not revisit it.
       */
      private final void navigateToSelection( long time ) {
         final String nextChartIdIfAny = rdscChartSpec.getDrillDownChartIdIfAny();
         final UaChartSpec nextChartIfAny;
         if ( nextChartIdIfAny != null ) {
            nextChartIfAny = navUiModel.model.getChartById( nextChartIdIfAny );
         } else {
            nextChartIfAny = null;
         }

         if ( nextChartIfAny != null ) {
            // only remember the current chart for the back button when drilling into a different chart
            if ( !rdscChartSpec.getChartId().equals( nextChartIfAny.getRdscChartSpec().getChartId() ) ) {
               navUiModel.previousChartStack.push( rdscChartSpec );
               navUiModel.previousFvmMapStack.push( fvmToRdscMapSpecIfAny );
            }
            setScreenModelForChartSpec( time, nextChartIfAny.getRdscChartSpec(), 
                  nextChartIfAny.getFvmToRdscMapSpecIfAny() );
         } else {
            navUiModel.finishNavigation( true );
         }
      }

      public abstract void accept( ScreenModelVisitor visitor );
   }

   /**
    * Shown when building a chart screen threw; it shows fixed error text plus the exception
    * message as detail, which may be null.
    */
   public static final class BadChartScreenModel extends NonTransitionScreenModel {

      private final MddChartSpec.RdscChartSpec chartSpec;
      private final String detailMessageIfAny;

      BadChartScreenModel( UaChartNavUiModel navUiModel, MddChartSpec.RdscChartSpec chartSpec,
            String detailMessageIfAny, BadChartScreenModel marker ) {
      
         this( navUiModel, chartSpec, detailMessageIfAny );
      }

      private BadChartScreenModel( UaChartNavUiModel navUiModel, MddChartSpec.RdscChartSpec chartSpec,
            String detailMessageIfAny ) {
      
         super( navUiModel );
         if ( chartSpec == null ) {
            throw new IllegalArgumentException();
         }
         this.chartSpec = chartSpec;
         this.detailMessageIfAny = detailMessageIfAny;
      }

      public String getTitleIfAny() {
         return chartSpec.getChartName();
      }

      public String getErrorMessage() {
         return "This chart is no longer compatible with the data. The data may have been reconfigured.";
      }

      public String getDetailMessageIfAny() {
         return detailMessageIfAny;
      }

      public final void accept( ScreenModelVisitor visitor ) {
         visitor.visit( this );
      }

      /**
       * Same menu as chart screens, without type-specific actions.
       */
      protected final void addActionsAndSeparatorToList( UaMenuActionList actionList ) {
         addOtherChartActionsToList( actionList, chartSpec );
         actionList.addSeparator();
         navUiModel.addAddEditRemoveActionsToList( actionList, chartSpec );
      }

      /**
       * The next screen is built directly through a visitor using the given map spec, so leaving a
       * bad chart never creates a transition.
       */
      protected final void setScreenModelForChartSubtype( long time, MddChartSpec.RdscChartSpec untypedNextChartSpec,
            final MddChartSpec.FvmToRdscMapSpec fvmToRdscMapSpecIfAny ) throws Exception {
         // Creates a fresh visitor instead of reusing the constructor's, so the next screen gets
         // the target chart's map spec rather than the initial chart's.
         untypedNextChartSpec.accept( navUiModel.createScreenModelVisitor( fvmToRdscMapSpecIfAny ) );
      }
   }

   /**
    * Base class of the screen models shown by the navigation model: either a chart screen or a transition
    * between two chart screens.
    */
   public static abstract class ScreenModel {

      protected final UaChartNavUiModel navUiModel;
      /**
       * Opaque state owned by the view for this screen; resetViewState clears it.
       */
      private Object viewStateObjIfAny = null;

      protected ScreenModel( UaChartNavUiModel navUiModel ) {
         if ( navUiModel == null ) {
            throw new IllegalArgumentException();
         }
         this.navUiModel = navUiModel;
      }

      public final void setViewStateObj( Object viewStateObj ) {
         viewStateObjIfAny = viewStateObj;
      }

      public final Object getViewStateObjIfAny() {
         return viewStateObjIfAny;
      }

      protected final UaChartNavUiModel getNavUiModel() {
         return navUiModel;
      }

      public abstract String getTitleIfAny(); // may be null

      /**
       * Adds the menu actions specific to the screen type to the list.
       */
      protected abstract void addActionsAndSeparatorToList( UaMenuActionList actionList );

      public abstract void accept( ScreenModelVisitor visitor );
   }

   /**
    * Screen shown between two charts: it has no title and no menu actions, keeps the time given at
    * creation, and is left through completeTransition.
    */
   public static abstract class TransitionScreenModel extends ScreenModel {

      private final long startTime;

      protected TransitionScreenModel( UaChartNavUiModel navUiModel, long startTime ) {
         super( navUiModel );
         this.startTime = startTime;
      }

      public final String getTitleIfAny() {
         return null;
      }

      public abstract MddNonBadChartScreenModel getNewChart();

      public abstract MddNonBadChartScreenModel getOldChart();
      
      public abstract ScreenModel getUntypedNewScreenModel();
      
      /**
       * Until this is called, escape and selection do nothing, since neither handles transition
       * screens.
       */
      public final void completeTransition() {
         navUiModel.setScreenModel( getUntypedNewScreenModel() );
      }
      
      public final long getStartTime() {
         return startTime;
      }

      protected final void addActionsAndSeparatorToList( UaMenuActionList actionList ) {
         // nothing to add
      }

      public final void accept( ScreenModelVisitor visitor ) {
         visitor.visit( this );
      }

      public abstract void acceptTransitionVisitor( TransitionVisitor visitor );
   }

   /**
    * Lets the view dispatch on the concrete screen type without instanceof checks; transitions get
    * a second dispatch through acceptTransitionVisitor.
    */
   public static interface ScreenModelVisitor {

      void visit( TransitionScreenModel chart );

      void visit( MddBarChartScreenModel chart );

      void visit( MddLineChartScreenModel chart );

      void visit( MddPieChartScreenModel chart );

      void visit( BadChartScreenModel chart );
   }
   
   /**
    * Second-level dispatch for transition screens, with one method per pie or bar transition kind.
    */
   public static interface TransitionVisitor {

      void visit( MddTransitionScreenModel.PieChartFixedDimTransitionScreenModel chart );

      void visit( MddTransitionScreenModel.PieChartSelectionTransitionScreenModel chart );

      void visit( MddTransitionScreenModel.PieChartToOrFromNestedTransitionScreenModel chart );

      void visit( MddTransitionScreenModel.PieChartToOrFromBarChartTransitionScreenModel chart );

      void visit( MddTransitionScreenModel.BarChartToOrFromNestedTransitionScreenModel chart );

      void visit( MddTransitionScreenModel.BarChartSelectionTransitionScreenModel barChartTransitionScreenModel );
   }
}
