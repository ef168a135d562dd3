/*
 * Builds, validates and submits callback requests for a user action on an interaction frame, or
 * invokes a task when a task id is set. The static factories fix the flag combinations for common
 * cases, and executeOnWidgetAdapter drives a run: it finds the widget's interaction, checks
 * regex-constrained text inputs named by the data source paths, extracts their values from the
 * interaction's field value map, optionally gathers postback fields with a widget visitor, and
 * hands the finished request to the interaction context. AvailabilityCondition decides whether the
 * action is enabled by looking up one field and either testing it for presence or comparing it
 * with a literal using string, integer or decimal rules.
 */
package com.raltelin.up.ua.common.action;

import com.raltelin.up.ua.common.frame.Frame;
import com.raltelin.up.ua.common.interaction.Interaction;
import com.raltelin.up.ua.common.interaction.UaIxn;
import com.raltelin.up.ua.common.interaction.data.FieldPathParams;
import com.raltelin.up.ua.common.interaction.data.FieldValueKey;
import com.raltelin.up.ua.common.interaction.data.FieldValueMap;
import com.raltelin.up.ua.common.interaction.data.IxData;
import com.raltelin.up.ua.common.platform.Platform;
import com.raltelin.up.ua.common.request.CallbackRequest;
import com.raltelin.up.ua.common.request.RequestImpl;
import com.raltelin.up.ua.common.util.Log;
import com.raltelin.up.ua.common.util.ObjectUtil;
import com.raltelin.up.ua.common.widget.parser.FrameWidgetAdapter;
import com.raltelin.up.ua.common.widget.parser.SimpleWidgetAdapter;
import com.raltelin.up.ua.common.widget.parser.TextInputWidgetAdapter;
import com.raltelin.up.ua.common.widget.parser.WidgetAdapter;
import com.raltelin.up.ua.common.widget.parser.param.UaInteractiveFieldSpec;
import com.raltelin.up.ua.common.widget.table.TableWidgetAdapter;
import com.raltelin.up.ua.common.widget.visitor.AbstractUniformWidgetVisitor;
import com.raltelin.util.j2me.J2meArrayUtils;
import com.raltelin.util.j2me.J2meTextUtils;
import com.raltelin.util.j2me.collections.WlArrayList;
import com.raltelin.util.xs.re.InvalidXsRegexException;
import com.raltelin.util.xs.re.XsRegex;

/**
 * Every field is final and set once in the constructor, so executing the action never changes its
 * configuration and repeated executions build requests from the same settings.
 */
public final class CallbackAction           extends     IxnFrameUpUaAction.WithoutWidget
{
    // - - - - -
    private final Action.IxnContext ixnContext;
    /**
     * Copied into each request and exposed through getHandlesIxn.
     */
    private final boolean handlesInteraction;
    private final boolean synchronous;
    /**
     * Field paths whose values become the callback arguments; null means no validation of inputs
     * and no argument collection, so the request carries null data.
     */
    private final int[] dataSourcePathsIfAny;
    /**
     * Sent as is in the request; the postback and dismiss factories use fixed strings such as
     * "type=PostBack ".
     */
    private final String payload;
    /**
     * A non-null value makes isTaskInvocation true and is passed to the request as the task to
     * run.
     */
    private final String idOfTaskToInvoke;
    private final boolean yieldsIxImmediately ;
    private final boolean updatesOriginIxImmediately ;
    private final boolean includesPostback;
    /**
     * Null means the action counts as enabled for every widget.
     */
    private final AvailabilityCondition availabilityConditionIfAny;
    // - - - - -
    
    //
    //           Instance vars
    // //////////////////////////////////////////


    /**
     *  @param payload May be null if such data is not required.
     *  @param idOfTaskToInvoke Null for normal callback.
     */
    public CallbackAction(
                String idOfTaskToInvoke, boolean handlesInteraction,
                boolean synchronous,
                int[] dataSourcePathIdsIfAny, String payload,
                String label, boolean yieldsIxImmediately,
                boolean updatesOriginIxImmediately,
                Action.IxnContext ixnActionContext,
                boolean isRelatedTaskAction,
                boolean includesPostback,
                int priorityIfAny,
                AvailabilityCondition availabilityConditionIfAny
            ) {
        // The parent gets the plain action context taken from the interaction context, while the
        // interaction context itself is kept for submitting callbacks.
        super(label, ixnActionContext.getActionContext(), priorityIfAny);
        ixnContext = ixnActionContext;
        this.handlesInteraction = handlesInteraction;
        this.synchronous = synchronous;
        
        // Process data source fields:
        this.dataSourcePathsIfAny = dataSourcePathIdsIfAny;
        this.payload = payload;
        this.idOfTaskToInvoke = idOfTaskToInvoke;
        this.yieldsIxImmediately = yieldsIxImmediately;
        this.updatesOriginIxImmediately = updatesOriginIxImmediately;
        this.includesPostback = includesPostback;
        this.availabilityConditionIfAny = availabilityConditionIfAny;
        return;
    }


