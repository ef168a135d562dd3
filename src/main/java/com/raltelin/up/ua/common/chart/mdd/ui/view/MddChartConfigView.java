/*
 * Builds the chart configuration widgets and passes user edits into MddChartConfigUiModel, calling
 * the change listener after each combo edit. The widgets are a data set combo, a panel of
 * dimension combos that depends on the chart type, an optional show-points checkbox, an optional
 * series combo and one include checkbox per dimension value. The class also acts as the
 * CombosPanelUiModel for the dimension panel: getComboBoxModels describes the combos, and
 * comboChanged maps selections back to the model, shifting by one where a "None" option is
 * prepended. The model refreshes the widgets through the View methods, and the constructor
 * registers this view with the model only after every widget those methods touch exists.
 */
package com.raltelin.up.ua.common.chart.mdd.ui.view;

import com.raltelin.chart.UaChartType;
import com.raltelin.up.ua.common.app.ComboBoxUiModel;
import com.raltelin.up.ua.common.app.CombosPanelUiModel;
import com.raltelin.up.ua.common.app.CombosPanelUiModelView;
import com.raltelin.up.ua.common.chart.UaChartFrameView;
import com.raltelin.up.ua.common.chart.mdd.ui.model.MddChartConfigUiModel;
import com.raltelin.up.ua.common.platform.Toolkit;
import com.raltelin.up.ua.common.util.Log;
import com.raltelin.up.ua.common.widget.DataChangeListener;
import com.raltelin.util.j2me.J2meArrayUtils;

/**
 * View and controller for chart configuration UI.
 *
 */
