package com.raltelin.up.ua.common.action;

import com.raltelin.up.ua.common.app.RowDetailsUiModel;
import com.raltelin.up.ua.common.interaction.Interaction;
import com.raltelin.up.ua.common.interaction.data.FieldPathParams;
import com.raltelin.up.ua.common.request.CallbackRequest;

/**
 * Interface describing an action to be performed as a result of interaction
 * processing.
 */
public interface Action {
	/**
	 * @return some label for this action...
	 */
	public String getLabel();

	/**
	 * @return the name of an icon corresponding to this action, if any.
	 */
	public String getIconNameIfAny();

	/**
	 * A value indicating that an action is of no particular relative priority.
	 */
	public static final int PRIORITY__NONE = -1;

	/**
	 * The priority of this action, or PRIORITY__NONE if no priority is
	 * specified.
	 */
	public int getPriorityIfAny();

	/**
	 * Process the action
	 */
	public void execute();

	/**
	 * Context in which the action might want to draw a confirmation
	 */
	public interface ConfirmationContext {
		/**
		 * Ask a yes/no question of the user.
		 * @param question The question.
		 * @param answerReceiver The object to receive the answer, if any.
		 */
		public void askYesNoQuestion(String question,
				AnswerReceiver answerReceiver);

		/**
		 * Callback interface used by users of ConfirmationContext
		 */
		public interface AnswerReceiver {
			public void receiveAnswer(boolean yesNo);
		}
	}

	/**
	 * A context of an action supplies the execution context in which action will run.
	 * @see Action#execute()
	 */
	public interface Context extends ErrorCallback, ConfirmationContext {
	}

	/**
	 * Object to be used to provide feedback about errors to the error callback.
	 */
	public interface ErrorCallback {
		/**
		 * Display an alert to the user.
		 * @param message The message.
		 * @param severity The severity of the alert.
		 * @param actionsIfAny management actions to augment whatever alert
		 *            actions already exist in the alert UI, if any. Might be
		 *            null.
		 */
		public void showAlert(String message, int severity, Action[] actionsIfAny);
		
		/**
		 * Display an alert to the user.
		 * @param message The message.
		 * @param severity The severity of the alert.
		 */
		public void showAlert(String message, int severity);
	}

	/**
	 * Context interface intended for use when an interaction context is
	 * available, providing operations useful for actions.
	 */
	public interface IxnContext {
		/**
		 * Show the frame described by the specified display spec.
		 */
		public void showFrame(FrameDisplaySpec frameDisplaySpec);

		/**
		 * Show a result of interaction as row details.
		 * @param rowDetails The {@link RowDetailsUiModel} to display
		 */
		public void showRowDetails(RowDetailsUiModel rowDetails);

		/**
		 * Callback to the interaction-handling system.
		 * @param cb The description of the callback to perform.
		 */
		public void submitCallback(CallbackRequest cb);

		/**
		 * @return the context for actions
		 */
		public Action.Context getActionContext();
		
		/**
		 * An interface for providing IxnContext object.
		 */
		public interface Provider {
			/**
			 * @return the current IxnContext
			 */
			public IxnContext get();
		}
	}

	/**
	 * Parameters necessary to be later able to display a frame.
	 */
	public final static class FrameDisplaySpec {
		/**
		 * All fields are set once; targetFrameTypeId, ixn and frameParams are never null, while
		 * targetUiNodeId and cookie may be.
		 */
		private final String targetFrameTypeId;
		private final String targetUiNodeId;
		private final Interaction ixn;
		private final FieldPathParams frameParams;
		private final boolean createNewFrame;
		private final Object cookie;

