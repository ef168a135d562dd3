package com.raltelin.up.ua.common.mdd;

import com.raltelin.up.ua.common.app.ComboBoxUiModel;
import com.raltelin.up.ua.common.app.CombosPanelUiModel;
import com.raltelin.up.ua.common.app.CombosPanelUiModelView;
import com.raltelin.up.ua.common.platform.Platform;
import com.raltelin.up.ua.common.platform.PlatformBase;
import com.raltelin.up.ua.common.rd.RdRelList;
import com.raltelin.up.ua.common.rd.RdTableConfigSpec;
import com.raltelin.up.ua.common.rd.dim.RdDim;
import com.raltelin.up.ua.common.rd.dim.RdDimList;
import com.raltelin.up.ua.common.rd.dim.RdDimValueMap;
import com.raltelin.up.ua.common.rd.dim.RdDimValueSelMap;
import com.raltelin.up.ua.common.rd.dim.RdDimValueSet;
import com.raltelin.up.ua.common.rd.dim.RdDimValueSetMap;
import com.raltelin.up.ua.common.rd.dim.RdFixedDimValueMapComputation;
import com.raltelin.up.ua.common.util.Log;
import com.raltelin.util.j2me.J2meArrayUtils;

/**
 * Represents the information displayed on the UI screen which allows the user
 * to configure joins between tables.
 */
public final class JoinConfigUiModel implements CombosPanelUiModel
{
	// //////////////////////// View Interface ///////////////////////

	public interface View
	{
		void colDimComboRebuilt();
		
		int getColDimComboBoxSelectionIndexIfAny();
	}

	// //////////////////////// Model Interface //////////////////////

	public interface Model
	{
		void saveTableConfig(RdTableConfigSpec tableConfigSpec);
	}

	// /////////////////////////// Checkbox UI Models /////////////////////////

	public final class CheckboxUiModel
	{
		final JoinConfigUiModel owner = JoinConfigUiModel.this;

		private final RdRel rel;

		private boolean checked;

		public CheckboxUiModel(RdRel rel, boolean initialState)
		{
			super();

			if (rel == null)
				throw new IllegalArgumentException();

			this.rel = rel;
			this.checked = initialState;
		}

		public String getLabel()
		{
			return rel.getName();
		}

		public boolean getIsChecked()
		{
			return this.checked;
		}

		public void setIsChecked(boolean newIsChecked)
		{
			if (this.checked != newIsChecked)
			{
				// The state of at least one checkbox has changed. The primary
				// column dimension may have become obsolete.
				RdDim.Disp oldColDimIfAny = owner.getPrimaryColDimIfAny();

				// The old primary column must be read before this assignment.
				// getPrimaryColDimIfAny resolves the combo index against the display dims of the
				// checked rels, so reading it afterwards would map the old index onto the new dim
				// set.
				this.checked = newIsChecked;
				RdDimList.Disp newDispDimSet = owner.getDispDimSet();

				// If the old primary column dimension is not part of this new
				// dimension set then make the new primary column dimension to
				// be null.
				RdDim.Disp newColDimIfAny
						= newDispDimSet.getContainsDim(oldColDimIfAny) ? oldColDimIfAny
								: null;

				// The column combo is rebuilt before the value map is recomputed, because the
				// recomputation reads the combo selection through getNonColDimSet to decide which
				// dims are non-column.
				setColDimComboOptionsAndSelection(owner.colDimCombo,
						newDispDimSet, newColDimIfAny);
				// A read-only copy of the current map is passed, so value selections survive
				// wherever the new rel set still allows them.
				owner.setFixedDimValueMapAndDimValueSetMapAndNonColDispDimCombos(owner.fixedDimValueMap
								.createReadOnly());

				if (owner.viewIfAny != null)
					owner.viewIfAny.colDimComboRebuilt();

				// Update the save button in the menu
				PlatformBase platform = (PlatformBase) Platform.getInstance();

				// Saving needs a real column selection, so the menu is reported empty whenever
				// only the placeholder is selected.
				platform.handleMenuEmptyChange(!owner.getHaveSelectionOfPrimaryColDim());
			}
			// else no state change occurred; do nothing.
		}

