/*
 * Keeps one combo box model per fixed dimension, built from the value sets and current selections
 * the Model supplies, and writes combo changes back to the Model. Instances come only from create,
 * which returns a ModelListener; the Model's owner calls that listener when the table
 * configuration or the allowed values change, and a view may be attached later with
 * setCombosPanelView. The outer class and the listener share dimValueSetMap and dimValueCombos,
 * and each rebuild or refresh walks all fixed dimensions in list order.
 */
package com.raltelin.up.ua.common.mdd;

import com.raltelin.up.ua.common.app.ComboBoxUiModel;
import com.raltelin.up.ua.common.app.CombosPanelUiModel;
import com.raltelin.up.ua.common.app.CombosPanelUiModelView;
import com.raltelin.up.ua.common.rd.dim.RdDim;
import com.raltelin.up.ua.common.rd.dim.RdDimList;
import com.raltelin.up.ua.common.rd.dim.RdDimValueSelMap;
import com.raltelin.up.ua.common.rd.dim.RdDimValueSet;
import com.raltelin.up.ua.common.rd.dim.RdDimValueSetMap;

public final class DimensionValueSelectionUiModel implements CombosPanelUiModel {
   private final Model model;
   private ComboBoxUiModel[] dimValueCombos;
   private RdDimValueSetMap dimValueSetMap;
   private CombosPanelUiModelView viewIfAny;


   private DimensionValueSelectionUiModel(Model model) {
      viewIfAny = null;

      if (model == null) {
         throw new IllegalArgumentException();
      }
      this.model = model;

      // Needs model to be set first, since it reads the value set map and selections from it.
      setAllNonFinalFieldsExceptViewIfAny();
   }

   /**
    * @noinspection ReturnOfInnerClass
    */
   public static ModelListener create(Model model) {
      // The caller only receives the listener; the UI model itself is reached through
      // ModelListener.getUiModel.
      DimensionValueSelectionUiModel uiModel = new DimensionValueSelectionUiModel(model);
      ModelListener modelListener = uiModel.createListener();
      return modelListener;
   }

   public ComboBoxUiModel[] getComboBoxModels() {
      return dimValueCombos;
   }

   public void comboChanged(int comboIndex) {
      // With no view attached there is no selection to read, so the change is ignored.
      if (viewIfAny != null) {
         RdDimList fixedDimSet = dimValueSetMap.getDimList();
         if (comboIndex < 0 || comboIndex >= fixedDimSet.getNumDims()) {
            throw new IllegalArgumentException(new StringBuffer().append("Notified that combo box changed, but index of combo box (").
                    append(comboIndex).
                    append(") was out of range.").toString());
         }

         ComboBoxUiModel comboUiModel = dimValueCombos[comboIndex];
         RdDim dim = fixedDimSet.getDim(comboIndex);
         RdDimValueSet dimValueSet = dimValueSetMap.getDimValueSet(dim);

         int comboSelectionIfAny = viewIfAny.getComboSelectedIndex(comboIndex);
         int comboSelectionIfAny2 = comboUiModel.getSelectionIndexIfAny();

         // Only a difference between the view's selection and the stored one causes an update,
         // which is also what ends the cascade below.
         if (comboSelectionIfAny != comboSelectionIfAny2) {
            comboUiModel.setSelectedIndex(comboSelectionIfAny);
            int dimValueSel = dimValueSet.getDimValueSelFromIndexInSetIfAny(comboSelectionIfAny);
            model.setFixedDimValueSel(dim, comboIndex, dimValueSel);
            // Each later combo is rechecked against the view in turn. With 3 dimensions, a change
            // at 0 checks 1, and 2 is checked only if 1 also differed.
            if (comboIndex + 1 < fixedDimSet.getNumDims()) {
               comboChanged(comboIndex + 1);
            }
         }
      }
   }

   public String getMessageForNoCombosIfAny() {
      // Always null here.
      return null;
   }

   public void setCombosPanelView(CombosPanelUiModelView viewIfAny) {
      this.viewIfAny = viewIfAny;
   }

   private ModelListener createListener() {
      return new ModelListener();
   }