		/**
		 * @param targetFrameTypeId Must not be null.
		 * @param targetUiNodeIdIfAny Might be null.
		 * @param ixn Must not be null.
		 * @param frameParams Must not be null.
		 * @param createNewFrame Whether a new frame is always to be created.
		 * @param cookie Might be null.
		 */
		public FrameDisplaySpec(String targetFrameTypeId,
				String targetUiNodeIdIfAny, Interaction ixn,
				FieldPathParams frameParams, boolean createNewFrame,
				Object cookie) {
			// Only the three required references are validated; a null UI node id or cookie is
			// stored and later returned as given.
			if ((targetFrameTypeId == null) || (ixn == null)
					|| (frameParams == null)) {
				throw new IllegalArgumentException();
			}
			this.targetFrameTypeId = targetFrameTypeId;
			this.targetUiNodeId = targetUiNodeIdIfAny;
			this.ixn = ixn;
			this.frameParams = frameParams;
			this.createNewFrame = createNewFrame;
			this.cookie = cookie;
		}

		public String getTargetFrameTypeId() {
			return this.targetFrameTypeId;
		}

		/**
		 * Returns null when no target UI node id was supplied.
		 */
		public String getTargetUiNodeId() {
			return this.targetUiNodeId;
		}

		public Interaction getIxn() {
			return this.ixn;
		}

		public FieldPathParams getFrameParams() {
			return this.frameParams;
		}

		public boolean isCreateNewFrame() {
			return this.createNewFrame;
		}

		/**
		 * Returned exactly as passed in, possibly null; this class never reads it.
		 */
		public Object getCookie() {
			return this.cookie;
		}
	}

	/**
	 * Enumeration of possible error severity levels.
	 */
	public static final class ErrorCallbackConstants {
		/**
		 * Severity rises with the value, from 0 for information to 2 for errors; these are the int
		 * values passed to ErrorCallback.showAlert.
		 */
		public static final int SEVERITY__INFO = 0;
		public static final int SEVERITY__WARNING = 1;
		public static final int SEVERITY__ERROR = 2;
	}

	/**
	 * An action defined by a UA.
	 */
	public interface Executable {
		/**
		 * Runs the action.
		 * @return true iff the attempt to run the action was successful
		 */
		public boolean execute();
	}
	
	/**
	 * An interface for providing the enablement of an action.
	 */
	public interface EnablementProvider {
		/**
		 * Disableable keeps this provider rather than a fixed boolean, so enablement is asked for
		 * at the time it is needed.
		 */
		public boolean getIsActionEnabled();
	}
	
	/**
	 * A container for an {@link Action} and its {@link EnablementProvider}
	 */
	public final static class Disableable {
		private final Action action;
		private final EnablementProvider enablement;
		
		public Disableable(Action action, EnablementProvider enablement) {
			// Both parts are mandatory, so a Disableable never holds a null action or provider.
			if ((action == null) || (enablement == null)) {
				throw new IllegalArgumentException();
			}
			this.action = action;
			this.enablement = enablement;
		}
		
		public Action getAction() {
			return this.action;
		}
		
		public EnablementProvider getEnablement() {
			return this.enablement;
		}
	}

	/**
	 * An {@link Executable} together with an icon name and an icon name for
	 * its selected state.
	 */
	public static final class WithImage {
		private final Action.Executable executable;
		private final String iconName;
		private final String iconNameForSelection;

		public WithImage(Action.Executable executable,
				String iconName,
				String iconNameForSelection) {
			// Both icon names are required, so a WithImage always has an image for the normal and
			// the selected state.
			if ((executable == null) || (iconName == null)
					|| (iconNameForSelection == null)) {
				throw new IllegalArgumentException();
			}
			this.executable = executable;
			this.iconName = iconName;
			this.iconNameForSelection = iconNameForSelection;
		}

		public Action.Executable getExecutable() {
			return this.executable;
		}

		public String getIconName() {
			return this.iconName;
		}

		public String getIconNameForSelection() {
			return this.iconNameForSelection;
		}
	}
	
	/**
	 * Class which uses an {@link Action} as {@link Runnable}
	 */
	public final static class AsRunnable implements Runnable {
		private final Action action;
		
		/**
		 * Rejecting null here means run cannot fail on a missing action; exceptions thrown by
		 * Action.execute still reach the caller of run.
		 */
		public AsRunnable(Action action) {
			if (action == null) {
				throw new IllegalArgumentException();
			}
			this.action = action;
		}
		
		public void run() {
			this.action.execute();
		}
	}
}
