package com.raltelin.up.ua.common.widget.parser;

import com.raltelin.up.ua.common.action.Action;
import com.raltelin.up.ua.common.action.IxnFrameUpUaAction;
import com.raltelin.up.ua.common.action.UaMenuActionList;
import com.raltelin.up.ua.common.app.kpi.UaKpiSpec;
import com.raltelin.up.ua.common.frame.Frame;
import com.raltelin.up.ua.common.frame.UaUiPlatformFrame;
import com.raltelin.up.ua.common.frame.widget.UaWidgetFrameUtils;
import com.raltelin.up.ua.common.interaction.Interaction;
import com.raltelin.up.ua.common.interaction.UaIxn;
import com.raltelin.up.ua.common.interaction.data.FieldPathParams;
import com.raltelin.up.ua.common.interaction.data.IxData;
import com.raltelin.up.ua.common.interaction.modifier.Modifier;
import com.raltelin.up.ua.common.platform.Toolkit;
import com.raltelin.up.ua.common.util.Log;
import com.raltelin.up.ua.common.util.ObjectUtil;
import com.raltelin.up.ua.common.widget.parser.param.ContainerWidgetCreationParams;
import com.raltelin.up.ua.common.widget.parser.param.FrameWidgetCreationParams;
import com.raltelin.up.ua.common.widget.table.TableWidgetAdapter;
import com.raltelin.up.ua.common.widget.table.TabularWidgetAdapter;
import com.raltelin.up.ua.common.widget.visitor.AbstractUniformWidgetVisitor;
import com.raltelin.up.ua.common.widget.visitor.ResetModifierVisitor;
import com.raltelin.up.ua.common.widget.visitor.WidgetAdapterVisitor;
import com.raltelin.util.collection.IntEnumeration;
import com.raltelin.util.collection.IntHashtable;
import com.raltelin.util.j2me.collections.J2meHashMap;
import com.raltelin.util.j2me.collections.J2meLinkedHashSet;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Ties a native platform frame to its root container adapter, its static frame actions and the Ixn
 * whose data it last showed. The native frame holds this adapter as its app data.
 */
public final class FrameWidgetAdapter
{

   /**
    * Gives access to the root FrameWidgetAdapter of an Interaction.
    */
   public static interface Provider
   {
      /**
       * Returns the { @link FrameWidgetAdapter } for the passed Ixn, if any.
       */
      public FrameWidgetAdapter getRootFrameAdapterIfAnyForIxn(Interaction i);
   }

   /**
    * Lookup maps from what we parsed in handling a Frame, precalculated to provide quick access to
    * used widgets.
    */
   public final static class WidgetHash
   {
      /**
       * Takes frame widget IDs to WidgetAdapters.
       */
      private final J2meHashMap widgetMap;
      /**
       * Shared by every adapter that has no WidgetHash yet, so anything put into it would be seen
       * by all of them.
       */
      public final static J2meHashMap EMPTY_WIDGET_MAP = new J2meHashMap();

      /**
       * Takes field-path IDs to WidgetAdapters.
       */
      private final IntHashtable fieldPathMap;

      /**
       * All ButtonWidget objects in frame, in the order found.
       */
      private final ButtonWidgetAdapter[] buttonsInFrame;

      /**
       * All MddWidget objects in frame, in the order found.
       */
      private final MddWidgetController[] mddsInFrame;

      /**
       * All Table widget objects found in frame, in the order found.
       */
      private final TableWidgetAdapter[] tablesInFrame;

      /**
       * All KPI specs found in the frame.
       */
      private final UaKpiSpec[] kpiSpecsIfAny;

      /**
       * The widget specifying the page, if any.
       */
      private final ChoiceWidgetAdapter choiceSpecifyingPageStructureIfAny;

      public WidgetHash(J2meHashMap widgetMap, IntHashtable fieldPathMap, ButtonWidgetAdapter[] buttonsInFrame, MddWidgetController[] mddsInFrame, TableWidgetAdapter[] tablesInFrame, UaKpiSpec[] kpiSpecsIfAny, ChoiceWidgetAdapter choiceSpecifyingPageIfAny)
      {
         // KPI specs and the page choice may be null; the other arguments may not. The arrays are
         // stored as passed, so the getters hand out the same instances.
         if (widgetMap == null || fieldPathMap == null || buttonsInFrame == null || mddsInFrame == null || tablesInFrame == null) throw new IllegalArgumentException();
         this.widgetMap = widgetMap;
         this.fieldPathMap = fieldPathMap;
         this.buttonsInFrame = buttonsInFrame;
         this.mddsInFrame = mddsInFrame;
         this.tablesInFrame = tablesInFrame;
         this.kpiSpecsIfAny = kpiSpecsIfAny;
         choiceSpecifyingPageStructureIfAny = choiceSpecifyingPageIfAny;
      }

