package com.raltelin.up.ua.common.chart.mdd.ui.view;

import com.raltelin.up.ua.common.chart.UaChartNavUiModel;
import com.raltelin.up.ua.common.chart.mdd.ui.model.MddBarChartScreenModel;
import com.raltelin.up.ua.common.chart.mdd.ui.model.MddLineChartScreenModel;
import com.raltelin.up.ua.common.chart.mdd.ui.model.MddNonBadChartScreenModel;
import com.raltelin.up.ua.common.chart.mdd.ui.model.MddPieChartScreenModel;

// five-way navigation: hilite next/prev pie slice, hilite next/prev bar
final class ChartFiveWayNavigationHandler implements UaChartNavUiModel.ScreenModelVisitor {
    
    // signed step by which the selection is moved
    private int amount = 0;
    
    // Uses whichever amount has the greater magnitude; on a tie, the larger value.
    public void setNavigationAmounts(int amountDown, int amountRight) {
        int min = Math.min(amountDown, amountRight);
        int max = Math.max(amountDown, amountRight);
        // choose greater magnitude or the max
        if (!(Math.abs(min) > Math.abs(max))) {
            min = max;
        }
        amount = min;
    }
    
    @Override
    public void visit(MddPieChartScreenModel pieChart) {
        final int numSlices = pieChart.getNumSlices();
        final int priorSelection = pieChart.getSelectedSliceIndex();
        int newSelection;
        if (priorSelection >= 0) {
            // For pie slices the selection moves opposite to the sign of amount and wraps around.
            // With 5 slices, prior 0 and amount 1: (0 - 1 + 5) % 5 = 4.
            newSelection = ((priorSelection - amount) % numSlices + numSlices) % numSlices;
        } else {
            newSelection = 0;
        }
        // only change the selection when it differs
        if (newSelection != priorSelection) {
            pieChart.setSelectedSliceIndexWithTransition(System.currentTimeMillis(), newSelection);
        }
    }
    
    @Override
    public void visit(MddBarChartScreenModel barChart) {
        
        // -1 when there are no values; then nothing is selected or changed.
        final int maxSelection = barChart.getNumAbscissaDimValues() - 1;
        if (maxSelection >= 0) {
            
            int newSelection;
            final int priorSelection = barChart.getSelectedAbscissaDimValueIndex();
            if (priorSelection >= 0) {
                // Clamped, without wrapping, to 0..maxSelection. With 4 values, prior 3 and amount
                // 1, the selection stays at 3 and no transition starts.
                newSelection = Math.max(0, Math.min(maxSelection, priorSelection + amount));
            } else {
                // no prior selection: select the first value if there is one
                newSelection = barChart.getNumAbscissaDimValues() > 0 ? 0 : -1;
            }
            
            // only change the selection when it differs
            if (newSelection != priorSelection) {
                barChart.setSelectedAbscissaDimValueIndexWithTransition(System.currentTimeMillis(), newSelection);
            }
        }
    }
    
    @Override
    public void visit(MddLineChartScreenModel lineChart) {}
    
    @Override
    public void visit(UaChartNavUiModel.BadChartScreenModel errorScreenModel) {}
    
    @Override
    public void visit(UaChartNavUiModel.TransitionScreenModel transition) {}

    public void visit(MddNonBadChartScreenModel chart) {}
}
