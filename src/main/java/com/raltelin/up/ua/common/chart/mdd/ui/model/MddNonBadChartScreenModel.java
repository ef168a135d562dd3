/*
 * Keeps the fixed-dimension state of a chart screen. For each fixed dimension of the chart spec,
 * it holds a label, the selected value index, that value's label, and a cached set of selectable
 * values. The constructor picks a default for each dimension in spec order, so earlier choices can
 * narrow later ones. A change goes through setFixedDimValue. That method either hands off to a
 * transition screen supplied by a subclass or calls updateFixedDimsWithNewValue, which re-picks
 * later dimensions, refreshes labels, resets the view, notifies the subclass and redraws. Menu
 * actions let the user pick among a dimension's selectable values.
 */
package com.raltelin.up.ua.common.chart.mdd.ui.model;

import com.raltelin.chart.mdd.model.MddChartSpec;
import com.raltelin.up.ua.common.action.AbstractUpUaAction;
import com.raltelin.up.ua.common.action.Action;
import com.raltelin.up.ua.common.action.UaMenuActionList;
import com.raltelin.up.ua.common.chart.UaChartNavUiModel;
import com.raltelin.up.ua.common.chart.mdd.model.MddChartDataModel;
import com.raltelin.up.ua.common.chart.mdd.model.MddChartModel;
import com.raltelin.up.ua.common.util.Log;
import com.raltelin.util.j2me.J2meArrayUtils;

public abstract class MddNonBadChartScreenModel extends UaChartNavUiModel.NonBadChartScreenModel
{
	/**
	 * The copy constructor shares this reference between both instances, so preferences saved
	 * through it are seen by both.
	 */
	protected final MddChartModel model;
	
	private final String[] fixedDimLabels;
	/**
	 * Holds data-model value indices in spec order; -1 means no value could be selected for that
	 * dimension.
	 */
	private final int[] selectedFixedDimValueIndices;
	private final String[] selectedFixedDimValueLabels;
	/**
	 * A null entry means the set has not been computed yet; getOrComputeSelectableFixedDimValueSet
	 * fills entries on demand.
	 */
	private final MddChartDataModel.SelectableDimValueSet[] cachedSelectableDimValueSets;

	
	protected MddNonBadChartScreenModel(final UaChartNavUiModel navUiModel, final MddChartSpec.RdscChartSpec rdscChartSpec,
	        final MddChartSpec.FvmToRdscMapSpec fvmToRdscMapSpecIfAny, final MddChartModel model) throws Exception {
		super(navUiModel, rdscChartSpec, fvmToRdscMapSpecIfAny);
		
		if (model == null)
			throw new IllegalArgumentException();
		
		// Checked before any field is set, so a chart whose references cannot be resolved yields
		// no instance.
		if (!model.computeCanResolveReferencesByChart(rdscChartSpec))
			throw new Exception("Could not resolve references made by chart.");

		this.model = model;
		
		final int numFixedDims = this.rdscChartSpec.getNumFixedDims();

		
		this.fixedDimLabels = new String[numFixedDims];
		
		for (int i = 0; i < numFixedDims; ++i) {
			final String dimId = this.rdscChartSpec.getFixedDimId(i);
			fixedDimLabels[i] = model.getDimLabel(fvmToRdscMapSpecIfAny, dimId);
		}
		
		
		// Must be filled before computeSelectedFixedDimValueLabels runs at the end of the
		// constructor, which reads these indices.
		this.selectedFixedDimValueIndices = computeFixedDimValueIndicesForChart(this.rdscChartSpec, model.getDataModel());

		
		this.selectedFixedDimValueLabels = new String[numFixedDims];

		
		// Starts all null, so each set is computed only when first asked for.
		this.cachedSelectableDimValueSets = new MddChartDataModel.SelectableDimValueSet[numFixedDims];


		computeSelectedFixedDimValueLabels();
	}	

	/**
	 * The arrays are new, so selection changes and cache clearing in one instance do not reach the
	 * other, but the model object is shared.
	 */
	protected MddNonBadChartScreenModel(final MddNonBadChartScreenModel other) {
		super(other);
		
		this.model = other.model;
		
		this.fixedDimLabels = J2meArrayUtils.cloneStrings(other.fixedDimLabels);
		
		this.selectedFixedDimValueIndices = J2meArrayUtils.cloneInts(other.selectedFixedDimValueIndices);
		
		this.selectedFixedDimValueLabels = J2meArrayUtils.cloneStrings(other.selectedFixedDimValueLabels);
		
		this.cachedSelectableDimValueSets = new MddChartDataModel.SelectableDimValueSet[other.cachedSelectableDimValueSets.length];
		J2meArrayUtils.copyAll(other.cachedSelectableDimValueSets, this.cachedSelectableDimValueSets);
	}	

	
	public final String getTitleIfAny() {
		return this.rdscChartSpec.getChartName();
	}

