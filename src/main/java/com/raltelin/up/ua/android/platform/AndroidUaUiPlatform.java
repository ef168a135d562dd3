/*
 * Adapts the shared UI platform abstraction to Android. It shows frames by installing their
 * content views on the main application, either directly or through a sliding transition; it also
 * shows dialogs, hides the soft keyboard, posts or cancels one status-bar alert, and runs a
 * progress dialog. A transition takes bitmap snapshots of the outgoing and incoming views and
 * draws them side by side through an animated drawable. When the animation ends, it installs the
 * real content view. The progress controls and the progress dialog reach back into the outer
 * instance's progressFragmentIfAny and progressActionProvider fields, and onDestroy dismisses any
 * progress dialog still open.
 */
package com.raltelin.up.ua.android.platform;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;

import com.raltelin.chart.UaChartType;
import com.raltelin.up.ua.android.AbstractMainApplication;
import com.raltelin.up.ua.android.view.AndroidUiPlatformDialog;
import com.raltelin.up.ua.android.view.AndroidUiPlatformFrame;
import com.raltelin.up.ua.common.action.Action;
import com.raltelin.up.ua.common.action.UaMenuActionList;
import com.raltelin.up.ua.common.app.AbstractUaUiPlatform;
import com.raltelin.up.ua.common.app.UaUiPlatform;
import com.raltelin.up.ua.common.frame.UaUiPlatformFrame;

/**
 * A {@link UaUiPlatform} implementation for the Android platform.
 */
public final class AndroidUaUiPlatform extends AbstractUaUiPlatform {

	/**
	 * Chart types reported to callers through the shared properties object below.
	 */
	private static final UaChartType[] SUPPORTED_CHART_TYPES = {
		UaChartType.BAR_CHART, 
		UaChartType.STACKED_BAR_CHART, 
		UaChartType.PIE_CHART,
		UaChartType.LINE_CHART,
		UaChartType.SCATTER_CHART
	};

	/**
	 * One static object is returned by getProperties for every instance; its positional arguments
	 * take their meaning from the UaUiPlatform.Properties constructor.
	 */
	private static final UaUiPlatform.Properties properties = new UaUiPlatform.Properties(
			true,
			false,
			false,
			true,
			true,
			true,
			SUPPORTED_CHART_TYPES,
			null
		);

	/**
	 * A fixed id means each new alert replaces the previous one and cancel removes it, so at most
	 * one alert notification from this class shows at a time.
	 */
	private static final int NOTIFICATION_ID = 1;
	/**
	 * Used alone as the notification body, and with the app name prefixed as ticker and title,
	 * e.g. "Notes: New data available".
	 */
	private static final String NOTIFICATION_MESSAGE = "New data available";

	private final AbstractMainApplication mainApplication;
	private final NotificationManager notificationManager;
	private final String notificationMessage;
	/**
	 * Non-null only while a progress dialog created by the controls is up; reset to null on hide
	 * so the next show builds a new fragment.
	 */
	private UaProgressIndicatorFragment progressFragmentIfAny;
	/**
	 * Read by ProgressDialogWithActions every time its options menu is prepared.
	 */
	private UaMenuActionList.Provider progressActionProvider;

	/**
	 * Constructs an instance with the specified main application. 
	 */
	public AndroidUaUiPlatform(AbstractMainApplication mainApplication) {
		if (mainApplication == null) {
			throw new IllegalArgumentException();
		}
		this.mainApplication = mainApplication;
		// Looked up once and reused for both posting and cancelling the alert.
		this.notificationManager = (NotificationManager)mainApplication.getSystemService(Context.NOTIFICATION_SERVICE);
		this.notificationMessage = new StringBuilder().append(mainApplication.getAppName()).append(": ").append(NOTIFICATION_MESSAGE).toString();
	}