      /**
       * @return true if there are any MddWidget objects in the frame, false if not
       */
      public boolean getHasAnyMddWidgets()
      {
         return (mddsInFrame.length > 0);
      }

      /**
       * @return true if there is only one MddWidget objects in the frame, false if not
       */
      public boolean getHasSingleMdd()
      {
         return (mddsInFrame.length == 1);
      }

      public boolean getHasAnyTableWidgets()
      {
         return (tablesInFrame.length > 0);
      }
      //-------------------------------------------
      // Straightforward accessors.
      public J2meHashMap getWidgetMap()
      {
         return widgetMap;
      }

      public IntHashtable getFieldPathMap()
      {
         return fieldPathMap;
      }

      public ButtonWidgetAdapter[] getButtonsInFrame()
      {
         return buttonsInFrame;
      }

      public TableWidgetAdapter[] getTablesInFrame()
      {
         return tablesInFrame;
      }

      public MddWidgetController[] getMddsInFrame()
      {
         return mddsInFrame;
      }

      public UaKpiSpec[] getKpiSpecsIfAny()
      {
         return kpiSpecsIfAny;
      }
      //-------------------------------------------

      public ChoiceWidgetAdapter getChoiceSpecifyingPageIfAny()
      {
         return choiceSpecifyingPageStructureIfAny;
      }
   }

   //----------------------------
   // Data members
   private final ContainerWidgetAdapter container;

   /**
    * The type of frame we handle.
    */
   private final String frameTypeId;
   private final String label;

   /**
    * This is the underlying native frame.
    */
   private final UaUiPlatformFrame nativeFrame;

   /**
    * The static actions of the frame, which have no widget.
    */
   private final J2meLinkedHashSet frameActionSet;

   /**
    * The Frame last populated through this adapter, if any.
    */
   private Frame associatedIxnFrameIfAny;

   /**
    * If this FrameWidgetAdapter is associated with an Ixn, this is it.
    */
   private UaIxn curIx;

   private IxData ixData;

   private FieldPathParams fieldPathParams = FieldPathParams.NULL_PARAMS;

   /**
    * A Widget Adapter hash which is used to quickly resolve widget ids into WidgetAdapters.
    */
   private WidgetHash widgetHash;

   /**
    * Marks the last update to data provided to the widget.
    */
   private long lastDataUpdate = 0;

   public FrameWidgetAdapter(UaUiPlatformFrame nativeFrame, FrameWidgetCreationParams params)
   {
      if (nativeFrame == null || params == null) throw new IllegalArgumentException();

      this.nativeFrame = nativeFrame;
      this.frameTypeId = params.getFrameTypeId();

      final ContainerWidgetCreationParams containerParams = params.getFrameContainerParams();
      this.label = containerParams.getLabel();

      // The container is the root of the widget tree. Visitors, data population and modifiers all
      // start from it.
      this.container = new ContainerWidgetAdapter(nativeFrame.getContainer(), containerParams, this, true);

      // Static actions are bound to the container, not to any widget.
      final Action[] staticActions = IxnFrameUpUaAction.WithoutWidget.createActions(containerParams.getActionsWithoutWidgets(), container);

      // A linked set keeps insertion order for getStaticActions and drops duplicates. Its
      // contains() is used later to avoid listing a button action twice.
      this.frameActionSet = new J2meLinkedHashSet();
      frameActionSet.addAll(staticActions);

      // Now we are ready to do final setup on the Frame.
      nativeFrame.setAppData(this);
   }

   public ContainerWidgetAdapter getContainer()
   {
      return container;
   }

   public Frame getAssociatedIxFrameIfAny()
   {
      return associatedIxnFrameIfAny;
   }

   public UaIxn getIxnIfSet()
   {
      return curIx;
   }

