package com.raltelin.up.ua.common.action;

import com.raltelin.up.ua.common.util.Log;

/**
 * Representation of a UP-specific UA instruction to perform some act.
 */
public abstract class AbstractUpUaAction implements Action {
	private final String label;
	private final String iconNameIfAny;
	private final int priorityIfAny;

	public AbstractUpUaAction(String label) {
		this(label, null, PRIORITY__NONE);
	}

	/**
	 * @param label The label to be used for the UI control representing this
	 *            action.
	 * @param iconNameIfAny The name of the icon for this action, if any.
	 * @param priorityIfAny The priority of this action, or PRIORITY__NONE.
	 */
	public AbstractUpUaAction(String label, String iconNameIfAny,
			int priorityIfAny) {
		// A null label is logged and replaced with "?", so getLabel never returns null.
		if (label == null) {
			Log.error("No label specified for action.");
			label = "?";
		}
		this.label = label;
		this.iconNameIfAny = iconNameIfAny;
		this.priorityIfAny = priorityIfAny;
	}

	public final String getLabel() {
		return label;
	}

	public final String getIconNameIfAny() {
		return iconNameIfAny;
	}

	/**
	 * Unlike the label and icon getters this is not final, so subclasses may report another
	 * priority.
	 */
	public int getPriorityIfAny() {
		return priorityIfAny;
	}

	public abstract void execute();

	public static final class ForRunnable extends AbstractUpUaAction {
		private final Runnable runnable;

		public ForRunnable(String labelIfAny, String iconNameIfAny,
				Runnable runnable) {
			super(labelIfAny, iconNameIfAny, PRIORITY__NONE);
			// Runs after the superclass constructor, so a null label is already logged before a
			// null runnable is rejected.
			if (runnable == null) {
				throw new IllegalArgumentException();
			}
			this.runnable = runnable;
		}

		public ForRunnable(Runnable runnable, String labelIfAny) {
			this(labelIfAny, null, runnable);
		}

		public void execute() {
			runnable.run();
		}
	}
}