	/**
	 * Returns the controls for the progress indicator.
	 */
	@Override
	public UaUiPlatform.UaProgressIndicatorControls getProgressBarControl(UaMenuActionList.Provider actionProvider) {
		// Stored on the outer instance rather than in the returned controls, so every controls
		// object shares the provider passed most recently.
		this.progressActionProvider = actionProvider;
		UaUiPlatform.UaProgressIndicatorControls progressBarControl = new UaProgressIndicatorControlsImpl();
		return progressBarControl;
	}

	@Override
	public UaUiPlatform.Properties getProperties() {
		return properties;
	}

	/**
	 * Show the specified {@link AndroidUiPlatformDialog}.
	 */
	@Override
	public void showDialog(UaUiPlatformFrame.ForDialog platformDialog) {
		// Null and frames of any other type are ignored without error.
		if ((platformDialog != null) && (platformDialog instanceof AndroidUiPlatformDialog)) {
			final AndroidUiPlatformDialog dialog = (AndroidUiPlatformDialog)platformDialog;
			dialog.show();
		}
	}

	@Override
	public void updateAlertIndicatorStatus(boolean isShowing) {
		if (isShowing) {
			Notification notification = new Notification(android.R.drawable.stat_notify_error, notificationMessage, System.currentTimeMillis());
			final Activity mainActivityIfAny = mainApplication.getFragmentActivity();
			// Without a current activity there is nothing for the PendingIntent to relaunch, so no
			// notification is posted in that case.
			if (mainActivityIfAny != null) {
				// Tapping the notification relaunches the activity with the intent it was started
				// with.
				PendingIntent contentIntent = PendingIntent.getActivity(mainActivityIfAny, 0, mainActivityIfAny.getIntent(), 0);
				notification.setLatestEventInfo(mainActivityIfAny, notificationMessage, NOTIFICATION_MESSAGE, contentIntent);
				notificationManager.notify(NOTIFICATION_ID, notification);
			}
		} else {
			notificationManager.cancel(NOTIFICATION_ID);
		}
	}

	/**
	 * Dismisses a progress dialog left open; the fragment's dismiss swallows failures, so this is
	 * harmless if the fragment is already gone.
	 */
	public void onDestroy() {
		if (progressFragmentIfAny != null) {
			progressFragmentIfAny.dismiss();
			progressFragmentIfAny = null;
		}
	}

	/**
	 * Hide the keyboard.
	 */
	@Override
	public void hideKeyboardFromFrame(UaUiPlatformFrame frameIfAny) {
		// When there is no frame or it has no content view, the window token stays null; a frame
		// of a non-Android type makes the cast throw ClassCastException.
		InputMethodManager inputManager = (InputMethodManager)mainApplication.getSystemService(Context.INPUT_METHOD_SERVICE);
		AndroidUiPlatformFrame androidFrameIfAny = (AndroidUiPlatformFrame)frameIfAny;
		View contentViewIfAny = null;
		if (androidFrameIfAny != null) {
			contentViewIfAny = androidFrameIfAny.getContentViewIfAny();
		}
		IBinder applicationWindowToken = null;
		if (contentViewIfAny != null) {
			applicationWindowToken = contentViewIfAny.getApplicationWindowToken();
		}
		inputManager.hideSoftInputFromWindow(applicationWindowToken, 0);
	}

	@Override
	protected void showFrame(UaUiPlatformFrame frameIfAny) {
		AndroidUiPlatformFrame currentFrameIfAny = toAndroidUiPlatformFrame(frameIfAny);
		// The frame is registered with the application before its view becomes the content view.
		mainApplication.setCurrentFrameIfAny(currentFrameIfAny);
		setContentViewAndRequestFocus(currentFrameIfAny);
	}

