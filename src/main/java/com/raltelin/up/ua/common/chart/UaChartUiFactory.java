package com.raltelin.up.ua.common.chart;

import com.raltelin.chart.UaChartSet;
import com.raltelin.chart.UaChartSpec;
import com.raltelin.chart.UaChartType;
import com.raltelin.up.ua.common.action.AbstractUpUaAction;
import com.raltelin.up.ua.common.action.Action;
import com.raltelin.up.ua.common.app.IxnSettingsKey;
import com.raltelin.up.ua.common.bookmark.BookmarkManager;
import com.raltelin.up.ua.common.chart.mdd.model.DefaultMddChartDataModel;
import com.raltelin.up.ua.common.chart.mdd.model.DefaultMddChartModel;
import com.raltelin.up.ua.common.chart.mdd.model.MddChartUiModelFactory;
import com.raltelin.up.ua.common.chart.mdd.ui.MddChartUiFactory;
import com.raltelin.up.ua.common.chart.mdd.ui.PublishDefaultSettingsMessage;
import com.raltelin.up.ua.common.frame.Frame;
import com.raltelin.up.ua.common.interaction.Interaction;
import com.raltelin.up.ua.common.interaction.UaIxn;
import com.raltelin.up.ua.common.platform.Platform;
import com.raltelin.up.ua.common.rd.RdRelList;
import com.raltelin.up.ua.common.util.Log;
import com.raltelin.up.ua.common.widget.parser.FrameWidgetAdapter;
import com.raltelin.up.ua.common.widget.parser.MddWidgetController;
import com.raltelin.up.ua.common.widget.parser.WidgetAdapter;
import com.raltelin.up.ua.common.widget.table.TableWidgetAdapter;
import com.raltelin.util.j2me.J2meArrayUtils;
import com.raltelin.util.j2me.collections.J2meHashSet;
import com.raltelin.util.text.DefaultNumberParser;

/**
 * Produces actions that show, add or edit charts for the current Frame.
 * <p>
 * Typical usage: call
 * {@link #getShowExistingGraphicActionIfAny(com.raltelin.up.ua.common.frame.Frame, com.raltelin.up.ua.common.bookmark.BookmarkManager.ForChartUserBookmark, com.raltelin.up.ua.common.chart.UaChartFrameView.ControlsFromApp, UaChartType[], UaChartSet)}
 * or getShowExistingOrAddGraphicActionIfEither() with the currently associated
 * {@link com.raltelin.up.ua.common.bookmark.BookmarkManager.ForChartUserBookmark}
 * and add a menu item that invokes the returned Action.
 */
public final class UaChartUiFactory
{
	/**
	 * Also serves as a marker: getShowExistingGraphicActionIfAny treats an action with exactly
	 * this label as "no existing chart". Changing the text changes only the button, but any other
	 * label equal to it would be filtered out.
	 */
	private static final String ADD_CHART_ACTION_LABEL = "Add Chart";

	/**
	 * Returns an Action showing the existing chart for the current Frame's
	 * data (MDD or table), if there is one.
	 * @param currentFrameIfAny can be null if no current Frame
	 * @param graphicsBookmarkManager must not be null
	 * @param controlsFromApp must not be null
	 * @param supportedChartTypes must not be null
	 * @param defaultChartSet the default chart set, can be null
	 * @return an Action which, when executed, will cause the user to be shown
	 * existing chart(s) for the current Frame, or null if there are none.
	 */
	public static Action getShowExistingGraphicActionIfAny(
		final Frame currentFrameIfAny,
		final BookmarkManager.ForChartUserBookmark graphicsBookmarkManager,
		final UaChartFrameView.ControlsFromApp controlsFromApp,
		final UaChartType[] supportedChartTypes,
                final UaChartSet defaultChartSet)
	{
		Action action
			= getShowExistingOrAddGraphicActionIfEither(currentFrameIfAny,
				graphicsBookmarkManager, controlsFromApp, supportedChartTypes,
                                defaultChartSet);
		// The label is the only signal that no chart spec was found. getActionLabel returns this
		// constant exactly when there is none, and "Chart: " labels can never equal it.
		if (action != null && ADD_CHART_ACTION_LABEL.equals(action.getLabel()))
		{
			action = null;  // Don't provide the add/modify action.
		}
		return action;
	}

