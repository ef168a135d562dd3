/*
 * Binds widget-independent action definitions (WithoutWidget) to an optional widget, giving a
 * concrete action whose execute and enablement both forward to the definition with that widget.
 * WithoutWidget keeps the label, priority and Action.Context and offers helpers: error alerts,
 * field-path params from a table selection, and creating bound actions singly, in bulk or in a
 * confirming form. AlwaysEnabledWithoutWidget fixes enablement to true.
 * WithoutWidgetRequiresConfirm wraps another definition, asks a yes/no question through the
 * context and runs the wrapped definition only on yes. The usual path is definition, then
 * createAction or createConfirmableAction(widget), then execute, then
 * executeOnWidgetAdapter(widget).
 */
package com.raltelin.up.ua.common.action;

import com.raltelin.up.ua.common.frame.Frame;
import com.raltelin.up.ua.common.interaction.data.FieldPathParams;
import com.raltelin.up.ua.common.util.Log;
import com.raltelin.up.ua.common.widget.parser.WidgetAdapter;
import com.raltelin.up.ua.common.widget.table.TableWidgetAdapter;

/**
 * An action that gets triggered by an interaction frame and possibly a widget.
 */
public final class IxnFrameUpUaAction extends AbstractUpUaAction
{
	/**
	 * Null when built with the icon constructor or when no widget was given; definitions then
	 * receive null.
	 */
	private final WidgetAdapter widgetIfAny;

	private final WithoutWidget actionModuloWidgetAdapter;

	public IxnFrameUpUaAction(
		final WithoutWidget actionModuloWidgetAdapter,
		final WidgetAdapter widgetIfAny)
	{
		// This constructor sets no icon; the priority comes from the definition, -1 unless it was
		// given one.
		super(actionModuloWidgetAdapter.getLabel(), null,
			actionModuloWidgetAdapter.getPriorityIfAny());

		this.actionModuloWidgetAdapter = actionModuloWidgetAdapter;
		this.widgetIfAny = widgetIfAny;
	}

	public IxnFrameUpUaAction(
			final WithoutWidget actionModuloWidgetAdapter,
			final String iconNameIfAny)
		{
			super(actionModuloWidgetAdapter.getLabel(), iconNameIfAny,
				actionModuloWidgetAdapter.getPriorityIfAny());

			this.actionModuloWidgetAdapter = actionModuloWidgetAdapter;
			widgetIfAny = null;
		}

	@Override public void execute()
	{
		// Enablement is not checked here; per the executeOnWidgetAdapter contract, callers should
		// consult computeIsEnabled first.
		actionModuloWidgetAdapter.executeOnWidgetAdapter(widgetIfAny);
	}

	public boolean computeIsEnabled()
	{
		return actionModuloWidgetAdapter.getIsEnabledFor(widgetIfAny);
	}

	/**
	 * An {@link WithoutWidget} implementation where the action is always enabled.
	 */
	public static abstract class AlwaysEnabledWithoutWidget extends WithoutWidget
 	{
 		public AlwaysEnabledWithoutWidget(final String label,
 			final Action.Context actionContext)
 		{
 			super(label, actionContext);
 		}

 		@Override public final boolean getIsEnabledFor(
 			final WidgetAdapter widget
 		)
 		{
 			// Ignores the widget, so it returns true even for null.
 			return true;
 		}

 		@Override public abstract void executeOnWidgetAdapter(
 			final WidgetAdapter widget
 		);
 	}

	/**
     * The abstract superclass of things that can generate {@link Action}s
     * relative to a {@link WidgetAdapter}.
     */
	public static abstract class WithoutWidget
	{
		/**
		 * Never null: a missing label is replaced by "?" in the constructor.
		 */
		private final String label;

		private final int priorityIfAny;

		private final Action.Context actionContext;

		public WithoutWidget(final String label,
			final Action.Context actionContext)
		{
			// A definition built this way has priority -1.
			this(label, actionContext, -1);
		}

		public WithoutWidget(String label,
			final Action.Context actionContext, final int priorityIfAny)
		{
			// The context is required because showError, getContext and the confirming wrapper
			// dereference it.
			if(actionContext==null) throw new IllegalArgumentException();

			// A missing label is logged but tolerated, so the action still shows in a menu as "?".
			if(label==null)
			{
				Log.error("No label specified for action.");
				label = "?";
			}

			this.label = label;
			this.priorityIfAny = priorityIfAny;
			this.actionContext = actionContext;
		}

		public final String getLabel()
		{
			return label;
		}

		public final int getPriorityIfAny()
     	{
     		return priorityIfAny;
     	}

		public final IxnFrameUpUaAction createAction(
			final WidgetAdapter widgetAdapterIfAny
		)
		{
			return new IxnFrameUpUaAction(this, widgetAdapterIfAny);
		}