    //
    //           Static factories
    // //////////////////////////////////////////


    /**
     *  Factory to create an action which just sends a postback request.
     */
    public static CallbackAction createPostbackOnlyAction(
                    Action.IxnContext actionContext) {
        // Postback-only setup: no task, no data source, synchronous, not handling the interaction,
        // updating the origin interaction immediately, with postback fields included, priority -1
        // and no availability condition.
        final String TASK_ID_0 = null;
        final int[] DATA_SOURCE_PATHS_IF_ANY_0 = null; // Data source (if any)
        final boolean YIELDS_IX_IMMEDIATELY_0 = false;
        final boolean UPDATES_ORIGIN_IX_IMMEDIATELY_0 = true;
        final String LABEL_0 = "";

        final boolean IS_RELATED_TASK_ACTION_IGNORED = false;
        // Arguments follow the constructor's order: task id, handles interaction, synchronous,
        // paths, payload, label, yields, updates origin, context, related-task flag, includes
        // postback, priority, condition.
        CallbackAction callbackAction = new CallbackAction(
            TASK_ID_0, false, true, DATA_SOURCE_PATHS_IF_ANY_0, 
            "type=PostBack ", LABEL_0,
            YIELDS_IX_IMMEDIATELY_0, UPDATES_ORIGIN_IX_IMMEDIATELY_0, 
            actionContext, 
            IS_RELATED_TASK_ACTION_IGNORED, true, -1, null
        );
        return callbackAction;
    }


    /**
     *  A menu action to invoke a main menu task.
     */
    public static CallbackAction createForMainMenuAction(
                                        String taskId, 
                                        String label, 
                                        Action.IxnContext actionContext) {
        // Main menu setup: the task id makes this a task invocation with no payload and no data
        // source, and the request yields an interaction immediately instead of updating the
        // origin.
        final int[] DATA_SOURCE_PATHS_IF_ANY_0 = null; // Data source (if any)
        final boolean YIELDS_IX_IMMEDIATELY_0 = true;
        final boolean UPDATES_ORIGIN_IX_IMMEDIATELY_0 = false;
        final String PAYLOAD_0 = null;
        final boolean HANDLES_IX_0 = false;

        final boolean IS_RELATED_TASK_ACTION_IGNORED = false;
        final boolean SYNCHRONOUS = true; // since this is a task action
        final boolean STD_ACTION_INCLUDES_NO_POSTBACK = false;
        CallbackAction callbackAction = new CallbackAction(
            taskId, HANDLES_IX_0, SYNCHRONOUS, DATA_SOURCE_PATHS_IF_ANY_0, 
            PAYLOAD_0, label,
            YIELDS_IX_IMMEDIATELY_0, UPDATES_ORIGIN_IX_IMMEDIATELY_0, 
            actionContext, 
            IS_RELATED_TASK_ACTION_IGNORED, STD_ACTION_INCLUDES_NO_POSTBACK, 
            -1, null
        );
        return callbackAction;
    }


    /**
     *  A simple callback action which is of a fixed payload type.
     */
    public static CallbackAction createPayloadOnlyAction(
                String payload,
                String label, 
                Action.IxnContext action_ixnContext,
                boolean synchronous) {
        // Payload-only setup: handles the interaction, sends no data and no postback fields, and
        // lets the caller choose whether the request is synchronous.
        final int[] DATA_SOURCE_PATHS_IF_ANY_0 = null; // Data source (if any)
        final boolean YIELDS_IX_IMMEDIATELY_0 = false;
        final boolean UPDATES_ORIGIN_IX_IMMEDIATELY_0 = false;
        final boolean HANDLES_IX = true;

        final boolean IS_RELATED_TASK_ACTION = true;
        final boolean STD_ACTION_INCLUDES_NO_POSTBACK = false;
        CallbackAction callbackAction = new CallbackAction(
            null, HANDLES_IX, synchronous, DATA_SOURCE_PATHS_IF_ANY_0, 
            payload, label, YIELDS_IX_IMMEDIATELY_0,
            UPDATES_ORIGIN_IX_IMMEDIATELY_0, 
            action_ixnContext, IS_RELATED_TASK_ACTION,
            STD_ACTION_INCLUDES_NO_POSTBACK, -1, null);
        return callbackAction;
    }