		private RdRel getRel()
		{
			return rel;
		}
	}

	// ///////////////////////////// Instance Data /////////////////////////////

	private final Model model;

	private final MultidimDataSet mddData;

	private final RdTableConfigSpec.LabelAlgorithm tableLabelAlgorithm;

	private View viewIfAny = null;
	
    private CombosPanelUiModelView combosViewIfAny = null;

	private final CheckboxUiModel[] relCheckboxes;

	private final ComboBoxUiModel colDimCombo;

	private RdDimValueMap fixedDimValueMap;

	private RdDimValueSetMap nonColDimValueSetMap;

	private ComboBoxUiModel[] nonColDispDimCombos;

	// /////////////////////////// Public Methods //////////////////////////////

	public JoinConfigUiModel(Model model, MultidimDataSet mddData,
			RdTableConfigSpec modelTableConfigSpec)
	{
		super();

		if (model == null || mddData == null || modelTableConfigSpec == null)
		{
			throw new IllegalArgumentException();
		}

		this.model = model;
		this.mddData = mddData;

		this.tableLabelAlgorithm = modelTableConfigSpec.getLabelAlgorithm();

		RdRelList mddRelSet
				= mddData.getMddDef().getRelSet();
		RdRelList configRelSet
				= mddRelSet.getIntersectionWith(modelTableConfigSpec.getJoinRelList());

		// Initialize the rel checkboxes.
		int numMddRels = mddRelSet.getNumRels();
		// There is one checkbox per rel of the MDD, in MDD order. A box starts checked only if its
		// rel is also in the spec's join list.
		relCheckboxes = new CheckboxUiModel[numMddRels];

		for (int i = 0; i < numMddRels; i++)
		{
			RdRel rel = mddRelSet.getRel(i);

			relCheckboxes[i] = new CheckboxUiModel(rel,
					configRelSet.getContainsRel(rel));
		}

		// Initialize the primary column dimension combo box from the display
		// dimensions.
		RdDimList configDimSet = configRelSet.getDimList();
		RdDimList.Disp configDispDimSet = configDimSet.getDispDimSet();

		RdDim specColDimIfAny = modelTableConfigSpec.getPrimaryColDimIfAny();
		RdDim initColDimIfAny
				= configDispDimSet.getContainsDim(specColDimIfAny) ? specColDimIfAny
						: null;

		// The combo starts with no choices and no selection (-1). The call below fills it straight
		// away.
		colDimCombo = new ComboBoxUiModel("Column", new String[0], -1);

		// Set the combo box options and selection state. The modelTableConfig
		// spec's primary column dimension is not guaranteed to be a display
		// dimension. If so, initColDimIfAny will be null.
		setColDimComboOptionsAndSelection(colDimCombo, configDispDimSet,
				initColDimIfAny);

		/*
		 * Initialize the dim value selection map. The modelTableConfigSpec's
		 * dim value selection map may be incompatible with this ui model's
		 * rel/dim search space, so we call the
		 * setFixedDimValueMapAndDimValueSetMapAndNonColDispDimCombos method to
		 * create a suitably modified version in the instance data. We also
		 * create the combos for non-column display dimensions.
		 */
		RdDimValueMap.ReadOnly requestedFixedDimValueMap
				= modelTableConfigSpec.getFixedDimValueSelMap().createReadOnlyDimValueMap();
		// This must come last. It reads relCheckboxes and colDimCombo, and since
		// nonColDispDimCombos is still null, it always creates the non-column combos.
		setFixedDimValueMapAndDimValueSetMapAndNonColDispDimCombos(requestedFixedDimValueMap);
	}