	public final int getNumFixedDims() {
		return fixedDimLabels.length;
	}

	public final String getFixedDimLabel(final int fixedDimIndex) {
		return fixedDimLabels[fixedDimIndex];
	}

	public final int getSelectedFixedDimValueIndex(final int fixedDimIndex) {
		return selectedFixedDimValueIndices[fixedDimIndex];
	}
	
	public final String getSelectedFixedDimValueLabel(final int fixedDimIndex) {
		return selectedFixedDimValueLabels[fixedDimIndex];
	}
	
	public final MddChartDataModel.SelectableDimValueSet getSelectableFixedDimValueSet(final int fixedDimIndex) {
		return getOrComputeSelectableFixedDimValueSet(fixedDimIndex);
	}

	/**
	 * Does nothing when the value is already selected. When a transition screen is returned, the
	 * new value is not stored here; the selection then changes only if updateFixedDimsWithNewValue
	 * is called later.
	 */
	public void setFixedDimValue(final int fixedDimIndex, final int dimValueIndex) {
		if (selectedFixedDimValueIndices[fixedDimIndex] != dimValueIndex) {
			final UaChartNavUiModel.TransitionScreenModel transitionScreenModel = getFixedDimTransitionScreenModelIfAny(fixedDimIndex, dimValueIndex);
			if (transitionScreenModel != null) {
				navUiModel.setScreenModel(transitionScreenModel);
			} else {  // No transition screen model.
				updateFixedDimsWithNewValue(fixedDimIndex, dimValueIndex);
			}
		}
	}

	
	/**
	 * Example with three fixed dims: setting dim 0 to index 4 recomputes the allowed sets of dims
	 * 1 and 2. If dim 1 had index 7 and 7 is still allowed, it stays 7, otherwise the first
	 * allowed index is taken. Dims before the changed one are not touched.
	 */
	protected final void updateFixedDimsWithNewValue(final int fixedDimIndex, final int dimValueIndex) {
		// Clear the cached selectable sets of dim values.
		for (int i = 0; i < cachedSelectableDimValueSets.length; ++i)
			cachedSelectableDimValueSets[i] = null;
		
		selectedFixedDimValueIndices[fixedDimIndex] = dimValueIndex;
		// Only real selections are saved as preferences, so a -1 never overwrites a stored
		// preference.
		if (dimValueIndex >= 0)
			model.setPreferredDimValueIndex(rdscChartSpec.getFixedDimId(fixedDimIndex), dimValueIndex);
		
		// Adjust all later fixed dims so that the currently selected values are as close as possible to the old selections.
		final int numFixedDims = this.rdscChartSpec.getNumFixedDims();
		for (int otherFixedDimIndex = fixedDimIndex + 1; otherFixedDimIndex < numFixedDims; ++otherFixedDimIndex) {
			// Each allowed set comes from default indices recomputed from the data model for the
			// dims before otherFixedDimIndex, not from selectedFixedDimValueIndices.
			final MddChartDataModel.SelectableDimValueSet allowedFixedDimValueSet = computeDimValueSetForFixedDimsWithDefaultValues(
				this.rdscChartSpec,
				model.getDataModel(),
				this.rdscChartSpec.getFixedDimId(otherFixedDimIndex),
				otherFixedDimIndex);
			
			final int numAllowedValues = allowedFixedDimValueSet.getNumDimValues();
			if (numAllowedValues > 0) {
				// Assume that the first value is the default.
				final int oldSelection = selectedFixedDimValueIndices[otherFixedDimIndex];
				// Position 0 is the fallback, which is why the search below starts at position 1.
				int newSelection = allowedFixedDimValueSet.getDimValueIndex(0);
				// Keep the old selection if it is still an option.
				for (int dimValueOptionIndex = 1; dimValueOptionIndex < numAllowedValues; ++dimValueOptionIndex) {
					if (oldSelection == allowedFixedDimValueSet.getDimValueIndex(dimValueOptionIndex)) {
						newSelection = oldSelection;
						break;
					}
				}
				selectedFixedDimValueIndices[otherFixedDimIndex] = newSelection;
				
			} else {
				// Because of the earlier fixed dimension value selection, there are no allowed values.
				// We don't even try to select a value.
				selectedFixedDimValueIndices[otherFixedDimIndex] = -1;
			}
		}
		
		// Labels are rebuilt after all indices are settled and before the redraw, so the redraw
		// sees matching labels.
		computeSelectedFixedDimValueLabels();
		navUiModel.resetViewState(this.rdscChartSpec);
		handleFixedDimValueSet();
		navUiModel.fireRedraw();
	}