    /**
     *  Create a dismiss action to dismiss the current interaction.
     */
    public static CallbackAction createDismissIxnAction(
                Action.IxnContext action_ixnContext, boolean synchronous) {
        // Same as a payload-only action with the fixed payload "type=Dismiss " and the label
        // "Dismiss".
        final String LABEL = "Dismiss";
        return createPayloadOnlyAction("type=Dismiss ", LABEL, action_ixnContext, synchronous);
    }


    //
    //           Constructors and per-instance creation
    // //////////////////////////////////////////


    /**
     *  Does NOT include post-back info
     */
    public RequestImpl createCallbackRequest(Interaction ix, FieldValueMap actionArgs) {
        // Passing null postback fields means the built request carries no postback information.
        return createCallbackRequest(ix, actionArgs, null);
    }


    public boolean getHandlesIxn() {
        return handlesInteraction;
    }


    /**
     *  Whether this action invokes a task rather than being a normal callback.
     */
    public boolean isTaskInvocation() {
        // A null task id means a plain callback.
        return idOfTaskToInvoke != null;
    }
    

    public String toString()
    {
        return getLabel();
    }


    public boolean getIsEnabledFor(WidgetAdapter widget) {
        // With a condition present, enablement depends on the widget's field data at the moment of
        // the call.
        return (availabilityConditionIfAny == null) ? true
                : availabilityConditionIfAny.getIsEnabledFor(this, widget);
    }


    // - - - - -


    public void executeOnWidgetAdapter(WidgetAdapter widgetIfAny) 
    {
        // The interaction comes from the widget's associated frame and is null when the widget is
        // null or has no frame, which changes which steps run below.
        Log.debug("Executing callback.");
        StringBuffer detailErrorMessages;
        FieldValueMap collectedData = null;
        UaIxn ix = getCurrentInteraction(widgetIfAny);
        CallbackRequest.UaPostBackField[] postBackFields = null;
        // Interaction could be null.
        
        if (ix != null)
        {
            // Validation runs only when both an interaction and a widget exist; the short messages
            // and the pattern-level details go into separate buffers.
            String errorsIfAny = null;
            detailErrorMessages = new StringBuffer();
            if (widgetIfAny != null)
            {
                errorsIfAny = validateActionArgs(widgetIfAny.getEnclosingFrame(), detailErrorMessages);
            }
            if (errorsIfAny != null)
            {
                // Nothing is submitted on a validation failure; the error offers a Details action
                // whose text names each failing field and its regex.
                StringBuffer buffer = new StringBuffer("Correct the following:\n");
                buffer.append(errorsIfAny);
                // We'll customize the UI to show the details:
                showError(buffer.toString(), new Action[]{new DetailsAction(detailErrorMessages.toString())});
                return;
            }
        }
        
        // Argument collection happens only when data source paths were configured.
        if (dataSourcePathsIfAny != null)
        {
            IxData ixData = (ix == null) ? null : ix.getIxData();
            if (ixData == null)
            {
                Log.warn("Ixn data is null.");
            }
            // A missing data map is logged rather than failing, so collectedData stays null and
            // the request is still sent without arguments.
            FieldValueMap original = (ixData == null) ? null : ixData.getFieldValueMap();
            FieldPathParams fieldPathParams = computeFieldPathParams(widgetIfAny);
            if (original != null)
            {
                // The widget's field path parameters, for example its table position, pick which
                // instance of each path is extracted.
                collectedData = original.extract(dataSourcePathsIfAny, fieldPathParams);
            }
            else
            {
                Log.warn(new StringBuffer("Original field value map missing when executing action.  Interaction is ").append((ix == null) ? "null." : "not null.").toString());
            }
        }
        else
        {
            Log.debug("No callback arguments to collect.");
        }

        // Submission is skipped only when a widget is given but has no interaction; with no widget
        // at all the request is sent with a null interaction id.
        if (ix != null || widgetIfAny == null) {
            // Postback needs a widget: the visitor walks every widget of the enclosing frame, and
            // its constructor throws IllegalArgumentException if the widget's field value map is
            // null.
            if (includesPostback && widgetIfAny != null) {
                CreatePostbackWidgetVisitor visitor = new CreatePostbackWidgetVisitor(
                        widgetIfAny.getIxData().getFieldValueMap());
                widgetIfAny.getEnclosingFrame().accept(visitor);
                String errors = visitor.getErrorsIfAny();
                // Any postback validation error aborts the whole submission, so a partial set of
                // postback fields is never sent.
                if (errors != null) {
                    showError("Correct the following:\n" + errors);
                    return;
                } else {
                    postBackFields = visitor.getPostBackFields();
                }
            }
            // The request is built only after validation and collection have succeeded.
            ixnContext.submitCallback(createCallbackRequest(ix, collectedData, postBackFields));
        }
        return;
    }


