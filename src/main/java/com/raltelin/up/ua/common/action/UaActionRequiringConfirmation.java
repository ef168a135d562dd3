/*
 * Wraps another Action so that executing it first asks a yes/no question through a
 * ConfirmationContext. The wrapped action runs only if the answer is yes. The label, icon and
 * priority are passed through unchanged, so menus sort and show the wrapper like the wrapped
 * action. The prompt is the custom one if given, or else one built from the label.
 */
package com.raltelin.up.ua.common.action;

public final class UaActionRequiringConfirmation implements Action
{
	private final ConfirmationContext actionContext;

	private final Action actionToBeConfirmed;

	private final String customPromptIfAny;

	public UaActionRequiringConfirmation(
		final Action actionToBeConfirmed,
		final ConfirmationContext actionContext)
	{
		this(actionToBeConfirmed, actionContext, null);
	}

	public UaActionRequiringConfirmation(
		final Action actionToBeConfirmed,
		final ConfirmationContext actionContext,
		final String customPromptIfAny)
	{
		if(actionToBeConfirmed==null || actionContext==null)
		{
			throw new IllegalArgumentException();
		}
		// Wrapping one confirmation in another is rejected, so a single execute never asks twice.
		if(actionToBeConfirmed instanceof UaActionRequiringConfirmation)
		{
			throw new IllegalArgumentException();
		}

		this.actionContext = actionContext;
		this.actionToBeConfirmed = actionToBeConfirmed;
		this.customPromptIfAny = customPromptIfAny;
	}

	public void execute()
	{
		// Returns right after asking; the wrapped action runs later in receiveAnswer. With no
		// custom prompt, a label "Submit" gives: Are you sure you want to proceed with "Submit"?
		actionContext.askYesNoQuestion(
			customPromptIfAny != null ? customPromptIfAny :
				new StringBuffer("Are you sure you want to proceed with \"")
					.append(getLabel())
					.append("\"?")
					.toString(),
			new ActionConfirmationAnswerReceiver());
	}

	public String getLabel()
	{
		return actionToBeConfirmed.getLabel();
	}

	public final String getIconNameIfAny()
	{
		return actionToBeConfirmed.getIconNameIfAny();
	}

	public int getPriorityIfAny()
	{
		return actionToBeConfirmed.getPriorityIfAny();
	}

	private final class ActionConfirmationAnswerReceiver implements ConfirmationContext.AnswerReceiver
	{
		private ActionConfirmationAnswerReceiver()
		{}

		public void receiveAnswer(final boolean answerWasYes)
		{
			if(answerWasYes)
			{
				// Only a yes answer runs the wrapped action; a no answer leaves it unexecuted.
				actionToBeConfirmed.execute();
			}
		}
	}
}