	@Override
	protected void showFrameTransition(int animationTransitionType, UaUiPlatformFrame lastFrameIfAny, UaUiPlatformFrame frameIfAny, int maxContentWidth, int maxContentHeight) {
		AndroidUiPlatformFrame currentFrameIfAny = toAndroidUiPlatformFrame(frameIfAny);
		// The new frame counts as current right away, but its real view only becomes the content
		// view when the animation ends.
		mainApplication.setCurrentFrameIfAny(currentFrameIfAny);
		TransitionView transitionView = new TransitionView(animationTransitionType, toAndroidUiPlatformFrame(lastFrameIfAny), currentFrameIfAny, maxContentWidth, maxContentHeight);
		mainApplication.setContentView(transitionView);
	}

	/**
	 * Focusable in touch mode lets requestFocus succeed while the device is in touch mode; the
	 * window-focus dispatch tells the just-attached hierarchy that it has focus.
	 */
	private void setContentViewAndRequestFocus(AndroidUiPlatformFrame frame) {
		View contentView = frame.getContentViewIfAny();
		contentView.setFocusable(true);
		contentView.setFocusableInTouchMode(true);
		mainApplication.setContentView(contentView);
		contentView.dispatchWindowFocusChanged(true);
		contentView.requestFocus();
	}

	/**
	 * Null passes through unchanged; any frame that is not an AndroidUiPlatformFrame is rejected
	 * with IllegalArgumentException.
	 */
	private AndroidUiPlatformFrame toAndroidUiPlatformFrame(UaUiPlatformFrame frameIfAny) {
		AndroidUiPlatformFrame retVal;
		if (frameIfAny == null) {
			retVal = null;
		} else if (frameIfAny instanceof AndroidUiPlatformFrame) {
			retVal = (AndroidUiPlatformFrame)frameIfAny;
		} else {
			throw new IllegalArgumentException();
		}
		return retVal;
	}

	/**
	 * The progress dialog implementation for Android. 
	 */
	private final class UaProgressIndicatorFragment extends DialogFragment {

		/**
		 * Assigned in onCreateDialog; until then setMessage only stores the text.
		 */
		private ProgressDialog progressDialogIfAny;
		private String message;
		
		/**
		 * Tracks whether the dialog has already been dismissed.
		 */
		private boolean isDismissed = false;

		/**
		 * Not cancelable, so the back key or an outside touch cannot close it; only the controls
		 * or onDestroy dismiss it.
		 */
		UaProgressIndicatorFragment(String message) {
			this.message = message;
			setCancelable(false);
		}

		/**
		 * Storing the text first means a dialog created later by onCreateDialog still shows the
		 * latest message.
		 */
		public void setMessage(String message) {
			this.message = message;
			if (progressDialogIfAny != null) {
				progressDialogIfAny.setMessage(message);
			}
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			progressDialogIfAny = new ProgressDialogWithActions(getActivity());
			progressDialogIfAny.setMessage(message);
			return progressDialogIfAny;
		}
		
		/**
		 * Dismisses the dialog at most once, ignoring any failure.
		 */
		@Override
		public void dismiss() {
			// The flag is set even when super.dismiss threw, so later calls become no-ops.
			if (!isDismissed) {
				try {
					super.dismiss();
				} catch (Exception e) {
					// ignore
				}
			}
			isDismissed = true;
		}
	}
	
	private final class UaProgressIndicatorControlsImpl
		implements UaUiPlatform.UaProgressIndicatorControls {

		/**
		 * Tag used both to find a leftover fragment and to register the new one.
		 */
		private static final String PROGRESS_DIALOG = "progress_dialog";
		
		@Override
		public void setIsVisible(String messageIfVisible) {
			// A non-null message shows the dialog or updates its text; null hides it.
			if (messageIfVisible != null) {
				if (progressFragmentIfAny != null) {
					progressFragmentIfAny.setMessage(messageIfVisible);
				} else {
					FragmentManager fragmentManager = mainApplication.getFragmentActivity().getSupportFragmentManager();
					FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
					// Any fragment already under this tag is removed in the same transaction that
					// adds the new one, so two progress dialogs are not stacked.
					Fragment previousFragmentIfAny = fragmentManager.findFragmentByTag(PROGRESS_DIALOG);
					if (previousFragmentIfAny != null) {
						fragmentTransaction.remove(previousFragmentIfAny);
					}
					progressFragmentIfAny = new UaProgressIndicatorFragment(messageIfVisible);
					progressFragmentIfAny.show(fragmentTransaction, PROGRESS_DIALOG);
				}
			} else {
				if (progressFragmentIfAny != null) {
					progressFragmentIfAny.dismiss();
					progressFragmentIfAny = null;
				}
			}
		}
	}