    /**
     * Creates the callback request.
     * @param postBackFieldsIfAny Postback fields, or null for no postback
     *             info.
     */
    private final CallbackRequest createCallbackRequest(
                            UaIxn interactionIfAny,
                            FieldValueMap dataIfAny, 
                            CallbackRequest.UaPostBackField[] postBackFieldsIfAny
                            ) {
        // Interaction and invocation ids come from the interaction if present, and the device's
        // GPS location, if any, is read at the moment the request is built.
        CallbackRequest request = new CallbackRequest(
            synchronous, payload, handlesInteraction,
            yieldsIxImmediately, updatesOriginIxImmediately, 
            (interactionIfAny != null) ? interactionIfAny.getId() : null,
            UaIxn.Util.getInvocationIdIfAny(interactionIfAny),
            idOfTaskToInvoke,
            dataIfAny, Platform.getInstance().getDevice()
                .getGpsLocationIfAny(),
            postBackFieldsIfAny);
        return request;
    }


    /**
     *  If the action is invoked from the data source widget,
     *  that widget may have a relative position.
     */
    private final FieldPathParams computeFieldPathParams(WidgetAdapter widgetIfAny) {
        // A null widget yields NULL_PARAMS, so extraction and lookups use the plain field paths.
        FieldPathParams fieldPathParams = FieldPathParams.NULL_PARAMS;
        if (widgetIfAny instanceof TableWidgetAdapter)
        {
            Frame frame = widgetIfAny.getAssociatedIxFrameIfAny();
            // Table widgets derive their parameters from the table and its frame instead of asking
            // the widget itself.
            fieldPathParams = computeParamsFromTable(frame, (TableWidgetAdapter)widgetIfAny);
        }
        else if (widgetIfAny != null)
        {
            fieldPathParams = widgetIfAny.getFieldPathParams();
        }
        return fieldPathParams;
    }


    /**
     *  @return Interaction of the frame associated with the widget, if any.
     */
    private UaIxn getCurrentInteraction(WidgetAdapter widget) {
        // Returns null when the widget is null or has no associated frame.
        UaIxn ixn = null;
        if (widget != null) {
            Frame ixnFrame = widget.getAssociatedIxFrameIfAny();
            if (ixnFrame != null) {
                ixn = ixnFrame.getInteraction();
            }
        }
        return ixn;
    }


    /**
     *  @param enclosingFrame Frame holding the data source widgets.
     *  @return The validation errors, or null if there are none.
     */
    private String validateActionArgs(FrameWidgetAdapter enclosingFrame, StringBuffer detailErrors) {
        // Checks every data source path rather than stopping at the first failure, so the user
        // sees all problems at once; a path with no widget or a non-text widget passes.
        String errorMessages = null;
        if (dataSourcePathsIfAny != null) {
            StringBuffer errors = new StringBuffer();
            // Example: paths {4, 9} with both text fields failing give two lines in errors,
            // separated by a newline, and two matching lines in detailErrors.
            for (int i = 0 ; i < dataSourcePathsIfAny.length; i++) {
                int fieldPath = dataSourcePathsIfAny[i];
                WidgetAdapter dataWidget = enclosingFrame.getWidgetForFieldPath(fieldPath);
                validateWidgetAndAppendErrorIfAny(dataWidget, errors, detailErrors);
            }
            if (errors.length() > 0) {
                errorMessages = errors.toString();
            }
        }
        return errorMessages;
    }