	/**
	 * Returns the number of relation checkboxes.
	 * 
	 * @return the number of relation checkboxes.
	 */
	public int getNumRelCheckboxes()
	{
		return relCheckboxes.length;
	}

	/**
	 * Returns the UiModel for the relation checkbox at the specified index.
	 * 
	 * @param index
	 *            the index of the desired relation checkbox. Must be
	 *            non-negative and less than getNumRelCheckboxes().
	 * @return the UiModel of the relation checkbox at the specified index.
	 */
	public CheckboxUiModel getRelCheckboxUiModel(int index)
	{
		return relCheckboxes[index];
	}

	public ComboBoxUiModel getColDimComboBoxUiModel()
	{
		return this.colDimCombo;
	}

	public boolean getCanSaveTableConfig()
	{
		// Entry 0 is the "[Select Column]" placeholder, so only an index above 0 names a column.
		return colDimCombo.getSelectionIndexIfAny() > 0;
	}

	public void setView(View view)
	{
		this.viewIfAny = view;
	}

	public void saveTableConfig()
	{
		try
		{
			// Any exception is logged and swallowed, so the caller never learns whether the save
			// happened.
			model.saveTableConfig(createTableConfigSpec());
		}
		catch (Exception e)
		{
			Log.warn("Caught exception while saving table configuration.", e);
		}
	}

    public void colDimComboboxChanged()
    {
        if (viewIfAny != null) {
            int newSelection = viewIfAny.getColDimComboBoxSelectionIndexIfAny();

            // Treat a negative index (no selection) as 0.
            if (newSelection < 0) {
                newSelection = 0;
            }

            // A new column changes which dims are non-column, so the dropdown combos and the value
            // map are recomputed.
            if (newSelection != colDimCombo.getSelectionIndexIfAny()) {
                colDimCombo.setSelectedIndex(newSelection);

                // Update the dropdown combos
                setFixedDimValueMapAndDimValueSetMapAndNonColDispDimCombos(fixedDimValueMap.createReadOnly());

                // Update the save button in the menu
                PlatformBase platform =  (PlatformBase) Platform.getInstance();

                platform.handleMenuEmptyChange(!getHaveSelectionOfPrimaryColDim());
                
            }
            // else do nothing; selection is unchanged
        }
    }

    
    // /////////////////// ui model for dropdown combos //////////////
    
    // Implement the CombosPanelUiModel
    public ComboBoxUiModel[] getComboBoxModels() {
    	return ComboBoxUiModel.cloneArray(nonColDispDimCombos);
    }

    public String getMessageForNoCombosIfAny() {
    	return "No other selections are required.";
    }
    
    public void setCombosPanelView(CombosPanelUiModelView comboLisenter) {
    	this.combosViewIfAny = comboLisenter;
    }
	