   public void setWidgetHash(WidgetHash frameWidgetHash)
   {
      this.widgetHash = frameWidgetHash;
   }

   /**
    * Populates frame data.
    * <p>
    * Skips updating the widgets if the Ixn, data, params and user data are unchanged.
    * </p>
    */
   public final void populateFrameData(UaIxn newIx, FieldPathParams newParams, boolean isDynamicUpdate, Frame associatedIxnFrameIfAny)
   {
      // Both the Ixn and the frame are required. The frame is recorded even if population is
      // skipped.
      if (newIx == null || associatedIxnFrameIfAny == null) throw new IllegalArgumentException();

      this.associatedIxnFrameIfAny = associatedIxnFrameIfAny;

      // Avoids re-populating ixData which we already have.
      boolean populatedData = false;
      final boolean sameIx = UaIxn.Util.haveSameId(newIx, curIx);
      final boolean sameParams = FieldPathParams.same(newParams, fieldPathParams);
      final IxData newData = newIx.getIxData();

      // This is an identity comparison, so an IxData object that is new but has equal content is
      // still repopulated.
      final boolean sameData = (newData == this.ixData);
      Log.debug("Deciding to populate frame. Same data = " + sameData);
      // True when this frame type's transient values have not been updated since the last
      // population. It is false when there is no data, but that case never populates anyway.
      final boolean sameUserData = newData != null ? (! (newData.getTransientValuesFor(frameTypeId).wasUpdatedAfter(lastDataUpdate) ) ) : false;

      if (newData != null)
      {
         // Avoid the double write here.
         if (sameIx && sameData && sameParams && sameUserData)
         {
            Log.debug("FrameWidgetAdapter: skipping data population.");
         }
         else
         {
            Log.debug("Populating frame widget with new data.");
            this.ixData = newData;
            container.populateData(newData, newParams, isDynamicUpdate);
            // Modifiers run after population so they act on the fresh values. applyModifiers first
            // resets every widget.
            applyModifiers(newData.getModifiersIfAny());

            populatedData = true;
            // The timestamp is taken after population and is compared against transient values on
            // the next call.
            lastDataUpdate = System.currentTimeMillis();
         }
      }
      else
      {
         Log.debug("FrameWidgetAdapter: newData is null.");
      }


      // The Ixn is recorded even when it has no data, so handleIxnStateChanged will still match
      // it.
      this.curIx = newIx;
      if (!sameParams) this.fieldPathParams = newParams;

      // Scrolling and focus are reset only when a different Ixn was populated. Refreshing the same
      // Ixn keeps the user's position and focus.
      if (populatedData && !sameIx)
      {
         nativeFrame.scrollToTopmostPosition();
         nativeFrame.focusFirstTextField();
      }

      // Enablement is refreshed on every call, including when population was skipped.
      updateWidgetsThatHandleIxn();
   }

   /**
    * Should be called when an Interaction has changed state.
    */
   public void handleIxnStateChanged(Interaction ixn)
   {
      // A null Ixn is logged rather than thrown. Ixns other than the current one are ignored.
      if (ixn == null)
      {
         Log.warn("Null ixn in FrameWidgetAdapter.handleIxnStateChanged()");
      }
      else if (UaIxn.Util.haveSameId(ixn, curIx))
      {
         updateWidgetsThatHandleIxn();
      }
   }

   /**
    * Returns a WidgetAdapter corresponding to the passed id.
    * <p>
    * Returns null if this Frame does not contain the passed Widget.
    * </p>
    * @param nodeId the widget to look up
    * @return the WidgetAdapter
    */
   public WidgetAdapter getWidgetForNodeId(String nodeId)
   {
      J2meHashMap widgetMap = getWidgetMap();
      // getWidgetMap never returns null; before setWidgetHash it returns the shared empty map.
      return (widgetMap != null) ? (WidgetAdapter) widgetMap.get(nodeId) : null;
   }

   /**
    * Returns a WidgetAdapter corresponding to the passed field path, if there is a matching widget in this frame.
    * <p>
    * Returns null if this Frame does not contain the passed field path.
    * </p>
    * @param fieldPathId the field path to look up
    * @return the WidgetAdapter
    */
   public WidgetAdapter getWidgetForFieldPath(int fieldPathId)
   {
      IntHashtable fieldPathMap = getFieldPathMap();
      // This is null until setWidgetHash has been called.
      return (fieldPathMap != null) ? (WidgetAdapter) fieldPathMap.get(fieldPathId) : null;
   }