    private boolean validateWidgetAndAppendErrorIfAny(WidgetAdapter dataWidget,
                StringBuffer errors, StringBuffer detailErrors) {
        boolean isValid = true;
        // Only text inputs with a validation regex are checked; every other widget, including
        // null, counts as valid.
        if (dataWidget instanceof TextInputWidgetAdapter) {
            // Check for simple regex match:
            TextInputWidgetAdapter textWidget = (TextInputWidgetAdapter)dataWidget;
            // Null data is treated as an empty string so the empty-input message can be chosen by
            // length.
            String data = ObjectUtil.emptyForNull(textWidget.getData());
            String fieldName = textWidget.getLabel();
            if (ObjectUtil.isNullOrEmpty(fieldName)) {
                fieldName = "The text field";
            }
            String regex = textWidget.getValidationRegexIfAny();
            if (regex != null) {
                String error = null;
                try {
                    // A non-null result from matchString is taken as a mismatch; its text is not
                    // shown to the user.
                    error = XsRegex
                            .matchString(data, regex);
                } catch (InvalidXsRegexException ex) {
                    // An unsupported regex is logged and the input is accepted, because error
                    // stays null.
                    Log.warn("Unsupported regex: " + ex.getReason());
                }
                if (error != null) {
                    isValid = false;
                    // Separators are added only between entries, so neither buffer starts with a
                    // newline.
                    if (errors.length() != 0) {
                        errors.append("\n");
                    }
                    if (detailErrors.length() != 0) {
                        detailErrors.append("\n");
                    }
                    // Example: an empty field labelled "Zip" gives "The input, Zip, cannot be
                    // empty." and a non-empty one gives "The input, Zip, is not valid."
                    errors.append("The input, ").append(fieldName).append(
                            (data.length() == 0) ? ", cannot be empty."
                                    : ", is not valid.");
                    detailErrors.append('"').append(fieldName).append('"')
                            .append(" must match a specific pattern (").append(
                                    regex).append(").");
                }
            }
        }
        // The postback visitor uses this result to leave failing widgets out of the postback
        // fields.
        return isValid;
    }

    /**
     * Extra button on the validation error whose execution shows the regex-level detail text
     * through the enclosing action's showError.
     */
    private final class DetailsAction       extends AbstractUpUaAction
    {
        private final String detailMessage;
        
        public DetailsAction(String detailMessage) {
            super("Details");
            this.detailMessage = detailMessage;
        }
        
        public void execute() {
            CallbackAction.this.showError(detailMessage);
            return;
        }
    }


    /**
     * Visitor that collects postback fields from a frame's widgets while validating them,
     * gathering errors instead of stopping at the first one.
     */
    private final class CreatePostbackWidgetVisitor
                                extends AbstractUniformWidgetVisitor {
        /**
         * The interaction data used to look up each widget's field id.
         */
        private final FieldValueMap fieldValueMap;
        private final WlArrayList postBackFieldList = new WlArrayList(3);
        private final StringBuffer errorMessages = new StringBuffer();
        private final StringBuffer detailErrorMessages = new StringBuffer();
        
        public CreatePostbackWidgetVisitor(FieldValueMap fieldValueMap) {
            if (fieldValueMap == null) {
                throw new IllegalArgumentException();
            }
            this.fieldValueMap = fieldValueMap;
        }

        public String getErrorsIfAny() {
            return (errorMessages.length() == 0) ? null : errorMessages.toString();
        }


        protected boolean performOperation(WidgetAdapter widgetAdapter) {
            if (widgetAdapter instanceof SimpleWidgetAdapter) {
                SimpleWidgetAdapter widget = (SimpleWidgetAdapter) widgetAdapter;
                UaInteractiveFieldSpec iactiveField = widget
                        .getInteractiveFieldSpecIfAny();
                int updateSeqNumForIactiveFieldIfAny = widget
                        .getUpdateSeqNumForInteractiveFieldIfAny();
                // A simple widget is posted back only if it has an interactive field spec, an
                // update sequence number of 0 or more, and passes regex validation; a failing
                // widget adds its message to errorMessages.
                if (iactiveField != null
                        && updateSeqNumForIactiveFieldIfAny > -1 && 
                        CallbackAction.this.validateWidgetAndAppendErrorIfAny(widget, errorMessages, 
                                detailErrorMessages)) {
                    // The field id is read at the spec's field id path, using the widget's own
                    // path parameters so a repeated field resolves to its own instance.
                    final FieldValueKey lookupKey = new FieldValueKey(
                            iactiveField.getFieldIdFieldPath(),
                            widget.getFieldPathParams());
                    String fieldId = (String) fieldValueMap.lookup(lookupKey);
                    String fieldValue = widget.getData();
                    // Each entry pairs the looked-up id with the widget's path, current data,
                    // postback mechanism id and update sequence number.
                    postBackFieldList.add(new CallbackRequest.UaPostBackField( 
                            fieldId, widget.getFieldPath(), fieldValue,
                            iactiveField.getPostBackMechanismId(), 
                            updateSeqNumForIactiveFieldIfAny));
                }
            }
            return false;
        }

        public CallbackRequest.UaPostBackField[] getPostBackFields() {
            // The array is sized to the collected count, so an empty result is a zero-length
            // array, not null.
            CallbackRequest.UaPostBackField[] fields = 
                new CallbackRequest.UaPostBackField[postBackFieldList.getSize()];
            postBackFieldList.toArray(fields);
            return fields;
        }
    }