	/**
	 * Uses every fixed dim's current selection as context, unlike the constructor path, which sees
	 * only earlier dims.
	 */
	protected final int computeDefaultDimValueIndexGivenFixedDimsIfAny(final String dimId) {
		final int numFixedDims = this.rdscChartSpec.getNumFixedDims();
		final String fixedDimIds[] = new String[numFixedDims];
		for (int i = 0; i < numFixedDims; ++i)
			fixedDimIds[i] = this.rdscChartSpec.getFixedDimId(i);
		return computeDefaultDimValueIndexIfAny(this.rdscChartSpec, this.model.getDataModel(), dimId, fixedDimIds, this.selectedFixedDimValueIndices);
	}
	
	/**
	 * numFixedDimsToInclude may be 0 through the number of fixed dims. For example, 2 passes the
	 * default indices of fixed dims 0 and 1 and drops the rest.
	 */
	protected static final MddChartDataModel.SelectableDimValueSet computeDimValueSetForFixedDimsWithDefaultValues(final MddChartSpec.RdscChartSpec rdscChartSpec, final MddChartDataModel chartDataModel, final String dimId, final int numFixedDimsToInclude) {
		final int fixedDimsValIndices[] = computeFixedDimValueIndicesForChart(rdscChartSpec, chartDataModel);
		if ((numFixedDimsToInclude < 0) || (numFixedDimsToInclude > fixedDimsValIndices.length))
			throw new IllegalArgumentException();
		// Only the fixed dims before the requested one constrain its values.
		final int includedFixedDimsValIndices[] = new int[numFixedDimsToInclude];
		System.arraycopy(fixedDimsValIndices, 0, includedFixedDimsValIndices, 0, numFixedDimsToInclude);
		return computeDimValueSetForFixedDims(rdscChartSpec, chartDataModel, dimId, includedFixedDimsValIndices);
	}

	/**
	 * The array is treated as a prefix in spec order: entry i is paired with the spec's fixed dim
	 * id at position i.
	 */
	protected static final MddChartDataModel.SelectableDimValueSet computeDimValueSetForFixedDims(final MddChartSpec.RdscChartSpec rdscChartSpec, final MddChartDataModel chartDataModel, final String dimId, final int fixedDimsValIndices[]) {
		final int numFixedDimsToInclude = fixedDimsValIndices.length;
		final String ancestorFixedDimIds[] = new String[numFixedDimsToInclude];
		final int ancestorFixedDimValueIndices[] = new int[numFixedDimsToInclude];
		for (int i = 0; i < numFixedDimsToInclude; ++i) {
// TODO In some cases that fixed dim values selected by the user won't be in the set, are we choosing the desired value to be the one deemed by the model to be the default?
			ancestorFixedDimIds[i] = rdscChartSpec.getFixedDimId(i);
			ancestorFixedDimValueIndices[i] = fixedDimsValIndices[i];
		}
		return chartDataModel.computeSelectableDimValueSet(dimId, rdscChartSpec, ancestorFixedDimIds, ancestorFixedDimValueIndices);
	}

	/**
	 * Subclass hook; returning null makes setFixedDimValue apply the change directly.
	 */
	protected abstract UaChartNavUiModel.TransitionScreenModel getFixedDimTransitionScreenModelIfAny(int forIndex, int newValIndex);


	/**
	 * Called after the indices, labels and view state have been updated but before the redraw.
	 */
	protected abstract void handleFixedDimValueSet();

	/**
	 * A dimension with zero or one selectable value gets no action. The separator is added only
	 * when at least one action was added.
	 */
	protected final void addChartTypeSpecificActions(final UaMenuActionList actionList) {
		boolean addedActionToChangeFixedDim = false;
		for (int i = 0; i < fixedDimLabels.length; ++i) {
			if (getAreMultipleValuesOfFixedDim(i)) {
				final String actionName = new StringBuffer("Change ").append(fixedDimLabels[i]).toString();
				
				// A final copy of the loop index is needed because the anonymous action class can
				// capture only final locals.
				final int fixedDimIndex = i;
				
				final Action action = new AbstractUpUaAction(actionName) {
					public void execute() {
						handleRequestToChangeFixedDim(fixedDimIndex);
					}
				};

				actionList.add(action);
				addedActionToChangeFixedDim = true;
			}
		}
		if (addedActionToChangeFixedDim) {
			actionList.addSeparator();
		}
    }