   public void accept(WidgetAdapterVisitor visitor)
   {
      visitor.visitContainer(container);
   }

   /**
    * Sets the data of every labelled simple widget whose label is in the passed map.
    */
   public void populateSimpleWidgetData(final J2meHashMap widgetLabelToValueMap)
   {
      // Only simple widgets with a non-empty label are set. Containers are descended into, and
      // buttons, choices, MDDs, images and tables are left alone. Map values must be Strings.
      final WidgetAdapterVisitor visitor = new WidgetAdapterVisitor()
      {

         public void visitButton(SimpleWidgetAdapter simpleWidget)
         {
            // Skip it.
         }

         public void visitChoice(ChoiceWidgetAdapter choiceWidget)
         {
            // Skip it.
         }

         public void visitContainer(ContainerWidgetAdapter container)
         {
            AbstractUniformWidgetVisitor.visitChildren(container, this);
         }

         public void visitMdd(MddWidgetController dynTableController)
         {
            // Skip it.
         }

         public void visitSimple(SimpleWidgetAdapter simpleWidget)
         {
            final String label = simpleWidget.getLabel();
            if (! ObjectUtil.isNullOrEmpty(label))
            {
               final String valueIfAny = (String) widgetLabelToValueMap.get(label);

               // A label that is missing from the map leaves the widget's current data untouched.
               if (valueIfAny != null) simpleWidget.setData(valueIfAny);
            }
         }

         public void visitImage(ImageWidgetAdapter imageWidget)
         {
             // Skip it.
         }

         public void visitTable(TableWidgetAdapter tableWidget)
         {
             // Skip it.
         }
      };

      container.accept(visitor);
   }

   /**
    * @return the label of the tab
    */
   public String getFrameLabel()
   {
      return label;
   }

   public boolean getHasActions()
   {
      return ! frameActionSet.isEmpty();
   }

   public String getFrameTypeId()
   {
      return frameTypeId;
   }

   /**
    * @return true if the frame contains any MDD widgets
    */
   public boolean isBookmarkable()
   {
      // This is false until setWidgetHash has been called.
      return widgetHash != null && widgetHash.getHasAnyMddWidgets();
   }

   /**
    * @return the first MDD in the frame, or null if there is none
    */
   public MddWidgetController getFirstMddWidgetIfAny()
   {
      if (widgetHash != null && widgetHash.getHasAnyMddWidgets())
      {
         return widgetHash.getMddsInFrame()[0];
      }
      else
      {
         return null;
      }
   }

   public TableWidgetAdapter getFirstTableWidgetIfAny()
   {
      if (widgetHash != null && widgetHash.getHasAnyTableWidgets())
      {
         return widgetHash.getTablesInFrame()[0];
      }
      else
      {
         return null;
      }
   }

   /**
    * @return the underlying native frame
    */
   public UaUiPlatformFrame getNativeFrame()
   {
      return nativeFrame;
   }

   /**
    * Returns all KPI specs found in the frame.
    */
   public UaKpiSpec[] getKpiSpecsIfAny()
   {
      // Requires setWidgetHash to have been called; there is no null check on the hash here. The
      // result may be null.
      return widgetHash.getKpiSpecsIfAny();
   }

   /**
    * Returns the FrameWidgetAdapter attached to the passed platform frame, or null if there is none.
    */
   public static FrameWidgetAdapter getFromPlatformFrame(UaUiPlatformFrame frame)
   {
      // Returns null for a null frame, or for a frame whose app data is not a FrameWidgetAdapter.
      final boolean isIxnFrame = (frame != null && frame.getAppDataIfAny() instanceof FrameWidgetAdapter);
      return (! isIxnFrame) ? null : ((FrameWidgetAdapter) frame.getAppDataIfAny());
   }