    /**
     * Parsed either from a plain field path, enabling when that field has a value, or from "#path
     * op value", comparing the field with a literal; for example "#12 >= 5" reads path 12,
     * operator ">=" and value "5".
     */
    public static final class AvailabilityCondition {
        private static final String COMPLEX_INDICATOR = "#";
        private static final String OPCODE__EQ = "==";
        private static final String OPCODE__GT = ">";
        private static final String OPCODE__GTE = ">=";
        private static final String OPCODE__LT = "<";
        private static final String OPCODE__LTE = "<=";
        private static final String OPCODE__NOT_EQ = "!=";
        private static final char SEPARATOR__COMPLEX_PARTS = ' ';
        private final int locationFieldPath;
        private final String compOperationIfAny;
        private final String compValueIfAny;
        private final Comparison[] comparisons;

        public AvailabilityCondition(
                                    int locationFieldPath,
                                    String compOperationIfAny,
                                    String compValueIfAny) {
            // The operator and value must both be present or both absent; otherwise
            // IllegalArgumentException is thrown.
            if ((compValueIfAny == null) != (compOperationIfAny == null)) {
                throw new IllegalArgumentException();
            }
            this.locationFieldPath = locationFieldPath;
            this.compOperationIfAny = compOperationIfAny;
            this.compValueIfAny = compValueIfAny;
            // All three comparisons are built even for a plain condition, but they are consulted
            // only when both operator and value are present.
            this.comparisons = new Comparison[] {
                    new StringComparison(compOperationIfAny, compValueIfAny),
                    new IntComparison(compOperationIfAny, compValueIfAny),
                    new DoubleComparison(compOperationIfAny, compValueIfAny)
            };
        }

        /**
         * Tries the comparisons in string, integer, decimal order and enables on the first valid
         * one that matches; for "#7 > 3" and field "4.5", the string form rejects ">", the integer
         * form fails to parse "4.5", and the decimal form yields 4.5 > 3, so the action is
         * enabled.
         */
        public boolean getIsEnabledFor(CallbackAction action,
                WidgetAdapter widgetIfAny) {
            boolean enabled = true;
            if (widgetIfAny != null) {
                Object fieldObject = getFieldObjectIfAny(action, widgetIfAny);
                if (getIsComplex()) {
                    // A missing field value compares as the empty string.
                    final String strValueOfField = (fieldObject == null) ? ""
                            : fieldObject.toString();
                    boolean hadValidComparison = false;
                    for (int i = 0; i < comparisons.length; i++) {
                        Comparison comparison = comparisons[i];
                        if (comparison.getIsValid()) {
                            hadValidComparison = true;
                            if (comparison.evaluateIfValid(strValueOfField)) {
                                return enabled;
                            }
                        }
                    }
                    // If no comparison recognised the operator and value, the action stays enabled
                    // and a warning is logged; if some did and none matched, it is disabled, for
                    // example "#7 == 5" with field "5.0".
                    if (!hadValidComparison) {
                        Log.warn(new StringBuffer(
                                "Failed to recognize comparison type in condition (\"")
                                .append(toString()).append("\").").toString());
                    } else
                        enabled = false;
                } else {
                    // e.g a mandatory select
                    enabled = (fieldObject != null);
                }
            }
            return enabled;
        }

        public String toString() {
            // Always written in the "#path op value" form; for a plain condition the missing parts
            // print as "null".
            StringBuffer sb = new StringBuffer(COMPLEX_INDICATOR);
            sb.append(locationFieldPath);
            sb.append(SEPARATOR__COMPLEX_PARTS);
            sb.append(compOperationIfAny);
            sb.append(SEPARATOR__COMPLEX_PARTS);
            sb.append(compValueIfAny);
            return sb.toString();
        }

        public Object getFieldObjectIfAny(CallbackAction action,
                WidgetAdapter widget) {
            Object value;
            // Any exception during lookup, such as missing interaction data, is logged and yields
            // null, which disables a plain condition and makes a complex one compare the empty
            // string.
            try {
                IxData ixData = widget.getIxData();
                FieldPathParams paramsFromWidget = action
                        .computeFieldPathParams(widget);
                final FieldValueKey locationKey = new FieldValueKey(
                        locationFieldPath, paramsFromWidget);
                value = ixData.getFieldValueMap().lookup(locationKey);
            } catch (Exception ex) {
                Log.warn("Exception while evaluating action enablement.", ex);
                value = null;
            }
            return value;
        }

