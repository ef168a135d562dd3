package com.raltelin.up.ua.common.app;

import com.raltelin.up.ua.common.action.Action;

/**
 * Represents the "model" of a ModalDialog that is driven by a Controller.
 */
public abstract class ModalDialogUiModel
{

    // Dialog button combinations.
    /**
     * Indicates the combination consisting of the "Yes" and "No" buttons.
     */
    public static final int YES_NO_COMBINATION = 1;

    /**
     * Indicates the combination consisting of the "Ok" and "Cancel" buttons.
     */
    public static final int OK_CANCEL_COMBINATION = 2;

    /**
     * Indicates the combination consisting of the "Yes", "No" and "Cancel" buttons.
     */
    public static final int YES_NO_CANCEL_COMBINATION = 3;

    /**
     * Indicates the combination consisting of just the "Ok" button.
     */
    public static final int OK_COMBINATION = 4;

    // Buttons.
    /**
     * Identifier for the "Ok" button.
     */
    public static final int OK_BUTTON = 1;

    /**
     * Identifier for the "Cancel" button.
     */
    public static final int CANCEL_BUTTON = 2;

    /**
     * Identifier for the "Yes" button.
     */
    public static final int YES_BUTTON = 3;

    /**
     * Identifier for the "No" button.
     */
    public static final int NO_BUTTON = 4;

    // Dialog icons.
    /** There is no icon for the dialog. */
    public static final int NO_ICON = 0;

    /** The dialog's icon shows "information". */
    public static final int INFORMATION_ICON = 1;

    /** The dialog's icon shows "warning". */
    public static final int WARNING_ICON = 2;

    /** The dialog's icon shows "error". */
    public static final int ERROR_ICON = 3;

    /** The dialog's icon shows "question". */
    public static final int QUESTION_ICON = 4;

    /**
     * Returns true if the specified button identifier represents a confirmation button.
     * <p/>
     * Confirmation buttons are those that are intended to positively confirm an action, such as the "Ok" and "Yes" buttons.
     */
    public static boolean isConfirmButton(final int button) {
        // Only OK and YES count. CANCEL, NO and any other value give false. Button ids reuse the
        // numbers of the combination and icon constants (OK_BUTTON and YES_NO_COMBINATION are both
        // 1), so pass only button ids.
        return (button == ModalDialogUiModel.YES_BUTTON) || (button == ModalDialogUiModel.OK_BUTTON);
    }

    /**
     * Handle for a dialog; its only operation is dispose.
     */
    public static interface Controls {

        void dispose();
    }

    /**
     * Receives the *_BUTTON id of the button that closed the dialog.
     */
    public static interface Listener {

        /**
         * Called when the user dismisses this modal dialog by clicking a button.
         * <p/>
         * The <code>type</code> argument will be one of the button constants defined above.
         */
        void dismissed(int type);
    }

    /**
     * Validators of this type are what ForTextInput and createForTextInput accept.
     */
    public static interface StringValidator extends InputValidator {

        /**
         * Wraps a validator and remembers the last input it accepted, so that value can be read
         * later.
         */
        static final class ValidInputHolder implements StringValidator {

            private final InputValidator inputValidator;

            private String lastValidInputIfAny;

            public ValidInputHolder(final InputValidator inputValidator) {
                // The wrapped validator is required, because validate calls it without a null
                // check.
                if (inputValidator == null) {
                    throw new IllegalArgumentException();
                }

                this.inputValidator = inputValidator;
            }

            public String validate(final String input) {
                final String errorMessage = this.inputValidator.validate(input);

                // Rejected input leaves the remembered value unchanged. Before any input is
                // accepted it is null.
                if (errorMessage == null) {
                    this.lastValidInputIfAny = input;
                }

                return errorMessage;
            }

            public String getLastValidInputIfAny() {
                return this.lastValidInputIfAny;
            }

        }

    }

    /**
     * Represents a text input modal dialog for the UA model
     */
    public final static class ForTextInput extends ModalDialogUiModel
    {

        private final String prompt;

        private final StringValidator validatorIfAny;
        private final Listener confirmationListener;
        private String lastValidInputIfAny;