	/**
	 * Returns an Action that shows the chart for the current Frame's data
	 * (MDD or table), or lets the user add one if none exists.
	 * <p>
	 * The chart set used is the saved one, unless a default chart set was
	 * created after it. Without a saved set, the supplied default set is
	 * used, or for an MDD a computed default set.
	 * @param currentFrameIfAny can be null if no current Frame
	 * @param graphicsBookmarkManager must not be null
	 * @param controlsFromApp must not be null
	 * @param supportedChartTypes must not be null
	 * @param defaultChartSet the default chart set, can be null
	 * @return the Action, or null if there is no current Frame or its data
	 *  is neither an MDD nor a table
	 */
	public static Action getShowExistingOrAddGraphicActionIfEither(
		final Frame currentFrameIfAny,
		final BookmarkManager.ForChartUserBookmark graphicsBookmarkManager,
		final UaChartFrameView.ControlsFromApp controlsFromApp,
		final UaChartType[] supportedChartTypes,
		final UaChartSet defaultChartSet)                
	{
		Action action = null;

		// The bookmark manager and frame adapter are only consulted when there is a current Frame,
		// so a null Frame yields null without touching them.
		if (currentFrameIfAny != null)  // 1. There is a current Frame?
		{
			final FrameWidgetAdapter frameWidget =
				currentFrameIfAny.getFrameAdapter();
			final UaChartSet existingChartSetIfAny =
				graphicsBookmarkManager.getChartSetForCurrentInteractionIfAny(
					currentFrameIfAny);
			final MddWidgetController mddWidget =
				frameWidget.getFirstMddWidgetIfAny();

			// 2. Is there a saved chart set for this mdd?  If no chart set exists
			// for this mdd use the default chart set (if supplied) to create a new
			// chart set.

                        UaChartSet chartSetToUse = null;
                        if (existingChartSetIfAny == null) {
                            // The MDD default is computed only when no default was supplied. A
                            // table with no saved and no supplied set leaves chartSetToUse null,
                            // so its action becomes "Add Chart".
                            if (defaultChartSet == null && mddWidget != null) {
                            
                                DefaultMddChartDataModel dataModel = new DefaultMddChartDataModel(
                                    new DefaultNumberParser(), frameWidget, mddWidget);                               
                                UaChartSet defaultMddChartSet = 
                                    DefaultMddChartModel.computeDefaultChartSpecIfPossible(dataModel);
                                     
                                // Use the mdd default chart set.
                                chartSetToUse = defaultMddChartSet;
                            }
                            else {
                                // Use the supplied default chart set.
                                chartSetToUse = defaultChartSet;
                            }
                            
                        }
                        else {
                            if (defaultChartSet != null) {
                                // Prefer the default chart set if it was created
                                // after the saved chart set.
                                long defaultTime = defaultChartSet.getCreationTime().getTime();
                                long savedTime = existingChartSetIfAny.getCreationTime().getTime();
                                // Strictly greater, so equal creation times keep the saved set.
                                // E.g. default 1000 ms and saved 900 ms uses the default, while
                                // both at 1000 ms uses the saved set.
                                if (defaultTime > savedTime) {
                                    chartSetToUse = defaultChartSet;
                                }
                                else {
                                    // Use the saved chart set.
                                    chartSetToUse = existingChartSetIfAny;
                                }
                                
                            }
                            else {
                            // When no default chart set exists use the saved chart set.
                            chartSetToUse = existingChartSetIfAny;
                            }
                        }

			// If 3. the current Frame is for one of our supported data formats
			// (MDD or table)
			if (mddWidget != null)
			{
				// Create an Action that will cause the UI to display the
				// graphic if one exists, or try to create one in the case where
				// the user selects.
				action = constructMddGraphicAction(graphicsBookmarkManager, 
                                    frameWidget, mddWidget, chartSetToUse,
					controlsFromApp, supportedChartTypes);
			}
			else
			{
				// Tables are only considered when the frame has no MDD widget, so an MDD takes
				// precedence when both exist.
				final TableWidgetAdapter tableWidget =
					frameWidget.getFirstTableWidgetIfAny();
				if (tableWidget != null)
				{
					// Create an Action that will cause the UI to display the
					// graphic if one exists, or try to create one in the case where
					// the user selects.
					action = constructTableGraphicAction(graphicsBookmarkManager,
                                                frameWidget, tableWidget,
                                                chartSetToUse, controlsFromApp,
						supportedChartTypes);
				}
				// else 3. not a supported data type (i.e. not MDD or table) => return null
			}
		}
		// else 1. => return null
		return action;
	}