public final class MddChartConfigView implements MddChartConfigUiModel.View,
																									CombosPanelUiModel
{
/*
 * Static Variables
 */
private static final String OPTION_LABEL_NONE = "None";

private static final String SHOW_POINTS = "Show Points";

/*
 * Instance Variables
 */
private final MddChartConfigUiModel configUiModel;

/**
 * Kept past construction because populateDimValueSelectionContainer creates more checkboxes when a
 * longer list of values arrives.
 */
private final Toolkit.Utils toolkitUtils;

/**
 * Called after each combo-driven change and at the end of relationChanged, always after the model
 * has been updated.
 */
private final UaChartFrameView.ConfigChangeListener changeListener;

private final Toolkit.Enum relationComboBox;

/**
 * Created with this object as its CombosPanelUiModel, so its combos come from getComboBoxModels.
 */
private final Toolkit.Container chartDimConfigCombosPanel;

/**
 * Set through setCombosPanelView; every use checks it for null, because it stays null until that
 * call is made.
 */
private CombosPanelUiModelView chartDimCombosPanelView;

/** Combo box to select dimension for y axis of line/scatter charts. */
private final Toolkit.Enum seriesComboBox;

/**
 * Holds dimValueDimComboBox followed by dimValueSelectionContainer.
 */
private final Toolkit.Container dimValueInclusionContainer;

private final Toolkit.Enum dimValueDimComboBox;

/**
 * Holds one checkbox per dimension value; child i always belongs to value i, and checkboxes are
 * reused rather than removed when the list changes.
 */
private final Toolkit.Container dimValueSelectionContainer;

/**
 * Cleared while checkboxes are being relabeled or re-checked, so that any data-change events
 * raised by those calls do not toggle values in the model.
 */
private boolean dimValueListenersEnabled = true;

/*
 * Constructors
 */
/**
 * Constructs a view/controller for chart configuration UI.
 *
 * @param configUiModel UI model that provides all the information needed to display configuration
 * choices for the chart.
 *
 * @param toolkitUtils toolkit for creating UI widgets
 *
 * @param controlsFromApp controls from the app-level chart frame.
 *
 * @param rootContainer container to which the chart configuration widgets are added.
 *
 * @param changeListener listener notified when the configuration changes
 */
public MddChartConfigView(final MddChartConfigUiModel configUiModel,
													final Toolkit.Utils toolkitUtils,
													final UaChartFrameView.ControlsFromApp controlsFromApp,
													final Toolkit.Container rootContainer,
													final UaChartFrameView.ConfigChangeListener changeListener)
{
	// Every collaborator is required; any null argument fails with IllegalArgumentException before
	// any widget is created.
	if (configUiModel == null ||
			controlsFromApp == null ||
			toolkitUtils == null ||
			rootContainer == null ||
			changeListener == null)
	{
		throw new IllegalArgumentException();
	}

	this.configUiModel = configUiModel;
	this.toolkitUtils = toolkitUtils;
	this.changeListener = changeListener;

	this.relationComboBox =
		toolkitUtils.createEnum("Data Set", true, // isEnabled
														configUiModel.getRelationIndexIfAny(),
														configUiModel.getRelationNames());
	this.relationComboBox.setDataChangedListener(new DataChangeListener()
	{
		@Override
		public void dataChanged()
		{
			MddChartConfigView.this.relationComboSelectionChanged();
		}
	});

	// Turn off the bar dimension that the chart type does not use.
	if (UaChartType.BAR_CHART.equals(configUiModel.getChartType()))
	{
		// -1 means no dimension, and it shows as the "None" option in combo 1. A plain bar chart
		// uses a group dimension, so its series dimension is cleared; a stacked bar chart clears
		// its group dimension instead.
		configUiModel.setBarSeriesDimIndexIfAny(-1);
	}
	else if (UaChartType.STACKED_BAR_CHART.equals(configUiModel.getChartType()))
	{
		configUiModel.setBarGroupDimIndexIfAny(-1);
	}

	this.chartDimConfigCombosPanel = toolkitUtils.createCombosPanel(rootContainer, this);

	// The checkbox writes straight to the model and does not call the change listener.
	if (configUiModel.getIsLineChart())
	{
		final Toolkit.Checkbox showPointsCheckbox =
			toolkitUtils.createCheckBox(SHOW_POINTS, true, configUiModel.getShowPoints());

		showPointsCheckbox.setDataChangedListener(new DataChangeListener()
		{
			public void dataChanged()
			{
				configUiModel.setShowPoints(showPointsCheckbox.getIsChecked());
			}
		});

		// Added before the other widgets, so it appears first in the root container when present.
		rootContainer.addWidget(showPointsCheckbox);
	}

	if (configUiModel.getIsXYChart())
	{
		// Only XY charts get this combo. Its options and initial selection are the same as those
		// of dimValueDimComboBox, but its changes go to setLineYAxisDimIndex.
		this.seriesComboBox =
			toolkitUtils.createEnum("Select Series from", true, // isEnabled
							configUiModel.getDimValueDimIndexIfAny(),
							configUiModel.getRelationDimNames());
		this.seriesComboBox.setDataChangedListener(new DataChangeListener()
		{
			@Override
			public void dataChanged()
			{
				seriesSelectionChanged();
			}
		});
	}
	else
	{
		// Null marks that the combo is absent; relationChanged and the widget layout below check
		// for it.
		this.seriesComboBox = null;
	}

	this.dimValueInclusionContainer =
		toolkitUtils.createContainer("Include or Exclude Values", true);

	this.dimValueDimComboBox =
		toolkitUtils.createEnum("Select Values from", true, // isEnabled
							configUiModel.getDimValueDimIndexIfAny(),
							configUiModel.getRelationDimNames());
	this.dimValueDimComboBox.setDataChangedListener(new DataChangeListener()
	{
		@Override
		public void dataChanged()
		{
			dimValueDimSelectionChanged();
		}
	});

	String valueSelectionContainerLabel = "Values to Include in Chart";

	this.dimValueSelectionContainer =
		toolkitUtils.createContainer(valueSelectionContainerLabel, true);

	// Fills the checkboxes before the container is laid out, so the first display already shows
	// every value.
	populateDimValueSelectionContainer();

	this.dimValueInclusionContainer.addWidget(this.dimValueDimComboBox);
	this.dimValueInclusionContainer.addWidget(this.dimValueSelectionContainer);


	// The resulting widget order is: show-points checkbox (if any), data set, dimension combos,
	// series combo (if any), then value inclusion.
	rootContainer.addWidget(this.relationComboBox);
	rootContainer.addWidget(this.chartDimConfigCombosPanel);

	if (seriesComboBox != null)
	{
		rootContainer.addWidget(seriesComboBox);
	}

	rootContainer.addWidget(this.dimValueInclusionContainer);

	configUiModel.setView(this);
}

/*
 * Public Methods
 */
// Implements MddChartConfigUiModel.View.
public void relationChanged()
{
	// Rebuilds the dimension combos, reloads both dimension-name combos, repopulates the value
	// checkboxes, and only then notifies the listener, so the listener sees widgets that match the
	// new data set.
	allDimensionOptionsChanged();

	// The options must be replaced first, because the index selected next refers to the new list
	// of names.
	this.dimValueDimComboBox.setOptions(this.configUiModel.getRelationDimNames());

	// Also need to update to the current value.
	this.dimValueDimComboBox.setSelectedOptionIndex(this.configUiModel.getDimValueDimIndexIfAny());

	if (this.seriesComboBox != null)
	{
		this.seriesComboBox.setOptions(this.configUiModel.getRelationDimNames());
		this.seriesComboBox.setSelectedOptionIndex(this.configUiModel.getDimValueDimIndexIfAny());
	}

	dimValuesChanged();

	// Notify the listener that the configuration changed.
	this.changeListener.configChanged();
}

// Implements MddChartConfigUiModel.View.
public void allDimensionOptionsChanged()
{
	if (this.chartDimCombosPanelView != null)
	{
		this.chartDimCombosPanelView.combosRebuilt();
	}
}

// Implements MddChartConfigUiModel.View.
public void barGroupDimensionOptionsChanged()
{
	if (this.chartDimCombosPanelView != null)
	{
		// Only one of the group and series combos exists for a given bar chart type, and it is
		// always combo 1, so both this method and the next refresh the same position.
		this.chartDimCombosPanelView.comboValuesChanged(1); // combo index 1
	}
}

// Implements MddChartConfigUiModel.View.
public void barSeriesDimensionOptionsChanged()
{
	if (this.chartDimCombosPanelView != null)
	{
		this.chartDimCombosPanelView.comboValuesChanged(1); // combo index 1
	}
}

// Implements MddChartConfigUiModel.View.
public void dimValuesChanged()
{
	populateDimValueSelectionContainer();
}

// Implements MddChartConfigUiModel.View.
public void lineOptionsChanged()
{
	// The horizontal axis options can change length, so the whole panel is rebuilt rather than one
	// combo refreshed.
	if (this.chartDimCombosPanelView != null)
	{
		this.chartDimCombosPanelView.combosRebuilt();
	}
}

/*
 * Public Methods (CombosPanelUiModel Interface)
 */
// Implements CombosPanelUiModel.
public ComboBoxUiModel[] getComboBoxModels()
{
	// Combos with a leading "None" option use the model index plus one.
	final UaChartType chartType = this.configUiModel.getChartType();
	final ComboBoxUiModel[] models;
	if (UaChartType.BAR_CHART.equals(chartType))
	{
		// Example for the group combo: allowed names [A, B] give options [None, A, B]; a model
		// index of -1 selects 0 ("None"), and a model index of 1 selects 2 (B).
		models =
			new ComboBoxUiModel[]
			{
				new ComboBoxUiModel("One Bar for Each",
														this.configUiModel.getRelationDimNames(),
														this.configUiModel.getBarDimIndexIfAny()),
				new ComboBoxUiModel("Group Bars by",
														getAllowedBarGroupDimOptions(),
														this.configUiModel.getBarGroupDimIndexIfAny() + 1),
			};
	}
	else if (UaChartType.STACKED_BAR_CHART.equals(chartType))
	{
		models =
			new ComboBoxUiModel[]
			{
				new ComboBoxUiModel("One Bar for Each",
														this.configUiModel.getRelationDimNames(),
														this.configUiModel.getBarDimIndexIfAny()),
				new ComboBoxUiModel("One Bar Segment for Each",
														getAllowedBarSeriesDimOptions(),
														this.configUiModel.getBarSeriesDimIndexIfAny() + 1),
			};
	}
	else if (UaChartType.PIE_CHART.equals(chartType))
	{
		models =
			new ComboBoxUiModel[]
			{
				new ComboBoxUiModel("One Slice for Each",
														this.configUiModel.getRelationDimNames(),
														this.configUiModel.getPieSliceDimIndexIfAny())
			};
	}
	else if (UaChartType.LINE_CHART.equals(chartType) ||
						UaChartType.SCATTER_CHART.equals(chartType))
	{
		models =
			new ComboBoxUiModel[]
			{
				new ComboBoxUiModel("Horizontal Axis Values",
											this.configUiModel.getLineAxisDimOrDimValueNames(),
											this.configUiModel.getLineXAxisDimIndexIfAny())
			};
	}
	else
	{
		Log.error("Unknown chart type (" + chartType + ").");

		// Unknown types get no combos, and getMessageForNoCombosIfAny returns null, so no text is
		// shown in their place.
		models = new ComboBoxUiModel[0];
	}

	return models;
}

// Implements CombosPanelUiModel.
public void comboChanged(final int comboIndex)
{
	final int selectionIndexIfAny;
	if (this.chartDimCombosPanelView != null)
	{
		selectionIndexIfAny = this.chartDimCombosPanelView.getComboSelectedIndex(comboIndex);
	}
	else
	{
		// Without a panel view the selection cannot be read, so -1 is passed on.
		selectionIndexIfAny = -1;
	}

	final UaChartType chartType = this.configUiModel.getChartType();
	if (UaChartType.BAR_CHART.equals(chartType))
	{
		switch (comboIndex)
		{
			case 0:
				this.configUiModel.setBarDimIndex(selectionIndexIfAny);
				break;

			case 1:
				// This undoes the +1 shift from getComboBoxModels: option 0 ("None") becomes -1,
				// option 2 becomes 1, and a negative selection stays -1.
				this.configUiModel.setBarGroupDimIndexIfAny(selectionIndexIfAny >= 0 ? selectionIndexIfAny - 1 : -1);
				break;

			default:
				Log.error("Unknown dimension combo box (" + comboIndex + ").");
				break;
		}
	}
	else if (UaChartType.STACKED_BAR_CHART.equals(chartType))
	{
		switch (comboIndex)
		{
			case 0:
				this.configUiModel.setBarDimIndex(selectionIndexIfAny);
				break;

			case 1:
				this.configUiModel.setBarSeriesDimIndexIfAny(selectionIndexIfAny >= 0 ? selectionIndexIfAny - 1 : -1);
				break;

			default:
				Log.error("Unknown dimension combo box (" + comboIndex + ").");
				break;
		}
	}
	else if (UaChartType.PIE_CHART.equals(chartType))
	{
		// Pie charts have a single combo, so comboIndex is not checked.
		this.configUiModel.setPieSliceDimIndex(selectionIndexIfAny);
	}
	else if (UaChartType.LINE_CHART.equals(chartType) ||
						UaChartType.SCATTER_CHART.equals(chartType))
	{
		switch (comboIndex)
		{
			case 0:
				this.configUiModel.setLineXAxisDimOrValIndex(selectionIndexIfAny);
				break;

			default:
				Log.error("Unknown dimension combo box (" + comboIndex + ").");
				break;
		}
	}
	else
	{
		Log.error("Unknown chart type (" + chartType + ").");
	}

	// Notify the listener that the configuration changed.
	this.changeListener.configChanged();
}

// Implements CombosPanelUiModel.
public String getMessageForNoCombosIfAny()
{
	// Null means no message.
	return null;
}

// Implements CombosPanelUiModel.
public void setCombosPanelView(final CombosPanelUiModelView newCombosPanelView)
{
	this.chartDimCombosPanelView = newCombosPanelView;
}

/*
 * Private Methods
 */
private void relationComboSelectionChanged()
{
	final int indexIfAny = this.relationComboBox.getSelectedOptionIndexIfAny();
	this.configUiModel.setRelationIndex(indexIfAny);

	// Notify the listener that the configuration changed.
	this.changeListener.configChanged();
}

private void seriesSelectionChanged()
{
	// No None option here, so directly passing through the index.
	final int indexIfAny = this.seriesComboBox.getSelectedOptionIndexIfAny();
	// The chosen position goes to the model unchanged as the Y axis dimension.
	this.configUiModel.setLineYAxisDimIndex(indexIfAny);

	// Notify the listener that the configuration changed.
	this.changeListener.configChanged();
}

private void dimValueDimSelectionChanged()
{
	// No None option here, so directly passing through the index.
	final int indexIfAny = this.dimValueDimComboBox.getSelectedOptionIndexIfAny();
	this.configUiModel.setDimValueDimIndex(indexIfAny);

	// Notify the listener that the configuration changed.
	this.changeListener.configChanged();
}

private String[] getAllowedBarGroupDimOptions()
{
	// Puts "None" at index 0, which is why the model index and the combo index differ by one for
	// this combo.
	return J2meArrayUtils.prependString(OPTION_LABEL_NONE,
																			this.configUiModel.getAllowedBarGroupDimNames());
}

private String[] getAllowedBarSeriesDimOptions()
{
	return J2meArrayUtils.prependString(OPTION_LABEL_NONE,
																			this.configUiModel.getAllowedBarSeriesDimNames());
}

/**
 * Reuses checkboxes up to the current child count and creates new ones beyond it. Example: with
 * five existing checkboxes and three values, children 0 to 2 are relabeled and shown, and children
 * 3 and 4 are hidden.
 */
private void populateDimValueSelectionContainer()
{
	final int numDimValues = this.configUiModel.getNumDimValues();
	final int numWidgets = this.dimValueSelectionContainer.getNumChildren();
	// Tracks the last included checkbox, so that if exactly one value is included, that checkbox
	// can be disabled after the loop.
	Toolkit.Checkbox lastIncluded = null;
	int numIncluded = 0;

	int i = 0;
	this.dimValueListenersEnabled = false;
	for (; i < numDimValues; i++)
	{
		final Toolkit.Checkbox checkbox;
		final boolean isIncluded = this.configUiModel.getDimValueIsIncluded(i);
		final String name = "Include " + this.configUiModel.getDimValue(i) + "?";

		if (i >= numWidgets)
		{
			checkbox = this.toolkitUtils.createCheckBox(name, true, isIncluded);
			this.dimValueSelectionContainer.addWidget(checkbox);

			// Each listener is bound to its position i, so a reused checkbox keeps toggling the
			// same value index.
			checkbox.setDataChangedListener(new DimValueCheckboxListener(i));
		}
		else
		{
			checkbox = (Toolkit.Checkbox)this.dimValueSelectionContainer.getChild(i);

			checkbox.setLabel(name);
			checkbox.setIsChecked(isIncluded);
			// A reused checkbox may have been disabled on an earlier pass as the lone included
			// value, so it is enabled again here.
			checkbox.setEnablement(true);
			// It may also have been hidden on an earlier, shorter pass.
			checkbox.setIsVisible(true);
		}

		if (isIncluded)
		{
			numIncluded++;
			lastIncluded = checkbox;
		}
	}

	// Hide checkboxes left over from an earlier, longer list of values.
	for (; i < numWidgets; i++)
	{
		this.dimValueSelectionContainer.getChild(i).setIsVisible(false);
	}

	// Keep the only included value from being excluded.
	if (numIncluded == 1)
	{
		// lastIncluded is non-null here, because numIncluded is 1. When no value is included, no
		// checkbox is disabled.
		lastIncluded.setEnablement(false);
	}

	// Turned back on only after all labels and checks are set, so events raised during the update
	// were ignored.
	this.dimValueListenersEnabled = true;
}

/*
 * Inner Classes
 */
private class DimValueCheckboxListener implements DataChangeListener
{
/*
 * Instance Variables
 */
private final int dimValueIndex;

/*
 * Constructors
 */
private DimValueCheckboxListener(final int dimValueIndex)
{
	this.dimValueIndex = dimValueIndex;
}

/*
 * Public Methods
 */
public void dataChanged()
{
	// Events from populateDimValueSelectionContainer are dropped here.
	if (dimValueListenersEnabled)
	{
		// Flips the model's flag rather than copying the checkbox state. Unlike the combo
		// handlers, it does not call the change listener.
		configUiModel.toggleDimValueIsIncluded(this.dimValueIndex);
	}
}
}
}