        public ForTextInput(final String prompt, final StringValidator validatorIfAny, final Listener confirmationListener)
        {

            // All three are required. A null for any of them throws IllegalArgumentException.
            if( prompt == null || validatorIfAny == null || confirmationListener == null ) {
                throw new IllegalArgumentException();
            }

            this.prompt = prompt;
            this.validatorIfAny = validatorIfAny;
            this.confirmationListener = confirmationListener;
        }

        @Override
        public final String getPrompt()
        {

            return this.prompt;
        }

        /**
         * Validates the specified text input from the user.
         *
         * @return null if the specified string input was valid, otherwise the problem with the input.
         */
        public String validate(final String input)
        {

            // A null result means the input was accepted.
            final String out = validatorIfAny == null ? null : validatorIfAny.validate(input);

            // If the input is invalid, keep the last valid input.
            if (out == null)
            {
                this.lastValidInputIfAny = input;
            }
            return out;
        }

        @Override
        public final void dismissed(final int buttonClicked)
        {
            // Passes the clicked button's id straight to the listener.
            confirmationListener.dismissed(buttonClicked);
        }

        public String getLastValidInput()
        {
            return this.lastValidInputIfAny;
        }
    }

    /**
     * Single OK button with no extra actions. The listener is required by ForMessage, despite the
     * parameter name.
     */
    public static ForMessage createMessageDialog(final String prompt, final int iconId, final Listener listenerIfAny) {
        return new ForMessage(ModalDialogUiModel.OK_COMBINATION, prompt, iconId, listenerIfAny, null);
    }

    public static ForMessage createMessageDialog(final String prompt, final int iconId, final Listener listenerIfAny, final Action[] actions) {
        return new ForMessage(ModalDialogUiModel.OK_COMBINATION, prompt, iconId, listenerIfAny, actions);
    }

    /**
     * Yes/No buttons with the question icon. A null listener throws in ForMessage.
     */
    public static ForMessage createConfirmationDialog(final String question, final Listener dismissListener) {
        return new ForMessage(ModalDialogUiModel.YES_NO_COMBINATION, question, ModalDialogUiModel.QUESTION_ICON, dismissListener, null);
    }

    public static ForTextInput createForTextInput(final String prompt, final StringValidator inputValidator, final Listener listener) {
        return new ForTextInput(prompt, inputValidator, listener);
    }

    /**
     * Represents a simple message modal dialog for the UA model
     */
    public final static class ForMessage extends ModalDialogUiModel
    {

        private final String prompt;
        private final Listener listener;

        /**
         * One of the button combinations.
         */
        private final int combination;

        /**
         * The id of the modal dialog's icon.
         */
        private final int iconId;

        private final Action[] actions;

        /**
         * Constructor.
         *
         * @param combination   The combination of buttons.
         * @param prompt        The prompt string to display to the user (required) .
         * @param iconId        The identifier of the icon to use.
         * @param listenerIfAny The listener to notify about the completion of the dialog (required).
         * @param actions       The actions of the dialog, may be null.
         */
        public ForMessage(final int combination, final String prompt, final int iconId,
                            final Listener listenerIfAny, final Action[] actions) {
            // Prompt and listener are required. Combination, icon id and actions are not checked,
            // and actions may be null.
            if (prompt == null || listenerIfAny == null) {
                throw new IllegalArgumentException();
            }

            this.combination = combination;
            this.prompt = prompt;
            this.iconId = iconId;
            this.listener = listenerIfAny;
            this.actions = actions;
        }

        public boolean hasIcon() {
            // Only NO_ICON (0) means no icon. Any other id, even an undefined one, counts as
            // having an icon.
            return this.iconId != ModalDialogUiModel.NO_ICON;
        }

        @Override
        public final void dismissed(final int buttonClicked) {
            if (listener != null) {
                listener.dismissed(buttonClicked);
            }
        }

        public int getButtonCombination() {
            return combination;
        }

        public int getIconId() {
            return iconId;
        }

        public final String getPrompt() {
            return prompt;
        }

        public final Action[] getActions() {
            // Returns the array as passed in, which may be null. It is not copied.
            return actions;
        }
    }

	/**
	 * Called with one of the *_BUTTON ids.
	 */
	public abstract void dismissed(int buttonClicked);

	public abstract String getPrompt();

}