	/**
	 * Returns the first spec in set order whose chart type is supported and whose relation id is
	 * in rdRelList. Returns null for a null set or when nothing matches, so reordering the set
	 * changes the initial chart.
	 */
	private static UaChartSpec getPreferredInitMddChartIfAny(
		final UaChartSet chartSetIfAny,
		final UaChartType[] supportedChartTypes,
		final RdRelList rdRelList)
	{
		UaChartSpec candidate = null;

		if (chartSetIfAny != null)
		{
			candidate = null;
			// Built once, before the loop, rather than per chart.
			final J2meHashSet mddRelationIdSet = rdRelList.getRelIdsSet();
			for (int i = 0; i < chartSetIfAny.getNumCharts(); ++i)
			{
				final UaChartSpec spec = chartSetIfAny.getChart(i);
				if (!J2meArrayUtils.contains(
					supportedChartTypes, spec.getRdscChartSpec().getChartType()))
				{
					// 1. not a supported type
					continue;
				}

				if (mddRelationIdSet.contains(
					spec.getRdscChartSpec().getRelationId()))
				{
					// 2. supported type and rd rel id found in MDD
					candidate = spec;
					break;
				}
				else
				{
					// 3. supported type but rd rel id not found in MDD
					continue;
				}
			}
		}
		//else 1. candidate = null

		return candidate;
	}

	/**
	 * Table variant: only the chart type is checked, with no relation-id match. Returns the first
	 * supported spec in set order, or null.
	 */
	private static UaChartSpec getPreferredInitFvmChartIfAny(
		final UaChartSet chartSetIfAny,
		final UaChartType[] supportedChartTypes)
	{
		UaChartSpec candidate = null;

		if (chartSetIfAny != null)
		{
			candidate = null;
			for (int i = 0; i < chartSetIfAny.getNumCharts(); ++i)
			{
				final UaChartSpec spec = chartSetIfAny.getChart(i);
				if (!J2meArrayUtils.contains(
					supportedChartTypes, spec.getRdscChartSpec().getChartType()))
				{
					// 1. not a supported type
					continue;
				}

				candidate = spec;
				break;
			}
		}
		//else 1. candidate = null

		return candidate;
	}

	/**
	 * A null spec yields ADD_CHART_ACTION_LABEL, which callers compare against; a spec yields
	 * "Chart: " plus its name.
	 */
	private static String getActionLabel(
		final UaChartSpec chartIfAny)
	{
		return (chartIfAny != null) 
			? ("Chart: " + chartIfAny.getRdscChartSpec().getChartName())
			: ADD_CHART_ACTION_LABEL;
	}

	/**
	 * Throws IllegalArgumentException for a null frame or MDD widget. The initial chart is chosen
	 * here, once, so the returned Action keeps this chart set and spec even if the saved set
	 * changes later.
	 */
	private static Action constructMddGraphicAction(
		final BookmarkManager.ForChartUserBookmark graphicsBookmarkMgr,
		final FrameWidgetAdapter frameWidget, 
                final MddWidgetController mddWidget,
		final UaChartSet chartSetIfAny, 
                final UaChartFrameView.ControlsFromApp controlsFromApp,
		final UaChartType[] supportedChartTypes)
	{
		if (frameWidget == null || mddWidget == null)
		{
			throw new IllegalArgumentException();
		}

		// Determine the preferred initial chart:
		//		the first chart in the set with a supported chart type whose
		//		relation is found in the MDD, if any.
		final UaChartSpec firstAvailableChartIfany =
			getPreferredInitMddChartIfAny(
			chartSetIfAny, supportedChartTypes, mddWidget.getMddDefinition().getRelSet());

		return new AbstractUpUaAction(getActionLabel(firstAvailableChartIfany))
		{
			public void execute()
			{
				// Failures while showing or editing are logged and swallowed, so execute() never
				// throws to the menu code.
				try
				{
					performMddGraphicAction(graphicsBookmarkMgr,
						frameWidget, mddWidget, chartSetIfAny,
						firstAvailableChartIfany, controlsFromApp, supportedChartTypes);
				}
				catch (Exception e)
				{
					Log.error("Unable to show or edit chart.", e);
				}
			}
		};
	}

