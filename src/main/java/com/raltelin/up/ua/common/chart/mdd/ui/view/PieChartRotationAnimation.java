package com.raltelin.up.ua.common.chart.mdd.ui.view;

import com.raltelin.up.ua.common.chart.mdd.ui.model.MddPieChartScreenModel;
import com.raltelin.up.ua.common.chart.mdd.ui.model.MddTransitionScreenModel;
import com.raltelin.up.ua.common.platform.llui.UaGraphicsContext;

/**
 * Animates rotation of pie chart when the selection changes.
 *
 */
final class PieChartRotationAnimation extends AbstractPieChartAnimation
{
/*
 * Instance Variables
 */
private final PieChartRenderer pieChartRenderer;

private final PieChartRotationState rotationState;

/** Chart rendered throughout the animation. */
private final MddPieChartScreenModel oldPieChart;

// Determined up front based on slice arrangement for given chart pair.
private final int oldSelection;

private final int newSelection;

private final int initialOffsetAngle;

private final int totalRotationAngle;

// Pre-calculated based on the rotation angle.
private final long totalRotationDuration;

// Every step is pre-determined by start time.
private final long startTime;

// Also pre-calculated from rotation duration and initiation.
private final long endTime;

/*
 * Constructors
 */
/**
 * Constructs a task to animate the rotation of the pie chart from the old selected slice to the
 * new selected slice.
 *
 * @param transition pair of pie charts that forms a selection transition. The charts are treated
 * as immutable.
 *
 * @param rotationState state of the current rotation and slice selection. This state is modified
 * for each frame of the animation.
 */
public PieChartRotationAnimation
	(final MddTransitionScreenModel.PieChartSelectionTransitionScreenModel transition,
	 final Animation.CompletionListener listenerIfAny,
	 final Animation.Context animationContext,
	 final PieChartRenderer pieChartRenderer,
	 final PieChartRotationState rotationState)
{
	super(listenerIfAny, animationContext, pieChartRenderer);

	if (transition == null ||
			rotationState == null)
	{
		throw new IllegalArgumentException();
	}

	this.pieChartRenderer = pieChartRenderer;
	this.rotationState = rotationState;

	// The transition must hold pie chart models; anything else fails this cast.
	this.oldPieChart = (MddPieChartScreenModel)transition.getOldChart();

	this.oldSelection = this.oldPieChart.getSelectedSliceIndex();
	this.newSelection =
		((MddPieChartScreenModel)transition.getNewChart()).getSelectedSliceIndex();

	// Starts from the angle in the shared rotation state, not from zero.
	this.initialOffsetAngle = rotationState.getRotationAngle();

	final int oldMidAngle = this.oldPieChart.computeSliceMidAngle(this.oldSelection);
	// Both midpoints come from the old chart, which is the one drawn throughout, so the rotation
	// lines up with what is on screen.
	final int newMidAngle = this.oldPieChart.computeSliceMidAngle(this.newSelection);

	// Rotate in whichever direction is shorter.
	int unsignedAngleDiff = (newMidAngle - oldMidAngle + 360) % 360;
	if (unsignedAngleDiff > 180)
	{
		unsignedAngleDiff -= 360;
	}
	this.totalRotationAngle = unsignedAngleDiff;

	// At 1 second for 360 (e.g. full chart rotation), figure out how long the rotation should take.
	// This is thus 1000/360 ms per degree rotated. To convert with integers, multiply first to keep
	// the decimals, then divide.
	this.totalRotationDuration = Math.abs(this.totalRotationAngle) * 1000L / 360L;

	this.startTime = transition.getStartTime();

	// The end time is initiation time plus 100 ms each for the old and new selection offset
	// effects, plus the rotation time between slices.
	this.endTime =
		this.startTime +
		200L +
		this.totalRotationDuration;
}

/*
 * Public Methods
 */
// Overridden from abstract superclass.
public boolean paint(final UaGraphicsContext graphics)
{
	final long time = getLastPaintTime();
	long elapsed = time - this.startTime;
	final long timeUntilFinished = this.endTime - time;

	final boolean isRunning;
	if (timeUntilFinished <= 0)
	{
		// Time ran out, so just record the end state.
		this.rotationState.setRotationAngle(this.initialOffsetAngle + this.totalRotationAngle);
		// The final state leaves the new selection at full offset, and this last call draws
		// nothing.
		this.rotationState.setSelectedSliceOffset(maxOffsetForSelectedSlice);
		this.rotationState.setSelectedSliceIndex(this.newSelection);

		isRunning = false;
	}
	else
	{
		if (elapsed < 0)
		{
			elapsed = 0;
		}

		final int selectedSliceIndex;
		final int offsetAngle;
		final int selectedSliceOffset;
		if (elapsed < 100L)
		{
			// Offset effect on the old selection; no rotation yet.
			selectedSliceIndex = this.oldSelection;

			offsetAngle = this.initialOffsetAngle;

			selectedSliceOffset =
				getSelectedSliceOffset(elapsed,
																0,
																maxOffsetForSelectedSlice);
		}
		else if (timeUntilFinished < 100L)
		{
			// Offset effect on the new selection; the rotation has already finished.
			selectedSliceIndex = this.newSelection;

			offsetAngle = this.initialOffsetAngle + this.totalRotationAngle;

			selectedSliceOffset =
				getSelectedSliceOffset(timeUntilFinished,
																0,
																maxOffsetForSelectedSlice);
		}
		else
		{
			// Rotation phase.
			final long rotationPhaseElapsed = elapsed - 100L;
			// With zero duration this branch is reached only at elapsed 100, where 0/0 gives NaN.
			// Multiplied by the zero angle and cast to int, it yields 0.
			final float rotationFraction = (float)rotationPhaseElapsed / this.totalRotationDuration;

			selectedSliceIndex = this.oldSelection;

			offsetAngle = this.initialOffsetAngle + (int)(this.totalRotationAngle * rotationFraction);

			selectedSliceOffset = 0;
		}

		// Other tasks (e.g. input processing) need to know where things are.
		this.rotationState.setRotationAngle(offsetAngle);
		this.rotationState.setSelectedSliceOffset(selectedSliceOffset);

		this.pieChartRenderer.render(this.oldPieChart,
																graphics,
																selectedSliceIndex,
																offsetAngle,
																selectedSliceOffset);

		isRunning = true;
	}

	return isRunning;
}

public long getAnimationDuration()
{
	return this.endTime - this.startTime;
}
}