        /**
         *  Whether both a comparison operation and value are present.
         */
        private boolean getIsComplex() {
            return compOperationIfAny != null && compValueIfAny != null;
        }

        /**
         * Returns null for null input or an unparseable field path; only NumberFormatException is
         * caught, so an operator without a value lets the constructor's exception propagate.
         */
        public static AvailabilityCondition parseFromStringIfAny(String s) {
            AvailabilityCondition condition = null;
            if (s != null) {
                String locationFieldPathStr;
                String opStr;
                String valueStr;
                // After the "#" the text is split on spaces into path, operator and value; any
                // part that is absent stays null.
                if (s.startsWith(COMPLEX_INDICATOR)) {
                    String[] parts = J2meTextUtils.splitWithChar(s
                            .substring(COMPLEX_INDICATOR.length()),
                            SEPARATOR__COMPLEX_PARTS);
                    if (parts.length > 0) {
                        locationFieldPathStr = parts[0];
                    } else
                        locationFieldPathStr = null;
                    if (parts.length > 1) {
                        opStr = parts[1];
                    } else
                        opStr = null;
                    if (parts.length > 2) {
                        valueStr = parts[2];
                    } else
                        valueStr = null;
                } else {
                    // Without "#" the whole string must be the field path.
                    locationFieldPathStr = s;
                    opStr = null;
                    valueStr = null;
                }
                try {
                    int locationFieldPath = Integer.parseInt(locationFieldPathStr);
                    condition = new AvailabilityCondition(locationFieldPath,
                            opStr, valueStr);
                } catch (NumberFormatException e) {
                    Log
                            .warn(new StringBuffer(
                                    "Failed to parse availability condition expression (\"")
                                    .append(s)
                                    .append("\") that seemed to be a ")
                                    .append(opStr == null ? "single field path"
                                            : "complex expression").append(".")
                                    .toString());
                }
            }
            return condition;
        }

        /**
         * Base for typed comparisons: one is usable only if its operator is among its supported
         * opcodes and its value parses for its type, as checked by getIsValid.
         */
        private static abstract class Comparison {
            private final String[] supportedOpcodes;
            private final String compOperationIfAny;
            private final String compValueIfAny;

            /**
             * @param supportedOpcodes An array listing all the opCodes that this 
             *  comparison supports (usually called from subclass to list its 
             *  opcode support).
             */
            public Comparison(String[] supportedOpcodes,
            String compOperationIfAny, String compValueIfAny) {
                if (supportedOpcodes == null) {
                    throw new IllegalArgumentException();
                }
                this.supportedOpcodes = supportedOpcodes;
                this.compOperationIfAny = compOperationIfAny;
                this.compValueIfAny = compValueIfAny;
            }

            public boolean getIsValid() {
                return getIsOpcodeSupported() && getIsValidForCompValue();
            }

            protected String getCompValueIfAny() {
                return compValueIfAny;
            }

            protected boolean getIsOperation(String opCode) {
                // Calling equals on the opcode constant keeps this safe when the stored operator
                // is null.
                return opCode.equals(compOperationIfAny);
            }

            private boolean getIsOpcodeSupported() {
                // A non-negative result from the linear search counts as a supported operator.
                return J2meArrayUtils.searchLinear(this.supportedOpcodes,
                        compOperationIfAny) > -1;
            }

            public abstract boolean evaluateIfValid(String fieldValueStr);

            public abstract boolean getIsValidForCompValue();
        }

        /**
         * Handles only equality and inequality, with the value given in single quotes.
         */
        private static final class StringComparison extends Comparison {
            public StringComparison(String compOperationIfAny,
                    String compValueIfAny) {
                super(new String[] { OPCODE__EQ,
                        OPCODE__NOT_EQ }, compOperationIfAny,
                        compValueIfAny);
            }

            public boolean getIsValidForCompValue() {
                return getStringCompValueIfValid() != null;
            }

            /**
             * Compares the field value with the comparison value given
             * between single quotes.
             */
            public boolean evaluateIfValid(String fieldValue) {
                String compValue = getStringCompValueIfValid();
                if (compValue == null) {
                    throw new IllegalStateException();
                }
                boolean compValEqFieldVal = fieldValue.equals(compValue);
                return 
                            (getIsOperation(OPCODE__EQ) 
                                && compValEqFieldVal)
                        ||
                            (getIsOperation(OPCODE__NOT_EQ) 
                                && !compValEqFieldVal);
            }