	private static void performMddGraphicAction(
		final BookmarkManager.ForChartUserBookmark graphicBookmarkManager,
		final FrameWidgetAdapter frameWidget, 
                final MddWidgetController mddWidget,
		final UaChartSet chartSetIfAny,
		final UaChartSpec initialChartSpecIfAny,
		final UaChartFrameView.ControlsFromApp controlsFromApp,
		final UaChartType[] supportedChartTypes)
	{
		final String initialChartIdIfAny;
		if (initialChartSpecIfAny != null)
		{
			initialChartIdIfAny = initialChartSpecIfAny.getRdscChartSpec()
				.getChartId();
		}
		else
		{
			initialChartIdIfAny = null;
		}

		final UaChartFrameUiModel graphicFrameUiModel = new UaChartFrameUiModel(
			new FrameUiModelControlsImpl(
				graphicBookmarkManager, controlsFromApp, mddWidget, frameWidget),
			chartSetIfAny,
			initialChartIdIfAny,
			new MddChartUiModelFactory(frameWidget, mddWidget),
			supportedChartTypes);

		// The last flag is false only when the Platform implementation's class name starts with
		// "W". getName() includes the package, so the first letter of the package decides. The
		// table path always passes true.
		UaChartFrameView.createAndRender(
			controlsFromApp, graphicFrameUiModel,
			new MddChartUiFactory(),
                        !Platform.getInstance().getClass().getName()
                        .startsWith("W"));
	}

	private static Action constructTableGraphicAction(
		final BookmarkManager.ForChartUserBookmark graphicsBookmarkMgr,
		final FrameWidgetAdapter frameWidget, 
                final TableWidgetAdapter tableWidget,
		final UaChartSet chartSetIfAny, 
                final UaChartFrameView.ControlsFromApp controlsFromApp,
		final UaChartType[] supportedChartTypes)
	{
		// Same preconditions as the MDD variant: both widgets must be non-null.
		if (frameWidget == null || tableWidget == null)
		{
			throw new IllegalArgumentException();
		}

		// Determine the preferred initial chart:
		//		the first chart in the set with a supported chart type, if any.
		final UaChartSpec firstAvailableChartIfany =
			getPreferredInitFvmChartIfAny(chartSetIfAny, supportedChartTypes);

		return new AbstractUpUaAction(getActionLabel(firstAvailableChartIfany))
		{
			public void execute()
			{
				try
				{
					// The chart id is read at execution from the spec captured when the Action was
					// built.
					performTableGraphicAction(graphicsBookmarkMgr,
						frameWidget, tableWidget, chartSetIfAny,
						(firstAvailableChartIfany == null)
							? null
							: firstAvailableChartIfany
								.getRdscChartSpec().getChartId(),
						controlsFromApp, supportedChartTypes);
				}
				catch (Exception e)
				{
					// Logged and swallowed, as in the MDD action.
					Log.error("Unable to show or edit chart.", e);
				}
			}
		};
	}

	private static void performTableGraphicAction(
		final BookmarkManager.ForChartUserBookmark graphicBookmarkManager,
		final FrameWidgetAdapter frameWidget, final TableWidgetAdapter tableWidget,
		final UaChartSet chartSetIfAny,
		final String initialChartIdIfAny,
		final UaChartFrameView.ControlsFromApp controlsFromApp, final UaChartType[] supportedChartTypes)
	{
		final UaChartFrameUiModel graphicFrameUiModel = new UaChartFrameUiModel(
			new FrameUiModelControlsImpl(
				graphicBookmarkManager, controlsFromApp, tableWidget, frameWidget),
			chartSetIfAny,
			initialChartIdIfAny,
			new FvmChartUiModelFactory(tableWidget),
			supportedChartTypes);

		UaChartFrameView.createAndRender(
			controlsFromApp, graphicFrameUiModel,
			new FvmChartViewFactory(),
			true);
	}