	private final class ProgressDialogWithActions extends ProgressDialog {

		public ProgressDialogWithActions(Context context) {
			super(context);
		}

		@Override
		public boolean onPrepareOptionsMenu(Menu menu) {
			// Clearing first keeps actions from piling up, because the menu is prepared again
			// every time it opens; returning true lets it be shown.
			menu.clear();
			super.onPrepareOptionsMenu(menu);
			UaMenuActionList actionListIfAny = progressActionProvider.getActionListIfAny();
			if (actionListIfAny != null) {
				Action[] actions = actionListIfAny.getActions();
				mainApplication.getWlMainActivity().addMenuActions(menu, actions);
			}
			return true;
		}
	}

	private final class AnimateDrawable extends Drawable {

		private final Drawable target;
		private final Animation animation;
	    private final Transformation transformation;

	    public AnimateDrawable(Drawable target, Animation animation) {
	        this.target = target;
	        this.animation = animation;
	        this.transformation = new Transformation();
	    }
	    
	    @Override
		public void draw(Canvas canvas) {
	        // The canvas state is saved and restored so the animation matrix does not leak into
	        // later drawing.
	        int sc = canvas.save();
	        if (this.animation != null) {
		        // The transform is computed from the current animation clock, so each redraw
		        // advances the slide.
		        animation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), this.transformation);
		        canvas.concat(this.transformation.getMatrix());
	        }
	        this.target.draw(canvas);
	        canvas.restoreToCount(sc);
	    }

		@Override
		public int getOpacity() {
			throw new RuntimeException("getOpacity");
		}

		@Override
		public void setAlpha(int alpha) {
			throw new RuntimeException("setAlpha");
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
			throw new RuntimeException("setColorFilter");
		}
	};

	/**
	 * A view animation that animates between two views.
	 */
	private final class TransitionView extends View {

		/**
		 * Duration of each slide in milliseconds.
		 */
		private static final int ANIMATION_TRANSITION_MILLIS = 320;

		private final AnimateDrawable animateDrawable;

		public TransitionView(int transition, final AndroidUiPlatformFrame fromFrameIfAny, final AndroidUiPlatformFrame toFrame, int width, int height) {
			super(mainApplication.getFragmentActivity());
			Animation animation = null;
			View fromViewIfAny = fromFrameIfAny == null ? null : fromFrameIfAny.getContentViewIfAny();
			View toView = toFrame.getContentViewIfAny();
			Bitmap leftBitmapIfAny;
			Bitmap rightBitmapIfAny;
			// Transition types 2 and 4 slide the old view out to the left; all others slide the new view in from the left.
			if (transition == 2 || transition == 4) {
				leftBitmapIfAny = getBitmapIfAny(fromViewIfAny);
				setOffScreen(fromFrameIfAny);
				// The incoming view is laid out at the target size before it is snapshotted,
				// because the snapshot size comes from getWidth and getHeight.
				toView.layout(0, 0, width, height);
				rightBitmapIfAny = getBitmapIfAny(toView);
				// The combined drawable starts at x=0 and moves left by one width; with width 480,
				// the right bitmap at x=480 ends at x=0.
				animation = new TranslateAnimation(0, -width, 0, 0);
			} else {
				rightBitmapIfAny = getBitmapIfAny(fromViewIfAny);
				setOffScreen(fromFrameIfAny);
				toView.layout(0, 0, width, height);
				leftBitmapIfAny = getBitmapIfAny(toView);
				// The drawable starts one width to the left, so with width 480 the new view runs
				// from -480 to 0 while the old one slides from 480 off to the right.
				animation = new TranslateAnimation(-width, 0, 0, 0);
			}
			final TwoBitmapDrawable twoBitmapDrawable = new TwoBitmapDrawable(leftBitmapIfAny, rightBitmapIfAny, width);
			// Twice the width so that both snapshots fit side by side.
			twoBitmapDrawable.setBounds(0, 0, 2 * width, height);
			animation.setDuration(ANIMATION_TRANSITION_MILLIS);
			// With absolute pixel deltas, the result does not depend on the sizes passed here.
			animation.initialize(2 * width, height, width, height);
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				@Override
				public void onAnimationEnd(Animation animation) {
					// Swaps in the real view, then flags the drawable so that its next draw
					// recycles both bitmaps.
					setContentViewAndRequestFocus(toFrame);
					twoBitmapDrawable.setAnimationDone(true);
				}
			});
			this.animateDrawable = new AnimateDrawable(twoBitmapDrawable, animation);
			// Sets the start time to the current animation time, so the first onDraw already sees
			// it running.
			animation.startNow();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			animateDrawable.draw(canvas);
			// Keep redrawing while the animation runs.
			invalidate();
		}

		private Bitmap getBitmapIfAny(View viewIfAny) {
			Bitmap viewBitmap = null;
			if (viewIfAny != null) {
				// Translating by the scroll offset makes the snapshot show the content as it was
				// scrolled on screen.
				viewBitmap = Bitmap.createBitmap(viewIfAny.getWidth(), viewIfAny.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(viewBitmap);
				canvas.translate(0, -viewIfAny.getScrollY());
				viewIfAny.draw(canvas);
			}
			return viewBitmap;
		}

	}

	private final class TwoBitmapDrawable extends Drawable {

		private Bitmap leftBitmapIfAny;
		private Bitmap rightBitmapIfAny;
		private final int width;
		private boolean animationDone;

		private TwoBitmapDrawable(Bitmap leftBitmapIfAny, Bitmap rightBitmapIfAny, int width) {
			this.leftBitmapIfAny = leftBitmapIfAny;
			this.rightBitmapIfAny = rightBitmapIfAny;
			this.width = width;
		}

		@Override
		public void draw(Canvas canvas) {
			// Falls back to the given width when the left bitmap is missing, so the right bitmap
			// still lands at x=width.
			int w = width;
			if ((leftBitmapIfAny != null) && (!leftBitmapIfAny.isRecycled())) {
				w = leftBitmapIfAny.getWidth();
				canvas.drawBitmap(leftBitmapIfAny, 0, 0, null);
				// Bitmaps are recycled only after they are drawn once more with the animation
				// done; later draws skip them.
				if (animationDone) {
					leftBitmapIfAny.recycle();
					leftBitmapIfAny = null;
				}
			}
			if ((rightBitmapIfAny != null) && (!rightBitmapIfAny.isRecycled())) {
				canvas.drawBitmap(rightBitmapIfAny, w, 0, null);
				if (animationDone) {
					rightBitmapIfAny.recycle();
					rightBitmapIfAny = null;
				}
			}
			if (animationDone) {
				// A collection is requested after the snapshots are released.
				System.gc();
			}
		}

		@Override
		public int getOpacity() {
			throw new RuntimeException("getOpacity");
		}

		@Override
		public void setAlpha(int alpha) {
			throw new RuntimeException("setAlpha");
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
			throw new RuntimeException("setColorFilter");
		}

		/**
		 * Called from the animation listener when the slide ends.
		 */
		private void setAnimationDone(boolean animationDone) {
			this.animationDone = animationDone;
		}
		
	}
}