            private String getStringCompValueIfValid() {
                String compValueIfAny = getCompValueIfAny();
                int compValueLength = compValueIfAny.length();
                // Requires at least two characters with a quote at each end; "'yes'" compares
                // against "yes" and "''" against the empty string.
                return (compValueLength >= 2)
                        && compValueIfAny.charAt(0) ==  '\''
                        && compValueIfAny.charAt(compValueLength - 1) ==  '\''
                            ? compValueIfAny.substring(1,
                                    compValueLength - 1)
                            : null;
            }
        }

        /**
         * Supports all six operators; a quoted value fails to parse here and is left to the string
         * form.
         */
        private static final class IntComparison extends Comparison {
            public IntComparison(String compOperationIfAny, String compValueIfAny) {
                super(new String[] { OPCODE__EQ,
                        OPCODE__NOT_EQ,
                        OPCODE__LT,
                        OPCODE__LTE,
                        OPCODE__GT,
                        OPCODE__GTE},
                        compOperationIfAny,
                        compValueIfAny);
            }

            public boolean getIsValidForCompValue() {
                return getIntegerCompValue() != null;
            }

            public boolean evaluateIfValid(String fieldValueStr) {
                boolean matches = false;
                final Integer compValueInteger = getIntegerCompValue();
                if (compValueInteger == null) {
                    throw new IllegalStateException();
                }
                int compValue = compValueInteger .intValue();

                try {
                    // A field that is not an integer simply does not match instead of raising an
                    // error.
                    int fieldValue = Integer.parseInt(fieldValueStr);
                    if (getIsOperation(OPCODE__EQ)
                            && fieldValue == compValue
                        || getIsOperation(OPCODE__NOT_EQ)
                            && fieldValue != compValue
                        || getIsOperation(OPCODE__LT)
                            && fieldValue < compValue
                        || getIsOperation(OPCODE__LTE)
                            && fieldValue <= compValue
                        || getIsOperation(OPCODE__GT)
                            && fieldValue > compValue
                        || getIsOperation(OPCODE__GTE)
                            && fieldValue >= compValue 
                    ) {
                        matches = true;
                    }
                } catch (NumberFormatException e) {
                }
                return matches;
            }

            /**
             * Returns null for a value that is not an integer, which makes this comparison
             * invalid.
             */
            private Integer getIntegerCompValue() {
                Integer integer = null;
                try {
                    final Integer integer1 = new Integer(Integer
                            .parseInt(getCompValueIfAny()));
                    integer = integer1;
                } catch (NumberFormatException e) {
                }
                return integer;
            }
        }

        /**
         * Supports only ordering operators, so "==" and "!=" never use decimal rules; a value such
         * as "5" is also valid here, but the integer form is tried first.
         */
        private static final class DoubleComparison extends Comparison {
            public DoubleComparison(String compOperationIfAny, String compValueIfAny) {
                super(new String[] { OPCODE__LT,
                        OPCODE__LTE,
                        OPCODE__GT,
                        OPCODE__GTE},
                        compOperationIfAny,
                        compValueIfAny);
            }

            public boolean getIsValidForCompValue() {
                return getDoubleCompValue() != null;
            }

            public boolean evaluateIfValid(String fieldValueStr) {
                boolean matches = false;
                final Double compValueDouble = getDoubleCompValue();
                if (compValueDouble == null) {
                    throw new IllegalStateException();
                }
                double compValue = compValueDouble.doubleValue();

                try {
                    // A field that does not parse as a number does not match.
                    double fieldValue = Double.parseDouble(fieldValueStr);
                    if (getIsOperation(OPCODE__LT)
                            && fieldValue < compValue 
                        || getIsOperation(OPCODE__LTE)
                            && fieldValue <= compValue
                        || getIsOperation(OPCODE__GT)
                            && fieldValue > compValue
                        || getIsOperation(OPCODE__GTE)
                            && fieldValue >= compValue 
                    ) {
                        matches = true;
                    }
                } catch (NumberFormatException e) {
                }
                return matches;
            }

            /**
             * Returns null for an unparseable value, which makes this comparison invalid.
             */
            private Double getDoubleCompValue() {
                Double doubleValue = null;
                try {
                    final Double d = 
                        new Double(Double.parseDouble(getCompValueIfAny()));
                    doubleValue = d;
                } catch (NumberFormatException e) {
                }
                return doubleValue;
            }
        }
    }
}