    public void comboChanged(int comboIndex) {

    	if (combosViewIfAny != null) {

    		// comboIndex indexes nonColDispDimCombos and the display dims of getNonColDispDimSet,
    		// which share the same order.
    		int selectedIndex = combosViewIfAny.getComboSelectedIndex(comboIndex);
            // Treat a negative index (no selection) as 0.
            if (selectedIndex < 0) {
            	selectedIndex = 0;
            }
            ComboBoxUiModel nonColCombo = nonColDispDimCombos[comboIndex];
            if (selectedIndex != nonColCombo.getSelectionIndexIfAny()) {
                nonColCombo.setSelectedIndex(selectedIndex);
            }
            else {
                // Selection is unchanged; do nothing
                return;
            }
            RdDimList.Disp nonColDispDimSet = getNonColDispDimSet();

            // Determine whether the new combo selection indicates a non-null
            // dimension value selection.
            RdDim.Disp dim = nonColDispDimSet.getDimAsDisp(comboIndex);

            int newDimValueIfAny;

            if (selectedIndex > 0) {
                // The new selection is greater than 0, so it corresponds to a
                // dimension value; subtract 1 because the first entry is
                // "all values".
                int newDimValueSel = nonColDimValueSetMap.getDimValueSet(dim).getDimValueSelFromIndexInSetIfAny(selectedIndex - 1);

                if (newDimValueSel < 0) {
                    Log
                            .error("Selection of supposed dimension value in combo box did not correspond to an actual dimension value.");
                    // An unmatched value is treated like "[All]", so the dim becomes unfixed
                    // rather than fixed to an invalid value.
                    newDimValueIfAny = -1;
                } else {
                    newDimValueIfAny = newDimValueSel;
                }
            } else {
                // The new selection equals 0, which means that we have
                // selected the null dimension value.
                newDimValueIfAny = -1;
            }

            // Make sure that the dimension and value are consistently
            // represented in the instance's dimValueSelMap.
            boolean newIsFixed = newDimValueIfAny >= 0;

            // Do this by comparing the existing isFixed status with the new
            // isFixed
            // status, and transitioning between those two states as
            // appropriate.

            RdDimList fixedDimSet = fixedDimValueMap.getDomainDimList();

            // The map's domain dims cannot change in place. Moving a dim into or out of the fixed
            // set builds a new map over the new domain and copies the existing values across.
            if (fixedDimSet.getContainsDim(dim) != newIsFixed) {
                // The isFixed status has been changed. Create a
                // new dimValueSelMap corresponding to the new
                // version of fixedDimSet.

                if (newIsFixed) {
                    fixedDimSet = fixedDimSet.getWithAddedDim(dim);
                } else {
                    fixedDimSet = fixedDimSet.getWithRemovedDim(dim);
                }

                RdDimValueMap newFixedDimValueMap = new RdDimValueMap(fixedDimSet);

                newFixedDimValueMap.setDimValues(fixedDimValueMap);

                fixedDimValueMap = newFixedDimValueMap;
            }

            // If newIsFixed, set the dimension value as isFixed may have been
            // true all along but merely the value has changed.
            if (newIsFixed) {
                // This runs after the domain update, so dim is guaranteed to be in the map's
                // domain here.
                fixedDimValueMap.setDimValue(dim, newDimValueIfAny);
            }

        	// Unless this is the last in the dropdowns, update the other dropdowns.
        	if (comboIndex != nonColDispDimSet.getNumDims()-1) {
        		// For the last combo this step is skipped. The new value is then not passed
        		// through selectAllowedDimValues, and nonColDimValueSetMap keeps its previous
        		// content.
        		setFixedDimValueMapAndDimValueSetMapAndNonColDispDimCombos(fixedDimValueMap.createReadOnly());
        	}
        	
        }
    }

    // /////////////////////////// Helper Methods ///////////////////////////////

    private boolean getHaveSelectionOfPrimaryColDim()
    {
        return colDimCombo.getSelectionIndexIfAny() > 0;
    }