	/**
	 * Connects the chart UI model to the application: saving, removing and publishing chart sets
	 * for the frame's interaction.
	 */
	static final class FrameUiModelControlsImpl implements
		UaChartFrameUiModel.ControlsFromApplication
	{
		private final BookmarkManager.ForChartUserBookmark graphicBookmarkManager;

		private final UaChartFrameView.ControlsFromApp controlsFromApp;

		private final WidgetAdapter targetWidgetAdapter;

		private final FrameWidgetAdapter frameWidgetAdapter;

		public FrameUiModelControlsImpl(
			final BookmarkManager.ForChartUserBookmark graphicBookmarkManager,
			final UaChartFrameView.ControlsFromApp controlsFromApp,
			final WidgetAdapter targetWidgetAdapter,
			final FrameWidgetAdapter frameWidgetBeingParsed)
		{
			// All four collaborators are required; any null throws IllegalArgumentException.
			if (graphicBookmarkManager == null || controlsFromApp == null 
				|| targetWidgetAdapter == null || frameWidgetBeingParsed == null)
			{
				throw new IllegalArgumentException();
			}
			this.graphicBookmarkManager = graphicBookmarkManager;
			this.controlsFromApp = controlsFromApp;
			this.targetWidgetAdapter = targetWidgetAdapter;
			this.frameWidgetAdapter = frameWidgetBeingParsed;
		}

		public void processGraphicNavCompleted(boolean keepGraphic)
		{
			controlsFromApp.handleGraphicNavDone(keepGraphic);
		}

		public void saveChartSet(final UaChartSet chartSet)
		{
			try
			{
				// Saved against the frame's associated interaction frame, which may be null.
				graphicBookmarkManager
					.setChartSetForCurrentInteraction(chartSet,
						frameWidgetAdapter.getAssociatedIxFrameIfAny());
				// Runs only after a successful save, so a failed save never prompts to republish.
				promptForRepublishIfNeeded(chartSet, "reconfigured");
			}
			catch (Exception e)
			{
				// Any failure, including one from the republish prompt, is logged and shown to the
				// user rather than thrown.
				Log.error("Could not save chart set.", e);
				controlsFromApp.showAlert("Could not save your chart.");
			}
		}

		public void removeChartSet()
		{
			// Removal is saving null, so it also passes through the republish prompt with a null
			// chart set.
			saveChartSet(null);
		}

		/**
		 * Returns null when there is no associated frame (after alerting), when the interaction is
		 * not an Interaction, or when the application returns no action.
		 */
		public Action getPublishSettingsActionIfAdmin(final UaChartSet chartSet)
		{
			Action action = null;
			final Frame frameIfAny =
				frameWidgetAdapter.getAssociatedIxFrameIfAny();
			if (frameIfAny == null)
			{
				Log.error(
					"Tried to publish default settings without associated Interaction.");
				controlsFromApp.showAlert("Unable to publish the chart.");
			}
			else
			{
				final UaIxn ix = frameIfAny.getInteraction();
				if (ix instanceof Interaction)
				{
					final Interaction ixn = (Interaction)ix;
					final IxnSettingsKey key = IxnSettingsKey.Factory
						.fromInteraction(ixn);
					final PublishDefaultSettingsMessage message =
						new PublishDefaultSettingsMessage(key, chartSet);
					action = controlsFromApp.getPublishSettingsActionIfAdmin(
						message, targetWidgetAdapter);
				}
			}
			return action;
		}

		public boolean getIsRootFrame()
		{
			final Frame frameIfAny =
				frameWidgetAdapter.getAssociatedIxFrameIfAny();
			// With no associated frame, the frame is reported as not a root.
			return (frameIfAny == null)
				?false:frameIfAny.getDefinition().isRootForItsMode();
		}

		public void promptForRepublishIfNeeded(final UaChartSet chartSet,
			final String changeDesc)
		{
			// Prompts only when the application reports that republishing is possible.
			if (controlsFromApp.getCanRepublish())
			{
				// changeDesc completes the sentence, e.g. "reconfigured" gives "You have
				// reconfigured a chart ...".
				final String promptStr = "You have " + changeDesc
					+ " a chart that has been previously "
					+ "published. Re-publish charts for this data?";
				controlsFromApp.askYesNoQuestion(promptStr, 
					new Action.ConfirmationContext.AnswerReceiver()
				{
					public void receiveAnswer(boolean answerWasYes)
					{
						if (answerWasYes)
						{
							final Action action =
								getPublishSettingsActionIfAdmin(chartSet);
							if (action != null)
							{
								action.execute();
							}
						}
					}
				});
			}
		}
	}
}
