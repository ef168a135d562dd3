package com.raltelin.up.ua.common.chart.mdd.ui.view;

import com.raltelin.up.ua.common.chart.mdd.ui.model.MddPieChartScreenModel;
import com.raltelin.up.ua.common.platform.llui.UaGraphicsContext;

/**
 * Animates inertial rotation of the pie chart.
 *
 */
final class PieChartInertialRotationAnimation extends AbstractPieChartAnimation
{
/*
 * Instance Variables
 */
private final MddPieChartScreenModel pieChart;

private final PieChartRenderer pieChartRenderer;

private final PieChartRotationState rotationState;

/** Initial pie chart rotation (in degrees). */
private final double theta0;

/** Final pie chart rotation (in degrees). */
private final double thetaTarget;

/** Initial rotation velocity. */
private final double uTheta;

/** Rotation acceleration. */
private final double dTheta;

/** The start time of the animation. */
private final long startTime;

/** When to end the animation. */
private final long endTime;

/*
 * Constructors
 */
/**
 * Constructor.
 *
 * @param pieChart pie chart data model
 *
 * @param pieChartRenderer renderer for the pie chart
 *
 * @param rotationState state information about the rotation (and selection) of the pie chart
 *
 * @param theta0 where the drawing begins (in degrees)
 *
 * @param thetaTarget where the drawing will end (in degrees)
 *
 * @param uTheta rotation velocity (in degrees/millisecond)
 *
 * @param dTheta rotation acceleration (in degrees/millisecond^2)
 *
 * @param startTime time when the animation will start
 */
public PieChartInertialRotationAnimation(final Animation.CompletionListener listenerIfAny,
																				 final Animation.Context animationContext,
																				 final MddPieChartScreenModel pieChart,
																				 final PieChartRenderer pieChartRenderer,
																				 final PieChartRotationState rotationState,
																				 final double theta0,
																				 final double thetaTarget,
																				 final double uTheta,
																				 final double dTheta,
																				 final long startTime)
{
	super(listenerIfAny, animationContext, pieChartRenderer);

	if (pieChart == null ||
			pieChartRenderer == null ||
			rotationState == null)
	{
		throw new IllegalArgumentException();
	}

	this.pieChart = pieChart;
	this.pieChartRenderer = pieChartRenderer;
	this.rotationState = rotationState;
	this.theta0 = theta0;
	this.thetaTarget = thetaTarget;
	this.uTheta = uTheta;
	this.dTheta = dTheta;
	this.startTime = startTime;

	// The velocity is uTheta + dTheta * t, which reaches zero at t = -uTheta / dTheta. The
	// animation ends there, plus a final phase of 100 ms for the selected slice offset.
	final long endTimeOffset = (long)(this.uTheta / this.dTheta);
	// dTheta must have the opposite sign of uTheta, which makes endTimeOffset negative. Example:
	// uTheta 0.5 and dTheta -0.001 give -500, so endTime is startTime + 600 ms.
	this.endTime = (startTime - endTimeOffset) + 100L;
}

/*
 * Public Methods
 */
public long getAnimationDuration()
{
	return this.endTime - this.startTime;
}

/*
 * Protected Methods (Overridden)
 */
protected boolean paint(final UaGraphicsContext graphics)
{
	final long time = getLastPaintTime();
	long elapsed = time - this.startTime;


	long timeUntilFinished = this.endTime - time;
	if (timeUntilFinished <= 0)
	{
		timeUntilFinished = 0;
	}

	// Clamped so that a paint before startTime draws theta0 rather than running the motion
	// backwards.
	if (elapsed < 0)
	{
		elapsed = 0;
	}

	final int offsetAngle;
	final int selectedSliceOffset;
	// The last 100 ms begin where the velocity reaches zero. Example: theta0 0, uTheta 0.5 and
	// dTheta -0.001 at 500 ms give 250 - 125 = 125 degrees. The switch to thetaTarget is seamless
	// only if thetaTarget equals that value.
	if (timeUntilFinished > 100L)
	{
		// Follow the inertial rotation model.
		offsetAngle =
			(int)(this.theta0 + this.uTheta * elapsed + 0.5 * this.dTheta * elapsed * elapsed);

		selectedSliceOffset = 0;
	}
	else
	{
		// No rotation at this point.
		offsetAngle = (int)this.thetaTarget;

		// Animate the offset of the selected slice.
		selectedSliceOffset =
			getSelectedSliceOffset(timeUntilFinished,
															0,
															maxOffsetForSelectedSlice);
	}

	this.rotationState.setRotationAngle(offsetAngle);
	this.rotationState.setSelectedSliceOffset(selectedSliceOffset);

	this.pieChartRenderer.render(this.pieChart,
															graphics,
															this.pieChart.getSelectedSliceIndex(),
															offsetAngle,
															selectedSliceOffset);

	// The frame at timeUntilFinished 0 is still drawn before the animation reports that it is
	// done.
	return (timeUntilFinished > 0);
}
}