    /**
	 * Called after changes in the relSet or column dimension that may
	 * consequently change the possible selections of dimension values. Updates
	 * the fixedDimValueMap, nonColDimValueSetMap, and nonColDispDimCombos.
	 */
    private void setFixedDimValueMapAndDimValueSetMapAndNonColDispDimCombos(RdDimValueMap.ReadOnly requestedFixedDimValueMap)
	{
		RdRelList relSet = computeRelSet();
		RdDimList nonColDimSet = getNonColDimSet();

		// Projecting onto the non-column dims drops any request for the column dim or for dims of
		// unchecked rels.
		RdDimValueMap projectedRequestedFixedDimValueMap = requestedFixedDimValueMap.getProjectionOntoIntersectionWith(nonColDimSet);

		// Create a new dim value selection map, broadening requested dim value
		// selections as needed.
		RdFixedDimValueMapComputation valueAndSetMap
				= mddData.selectAllowedDimValues(relSet,
								projectedRequestedFixedDimValueMap.createReadOnly());

		// A mutable copy is kept because comboChanged edits fixedDimValueMap in place.
		this.fixedDimValueMap = valueAndSetMap.getBroadenedDimValueMap().createMutable();
		this.nonColDimValueSetMap = valueAndSetMap.getAllowedDimValueSetMap();

		// Existing combos are reused only when their count and labels still match the current
		// non-column display dims.
		boolean doCreateNewNonColCombos = getDoRequireNewNonColDispDimCombos();
		RdDimList.Disp nonColDispDimSet = nonColDimSet.getDispDimSet();
		int numNonColDispDims = nonColDispDimSet.getNumDims();

		if (doCreateNewNonColCombos)
		{
			nonColDispDimCombos = new ComboBoxUiModel[numNonColDispDims];

			for (int i = 0; i < numNonColDispDims; i++)
			{
				nonColDispDimCombos[i] = new ComboBoxUiModel(nonColDispDimSet.getDim(i).getLabel());
			}
		}

		boolean[] didUpdateNonColDispDimCombos = new boolean[numNonColDispDims];

		for (int i = 0; i < numNonColDispDims; i++)
		{
			ComboBoxUiModel combo = nonColDispDimCombos[i];
			RdDim dim = nonColDispDimSet.getDim(i);

			RdDimValueSet dimValueSet
					= nonColDimValueSetMap.getDimValueSet(dim);

			String[] newChoices = getNonColDispDimComboChoices(dimValueSet);

			/*
			 * The newSelectionIndex corresponds to the 0-based index of the
			 * selected value, plus one for the initial "[All]" entry.
			 */
			int dimValueSel = fixedDimValueMap.getDimValueSel(dim);
			int newSelectionIndex;

			// A value of -1 means the dim is not fixed and maps to "[All]". Otherwise the
			// value's position in the allowed value set, plus one, is used.
			if (dimValueSel == -1)
				newSelectionIndex = 0;
			else
				newSelectionIndex = 1 + dimValueSet.getIndexInSetIfAnyForDimValueSel(dimValueSel);

			boolean changed;

			// A combo is only touched when its choices or selection differ, so the view is told
			// only about the combos that actually changed.
			if (J2meArrayUtils.equals(combo.getChoices(), newChoices)
					&& combo.getSelectionIndexIfAny() == newSelectionIndex)
			{
				changed = false;
			}
			else
			{
				changed = true;
			}

			if (changed)
			{
				combo.setChoices(newChoices);
				combo.setSelectedIndex(newSelectionIndex);
			}

			didUpdateNonColDispDimCombos[i] = changed;
		}

		// Notify view if any.
		if (combosViewIfAny != null)
		{
			// After a rebuild the view gets one combosRebuilt call. Otherwise it gets one
			// comboValuesChanged call per changed index.
			if (doCreateNewNonColCombos)
			{
                combosViewIfAny.combosRebuilt();
			}
			else
			{
				for (int i = 0; i < numNonColDispDims; i++)
				{
					if (didUpdateNonColDispDimCombos[i])
					{
                        combosViewIfAny.comboValuesChanged(i);
					}
				}
			}
		}
	}

	private boolean getDoRequireNewNonColDispDimCombos()
	{
		boolean required = true;

		if (nonColDispDimCombos != null)
		{
			RdDimList.Disp nonColDispDimSet = getNonColDispDimSet();
			int numNonColDispDims = nonColDispDimSet.getNumDims();

			if (nonColDispDimCombos.length == numNonColDispDims)
			{
				for (int i = 0; i < numNonColDispDims; i++)
				{
					String comboLabel = nonColDispDimCombos[i].getLabel();
					String dimLabel = nonColDispDimSet.getDim(i).getLabel();

					// The first label mismatch returns true, meaning new combos are required.
					if (!comboLabel.equals(dimLabel))
						return required;
				}

				required = false;
			}
		}

		return required;
	}