   /**
    * Maps the field path IDs of the simple widgets in the frame to the labels of those widgets.
    */
   public J2meHashMap getFieldPathIdsToLabelsMap()
   {
      final J2meHashMap fpIdsToLabels = new J2meHashMap();

      // Requires setWidgetHash to have been called. Keys are boxed as Integer in the result, and a
      // label may be null.
      IntEnumeration fieldPathIds = widgetHash.getFieldPathMap().keys();
      while (fieldPathIds.hasMoreElements())
      {
         final int fpId = fieldPathIds.nextElement();
         final WidgetAdapter widget = (WidgetAdapter) widgetHash.getFieldPathMap().get(fpId);

         // Only simple widgets contribute a label.
         if (widget instanceof SimpleWidgetAdapter)
         {
            fpIdsToLabels.put(new Integer(fpId), widget.getLabel());
         }
      }

      return fpIdsToLabels;
   }

   /**
    * Get the map of widget IDs to widgets on the page.
    *
    * @return the widget map if it exists, else an empty map
    */
   private J2meHashMap getWidgetMap()
   {
      return widgetHash != null ? widgetHash.getWidgetMap() : WidgetHash.EMPTY_WIDGET_MAP;
   }

   /**
    * Get the field path table for this page.
    *
    * @return a hash table of the widgets on the page if it exists, else null
    */
   private IntHashtable getFieldPathMap()
   {
      return widgetHash != null ? widgetHash.getFieldPathMap() : null;
   }

   /**
    * Lets the first MDD in the frame, if any, handle the back gesture.
    *
    * @return the result of the MDD's handling, or false if there is no MDD
    */
   public boolean handleBackGesture()
   {
      // Get the top-level MddWidget if we have one.
      final MddWidgetController controller = getFirstMddWidgetIfAny();
      return (controller != null) ? controller.handleBackGesture() : false;
   }

   /**
    * Matches by identity against each button's native widget and returns the first match.
    */
   private ButtonWidgetAdapter getFocusedButtonIfAny(ButtonWidgetAdapter[] buttonsInFrame, Toolkit.Widget focusWidgetIfAny)
   {
      for (int i = 0; i < buttonsInFrame.length; i++)
      {
         if (focusWidgetIfAny == buttonsInFrame[i].getNativeWidget()) return buttonsInFrame[i];
      }

      return null;
   }

   /**
    * Adds the actions of the focused widget, the frame, its buttons, its single MDD and the selected page to the list.
    *
    * @param actionList
    * @param focusWidgetIfAny
    * @param labelForCancel
    */
   public void addFrameAndWidgetActionsToList(UaMenuActionList actionList, Toolkit.Widget focusWidgetIfAny, String labelForCancel)
   {
      // The focused widget's own actions always come first.
      UaWidgetFrameUtils.addWidgetActionsRecursive(actionList, focusWidgetIfAny);

      // Add frame actions.
      if (focusWidgetIfAny == null)
      {
         final Enumeration actionEnumeration = frameActionSet.getEnumeration();
         while (actionEnumeration.hasMoreElements())
         {
            final IxnFrameUpUaAction action = (IxnFrameUpUaAction) actionEnumeration.nextElement();
            if (action.computeIsEnabled()) actionList.add(action);
         }
      }

      // Add in actions for the buttons, the focused one first.
      final ButtonWidgetAdapter[] buttonsInFrame = widgetHash.getButtonsInFrame();
      final ButtonWidgetAdapter focusedButtonIfAny = getFocusedButtonIfAny(buttonsInFrame, focusWidgetIfAny);

      // The focused button's action goes before the other buttons, which follow in frame order.
      if (focusedButtonIfAny != null) actionList.add(renameActionIfCancel(focusedButtonIfAny.getAction(), labelForCancel));

      for (int i = 0; i < buttonsInFrame.length; i++)
      {
         final ButtonWidgetAdapter button = buttonsInFrame[i];
         final Action buttonAction = button.getAction();

         if (button == focusedButtonIfAny) continue;

         // Skip actions already added as frame actions.
         if (! frameActionSet.contains(buttonAction)) actionList.add(renameActionIfCancel(buttonAction, labelForCancel));
      }

      // Add in actions for the MDD, only if there is a single one
      // and it does not have focus.
      final TabularWidgetAdapter[] mddsInFrame = widgetHash.getMddsInFrame();
      // MDD actions are added only when the frame has exactly one MDD and that MDD is not the
      // focused widget.
      if (mddsInFrame.length == 1 && focusWidgetIfAny != mddsInFrame[0].getNativeWidget())
      {
         mddsInFrame[0].addActionsToList(actionList, focusWidgetIfAny);
      }

      // If the selected page is a single-child container, add that child's actions.
      final ChoiceWidgetAdapter pageChoice = widgetHash.getChoiceSpecifyingPageIfAny();
      if (pageChoice != null)
      {
         final WidgetAdapter selectedItem = pageChoice.getSelectedChoiceIfAny();

         if (selectedItem != null)
         {
            if (selectedItem instanceof ContainerWidgetAdapter)
            {
               final ContainerWidgetAdapter selectedContainer = (ContainerWidgetAdapter) selectedItem;
               // Only a selected page with exactly one child contributes. That child is passed as
               // its own focus widget.
               if (selectedContainer.getNumChildren() == 1)
               {
                  final WidgetAdapter firstWidget = selectedContainer.getWidget(0);
                  firstWidget.addActionsToList(actionList, firstWidget.getNativeWidget());
               }
            }
         }
      }
   }