		public final Action createConfirmableAction(
			final WidgetAdapter widgetAdapterIfAny
		)
		{
			// A definition that already requires confirmation is reused as is, so the user is
			// asked only once. The new wrapper uses the two-argument constructor, so its priority
			// is -1 whatever the wrapped definition's priority was.
			final WithoutWidget base = this instanceof WithoutWidgetRequiresConfirm
				? this : new WithoutWidgetRequiresConfirm(this);
			return base.createAction(widgetAdapterIfAny);
		}

		protected final Action.Context getContext()
		{ return actionContext; }

		protected final void showError(final String message)
 		{ actionContext.showAlert(message, 2); }

		protected final void showError(final String message,
  			final Action[] options)
		{
			// Both overloads pass the same level 2 to showAlert; this one also offers the given
			// actions as choices.
			actionContext.showAlert(message,
					2, options);
		}

		protected final FieldPathParams computeParamsFromTable(
				final Frame enclosingFrame,
				final TableWidgetAdapter enclosingTable
			)
			{
				// A negative index means no row is selected and gives NULL_PARAMS; otherwise, for
				// example, row 3 gives the frame's current params extended with row 3.
				final int rowInFvmIfAny = enclosingTable.getSelectedRowInFvmIfAny();
				return rowInFvmIfAny < 0 ? FieldPathParams.NULL_PARAMS :
					new FieldPathParams(
						enclosingFrame.getFpParams(),
						rowInFvmIfAny
					);
			}

		public static WithoutWidget[] cloneArray(
				final WithoutWidget[] olds
			)
			{
				// Copies the references only; the new array holds the same definition instances.
				final WithoutWidget[] news = new WithoutWidget[olds.length];
				System.arraycopy(olds, 0, news, 0, olds.length);
				return news;
			}

		/**
		 * Utility method to create actions from these {@link WithoutWidget}
		 * instances.
		 * @param actionsWithoutWidgets The actions without a reference to the widget
		 * @param widgetAdapter The {@link WidgetAdapter} to be associated with all
		 * the actions created.
		 * @return The created actions.
		 */
		public static IxnFrameUpUaAction[] createActions(
			final WithoutWidget[] actionsWithoutWidgets,
			final WidgetAdapter widgetAdapter)
		{
			// One action per definition, in the same order, all bound to the same widget; a null
			// element would throw NullPointerException.
			final IxnFrameUpUaAction[] actions = new IxnFrameUpUaAction[actionsWithoutWidgets.length];
			for(int i=0; i<actions.length; i++)
			{
				actions[i] = actionsWithoutWidgets[i].createAction(widgetAdapter);
			}
			return actions;
		}

		/**
		 * Tells whether this action should be enabled relative to the given widget.
		 * @param widgetIfAny
		 * @return <code>true</code> if it should be enabled; <code>false</code>
		 * otherwise.
		 */
		public abstract boolean getIsEnabledFor(WidgetAdapter widgetIfAny);

		/**
     	 * Executes this action relative to the given widget if any.
     	 * This should only get called when the action is enabled; otherwise behavior
     	 * is undefined.
     	 */
		public abstract void executeOnWidgetAdapter(WidgetAdapter widgetIfAny);
	}

	public static final class WithoutWidgetRequiresConfirm extends WithoutWidget
	{
		private final WithoutWidget wrappedActionToConfirm;

		public WithoutWidgetRequiresConfirm(final WithoutWidget wrappedActionToConfirm)
		{
			// Label and context come from the wrapped definition, so the prompt and alerts use its
			// label and context.
			super(wrappedActionToConfirm.getLabel(),
					wrappedActionToConfirm.getContext());
			this.wrappedActionToConfirm = wrappedActionToConfirm;
		}

		@Override public void executeOnWidgetAdapter(
			final WidgetAdapter widgetIfAny
		)
		{
			// Returns as soon as the question is asked; the wrapped definition runs later, from
			// the answer receiver. A label "Delete" gives the prompt: Are you sure you want to
			// proceed with "Delete"?
			getContext().askYesNoQuestion(
				new StringBuffer("Are you sure you want to proceed with \"")
					.append(getLabel())
					.append("\"?")
					.toString(),
				new ActionConfirmationAnswerReceiver(widgetIfAny));
		}

		@Override public final boolean getIsEnabledFor(
				final WidgetAdapter widget
		)
		{
			// Enablement is delegated, so the wrapper is enabled exactly when the wrapped
			// definition is.
			return wrappedActionToConfirm.getIsEnabledFor(widget);
		}

		private final class ActionConfirmationAnswerReceiver implements Action.ConfirmationContext.AnswerReceiver
		{
			/**
			 * Holds the widget from the time the question was asked, so a yes runs the wrapped
			 * definition on that same widget.
			 */
			private final WidgetAdapter widgetIfAny;

			public ActionConfirmationAnswerReceiver(final WidgetAdapter widgetIfAny)
			{
				this.widgetIfAny = widgetIfAny;
			}

			public void receiveAnswer(final boolean answerWasYes)
			{
				// A no answer does nothing.
				if(answerWasYes)
				{
					wrappedActionToConfirm.executeOnWidgetAdapter(widgetIfAny);
				}
			}
		}
	}
}