	private String[] getNonColDispDimComboChoices(RdDimValueSet dimValueSet)
	{
		int numDimValues = dimValueSet.getNumValues();
		// Entry 0 is "[All]", so an empty value set still yields one choice.
		String[] newChoices = new String[1 + numDimValues];
		newChoices[0] = "[All]";

		for (int i = 0; i < numDimValues; i++)
			newChoices[1 + i] = dimValueSet.getValueLabel(i);
		return newChoices;
	}

	private RdRelList computeRelSet()
	{
		int numMddRels = relCheckboxes.length;

		/*
		 * Count the number of rels in the request rel set.
		 */
		int configRelCount = 0;

		// The first pass counts the checked boxes so the array can be sized exactly. The second
		// pass fills it in checkbox order. With no boxes checked, the rel list is empty.
		for (int i = 0; i < numMddRels; i++)
		{
			if (relCheckboxes[i].getIsChecked())
				configRelCount++;
		}

		RdRel[] rels = new RdRel[configRelCount];

		/*
		 * Fill up the rel array and construct the requested rel set.
		 */
		configRelCount = 0;

		for (int i = 0; i < numMddRels; i++)
		{
			CheckboxUiModel checkbox = relCheckboxes[i];

			if (checkbox.getIsChecked())
			{
				rels[configRelCount++] = checkbox.getRel();
			}
		}

		return RdRelList.fromRelArray(rels);
	}

	private RdDimList.Disp getDispDimSet()
	{
		return computeRelSet().getDimList().getDispDimSet();
	}

	private RdDim.Disp getPrimaryColDimIfAny()
	{
		int colDimSelectionIfAny = colDimCombo.getSelectionIndexIfAny();

		/*
		 * Combo entry 0 is the "[Select Column]" placeholder, so entry i
		 * corresponds to display dimension i - 1.
		 */
		return colDimSelectionIfAny <= 0 ? null
				: getDispDimSet().getDimAsDisp(colDimSelectionIfAny - 1);
	}

	/**
	 * Returns the dimensions that lie outside the column.
	 * 
	 * @return the dimensions that lie outside the column.
	 */
	private RdDimList.Disp getNonColDispDimSet()
	{
		return getNonColDimSet().getDispDimSet();
	}

	private RdDimList getNonColDimSet()
	{
		RdRelList relSet = computeRelSet();
		RdDimList dimSet = relSet.getDimList();
		RdDim colDimIfAny = getPrimaryColDimIfAny();

		// With no column selected, every dim of the checked rels counts as non-column.
		return colDimIfAny == null ? dimSet
				: dimSet.getWithRemovedDim(colDimIfAny);
	}
	
	private RdTableConfigSpec createTableConfigSpec()
	{
		// The fixed map's domain dims are passed alongside a read-only view of the same map.
		return new RdTableConfigSpec(tableLabelAlgorithm, 
									computeRelSet(),
							        getPrimaryColDimIfAny(), 
							        fixedDimValueMap.getDomainDimList(), 
							        new RdDimValueSelMap.ReadOnly(fixedDimValueMap));
	}

	private static void setColDimComboOptionsAndSelection(
			ComboBoxUiModel colDimCombo, RdDimList.Disp dispDimSet,
			RdDim colDimIfAny)
	{
		// Selection 0 is the placeholder. It stays selected unless colDimIfAny is found in
		// dispDimSet.
		int selIfAny = 0;
		int numDispDims = dispDimSet.getNumDims();

		String[] comboChoices = new String[1 + numDispDims];

		comboChoices[0] = "[Select Column]";

		for (int i = 0; i < numDispDims; i++)
		{
			RdDim dim = dispDimSet.getDim(i);
			comboChoices[1 + i] = dim.getLabel();
		}

		colDimCombo.setChoices(comboChoices);

		int indexIfAny = dispDimSet.getIndexInListIfAny(colDimIfAny);
		// The list index is shifted by one to skip the "[Select Column]" entry. For example,
		// display dim 0 becomes combo entry 1.
		if (indexIfAny >= 0)
			selIfAny = 1 + indexIfAny;

		colDimCombo.setSelectedIndex(selIfAny);
	}

}