   public Action[] getStaticActions()
   {
      // The array is in the order the static actions were first added.
      return (Action[]) frameActionSet.toArray(new Action[frameActionSet.size()]);
   }

   /**
    * Returns the action, but with the label "Cancel `labelForTask`" if this is a cancel action.
    * @param action
    * @param labelForTask
    */
   private Action renameActionIfCancel(final Action action, final String labelForTask)
   {
      // The label must equal "Cancel" exactly. For example, "Cancel" with task "Order" becomes
      // "Cancel Order". With a null task label the original action is returned. The wrapper
      // delegates the icon and execute, and reports priority -1.
      return (action.getLabel().equals("Cancel") && labelForTask != null) ?
         new Action()
         {
            public String getLabel()
            {
               return "Cancel " + labelForTask;
            }
            public String getIconNameIfAny()
            {
               return action.getIconNameIfAny();
            }
            public int getPriorityIfAny()
            {
               return -1;
            }
            public void execute()
            {
               action.execute();
            }
         } :
         action;
   }

   /**
    * Applies modifiers by resetting on every widget first.
    * @param modifiers
    */
   private void applyModifiers(Vector modifiers)
   {
      // Resetting first stops modifiers from an earlier population from lingering on widgets.
      final ResetModifierVisitor resetVisitor = new ResetModifierVisitor();
      accept(resetVisitor);

      if (modifiers != null)
      {
         int numModifiers = modifiers.size();
         for (int i = 0; i < numModifiers; i++)
         {
            final Modifier modifier = (Modifier) modifiers.elementAt(i);

            // Modifiers apply in vector order. One that fails is logged and the rest still run.
            try
            {
               modifier.apply(this);
            }
            catch (Exception ex)
            {
               // Logged, not rethrown.
               Log.error("Failed to apply modifier", ex);
            }
         }
      }
   }

   /**
    * Enables or disables the Ixn-handling buttons and the simple widgets depending on whether the current Ixn
    * allows submit or cancel.
    */
   private void updateWidgetsThatHandleIxn()
   {
      // Does nothing until an Ixn is set. Once one is set, setWidgetHash must have been called.
      if (curIx != null)
      {
         final boolean ixnAllowsHandling = curIx.getAllowsSubmitOrCancel();
         Log.debug("Ixn button enablement (" + ixnAllowsHandling + ").");

         final J2meHashMap widgetMap = widgetHash.getWidgetMap();
         final WidgetAdapter[] widgets = new WidgetAdapter[widgetMap.size()];
         widgetMap.getValues(widgets);

         for (int i = 0; i < widgets.length; i++)
         {
            final WidgetAdapter widget = widgets[i];

            // Buttons always take this branch. A button that does not handle the Ixn therefore
            // keeps its enablement rather than falling to the simple-widget case.
            if (widget instanceof ButtonWidgetAdapter)
            {
               ButtonWidgetAdapter button = (ButtonWidgetAdapter) widget;
               if (button.getHandlesIxn())
               {
                  Log.debug("Setting \"" + widget.getLabel() + "\" enablement.");
                  button.setEnablement(ixnAllowsHandling);
               }
            }
            else if (widget instanceof SimpleWidgetAdapter)
            {
               SimpleWidgetAdapter simpleWidget = (SimpleWidgetAdapter) widget;
               Log.debug("Setting \"" + widget.getLabel() + "\" enablement.");
               simpleWidget.setEnablement(ixnAllowsHandling);
            }
         }
      }
   }
}