	/**
	 * Dims with no selection, index -1, are shown as "(N/A)" rather than asking the data model for
	 * a label.
	 */
	private final void computeSelectedFixedDimValueLabels() {
		for (int i = 0; i < selectedFixedDimValueLabels.length; ++i) {
			final String dimId = this.rdscChartSpec.getFixedDimId(i);
			final int dimValueIndex = selectedFixedDimValueIndices[i];
			selectedFixedDimValueLabels[i] = ((dimValueIndex >= 0)
					? this.model.getDataModel().getDimValueLabel(dimId, dimValueIndex)
					: "(N/A)");
		}
	}

	/**
	 * The bounds check runs before the cache is read, so a bad index throws
	 * IllegalArgumentException, not an array error.
	 */
	private final MddChartDataModel.SelectableDimValueSet getOrComputeSelectableFixedDimValueSet(final int fixedDimIndex) {
		if ((fixedDimIndex < 0) || (fixedDimIndex >= selectedFixedDimValueIndices.length))
			throw new IllegalArgumentException();
		if (cachedSelectableDimValueSets[fixedDimIndex] == null)
			cachedSelectableDimValueSets[fixedDimIndex] = computeDimValueSetForFixedDimsWithDefaultValues(
				rdscChartSpec,
				model.getDataModel(),
				rdscChartSpec.getFixedDimId(fixedDimIndex),
				fixedDimIndex);
				
		return cachedSelectableDimValueSets[fixedDimIndex]; 
	}
	
	private final boolean getAreMultipleValuesOfFixedDim(final int fixedDimIndex) {
		final MddChartDataModel.SelectableDimValueSet optionSet = getOrComputeSelectableFixedDimValueSet(fixedDimIndex);
		return (optionSet.getNumDimValues() > 1);
	}

	/**
	 * Without a view, the request is dropped because there is nowhere to show the menu.
	 */
	private void handleRequestToChangeFixedDim(final int fixedDimIndex) {
		if (navUiModel.getView() == null)
			return;
		
		final MddChartDataModel.SelectableDimValueSet optionSet = getOrComputeSelectableFixedDimValueSet(fixedDimIndex);
		final int numOptions = optionSet.getNumDimValues();
		if (numOptions > 0) {
			final Action[] actions = new Action[numOptions];
			for (int i = 0; i < numOptions; ++i) {
				final String actionName = optionSet.getDimValueLabel(i);
				// The option position i and the data-model value index differ; the action stores
				// the value index, which is what setFixedDimValue expects.
				final int dimValueIndex = optionSet.getDimValueIndex(i);
				actions[i] = new AbstractUpUaAction(actionName) {
					public void execute() {
						setFixedDimValue(fixedDimIndex, dimValueIndex);
					}
				};
			}
			navUiModel.getView().showMenu(actions);
			
		} else {
			Log.warn("Request to change fixed dimension, but there were no values of this dimension.");
		}
	}

	/**
	 * Fills the defaults one dim at a time. When dim i is resolved, entries i and after still hold
	 * -1 and later ids are still null, so only earlier choices constrain it.
	 */
	private final static int[] computeFixedDimValueIndicesForChart(final MddChartSpec.RdscChartSpec chart, final MddChartDataModel chartDataModel) {
		final int numFixedDims = chart.getNumFixedDims();
		
		final String[] dimIds = new String[numFixedDims];
		final int[] dimValueIndices = new int[numFixedDims];
		
		for (int i = 0; i < numFixedDims; ++i)
			dimValueIndices[i] = -1;
		for (int i = 0; i < numFixedDims; ++i) {
			final String dimId = chart.getFixedDimId(i);
			dimIds[i] = dimId;
			dimValueIndices[i] = computeDefaultDimValueIndexIfAny(chart, chartDataModel, dimId, dimIds, dimValueIndices);
		}

		return dimValueIndices;
	}
	
	/**
	 * A saved preference wins. Otherwise the first selectable value given the other dims is used,
	 * and -1 if none are selectable.
	 */
	private final static int computeDefaultDimValueIndexIfAny(final MddChartSpec.RdscChartSpec chart, final MddChartDataModel chartDataModel, final String dimId, final String[] otherDimIds, final int[] otherDimValueIndiceIfAnys) {
		// See if a preferred selection has been saved for this fixed dimension.
		int dimValueIndexIfAny = chartDataModel.getPreferredDimValueIndexIfAny(chart, dimId);
		if (dimValueIndexIfAny < 0) {
			// Otherwise take the first value selectable given the other fixed dimensions.
			final MddChartDataModel.SelectableDimValueSet dimValueSet = chartDataModel.computeSelectableDimValueSet(dimId, chart, otherDimIds, otherDimValueIndiceIfAnys);
			dimValueIndexIfAny = (dimValueSet.getNumDimValues() > 0)
									? dimValueSet.getDimValueIndex(0)
									: -1;
		}
		return dimValueIndexIfAny;
	}
}