   private void setAllNonFinalFieldsExceptViewIfAny() {
      this.dimValueSetMap = model.getFixedDimValueSetMap();
      // The array length equals the dimension count, so old combo objects are dropped and the view
      // has to be told they were rebuilt.
      dimValueCombos =
              new ComboBoxUiModel[dimValueSetMap.getDimList().getNumDims()];

		// This recipient creates a fresh combo for each dimension, labelled with the dimension's
		// label.
		assertComboOptionsAndSelForAllFixedDims(new ComboOptionAndSelRecipient() {
			public void receiveComboOptionAndSel(int fixedDimIndex, RdDim dim, String[] options, int comboSelIndex) {
				dimValueCombos[fixedDimIndex] = new ComboBoxUiModel(dim.getLabel(), options, comboSelIndex);
         }
      });
   }

   private void assertComboOptionsAndSelForAllFixedDims(ComboOptionAndSelRecipient recipient) {
      RdDimList fixedDimSet = dimValueSetMap.getDimList();

      RdDimValueSelMap dimValueSelMap = new RdDimValueSelMap(fixedDimSet);
      // The Model fills the selection map passed in, rather than returning one.
      model.getFixedDimValueSelMap(dimValueSelMap);

      // Iterates by the combo array's length, which is taken to match the dimension count of the
      // current list.
      for (int comboIndex = 0; comboIndex < dimValueCombos.length; comboIndex++) {
         RdDim dim = fixedDimSet.getDim(comboIndex);
         int dimValueSel = dimValueSelMap.getDimValueSel(dim);

         RdDimValueSet dimValueSetIfAny = dimValueSetMap.getDimValueSetIfAny(dim);
         String[] comboOptions;
         int comboSelIndex;
         if (dimValueSetIfAny == null) {// this fixed dimension is not allowed to have any values
            comboOptions = new String[0];
            // An empty combo gets -1 as its selection.
            comboSelIndex = -1;
         } else {// this fixed dimension has a defined set of values
            comboOptions = dimValueSetIfAny.getValueLabels();
            comboSelIndex = dimValueSetIfAny.getIndexInSetIfAnyForDimValueSel(dimValueSel);
         }

         recipient.receiveComboOptionAndSel(comboIndex, dim, comboOptions, comboSelIndex);
      }
   }

   /**
    * Lets one walk over the dimensions either create combos or update existing ones, depending on
    * the recipient.
    */
   interface ComboOptionAndSelRecipient {
      void receiveComboOptionAndSel(
              int fixedDimIndex, RdDim dim, String[] options, int comboSelIndex);
   }

   public interface Model {
      RdDimValueSetMap getFixedDimValueSetMap();

      void getFixedDimValueSelMap(RdDimValueSelMap dimValueSetMap);

      void setFixedDimValueSel(RdDim dim, int comboIndex, int dimValueSel);
   }

   public final class ModelListener {
      final DimensionValueSelectionUiModel uiModel;

      ModelListener() {
         this.uiModel = DimensionValueSelectionUiModel.this;
      }

      public DimensionValueSelectionUiModel getUiModel() {
         return uiModel;
      }

      /**
       * -1 means every combo was rebuilt; otherwise only combos after the given index are. With 4
       * dimensions, index 1 rebuilds from 2, and index 3 sends nothing to the view.
       */
      public void tableConfigChanged(int comboIndexIfAny) {
         uiModel.setAllNonFinalFieldsExceptViewIfAny();
         if (uiModel.viewIfAny != null) {
            if (comboIndexIfAny == -1) {
               uiModel.viewIfAny.combosRebuilt();
            } else if (comboIndexIfAny + 1 < uiModel.dimValueSetMap.getDimList().getNumDims()) {
               uiModel.viewIfAny.combosRebuiltStartingAt(comboIndexIfAny + 1);
            }
         }
      }

      public void fixedDimAllowedValuesChanged() {
         // Only the value set map is replaced; the existing combo objects keep their identity and
         // get new choices and selections in place.
         uiModel.dimValueSetMap = uiModel.model.getFixedDimValueSetMap();

			uiModel.assertComboOptionsAndSelForAllFixedDims(new ComboOptionAndSelRecipient() {
				public void receiveComboOptionAndSel(int fixedDimIndex, RdDim dim, String[] options, int comboSelIndex) {
					ComboBoxUiModel combo = uiModel.dimValueCombos[fixedDimIndex];
               combo.setChoices(options);
               combo.setSelectedIndex(comboSelIndex);
            }
         });

         combosValuesChanged();
      }

      public void combosValuesChanged() {
         if (uiModel.viewIfAny != null) {
            // Tells the view about each combo, whether or not its values differ.
            for (int comboIndex = 0; comboIndex < uiModel.dimValueCombos.length; comboIndex++) {
               uiModel.viewIfAny.comboValuesChanged(comboIndex);
            }
         }
      }
   }
}
