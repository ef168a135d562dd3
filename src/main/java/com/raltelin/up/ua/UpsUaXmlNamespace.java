package com.raltelin.up.ua;

import com.raltelin.up.ua.common.xml.parser.XmlElementInfo;

/**
 * Constants for the UPS WebUA XML namespace.
 * 
 * <p>This class does these things:
 * <ol>
 * <li> enumerates all of the XML element and attribute names in the UPS WebUA namespace.
 * <li> assigns an index to each element name, so that it can be looked up trivially from the Xml reader.
 * <li> enumerates the attribute names for each element name.
 * </ol> 
 */
public final class UpsUaXmlNamespace {

	/* 
	 * The following constants are for Xml attribute names
	 */

	public static final String ATTR_ACTION_PRIORITY = "actionPriority";
	public static final String ATTR_ALWAYS_CREATE_NEW_FRAME = "alwaysCreateNewFrame";
	public static final String ATTR_AVAILABILITY_CONDITION = "availabilityCondition";
	/**
	 * Only t carries this; e lists f, p, v and m, but not c.
	 */
	private static final String ATTR_C = "c";
	public static final String ATTR_CLASS_ID = "classId";
	public static final String ATTR_CLIENT_REQUEST_REF_ID = "clientRequestRefId";
	private static final String ATTR_COL_DIM_ID = "colDimId";
	public static final String ATTR_CONDITONAL_PATH = "conditionalPath";
	public static final String ATTR_CONTEXT_FIELD_PATH = "contextFieldPath";
	public static final String ATTR_CONTEXT_HAS_SUMMARY_ROW = "contextHasSummaryRow";
	public static final String ATTR_CONTEXT_LABEL = "contextLabel";
	public static final String ATTR_CREATION_TIME = "creationTime";
	/**
	 * A common attribute, at common index 6.
	 */
	public static final String ATTR_DEFAULT = "default";
	public static final String ATTR_DEFAULT_OFFSET_IN_MINUTES = "defaultOffsetInMinutes";
	private static final String ATTR_DIM_ID = "dimId";
	private static final String ATTR_DIM_IDS = "dimIds";
	public static final String ATTR_DISABLED_FOR_HANDLED_INTERACTION = "disabledForHandledInteraction";
	public static final String ATTR_EDITABLE = "editable";
	public static final String ATTR_EMPTY_STRING_VALID = "emptyStringValid";
	public static final String ATTR_ERROR_MSG = "errorMsg";
	public static final String ATTR_F = "f";
	public static final String ATTR_FIELD_PATH = "fieldPath";
	public static final String ATTR_FIRST_INTERACTION_CLASS_ID = "firstInteractionClassId";
	public static final String ATTR_FORMAT = "format";
	public static final String ATTR_FORMATTING_STR = "formattingStr";
	public static final String ATTR_FRAMES_OWNER = "framesOwner";
	public static final String ATTR_FRAMES_OWNER_TYPE = "framesOwnerType";
	public static final String ATTR_FRAME_SET_ID = "frameSetId";
	/**
	 * The value is an attribute of frameLink, not of frameType, whose own mode attribute is
	 * ixnMode.
	 */
	public static final String ATTR_FRAME_TYPE_ENABLEMENT_IXN_MODE = "enablementIxnMode";
	public static final String ATTR_FRAME_TYPE_ID = "frameTypeId";
	public static final String ATTR_GENERATION_TIME = "generationTime";
	public static final String ATTR_HANDLES_INTERACTION = "handlesInteraction";
	/**
	 * Carried only by mdd, after its common attributes.
	 */
	private static final String ATTR_HAS_HIDDEN_ROW_INDEX_DIM = "hasHiddenRowIndexDimension";
	public static final String ATTR_ICON_ID = "iconId";
	/**
	 * Carried by uiNode, dimension and relation. It is distinct from nodeId, the common attribute
	 * at index 0.
	 */
	public static final String ATTR_ID = "id";
	public static final String ATTR_INCLUDES_POSTBACK = "includesPostBack";
	public static final String ATTR_INPUT_IXN_CLASS_ID = "inputIxnClassId";
	public static final String ATTR_INTERACTION_ID = "interactionId";
	public static final String ATTR_INVOCATION_ID = "invocationId";
	public static final String ATTR_IS_FIRST_ROW_SUMMARY = "isFirstRowSummary";
	public static final String ATTR_IS_PASSWORD = "isPassword";
	public static final String ATTR_IXN_MODE = "ixnMode";
	/**
	 * The value is ixModeContextParams, carried by interactionAdded and ixNameChanged.
	 */
	public static final String ATTR_IX_CONTEXT_PARAMS = "ixModeContextParams";
	public static final String ATTR_IX_ID = "ixId";
	/**
	 * The attribute name is isError, carried by interactionAdded only.
	 */
	public static final String ATTR_IX_IS_ERROR = "isError";
	public static final String ATTR_IX_MODE_ID = "ixModeId";
	public static final String ATTR_IX_OWNS_FRAMES = "ixOwnsFrames";
	public static final String ATTR_KPI_PRIORITY = "kpiPriority";
	public static final String ATTR_LABEL = "label";
	public static final String ATTR_LAYOUT = "layout";
	/**
	 * Used by tupleTreeIndices and tupleValueRefs. It is distinct from paramsLength.
	 */
	public static final String ATTR_LENGTH = "length";
	private static final String ATTR_M = "m";
	public static final String ATTR_MAX_CHARS = "maxChars";
	public static final String ATTR_MAX_VALUE = "maxValue";
	public static final String ATTR_MENU_ID = "menuId";
	public static final String ATTR_MIN_VALUE = "minValue";
	private static final String ATTR_MODAL_IXN_ID = "modalIxnId";
	public static final String ATTR_MSG_ID = "msgId";
	public static final String ATTR_NAME = "name";
	public static final String ATTR_NODE_ID = "nodeId";
	private static final String ATTR_NUM_DIMENSIONS = "numDimensions";
	public static final String ATTR_NUM_DISPLAYED_COLS = "numDisplayedCols";
	private static final String ATTR_NUM_RELATIONS = "numRelations";
	private static final String ATTR_NUM_VALUES_FIELD_PATH = "numValuesFieldPath";
	public static final String ATTR_OPTIONAL = "optional";
	public static final String ATTR_ORIGIN_INTERACTION_ID = "originInteractionId";
	public static final String ATTR_P = "p";
	/**
	 * One of the ten common attributes, at common index 4.
	 */
	public static final String ATTR_PARAMS_LENGTH = "paramsLength";
	public static final String ATTR_PATH = "path";
	public static final String ATTR_PAYLOAD = "payload";
	/**
	 * The value is responseData, carried by proxyResponse, not by proxyEnvelope.
	 */
	public static final String ATTR_PROXY_RESPONSE_DATA = "responseData";
	public static final String ATTR_REASON = "reason";
	private static final String ATTR_REGEX = "regex";
	private static final String ATTR_RELATION_NAMES = "relationNames";
	public static final String ATTR_REPORT_IXN_ID = "reportIxnId";
	public static final String ATTR_REQUEST_ID = "requestId";
	public static final String ATTR_REQUIRES_CONFIRMATION = "requiresConfirmation";
	public static final String ATTR_ROOT = "root";
	public static final String ATTR_SELECTED_ROWS_FIELD_PATH = "selectedRowsFieldPath";
	public static final String ATTR_SEVERITY_FIELD_PATH = "severityFieldPath";
	public static final String ATTR_SINGLE_LINE = "singleLine";
	public static final String ATTR_SPECIAL_IO_TYPE = "specialIoType";
	public static final String ATTR_START_TIME = "startTime";
	public static final String ATTR_STATE = "state";
	public static final String ATTR_STYLE = "style";
	public static final String ATTR_SYNCHRONOUS = "synchronous";
	public static final String ATTR_TARGET_NODE_ID = "targetNodeId";
	public static final String ATTR_TASK = "task";
	public static final String ATTR_TASK_ID = "taskId";
	public static final String ATTR_TIMESTAMP = "timestamp";
	public static final String ATTR_TOD_ID = "todId";
	public static final String ATTR_TYPE = "type";
	public static final String ATTR_TYPICAL_KPI_CHANGE_INTERVAL = "typicalKpiChangeInterval";
	public static final String ATTR_UA_REQUEST_ID = "uaRequestId";
	public static final String ATTR_UPDATES_ORIGIN_IX_IMMEDIATELY = "updatesOriginIxImmediately";
	public static final String ATTR_UPDATE_SEQUENCE_NUMBER = "updateSequenceNumber";
	public static final String ATTR_USE_TAB_STYLE = "useTabStyle";
	public static final String ATTR_V = "v";
	public static final String ATTR_VALUE = "value";
	private static final String ATTR_WL_TYPE_ID = "wlTypeId";
	private static final String ATTR_WL_TYPE_VER = "wlTypeVer";
	public static final String ATTR_YIELDS_IX_IMMEDIATELY = "yieldsIxImmediately";

	/**
	 * Must stay declared above the first getNni call. Static initializers run in textual order, so
	 * if this field moved below them, its "= 0" would run after some indices were handed out and
	 * reset the count. Later elements would then get indices that collide with earlier ones.
	 */
	private static int nodeNameIndexCounter = 0;

	/** Hands out the next node name index; element indices follow declaration order. */
	private static final int getNni() {
		// Post-increment returns the current value and then advances. The first call returns 0 and
		// the second 1. The last call, for NNI_OPERANDS, returns 91 and leaves the counter at 92,
		// the length of ELEMENT_INFOS. It is called only from static field initializers, which the
		// JVM runs once under its class initialization lock.
		return nodeNameIndexCounter++;
	} 
	
	public static final String EL_WL_UNRECOGNIZED_ELEMENT = "WlUnrecognizedElement";
	/**
	 * Index 0 belongs to the placeholder for elements that could not be read. This pair must stay
	 * the first getNni call so it keeps 0 and matches ELEMENT_INFOS[0].
	 */
	public static final int NNI_EL_WL_UNRECOGNIZED_ELEMENT = getNni();
	
	
	/* 
	 * The following constants are for Xml Element names (tags)
	 * and their nni (node name index).
	 */

	public static final String EL_FRAME_TYPE = "frameType";
	/**
	 * Node name index 1, right after the unrecognized placeholder.
	 */
	public static final int NNI_FRAME_TYPE = getNni();
	
	public static final String EL_UNDEFINED = "undefined";
	public static final int NNI_UNDEFINED = getNni();
	
	public static final String EL_FORM = "form"; 
	public static final int NNI_FORM = getNni();
	
	public static final String EL_ACTION_BUTTON = "actionButton";
	public static final int NNI_ACTION_BUTTON = getNni();
	
	public static final String EL_CALENDAR = "calendar";
	public static final int NNI_CALENDAR = getNni();
	
	public static final String EL_CHECK_BOX = "checkBox";
	public static final int NNI_CHECK_BOX = getNni();
	
	public static final String EL_CHOICE = "choice";
	public static final int NNI_CHOICE = getNni();
	
	public static final String EL_ITEMS = "items";
	public static final int NNI_ITEMS = getNni();
	
	public static final String EL_ITEM = "item";
	public static final int NNI_ITEM = getNni();
	
	public static final String EL_REPORT_ITEM = "reportItem";
	public static final int NNI_REPORT_ITEM = getNni();
	
	public static final String EL_OPTIONS = "options";
	public static final int NNI_OPTIONS = getNni();
	
	public static final String EL_OPTION = "option";
	public static final int NNI_OPTION = getNni();
	
	public static final String EL_ENUM = "enum";
	public static final int NNI_ENUM = getNni();
	
	public static final String EL_GROUP_BOX = "groupBox";
	public static final int NNI_GROUP_BOX = getNni();
	
	public static final String EL_IMAGE_REF = "imageRef";
	public static final int NNI_IMAGE_REF = getNni();
	
	public static final String EL_INT_BOX = "intBox";
	public static final int NNI_INT_BOX = getNni();
	
	public static final String EL_TABLE = "table";
	/**
	 * Node name index 17, and one of the elements with the common attributes.
	 */
	public static final int NNI_TABLE = getNni();
	
	public static final String EL_COLUMNS = "columns";
	public static final int NNI_COLUMNS = getNni();
	
	public static final String EL_COLUMN = "column";
	public static final int NNI_COLUMN = getNni();

	public static final String EL_DETAIL_LINK = "detailLink";
	public static final int NNI_DETAIL_LINK = getNni();
	
	public static final String EL_ITEM_LINK = "itemLink";
	public static final int NNI_ITEM_LINK = getNni();
	
	public static final String EL_CONTAINING_LINK = "containingLink";
	public static final int NNI_CONTAINING_LINK = getNni();
	
	public static final String EL_AUX_LINKS = "auxLinks";
	public static final int NNI_AUX_LINKS = getNni();
	
	public static final String EL_AUX_LINK = "auxLink";
	public static final int NNI_AUX_LINK = getNni();

	public static final String EL_TEXT_BOX = "textBox";
	/**
	 * Node name index 25, also an element with the common attributes.
	 */
	public static final int NNI_TEXT_BOX = getNni();
	
	public static final String EL_HIDDEN = "hidden";
	public static final int NNI_HIDDEN = getNni();
	
	public static final String EL_CALLBACK = "callback";
	public static final int NNI_CALLBACK = getNni();
	
	public static final String EL_DATA_KEY = "dataKey";
	public static final int NNI_DATA_KEY = getNni();
	
	public static final String EL_BEHAVIORS = "behaviors";
	public static final int NNI_BEHAVIORS = getNni();
	
	public static final String EL_COMPOSITE = "composite"; 
	public static final int NNI_COMPOSITE = getNni();
	
	public static final String EL_FRAME_DEFINITIONS = "frameDefinitions";
	public static final int NNI_FRAME_DEFINITIONS = getNni();
	
	public static final String EL_INVOCATIONS_ADDED = "invocationsAdded";
	public static final int NNI_INVOCATIONS_ADDED = getNni();
	
	public static final String EL_INVOCATIONS_REMOVED = "invocationsRemoved";
	public static final int NNI_INVOCATIONS_REMOVED = getNni();
	
	public static final String EL_INVOCATION = "invocation";
	public static final int NNI_INVOCATION = getNni();
	
	public static final String EL_INTERACTION_ADDED = "interactionAdded";
	public static final int NNI_INTERACTION_ADDED = getNni();
	
	public static final String EL_IX_DATA = "ixData";
	public static final int NNI_IX_DATA = getNni();
	
	public static final String EL_INTERACTION_READY = "interactionReady";
	public static final int NNI_INTERACTION_READY = getNni();
	
	public static final String EL_IX_STATE_CHANGED = "ixStateChanged";
	public static final int NNI_IX_STATE_CHANGED = getNni();
	
	public static final String EL_IX_NAME_CHANGED = "ixNameChanged";
	public static final int NNI_IX_NAME_CHANGED = getNni();
	
	public static final String EL_MODAL_IXN_CHANGED = "modalIxnChanged";
	public static final int NNI_MODAL_IXN_CHANGED = getNni();
	
	public static final String EL_MENU = "menu";
	public static final int NNI_MENU = getNni();
	
	public static final String EL_SUB_MENU = "submenu"; //NOT "subMenu"
	public static final int NNI_SUB_MENU = getNni();
	
	public static final String EL_REQUEST_FULFILLED = "requestFulfilled";
	public static final int NNI_REQUEST_FULFILLED = getNni();
	
	public static final String EL_SYNCUP_COMPLETE = "syncupComplete";
	public static final int NNI_SYNCUP_COMPLETE = getNni();
	
	public static final String EL_UI_MODIFIERS = "uiModifiers";
	public static final int NNI_UI_MODIFIERS = getNni();
	
	public static final String EL_MODIFIER = "modifier";
	public static final int NNI_MODIFIER = getNni();
	
	public static final String EL_PATH = "path";
	public static final int NNI_PATH = getNni();
	
	public static final String EL_UI_NODE = "uiNode";
	public static final int NNI_UI_NODE = getNni();
	
	public static final String EL_PARAM_SET = "paramSet";
	public static final int NNI_PARAM_SET = getNni();
	
	public static final String EL_PARAMS = "params";
	public static final int NNI_PARAMS = getNni();
	
	public static final String EL_UPDATES = "updates";
	public static final int NNI_UPDATES = getNni();
	
	public static final String EL_IX_COMMENCED = "ixCommenced";
	public static final int NNI_IX_COMMENCED = getNni();
	
	public static final String EL_DAP = "dap";
	public static final int NNI_DAP = getNni();
	
	public static final String EL_USER_AGENT_SESSION_ENDED = "userAgentSessionEnded";
	public static final int NNI_USER_AGENT_SESSION_ENDED = getNni();
	
	public static final String EL_FRAME_LINK = "frameLink";
	public static final int NNI_FRAME_LINK = getNni();
	
	public static final String EL_E = "e";
	public static final int NNI_E = getNni();

	public static final String EL_ACTIONS_ON_TABLE_ROW = "tableActions";
	public static final int NNI_ACTIONS_ON_TABLE_ROW = getNni();
	
	public static final String EL_DATA_SOURCE_PATHS = "dataSourcePaths";
	public static final int NNI_DATA_SOURCE_PATHS = getNni();
	
	public static final String EL_MDS = "mds";
	public static final int NNI_MDS = getNni();

	public static final String EL_T = "t"; 
	public static final int NNI_T = getNni();
	
	public static final String EL_DIMENSION_LIST = "dimensionList";
	public static final int NNI_DIMENSION_LIST = getNni();
	
	public static final String EL_DIMENSION = "dimension";
	public static final int NNI_DIMENSION = getNni();
	
	public static final String EL_MDD = "mdd";
	/**
	 * Node name index 63.
	 */
	public static final int NNI_MDD = getNni();
	
	public static final String EL_DIM_ID_LIST = "dimIdList";
	public static final int NNI_DIM_ID_LIST = getNni();
	
	public static final String EL_RELATIONS = "relations";
	public static final int NNI_RELATIONS = getNni();
	
	public static final String EL_RELATION = "relation";
	public static final int NNI_RELATION = getNni();
	
	public static final String EL_MDS_BOOKMARK = "mdsBookmark";
	public static final int NNI_MDS_BOOKMARK = getNni();
	
	public static final String EL_DIM_VALUE = "dimValue";
	public static final int NNI_DIM_VALUE = getNni();
	
	public static final String EL_SYNC_LOST = "syncLost";
	public static final int NNI_SYNC_LOST = getNni();
	
	public static final String EL_PROXY_RESPONSE_ENVELOPE = "proxyEnvelope";
	public static final int NNI_PROXY_RESPONSE_ENVELOPE = getNni();
	
	public static final String EL_PROXY_RESPONSE = "proxyResponse";
	public static final int NNI_PROXY_RESPONSE = getNni();

	public static final String EL_TUPLE_TREE = "tupleTree";
	public static final int NNI_TUPLE_TREE = getNni();
	
	public static final String EL_TUPLE_TREE_INDICES = "tupleTreeIndices";
	public static final int NNI_TUPLE_TREE_INDICES = getNni();
	
	public static final String EL_TUPLE_VALUES_STRING = "tupleValuesString"; 
	/**
	 * Gets 74, one below NNI_TUPLE_TREE_VALUE_REFS. ELEMENT_INFOS therefore keeps values string
	 * before value refs, although its info is declared after. This index constant carries TREE in
	 * its name, while EL_TUPLE_VALUES_STRING does not.
	 */
	public static final int NNI_TUPLE_TREE_VALUES_STRING = getNni();

	public static final String EL_TUPLE_VALUE_REFS = "tupleValueRefs";
	public static final int NNI_TUPLE_TREE_VALUE_REFS = getNni();

	public static final String EL_INTERACTIVE_FIELD_SPEC = "interactiveField";
	public static final int NNI_INTERACTIVE_FIELD_SPEC = getNni();

	/**
	 * From here to NNI_OPERANDS no EL_ name constant is declared. The tag names are string
	 * literals in the matching INFO_ constructors below, and these indices run from 77 to 91.
	 */
	public static final int NNI_USER_INFO = getNni();

	/**
	 * Gets 78. INFO_DEFAULT_SETTINGS is declared after INFO_SERVER_PROPERTIES below, but
	 * ELEMENT_INFOS keeps user info, default settings and server properties in index order (77,
	 * 78, 79).
	 */
	public static final int NNI_DEFAULT_SETTINGS = getNni();

	public static final int NNI_SERVER_PROPERTIES = getNni();	
	
	public static final int NNI_FORMAT_SPEC = getNni();
	
	public static final int NNI_TEXT_RULE = getNni();

	public static final int NNI_REGEX_RULE = getNni();

	public static final int NNI_CONDITIONAL_RULE = getNni();

	public static final int NNI_CONJUNCTION = getNni();
		
	/**
	 * Gets 85, ahead of negation at 86, even though INFO_BINARY_RELATION is declared after
	 * INFO_IDENTITY below. Only the order of the getNni calls and of ELEMENT_INFOS matters, not
	 * the order of the INFO_ declarations.
	 */
	public static final int NNI_BINARY_RELATION = getNni();
	
	public static final int NNI_NEGATION = getNni();
	
	public static final int NNI_IDENTITY = getNni();

	public static final int NNI_LITERAL_OPERAND = getNni();
	
	public static final int NNI_VALUE_OPERAND = getNni();	
	
	public static final int NNI_CONDITION_OPERAND = getNni();
	
	/**
	 * The last call, giving 91. A new element goes after it, with its info appended to
	 * ELEMENT_INFOS, so that existing indices keep their values.
	 */
	public static final int NNI_OPERANDS = getNni();

	
	/** Common attributes on elements that can have them.  These always come first in such an element's attribute list.
	*/ 
	private static final String[] COMMON_ATTR_NAMES = {
		"nodeId",
		"label",
		"optional",
		"editable",
		"paramsLength",
		"fieldPath",
		"default",
		"kpiPriority",
		"severityFieldPath",
		"specialIoType"
	};
	
	
	/** Non-Protocol element type: representation of an XML element which could not be read (a non-existent or malformed element). */
	private static final XmlElementInfo INFO_WL_UNRECOGNIZED_ELEMENT = new XmlElementInfo(EL_WL_UNRECOGNIZED_ELEMENT, NNI_EL_WL_UNRECOGNIZED_ELEMENT, null);
	
	/**
	 * These lists spell attribute names as string literals, not through the ATTR_ constants above,
	 * so editing an ATTR_ value does not change any list here; the two must be kept in step by
	 * hand. The IA_ and INDEX_ATTR_ constants further down are looked up by name from these lists.
	 * Reordering a list changes their values but not which attribute they denote.
	 */
	private static final XmlElementInfo INFO_FRAME_TYPE = new XmlElementInfo(EL_FRAME_TYPE, NNI_FRAME_TYPE,
			new String[] { "label", "creationTime", "frameSetId", "root", "frameTypeId", "ixnMode"});

	/**
	 * No attribute list is given. Undefined holds node name index 2.
	 */
	private static final XmlElementInfo INFO_UNDEFINED = new XmlElementInfo(EL_UNDEFINED, NNI_UNDEFINED, null);

	/**
	 * Form takes the common list and nothing else. It must still appear in
	 * ELEMENTS_WITH_COMMON_ATTR so that elementHasCommonAttrs reports true for node name index 3.
	 */
	private static final XmlElementInfo INFO_FORM = new XmlElementInfo(EL_FORM, NNI_FORM,
			COMMON_ATTR_NAMES);

	/**
	 * Like form, this has common attributes only, at node name index 4.
	 */
	private static final XmlElementInfo INFO_ACTION_BUTTON = new XmlElementInfo(EL_ACTION_BUTTON, NNI_ACTION_BUTTON,
			COMMON_ATTR_NAMES);

	/**
	 * Four-argument form: the common list, then the calendar's own attributes. The check in the
	 * last static block requires the ten common names to come first, so the own attributes can
	 * never sit at positions 0 to 9.
	 */
	private static final XmlElementInfo INFO_CALENDAR = new XmlElementInfo(EL_CALENDAR, NNI_CALENDAR,
			COMMON_ATTR_NAMES, new String[] { "style", "type", "defaultOffsetInMinutes"});

	/**
	 * The empty extra list leaves the check box with exactly the ten common attributes.
	 */
	private static final XmlElementInfo INFO_CHECK_BOX = new XmlElementInfo(EL_CHECK_BOX, NNI_CHECK_BOX,
			COMMON_ATTR_NAMES, new String[] {	});

	private static final XmlElementInfo INFO_CHOICE = new XmlElementInfo(EL_CHOICE, NNI_CHOICE,
			COMMON_ATTR_NAMES, new String[] {"useTabStyle"});

	private static final XmlElementInfo INFO_ITEMS = new XmlElementInfo(EL_ITEMS, NNI_ITEMS, null);

	private static final XmlElementInfo INFO_ITEM = new XmlElementInfo(EL_ITEM, NNI_ITEM,
			new String[] { "taskId", "label", "value", "iconId", "inputIxnClassId"});

	private static final XmlElementInfo INFO_REPORT_ITEM = new XmlElementInfo(EL_REPORT_ITEM, NNI_REPORT_ITEM,
			new String[] { "reportIxnId", "label", "value", "iconId"});

	private static final XmlElementInfo INFO_OPTIONS = new XmlElementInfo(EL_OPTIONS, NNI_OPTIONS, null);

	private static final XmlElementInfo INFO_OPTION = new XmlElementInfo(EL_OPTION, NNI_OPTION, null);

	private static final XmlElementInfo INFO_ENUM = new XmlElementInfo(EL_ENUM, NNI_ENUM,
			COMMON_ATTR_NAMES, new String[] {});

	private static final XmlElementInfo INFO_GROUP_BOX = new XmlElementInfo(EL_GROUP_BOX, NNI_GROUP_BOX,
			COMMON_ATTR_NAMES, new String[] { "layout" } );

	private static final XmlElementInfo INFO_IMAGE_REF = new XmlElementInfo(EL_IMAGE_REF, NNI_IMAGE_REF,
			COMMON_ATTR_NAMES, new String[] { });

	/**
	 * numDisplayedCols here and on mdd are looked up separately, each with its own index constant.
	 */
	private static final XmlElementInfo INFO_TABLE = new XmlElementInfo(EL_TABLE, NNI_TABLE,
			COMMON_ATTR_NAMES, new String[] { "numDisplayedCols", "selectedRowsFieldPath", "isFirstRowSummary", "contextFieldPath", "contextLabel", "contextHasSummaryRow" } );

	private static final XmlElementInfo INFO_COLUMNS = new XmlElementInfo(EL_COLUMNS, NNI_COLUMNS, null );

	/**
	 * Column does not carry the common attributes. Its fieldPath and specialIoType therefore have
	 * their own indices, IA__COLUMN_FIELD_PATH and IA_COLUMN_SPECIAL_IO_TYPE, not the
	 * COMMON_ATTR_INDEX_ ones.
	 */
	private static final XmlElementInfo INFO_COLUMN = new XmlElementInfo(EL_COLUMN, NNI_COLUMN,
			new String[] { "name", "fieldPath", "format", "formattingStr", "specialIoType" } );

	/**
	 * Detail, item, containing and aux links share these four names, and frameLink adds
	 * enablementIxnMode. Link indices are looked up on INFO_DETAIL_LINK and INFO_FRAME_LINK
	 * separately.
	 */
	private static final XmlElementInfo INFO_DETAIL_LINK = new XmlElementInfo(EL_DETAIL_LINK, NNI_DETAIL_LINK,
			new String[] { "label", "targetNodeId", "frameTypeId", "alwaysCreateNewFrame" } );

	private static final XmlElementInfo INFO_ITEM_LINK = new XmlElementInfo(EL_ITEM_LINK, NNI_ITEM_LINK,
			new String[] { "label", "targetNodeId", "frameTypeId", "alwaysCreateNewFrame" } );

	private static final XmlElementInfo INFO_CONTAINING_LINK = new XmlElementInfo(EL_CONTAINING_LINK, NNI_CONTAINING_LINK,
			new String[] { "label", "targetNodeId", "frameTypeId", "alwaysCreateNewFrame" } );

	private static final XmlElementInfo INFO_AUX_LINKS = new XmlElementInfo(EL_AUX_LINKS, NNI_AUX_LINKS,
			null );

	private static final XmlElementInfo INFO_AUX_LINK = new XmlElementInfo(EL_AUX_LINK, NNI_AUX_LINK,
			new String[] { "label", "targetNodeId", "frameTypeId", "alwaysCreateNewFrame"  } );

	/**
	 * maxChars also appears on intBox. Each element has its own index constant,
	 * INDEX_ATTR_TEXT_BOX_MAX_CHARS and INDEX_ATTR_INT_BOX_MAX_CHARS, and one is not to be used
	 * for the other. The regex index here is INDEX_ATTR_TEXT_BOX_REGEX, not IA_REGEX.
	 */
	private static final XmlElementInfo INFO_TEXT_BOX = new XmlElementInfo(EL_TEXT_BOX, NNI_TEXT_BOX,
			COMMON_ATTR_NAMES, new String[] { "singleLine", "emptyStringValid", "maxChars", "regex", "isPassword" } );

	private static final XmlElementInfo INFO_INT_BOX = new XmlElementInfo(EL_INT_BOX, NNI_INT_BOX,
			COMMON_ATTR_NAMES, new String[] { "minValue", "maxValue", "maxChars" } );

	private static final XmlElementInfo INFO_HIDDEN = new XmlElementInfo(EL_HIDDEN, NNI_HIDDEN, null );

	/**
	 * Eighteen attributes. Every callback index constant is resolved by name, so this order can
	 * change without editing them.
	 */
	private static final XmlElementInfo INFO_CALLBACK = new XmlElementInfo(EL_CALLBACK, NNI_CALLBACK,
			new String[] { "label", "uaRequestId", "payload", "disabledForHandledInteraction", "handlesInteraction", "yieldsIxImmediately", "updatesOriginIxImmediately", "synchronous", "firstInteractionClassId", "generationTime", "originInteractionId", "invocationId", "task", "conditionalPath", "includesPostBack", "requiresConfirmation", "availabilityCondition", "actionPriority"} );

	private static final XmlElementInfo INFO_DATA_KEY = new XmlElementInfo(EL_DATA_KEY, NNI_DATA_KEY, new String[] { "path"});

	private static final XmlElementInfo INFO_BEHAVIORS = new XmlElementInfo(EL_BEHAVIORS, NNI_BEHAVIORS, null);

	private static final XmlElementInfo INFO_COMPOSITE = new XmlElementInfo(EL_COMPOSITE, NNI_COMPOSITE, null);

	private static final XmlElementInfo INFO_FRAME_DEFINITIONS = new XmlElementInfo(EL_FRAME_DEFINITIONS, NNI_FRAME_DEFINITIONS,
			new String[] { "timestamp", "framesOwner", "framesOwnerType"});

	private static final XmlElementInfo INFO_INVOCATIONS_ADDED = new XmlElementInfo(EL_INVOCATIONS_ADDED, NNI_INVOCATIONS_ADDED, null);

	private static final XmlElementInfo INFO_INVOCATIONS_REMOVED = new XmlElementInfo(EL_INVOCATIONS_REMOVED, NNI_INVOCATIONS_REMOVED, null);

	private static final XmlElementInfo INFO_INVOCATION = new XmlElementInfo(EL_INVOCATION, NNI_INVOCATION,
			new String[] { "invocationId", "taskId", "name"});

	/**
	 * Elements without EL_ constants get their tag names as literals, here and in the rule and
	 * operand infos below.
	 */
	private static final XmlElementInfo INFO_USER_INFO = new XmlElementInfo("userInfo", NNI_USER_INFO,
			new String[] { "adminPrivilege", "isEffectiveRightRaltelinCloud" });
	
	private static final XmlElementInfo INFO_SERVER_PROPERTIES = new XmlElementInfo("serverProperties", NNI_SERVER_PROPERTIES,
			new String[] { "serverRevision" });
	
	private static final XmlElementInfo INFO_DEFAULT_SETTINGS = new XmlElementInfo("defaultSettings", NNI_DEFAULT_SETTINGS,
			new String[] { "chartSet", "ixnClassId", "ixnId", "isForReport" });

	/**
	 * Thirteen attributes, each matched by one IA__INTERACTION_ADDED_ constant below.
	 */
	private static final XmlElementInfo INFO_INTERACTION_ADDED = new XmlElementInfo(EL_INTERACTION_ADDED, NNI_INTERACTION_ADDED,
			new String[] { "interactionId", "invocationId", "clientRequestRefId", "classId", "state", "name", "startTime", "ixOwnsFrames", "ixModeContextParams", "ixModeId", "iconId", "typicalKpiChangeInterval", "isError" });

	private static final XmlElementInfo INFO_IX_DATA = new XmlElementInfo(EL_IX_DATA, NNI_IX_DATA,
			new String[] { "ixId", "updateSequenceNumber", "timestamp" });

	private static final XmlElementInfo INFO_INTERACTION_READY = new XmlElementInfo(EL_INTERACTION_READY, NNI_INTERACTION_READY,
			new String[] { "interactionId", "requestId" });

	private static final XmlElementInfo INFO_IX_STATE_CHANGED = new XmlElementInfo(EL_IX_STATE_CHANGED, NNI_IX_STATE_CHANGED,
			new String[] { "ixId", "state", "reason" });

	/**
	 * This info is registered under the ixNameChanged tag and NNI_IX_NAME_CHANGED (39), but it
	 * also carries the icon and mode attributes. Its index constants are the IA_IX_ATTRS_CHANGED_
	 * ones.
	 */
	private static final XmlElementInfo INFO_IX_ATTRS_CHANGED = new XmlElementInfo(EL_IX_NAME_CHANGED, NNI_IX_NAME_CHANGED,
			new String[] { "ixId", "name", "ixModeContextParams", "ixModeId", "iconId" });

	private static final XmlElementInfo INFO_MODAL_IXN_CHANGED = new XmlElementInfo(EL_MODAL_IXN_CHANGED, NNI_MODAL_IXN_CHANGED,
			new String[] { "invocationId", "modalIxnId" });

	private static final XmlElementInfo INFO_MENU = new XmlElementInfo(EL_MENU, NNI_MENU,
			new String[] { "menuId", "label", "timestamp" });

	/**
	 * Registered under "submenu". Its label and icon indices are INDEX_ATTR_SUB_MENU_LABEL and
	 * IA__SUB_MENU_ICON_ID.
	 */
	private static final XmlElementInfo INFO_SUB_MENU = new XmlElementInfo(EL_SUB_MENU, NNI_SUB_MENU,
			new String[] { "label", "iconId" });

	private static final XmlElementInfo INFO_REQUEST_FULFILLED = new XmlElementInfo(EL_REQUEST_FULFILLED, NNI_REQUEST_FULFILLED,
			new String[] { "requestId", "errorMsg" });

	private static final XmlElementInfo INFO_SYNCUP_COMPLETE = new XmlElementInfo(EL_SYNCUP_COMPLETE, NNI_SYNCUP_COMPLETE, null);

	private static final XmlElementInfo INFO_UI_MODIFIERS = new XmlElementInfo(EL_UI_MODIFIERS, NNI_UI_MODIFIERS, null);

	private static final XmlElementInfo INFO_MODIFIER = new XmlElementInfo(EL_MODIFIER, NNI_MODIFIER,
			new String[] { "type", "value" });

	private static final XmlElementInfo INFO_PATH = new XmlElementInfo(EL_PATH, NNI_PATH, null);

	private static final XmlElementInfo INFO_UI_NODE = new XmlElementInfo(EL_UI_NODE, NNI_UI_NODE,
			new String[] { "id" });

	private static final XmlElementInfo INFO_PARAM_SET = new XmlElementInfo(EL_PARAM_SET, NNI_PARAM_SET, null);

	private static final XmlElementInfo INFO_PARAMS = new XmlElementInfo(EL_PARAMS, NNI_PARAMS,
			new String[] { "value" });

	private static final XmlElementInfo INFO_UPDATES = new XmlElementInfo(EL_UPDATES, NNI_UPDATES, null);

	private static final XmlElementInfo INFO_IX_COMMENCED = new XmlElementInfo(EL_IX_COMMENCED, NNI_IX_COMMENCED,
			new String[] { "uaRequestId", "ixId", "invocationId" } );

	private static final XmlElementInfo INFO_DAP = new XmlElementInfo(EL_DAP, NNI_DAP, null);

	private static final XmlElementInfo INFO_USER_AGENT_SESSION_ENDED = new XmlElementInfo(EL_USER_AGENT_SESSION_ENDED, NNI_USER_AGENT_SESSION_ENDED,
			new String[] { "msgId" } );

	private static final XmlElementInfo INFO_FRAME_LINK = new XmlElementInfo(EL_FRAME_LINK, NNI_FRAME_LINK,
			new String[] { "label", "targetNodeId", "frameTypeId", "alwaysCreateNewFrame", "enablementIxnMode" } );

	/**
	 * INDEX_ATTR_E_M and IA_E_M both look up "m" in this list, so they always hold the same index.
	 */
	private static final XmlElementInfo INFO_E = new XmlElementInfo(EL_E, NNI_E,
			new String[] { "f", "p", "v", "m"} );

	private static final XmlElementInfo INFO_TABLE_ACTIONS = new XmlElementInfo(EL_ACTIONS_ON_TABLE_ROW, NNI_ACTIONS_ON_TABLE_ROW, null );

	private static final XmlElementInfo INFO_DATASOURCE_PATHS = new XmlElementInfo(EL_DATA_SOURCE_PATHS, NNI_DATA_SOURCE_PATHS, null );

	/**
	 * Only f and p. IA_MDS_F and IA_MDS_P are looked up here and are separate from the e indices.
	 */
	private static final XmlElementInfo INFO_MDS = new XmlElementInfo(EL_MDS, NNI_MDS,
			new String[] {"f", "p"} );

	/**
	 * Unlike e, this list has c and the two wlType attributes, but no f.
	 */
	private static final XmlElementInfo INFO_T = new XmlElementInfo(EL_T, NNI_T,
			new String[] {"p", "v", "m", "c", "wlTypeId", "wlTypeVer"} );

	private static final XmlElementInfo INFO_DIMENSION_LIST = new XmlElementInfo(EL_DIMENSION_LIST, NNI_DIMENSION_LIST,
			new String[] {"todId", "numDimensions"} );

	private static final XmlElementInfo INFO_DIMENSION = new XmlElementInfo(EL_DIMENSION, NNI_DIMENSION,
			new String[] {"id", "name", "fieldPath", "numValuesFieldPath"} );
	
	/**
	 * Node name index 63, the highest index among elements that carry the common attributes.
	 */
	private static final XmlElementInfo INFO_MDD = new XmlElementInfo(EL_MDD, NNI_MDD,
			COMMON_ATTR_NAMES, new String[] {"numDisplayedCols", "numRelations", "hasHiddenRowIndexDimension"} );
	
	/**
	 * numDimensions here and on dimensionList have separate constants.
	 */
	private static final XmlElementInfo INFO_DIM_ID_LIST = new XmlElementInfo(EL_DIM_ID_LIST, NNI_DIM_ID_LIST,
			new String[] {"numDimensions", "dimIds"} );
	
	private static final XmlElementInfo INFO_RELATIONS = new XmlElementInfo(EL_RELATIONS, NNI_RELATIONS, null );
	
	private static final XmlElementInfo INFO_RELATION = new XmlElementInfo(EL_RELATION, NNI_RELATION,
			new String[] {"name", "id"} );
	
	/**
	 * numRelations here and on mdd have separate constants, IA_MDS_BOOKMARK_NUM_RELATIONS and
	 * IA_MDD_NUM_RELATIONS.
	 */
	private static final XmlElementInfo INFO_MDS_BOOKMARK = new XmlElementInfo(EL_MDS_BOOKMARK, NNI_MDS_BOOKMARK,
			new String[] {"name", "colDimId", "numRelations", "relationNames"} );
	
	private static final XmlElementInfo INFO_DIM_VALUE = new XmlElementInfo(EL_DIM_VALUE, NNI_DIM_VALUE,
			new String[] {"dimId", "value"} );
	
	private static final XmlElementInfo INFO_TUPLE_TREE = new XmlElementInfo(EL_TUPLE_TREE, NNI_TUPLE_TREE, null);
	
	/**
	 * The length here and the one on tupleValueRefs are looked up separately. Neither is
	 * paramsLength, the common attribute behind COMMON_ATTR_INDEX_LENGTH.
	 */
	private static final XmlElementInfo INFO_TUPLE_TREE_INDICES = new XmlElementInfo(EL_TUPLE_TREE_INDICES, NNI_TUPLE_TREE_INDICES,
			new String[] {"length"});

	private static final XmlElementInfo INFO_TUPLE_TREE_VALUE_REFS = new XmlElementInfo(EL_TUPLE_VALUE_REFS, NNI_TUPLE_TREE_VALUE_REFS,
			new String[] {"length"});
	
	private static final XmlElementInfo INFO_TUPLE_TREE_VALUES_STRING = new XmlElementInfo(EL_TUPLE_VALUES_STRING, NNI_TUPLE_TREE_VALUES_STRING, null);

	private static final XmlElementInfo INFO_SYNC_LOST = new XmlElementInfo(EL_SYNC_LOST, NNI_SYNC_LOST, null);
	
	private static final XmlElementInfo INFO_EL_PROXY_RESPONSE_ENVELOPE = new XmlElementInfo(EL_PROXY_RESPONSE_ENVELOPE, NNI_PROXY_RESPONSE_ENVELOPE, null);
	
	private static final XmlElementInfo INFO_PROXY_RESPONSE = new XmlElementInfo(EL_PROXY_RESPONSE, NNI_PROXY_RESPONSE, new String[] {"responseData"});
	
	/**
	 * Registered under the "interactiveField" tag. The five IA_INTERACTIVE_FIELD_ constants are
	 * looked up on this list.
	 */
	private static final XmlElementInfo INFO_INTERACTIVE_FIELD_SPEC = new XmlElementInfo(EL_INTERACTIVE_FIELD_SPEC, NNI_INTERACTIVE_FIELD_SPEC, 
			new String[] {"postBackMechanismId", "editTriggersPostBack", "idFieldPath", "enablementFieldPath", "allowedValuesFieldPath"});
	
	private static final XmlElementInfo INFO_FORMAT_SPEC = new XmlElementInfo("formatSpec", NNI_FORMAT_SPEC,
			new String [] { "formatSpecType", "displayType", "formatString", "formatType", "mode" } );
	
	private static final XmlElementInfo INFO_TEXT_RULE = new XmlElementInfo("textRule", NNI_TEXT_RULE,
			new String [] { "from", "substitution" } );
	
	/**
	 * IA_REGEX is looked up here, not on textBox.
	 */
	private static final XmlElementInfo INFO_REGEX_RULE = new XmlElementInfo("regexRule", NNI_REGEX_RULE,
			new String [] { "regex", "resultTemplate" } );

	private static final XmlElementInfo INFO_CONDITIONAL_RULE = new XmlElementInfo("conditionalRule", NNI_CONDITIONAL_RULE,
			new String [] { "resultTemplate" } );
	
	/**
	 * IA_IGNORED_PREFIX and IA_IGNORED_SUFFIX are looked up on this element only. Negation,
	 * identity and binaryRelation list the same two names first. Those constants fit them only
	 * while every such list keeps ignoredPrefix, then ignoredSuffix, at its start.
	 */
	private static final XmlElementInfo INFO_CONJUNCTION = new XmlElementInfo("conjunction", NNI_CONJUNCTION,
			new String [] { "ignoredPrefix", "ignoredSuffix" } );
	
	private static final XmlElementInfo INFO_NEGATION = new XmlElementInfo("negation", NNI_NEGATION,
			new String [] { "ignoredPrefix", "ignoredSuffix" } );
	
	private static final XmlElementInfo INFO_IDENTITY = new XmlElementInfo("identity", NNI_IDENTITY,
			new String [] { "ignoredPrefix", "ignoredSuffix" } );
	
	private static final XmlElementInfo INFO_BINARY_RELATION = new XmlElementInfo("binaryRelation", NNI_BINARY_RELATION,
			new String [] { "ignoredPrefix", "ignoredSuffix", "conditionOperator", "operandType" } );
	
	private static final XmlElementInfo INFO_OPERANDS = new XmlElementInfo("operands", NNI_OPERANDS,
			new String [] { } );
	
	/**
	 * IA_LITERAL_VALUE is looked up here. Condition operands also list literalValue alone, so the
	 * constant fits them only while the two lists agree.
	 */
	private static final XmlElementInfo INFO_LITERAL_OPERAND = new XmlElementInfo("literalOperand", NNI_LITERAL_OPERAND,
			new String [] { "literalValue" } );
	
	private static final XmlElementInfo INFO_VALUE_OPERAND = new XmlElementInfo("valueOperand", NNI_VALUE_OPERAND,
			new String [] { } );
	
	private static final XmlElementInfo INFO_CONDITION_OPERAND = new XmlElementInfo("conditionOperand", NNI_CONDITION_OPERAND,
			new String [] { "literalValue" } );
	

	/** The index of {@link UpsUaXmlNamespace#INFO_DEFAULT_SETTINGS}'s chartSet attribute. */
	public static final int IA__DEFAULT_SETTINGS_CHART_SET = INFO_DEFAULT_SETTINGS.getAttributeNameIndex("chartSet");
	
	/** The index of {@link UpsUaXmlNamespace#INFO_DEFAULT_SETTINGS}'s ixnClassId attribute. */
	public static final int IA__DEFAULT_SETTINGS_INTERACTION_CLASS_ID = INFO_DEFAULT_SETTINGS.getAttributeNameIndex("ixnClassId");
	
	/** The index of {@link UpsUaXmlNamespace#INFO_DEFAULT_SETTINGS}'s ixnId attribute. */
	public static final int IA__DEFAULT_SETTINGS_TASK_ID = INFO_DEFAULT_SETTINGS.getAttributeNameIndex("ixnId");
	
	/** The index of {@link UpsUaXmlNamespace#INFO_DEFAULT_SETTINGS}'s isForReport attribute. */
	public static final int IA__DEFAULT_SETTINGS_IS_FOR_REPORT = INFO_DEFAULT_SETTINGS.getAttributeNameIndex("isForReport");
	
	/** The index of {@link UpsUaXmlNamespace#INFO_FRAME_TYPE}'s label attribute. */
	public static final int INDEX_ATTR_FRAME_TYPE_LABEL = INFO_FRAME_TYPE.getAttributeNameIndex("label");
	
	/** The index of {@link UpsUaXmlNamespace#INFO_FRAME_TYPE}'s creationTime attribute. */
	public static final int INDEX_ATTR_FRAME_TYPE_CREATION_TIME = INFO_FRAME_TYPE.getAttributeNameIndex("creationTime");
	
	/** The index of {@link UpsUaXmlNamespace#INFO_FRAME_TYPE}'s root attribute. */
	public static final int IA_FRAME_TYPE_ROOT= INFO_FRAME_TYPE.getAttributeNameIndex("root");
	
	/** The index of {@link UpsUaXmlNamespace#INFO_FRAME_TYPE}'s ixnMode attribute. */
	public static final int IA_FRAME_TYPE_IXN_MODE = INFO_FRAME_TYPE.getAttributeNameIndex("ixnMode");
	
	/** The index of {@link UpsUaXmlNamespace#INFO_FRAME_TYPE}'s frameSetId attribute. */
	public static final int IA_FRAME_TYPE_FRAME_SET_ID = INFO_FRAME_TYPE.getAttributeNameIndex("frameSetId");
	
	/** The index of {@link UpsUaXmlNamespace#INFO_FRAME_TYPE}'s frameTypeId attribute. */
	public static final int IA_FRAME_TYPE_FRAME_TYPE_ID = INFO_FRAME_TYPE.getAttributeNameIndex("frameTypeId");

	
	/** The index of {@link UpsUaXmlNamespace#INFO_CALENDAR}'s style attribute. */
	public static final int IA_CALENDAR_STYLE = INFO_CALENDAR.getAttributeNameIndex("style");
	
	/** The index of {@link UpsUaXmlNamespace#INFO_CALENDAR}'s type attribute. */
	public static final int IA_CALENDAR_TYPE = INFO_CALENDAR.getAttributeNameIndex("type");
	
	/** The index of {@link UpsUaXmlNamespace#INFO_CALENDAR}'s default offset attribute. */
	public static final int IA_CALENDAR_DEFAULT_OFFSET_IN_MINUTES = INFO_CALENDAR.getAttributeNameIndex("defaultOffsetInMinutes");
	
	
	/** The index of {@link UpsUaXmlNamespace#INFO_CHOICE}'s useTabStyle attribute. */
	public static final int IA_CHOICE_USE_TAB_STYLE = INFO_CHOICE.getAttributeNameIndex("useTabStyle");

	
	/** The index of {@link UpsUaXmlNamespace#INFO_ITEM}'s taskId attribute. */
	public static final int INDEX_ATTR_ITEM_TASK_ID = INFO_ITEM.getAttributeNameIndex("taskId");
	
	/** The index of {@link UpsUaXmlNamespace#INFO_REPORT_ITEM}'s reportIxnId attribute. */
	public static final int INDEX_ATTR_ITEM_REPORT_IXN_ID = INFO_REPORT_ITEM.getAttributeNameIndex("reportIxnId");
	
	/** The attribute containing the label of an ItemElement. */
	public static final int IA_ITEM_LABEL = INFO_ITEM.getAttributeNameIndex("label");
	
	/** The icon index held by an <b>item</b>. */
	public static final int IA_ITEM_ICON_ID = INFO_ITEM.getAttributeNameIndex("iconId");
	
	/** The attribute containing the value of an ItemElement. */
	public static final int INDEX_ATTR_ITEM_VALUE = INFO_ITEM.getAttributeNameIndex("value");
	
	/** The attribute containing a hint about which interaction class this item would likely initiate if it were chosen.
	 */
	public static final int INDEX_ATTR_ITEM_INPUT_IXN_CLASS_ID = INFO_ITEM.getAttributeNameIndex("inputIxnClassId");
	
	
	/** The index of {@link UpsUaXmlNamespace#INFO_GROUP_BOX}'s layout attribute. */
	public static final int INDEX_ATTR_GROUP_BOX_LAYOUT = INFO_GROUP_BOX.getAttributeNameIndex("layout");
	
	
	/** The attribute containing the minimum value of an int box. */
	public static final int INDEX_ATTR_INT_BOX_MIN_VALUE = INFO_INT_BOX.getAttributeNameIndex("minValue");
	
	/** The attribute containing the maximum value of an int box. */
	public static final int INDEX_ATTR_INT_BOX_MAX_VALUE = INFO_INT_BOX.getAttributeNameIndex("maxValue");
	
	/** The attribute containing the maximum number of characters of an int box. */
	public static final int INDEX_ATTR_INT_BOX_MAX_CHARS = INFO_INT_BOX.getAttributeNameIndex("maxChars");
	
	
	/** The index of {@link UpsUaXmlNamespace#INFO_TABLE}'s selectedRowsFieldPath attribute. */
	public static final int INDEX_ATTR_TABLE_SELECTED_ROWS_FIELD_PATH = INFO_TABLE.getAttributeNameIndex("selectedRowsFieldPath");
	
	/** The index of {@link UpsUaXmlNamespace#INFO_TABLE}'s isFirstRowSummary attribute. */
	public static final int INDEX_ATTR_TABLE_IS_FIRST_ROW_SUMMARY = INFO_TABLE.getAttributeNameIndex("isFirstRowSummary");

	/** The index of {@link UpsUaXmlNamespace#INFO_TABLE}'s numDisplayedCols attribute. */
	public static final int INDEX_ATTR_TABLE_NUM_DISPLAYED_COLS = INFO_TABLE.getAttributeNameIndex("numDisplayedCols");

	/** The index of {@link UpsUaXmlNamespace#INFO_TABLE}'s contextHasSummaryRow attribute. */
	public static final int INDEX_ATTR_TABLE_CONTEXT_HAS_SUMMARY_ROW = INFO_TABLE.getAttributeNameIndex("contextHasSummaryRow");
	
	
	/** The attribute containing the name of a table <b>column</b>. */
	public static final int INDEX_ATTR_COLUMN_NAME = INFO_COLUMN.getAttributeNameIndex("name");
	
	/** The attribute containing the fieldPath of a table <b>column</b>. */
	public static final int IA__COLUMN_FIELD_PATH = INFO_COLUMN.getAttributeNameIndex("fieldPath");
	
	/** The attribute containing the format of a table <b>column</b>. */
	public static final int IA_COLUMN_FORMAT = INFO_COLUMN.getAttributeNameIndex("format");

	/** The attribute containing the formatting string of a table <b>column</b>.
	 */
	public static final int IA_COLUMN_FORMATTING_STR = INFO_COLUMN.getAttributeNameIndex("formattingStr");

	/** The attribute containing the special IO type of a table <b>column</b>.
	 */
	public static final int IA_COLUMN_SPECIAL_IO_TYPE = INFO_COLUMN.getAttributeNameIndex("specialIoType");

	
	/** The index of {@link UpsUaXmlNamespace#INFO_DETAIL_LINK}'s label attribute. */
	public static final int INDEX_ATTR_DETAIL_LINK_LABEL = INFO_DETAIL_LINK.getAttributeNameIndex("label");

	/** The index of {@link UpsUaXmlNamespace#INFO_DETAIL_LINK}'s targetNodeId attribute. */
	public static final int INDEX_ATTR_DETAIL_LINK_TARGET_NODE_ID = INFO_DETAIL_LINK.getAttributeNameIndex("targetNodeId");

	/** The index of {@link UpsUaXmlNamespace#INFO_DETAIL_LINK}'s frameTypeId attribute. */
	public static final int INDEX_ATTR_DETAIL_LINK_FRAME_TYPE_ID = INFO_DETAIL_LINK.getAttributeNameIndex("frameTypeId");

	/** The index of {@link UpsUaXmlNamespace#INFO_DETAIL_LINK}'s alwaysCreateNewFrame attribute. */
	public static final int INDEX_ATTR_DETAIL_LINK_ALWAYS_CREATE_NEW_FRAME = INFO_DETAIL_LINK.getAttributeNameIndex("alwaysCreateNewFrame");
	
	
	/** The index of {@link UpsUaXmlNamespace#INFO_TEXT_BOX}'s maxChars attribute. */
	public static final int INDEX_ATTR_TEXT_BOX_MAX_CHARS = INFO_TEXT_BOX.getAttributeNameIndex("maxChars");
	
	/** The index of {@link UpsUaXmlNamespace#INFO_TEXT_BOX}'s singleLine attribute. */
	public static final int IA_TEXT_BOX_SINGLE_LINE = INFO_TEXT_BOX.getAttributeNameIndex("singleLine");
	
	/** The index of {@link UpsUaXmlNamespace#INFO_TEXT_BOX}'s isPassword attribute. */
	public static final int IA_TEXT_BOX_IS_PASSWORD = INFO_TEXT_BOX.getAttributeNameIndex("isPassword");
	
	/** The index of {@link UpsUaXmlNamespace#INFO_TEXT_BOX}'s regex attribute. */
	public static final int INDEX_ATTR_TEXT_BOX_REGEX  = INFO_TEXT_BOX.getAttributeNameIndex("regex");
	
	/** The index of the {@link UpsUaXmlNamespace#INFO_CALLBACK}'s label attribute. */
	public static final int INDEX_ATTR_CALLBACK_LABEL = INFO_CALLBACK.getAttributeNameIndex("label");

	/** The index of the {@link UpsUaXmlNamespace#INFO_CALLBACK}'s uaRequestId attribute. */
	public static final int INDEX_ATTR_CALLBACK_UA_REQUEST_ID = INFO_CALLBACK.getAttributeNameIndex("uaRequestId");
	
	/** The index of the {@link UpsUaXmlNamespace#INFO_CALLBACK}'s payload attribute. */
	public static final int INDEX_ATTR_CALLBACK_PAYLOAD = INFO_CALLBACK.getAttributeNameIndex("payload");

	/** The index of the {@link UpsUaXmlNamespace#INFO_CALLBACK}'s disabledForHandledInteraction attribute. */
	public static final int IA_CALLBACK_DISABLED_FOR_HANDLED_INTERACTION = INFO_CALLBACK.getAttributeNameIndex("disabledForHandledInteraction");

	/** The index of the {@link UpsUaXmlNamespace#INFO_CALLBACK}'s requiresConfirmation attribute. */
	public static final int IA_CALLBACK_REQUIRES_CONFIRMATION = INFO_CALLBACK.getAttributeNameIndex("requiresConfirmation");

	/** The index of the {@link UpsUaXmlNamespace#INFO_CALLBACK}'s handlesInteraction attribute. */
	public static final int IA_CALLBACK_HANDLES_INTERACTION = INFO_CALLBACK.getAttributeNameIndex("handlesInteraction");

	/** The index of the {@link UpsUaXmlNamespace#INFO_CALLBACK}'s yieldsIxImmediately attribute. */
	public static final int IA_CALLBACK_YIELDS_IX_IMMEDIATELY = INFO_CALLBACK.getAttributeNameIndex("yieldsIxImmediately");

	/** The index of the {@link UpsUaXmlNamespace#INFO_CALLBACK}'s updatesOriginIxImmediately attribute. */
	public static final int IA_CALLBACK_UPDATES_ORIGIN_IX_IMMEDIATELY = INFO_CALLBACK.getAttributeNameIndex("updatesOriginIxImmediately");
	
	/** The index of the {@link UpsUaXmlNamespace#INFO_CALLBACK}'s synchronous attribute. */
	public static final int INDEX_ATTR_CALLBACK_SYNCHRONOUS = INFO_CALLBACK.getAttributeNameIndex("synchronous");

	/** The index of the {@link UpsUaXmlNamespace#INFO_CALLBACK}'s firstInteractionClassId attribute. */
	public static final int IA_CALLBACK_FIRST_INTERACTION_CLASS_ID = INFO_CALLBACK.getAttributeNameIndex("firstInteractionClassId");
	
	/** The index of the {@link UpsUaXmlNamespace#INFO_CALLBACK}'s generationTime attribute. */
	public static final int INDEX_ATTR_CALLBACK_GENERATION_TIME = INFO_CALLBACK.getAttributeNameIndex("generationTime");

	/** The index of the {@link UpsUaXmlNamespace#INFO_CALLBACK}'s originInteractionId attribute. */
	public static final int INDEX_ATTR_CALLBACK_ORIGIN_INTERACTION_ID = INFO_CALLBACK.getAttributeNameIndex("originInteractionId");

	/** The index of the {@link UpsUaXmlNamespace#INFO_CALLBACK}'s conditionalPath attribute. */
	public static final int IA_CALLBACK_CONDITONAL_PATH = INFO_CALLBACK.getAttributeNameIndex("conditionalPath");

	/** The index of the {@link UpsUaXmlNamespace#INFO_CALLBACK}'s availabilityCondition attribute. */
	public static final int IA_CALLBACK_AVAILABILITY_CONDITION = INFO_CALLBACK.getAttributeNameIndex("availabilityCondition");

	/** The index of the {@link UpsUaXmlNamespace#INFO_CALLBACK}'s includesPostBack attribute. */
	public static final int IA_CALLBACK_INCLUDES_POSTBACK = INFO_CALLBACK.getAttributeNameIndex("includesPostBack");

	/** The index of the {@link UpsUaXmlNamespace#INFO_CALLBACK}'s actionPriority attribute. */
	public static final int IA_CALLBACK_ACTION_PRIORITY = INFO_CALLBACK.getAttributeNameIndex("actionPriority");

	/** The index of the {@link UpsUaXmlNamespace#INFO_CALLBACK}'s invocationId attribute. */
	public static final int INDEX_ATTR_CALLBACK_INVOCATION_ID = INFO_CALLBACK.getAttributeNameIndex("invocationId");

	/** The index of the {@link UpsUaXmlNamespace#INFO_CALLBACK}'s task attribute. */
	public static final int INDEX_ATTR_CALLBACK_TASK = INFO_CALLBACK.getAttributeNameIndex("task");
	

	/** The index of the {@link UpsUaXmlNamespace#INFO_DATA_KEY}'s path attribute. */
	public static final int INDEX_ATTR_DATA_KEY_PATH = INFO_DATA_KEY.getAttributeNameIndex("path");


	/** The index of the {@link UpsUaXmlNamespace#INFO_FRAME_DEFINITIONS}'s timestamp attribute. */
	public static final int IA_FRAME_DEFINITIONS_TIMESTAMP = INFO_FRAME_DEFINITIONS.getAttributeNameIndex("timestamp");
	
	/** The index of the {@link UpsUaXmlNamespace#INFO_FRAME_DEFINITIONS}'s framesOwner attribute. */
	public static final int IA_FRAME_DEFINITIONS_FRAMES_OWNER = INFO_FRAME_DEFINITIONS.getAttributeNameIndex("framesOwner");
	
	/** The index of the {@link UpsUaXmlNamespace#INFO_FRAME_DEFINITIONS}'s framesOwnerType attribute. */
	public static final int IA_FRAME_DEFINITIONS_FRAMES_OWNER_TYPE = INFO_FRAME_DEFINITIONS.getAttributeNameIndex("framesOwnerType");
	
	
	/** The index of the {@link UpsUaXmlNamespace#INFO_INVOCATION}'s invocationId attribute. */
	public static final int INDEX_ATTR_INVOCATION_INVOCATION_ID = INFO_INVOCATION.getAttributeNameIndex("invocationId");
	
	/** The index of the {@link UpsUaXmlNamespace#INFO_INVOCATION}'s taskId attribute. */
	public static final int INDEX_ATTR_INVOCATION_TASK_ID = INFO_INVOCATION.getAttributeNameIndex("taskId");
	
	/** The index of the {@link UpsUaXmlNamespace#INFO_INVOCATION}'s name attribute. */
	public static final int INDEX_ATTR_INVOCATION_NAME = INFO_INVOCATION.getAttributeNameIndex("name");
	

	/** The index of the {@link UpsUaXmlNamespace#INFO_USER_INFO}'s adminPrivilege attribute. */
	public static final int INDEX_ATTR_USER_INFO_ADMIN_STATUS = INFO_USER_INFO.getAttributeNameIndex("adminPrivilege");
	
	/** The index of the {@link UpsUaXmlNamespace#INFO_USER_INFO}'s isEffectiveRightRaltelinCloud attribute. */
	public static final int INDEX_ATTR_IS_EFFECTIVE_RIGHT_RALTELIN_CLOUD = INFO_USER_INFO.getAttributeNameIndex("isEffectiveRightRaltelinCloud");
	

	/** The index of the {@link UpsUaXmlNamespace#INFO_SERVER_PROPERTIES}'s serverRevision attribute. */
	public static final int INDEX_ATTR_SERVER_REVISION = INFO_SERVER_PROPERTIES.getAttributeNameIndex("serverRevision");
	
	
	/** The index of the {@link UpsUaXmlNamespace#INFO_INTERACTION_ADDED }'s interactionId attribute. */
	public static final int IA__INTERACTION_ADDED_INTERACTION_ID = INFO_INTERACTION_ADDED.getAttributeNameIndex("interactionId");

	/** The index of the {@link UpsUaXmlNamespace#INFO_INTERACTION_ADDED }'s invocationId attribute. */	
	public static final int IA__INTERACTION_ADDED_INVOCATION_ID = INFO_INTERACTION_ADDED.getAttributeNameIndex("invocationId");

	/** The index of the {@link UpsUaXmlNamespace#INFO_INTERACTION_ADDED }'s clientRequestRefId attribute. */
	public static final int IA__INTERACTION_ADDED_CLIENT_REQUEST_REF_ID = INFO_INTERACTION_ADDED.getAttributeNameIndex("clientRequestRefId");
	
	
	/** The index of the {@link UpsUaXmlNamespace#INFO_INTERACTION_ADDED }'s classId attribute. */
	public static final int IA__INTERACTION_ADDED_CLASS_ID = INFO_INTERACTION_ADDED.getAttributeNameIndex("classId");

	/** The index of the {@link UpsUaXmlNamespace#INFO_INTERACTION_ADDED }'s state attribute. */
	public static final int IA__INTERACTION_ADDED_STATE = INFO_INTERACTION_ADDED.getAttributeNameIndex("state");

	/** The index of the {@link UpsUaXmlNamespace#INFO_INTERACTION_ADDED }'s name attribute. */
	public static final int IA__INTERACTION_ADDED_NAME = INFO_INTERACTION_ADDED.getAttributeNameIndex("name");

	/** The index of the {@link UpsUaXmlNamespace#INFO_INTERACTION_ADDED }'s icon attribute. */
	public static final int IA__INTERACTION_ADDED_ICON_ID = INFO_INTERACTION_ADDED.getAttributeNameIndex("iconId");

	/** The index of the {@link UpsUaXmlNamespace#INFO_INTERACTION_ADDED }'s startTime attribute. */
	public static final int IA__INTERACTION_ADDED_START_TIME = INFO_INTERACTION_ADDED.getAttributeNameIndex("startTime");

	/** The index of the {@link UpsUaXmlNamespace#INFO_INTERACTION_ADDED }'s ixOwnsFrames bit. */
	public static final int IA__INTERACTION_ADDED_IX_OWNS_FRAMES = INFO_INTERACTION_ADDED.getAttributeNameIndex("ixOwnsFrames");

	/** The index of the {@link UpsUaXmlNamespace#INFO_INTERACTION_ADDED }'s ixModeContextParams. */
	public static final int IA__INTERACTION_ADDED_IX_CONTEXT_PARAMS = INFO_INTERACTION_ADDED.getAttributeNameIndex("ixModeContextParams");

	/** The index of the {@link UpsUaXmlNamespace#INFO_INTERACTION_ADDED }'s ixModeId. */
	public static final int IA__INTERACTION_ADDED_IX_MODE_ID = INFO_INTERACTION_ADDED.getAttributeNameIndex("ixModeId");
	
	/** The index of the {@link UpsUaXmlNamespace#INFO_INTERACTION_ADDED }'s typicalKpiChangeInterval. */
	public static final int IA__INTERACTION_ADDED_TYPICAL_KPI_CHANGE_INTERVAL = INFO_INTERACTION_ADDED.getAttributeNameIndex("typicalKpiChangeInterval");
	
	/** The index of the {@link UpsUaXmlNamespace#INFO_INTERACTION_ADDED }'s isError. */
	public static final int IA__INTERACTION_ADDED_IS_ERROR = INFO_INTERACTION_ADDED.getAttributeNameIndex("isError");

	
	/** The index of {@link UpsUaXmlNamespace#INFO_IX_DATA}'s ixId attribute. */
	public static final int INDEX_ATTR_IX_DATA_IX_ID = INFO_IX_DATA.getAttributeNameIndex("ixId");
	
	/** The index of {@link UpsUaXmlNamespace#INFO_IX_DATA}'s updateSequenceNumber attribute. */
	public static final int IA_IX_DATA_UPDATE_SEQ_NUMBER = INFO_IX_DATA.getAttributeNameIndex("updateSequenceNumber");
	
	/** The index of {@link UpsUaXmlNamespace#INFO_IX_DATA}'s timestamp attribute. */
	public static final int IA_IX_DATA_TIMESTAMP = INFO_IX_DATA.getAttributeNameIndex("timestamp");
	
	
	/** The index of the {@link UpsUaXmlNamespace#INFO_INTERACTION_READY}'s interactionId attribute. */
	public static final int IA__INTERACTION_READY_INTERACTION_ID = INFO_INTERACTION_READY.getAttributeNameIndex("interactionId");
	
	/** The index of the {@link UpsUaXmlNamespace#INFO_INTERACTION_READY}'s requestId attribute. */
	public static final int INDEX_ATTR_INTERACTION_READY_REQUEST_ID = INFO_INTERACTION_READY.getAttributeNameIndex("requestId");
	
	
	/** The index of the {@link UpsUaXmlNamespace#INFO_IX_STATE_CHANGED}'s ixId attribute. */
	public static final int INDEX_ATTR_IX_STATE_CHANGED_IX_ID = INFO_IX_STATE_CHANGED.getAttributeNameIndex("ixId");

	/** The index of the {@link UpsUaXmlNamespace#INFO_IX_STATE_CHANGED}'s state attribute. */
	public static final int INDEX_ATTR_IX_STATE_CHANGED_STATE = INFO_IX_STATE_CHANGED.getAttributeNameIndex("state");

	/** The index of the {@link UpsUaXmlNamespace#INFO_IX_STATE_CHANGED}'s reason attribute. */
	public static final int INDEX_ATTR_IX_STATE_CHANGED_REASON = INFO_IX_STATE_CHANGED.getAttributeNameIndex("reason");

	
	/** The index of the {@link UpsUaXmlNamespace#INFO_IX_ATTRS_CHANGED}'s ixId attribute. */
	public static final int IA_IX_ATTRS_CHANGED_IX_ID = INFO_IX_ATTRS_CHANGED.getAttributeNameIndex("ixId");

	/** The index of the {@link UpsUaXmlNamespace#INFO_IX_ATTRS_CHANGED}'s name attribute. */
	public static final int IA_IX_ATTRS_CHANGED_NAME = INFO_IX_ATTRS_CHANGED.getAttributeNameIndex("name");

	/** The index of the {@link UpsUaXmlNamespace#INFO_IX_ATTRS_CHANGED}'s iconId attribute. */
	public static final int IA_IX_ATTRS_CHANGED_ICON_ID = INFO_IX_ATTRS_CHANGED.getAttributeNameIndex("iconId");

	/** The index of the {@link UpsUaXmlNamespace#INFO_IX_ATTRS_CHANGED}'s ixModeId attribute. */
	public static final int IA_IX_ATTRS_CHANGED_MODE_ID = INFO_IX_ATTRS_CHANGED.getAttributeNameIndex("ixModeId");

	/** The index of the {@link UpsUaXmlNamespace#INFO_IX_ATTRS_CHANGED}'s ixModeContextParams attribute. */
	public static final int IA_IX_ATTRS_CHANGED_CONTEXT_PARAMS = INFO_IX_ATTRS_CHANGED.getAttributeNameIndex("ixModeContextParams");

	
	/** The index of the {@link UpsUaXmlNamespace#INFO_MODAL_IXN_CHANGED}'s invocationId attribute. */
	public static final int IA_MODAL_IXN_CHANGED_INVOCATION_ID = INFO_MODAL_IXN_CHANGED.getAttributeNameIndex("invocationId");

	/** The index of the {@link UpsUaXmlNamespace#INFO_MODAL_IXN_CHANGED}'s modalIxnId attribute. */
	public static final int IA_MODAL_IXN_CHANGED_MODAL_IXN_ID = INFO_MODAL_IXN_CHANGED.getAttributeNameIndex("modalIxnId");

	
	/** The index of the {@link UpsUaXmlNamespace#INFO_MENU}'s menuId attribute. */
	public static final int INDEX_ATTR_MENU_MENU_ID = INFO_MENU.getAttributeNameIndex("menuId");
	
	/** The index of the {@link UpsUaXmlNamespace#INFO_MENU}'s label attribute. */
	public static final int INDEX_ATTR_MENU_LABEL = INFO_MENU.getAttributeNameIndex("label");

	/** The index of the {@link UpsUaXmlNamespace#INFO_MENU}'s timestamp attribute. */
	public static final int INDEX_ATTR_MENU_TIMESTAMP = INFO_MENU.getAttributeNameIndex("timestamp");

	
	/** The index of the {@link UpsUaXmlNamespace#INFO_SUB_MENU}'s label attribute for a submenu in a webUA menu. */
	public static final int INDEX_ATTR_SUB_MENU_LABEL = INFO_SUB_MENU.getAttributeNameIndex("label");
	
	/** The index of the {@link UpsUaXmlNamespace#INFO_SUB_MENU}'s icon attribute for a submenu in a webUA menu. */
	public static final int IA__SUB_MENU_ICON_ID = INFO_SUB_MENU.getAttributeNameIndex("iconId");

	
	/** The index of the {@link UpsUaXmlNamespace#INFO_REQUEST_FULFILLED}'s requestId attribute. */
	public static final int IA_REQUEST_FULFILLED_REQUEST_ID = INFO_REQUEST_FULFILLED.getAttributeNameIndex("requestId");
	
	/** The index of the {@link UpsUaXmlNamespace#INFO_REQUEST_FULFILLED}'s errorMsg attribute. */
	public static final int IA_REQUEST_FULFILLED_ERROR_MSG = INFO_REQUEST_FULFILLED.getAttributeNameIndex("errorMsg");
	
	
	/** The index of the {@link UpsUaXmlNamespace#INFO_MODIFIER}'s type attribute. */
	public static final int INDEX_ATTR_MODIFIER_TYPE = INFO_MODIFIER.getAttributeNameIndex("type");
	
	/** The index of the {@link UpsUaXmlNamespace#INFO_MODIFIER}'s value attribute. */
	public static final int INDEX_ATTR_MODIFIER_VALUE = INFO_MODIFIER.getAttributeNameIndex("value");

	
	/** The index of the {@link UpsUaXmlNamespace#INFO_UI_NODE}'s id attribute. */
	public static final int INDEX_ATTR_UI_NODE_ID = INFO_UI_NODE.getAttributeNameIndex("id");

	
	/** The index of the {@link UpsUaXmlNamespace#INFO_PARAMS}'s value attribute. */
	public static final int INDEX_ATTR_PARAMS_VALUE = INFO_PARAMS.getAttributeNameIndex("value");
	

	/** The index of the {@link UpsUaXmlNamespace#INFO_IX_COMMENCED}'s uaRequestId attribute. */
	public static final int INDEX_ATTR_IX_COMMENCED_UA_REQUEST_ID = INFO_IX_COMMENCED.getAttributeNameIndex("uaRequestId");
	
	/** The index of the {@link UpsUaXmlNamespace#INFO_IX_COMMENCED}'s ixId attribute. */
	public static final int INDEX_ATTR_IX_COMMENCED_IX_ID = INFO_IX_COMMENCED.getAttributeNameIndex("ixId");
	
	/** The index of the {@link UpsUaXmlNamespace#INFO_IX_COMMENCED}'s invocationId attribute. */
	public static final int INDEX_ATTR_IX_COMMENCED_INVOCATION_ID = INFO_IX_COMMENCED.getAttributeNameIndex("invocationId");
	
	
	/** The index of the {@link UpsUaXmlNamespace#INFO_USER_AGENT_SESSION_ENDED}'s msgId attribute. */
	public static final int INDEX_ATTR_USER_AGENT_SESSION_ENDED_MSG_ID = INFO_USER_AGENT_SESSION_ENDED.getAttributeNameIndex("msgId");
	
	
	/** The index of the {@link UpsUaXmlNamespace#INFO_FRAME_LINK}'s alwaysCreateNewFrame attribute. */
	public static final int IA_FRAME_LINK_ALWAYS_CREATE_NEW_FRAME = INFO_FRAME_LINK.getAttributeNameIndex("alwaysCreateNewFrame");

	/** The index of the {@link UpsUaXmlNamespace#INFO_FRAME_LINK}'s label attribute. */
	public static final int IA_FRAME_LINK_LABEL = INFO_FRAME_LINK.getAttributeNameIndex("label");

	/** The index of the {@link UpsUaXmlNamespace#INFO_FRAME_LINK}'s targetNodeId attribute. */
	public static final int IA_FRAME_LINK_TARGET_NODE_ID = INFO_FRAME_LINK.getAttributeNameIndex("targetNodeId");

	/** The index of the {@link UpsUaXmlNamespace#INFO_FRAME_LINK}'s frameTypeId attribute. */
	public static final int IA_FRAME_LINK_FRAME_TYPE_ID = INFO_FRAME_LINK.getAttributeNameIndex("frameTypeId");

	/** The index of the {@link UpsUaXmlNamespace#INFO_FRAME_LINK}'s enablementIxnMode attribute. */
	public static final int IA_FRAME_LINK_ENABLEMENT_IXN_MODE = INFO_FRAME_LINK.getAttributeNameIndex("enablementIxnMode");
	
	
	/** The index of the {@link UpsUaXmlNamespace#INFO_E}'s field id (f) attribute. */
	public static final int INDEX_ATTR_E_F = INFO_E.getAttributeNameIndex("f");
	
	/** The index of the {@link UpsUaXmlNamespace#INFO_E}'s path (p) attribute. */
	public static final int INDEX_ATTR_E_P = INFO_E.getAttributeNameIndex("p");
	
	/** The index of the {@link UpsUaXmlNamespace#INFO_E}'s value (v) attribute. */
	public static final int IA_E_V = INFO_E.getAttributeNameIndex("v");
	
	/** The index of the {@link UpsUaXmlNamespace#INFO_E}'s m attribute. */
	public static final int INDEX_ATTR_E_M = INFO_E.getAttributeNameIndex("m");
	
	/** The index of the {@link UpsUaXmlNamespace#INFO_E}'s m attribute. */
	public static final int IA_E_M = INFO_E.getAttributeNameIndex("m");
	
	
	/** The index of the {@link UpsUaXmlNamespace#INFO_MDS}'s field id attribute. */
	public static final int IA_MDS_F = INFO_MDS.getAttributeNameIndex("f");
	
	/** The index of the {@link UpsUaXmlNamespace#INFO_MDS}'s path attribute. */
	public static final int IA_MDS_P = INFO_MDS.getAttributeNameIndex("p");
	
	
	/** The index of the {@link UpsUaXmlNamespace#INFO_T}'s path attribute. */
	public static final int IA_T_P = INFO_T.getAttributeNameIndex("p");
	
	/** The index of the {@link UpsUaXmlNamespace#INFO_T}'s value (v) attribute. */
	public static final int IA_T_V = INFO_T.getAttributeNameIndex("v");
	
	/** The index of the {@link UpsUaXmlNamespace#INFO_T}'s m attribute. */
	public static final int IA_T_M = INFO_T.getAttributeNameIndex("m");
	
	/** The index of the {@link UpsUaXmlNamespace#INFO_T}'s c attribute. */
	public static final int IA_T_C = INFO_T.getAttributeNameIndex("c");
	
	
	/** The index of the {@link UpsUaXmlNamespace#INFO_DIMENSION}'s id attribute. */
	public static final int IA_DIMENSION_ID = INFO_DIMENSION.getAttributeNameIndex("id");
	
	/** The index of the {@link UpsUaXmlNamespace#INFO_DIMENSION}'s name attribute. */
	public static final int IA_DIMENSION_NAME = INFO_DIMENSION.getAttributeNameIndex("name");	
	
	/** The index of the {@link UpsUaXmlNamespace#INFO_DIMENSION}'s fieldPath attribute. */
	public static final int IA_DIMENSION_FIELD_PATH = INFO_DIMENSION.getAttributeNameIndex("fieldPath");	
	
	/** The index of the {@link UpsUaXmlNamespace#INFO_DIMENSION}'s numValuesFieldPath attribute. */
	public static final int IA_DIMENSION_NUM_VALUES_FIELD_PATH = INFO_DIMENSION.getAttributeNameIndex("numValuesFieldPath");
	
	
	/** The index of the {@link UpsUaXmlNamespace#INFO_DIMENSION_LIST}'s todId attribute. */
	public static final int IA_DIMENSION_LIST_TOD_ID = INFO_DIMENSION_LIST.getAttributeNameIndex("todId");
	
	/** The index of the {@link UpsUaXmlNamespace#INFO_DIMENSION_LIST}'s numDimensions attribute. */
	public static final int IA_DIMENSION_LIST_NUM_DIMENSIONS = INFO_DIMENSION_LIST.getAttributeNameIndex("numDimensions");	
	
	
	/** The index of the {@link UpsUaXmlNamespace#INFO_MDD}'s numRelations attribute. */
	public static final int IA_MDD_NUM_RELATIONS = INFO_MDD.getAttributeNameIndex("numRelations");
	
	/** The index of the {@link UpsUaXmlNamespace#INFO_MDD}'s hasHiddenRowIndexDimension attribute. */
	public static final int IA_MDD_HAS_HIDDEN_ROW_INDEX_DIM = INFO_MDD.getAttributeNameIndex("hasHiddenRowIndexDimension");	
	

	/** The index of the {@link UpsUaXmlNamespace#INFO_DIM_ID_LIST}'s numDimensions attribute. */
	public static final int IA_DIM_ID_LIST_NUM_DIMENSIONS = INFO_DIM_ID_LIST.getAttributeNameIndex("numDimensions");	
	
	/** The index of the {@link UpsUaXmlNamespace#INFO_DIM_ID_LIST}'s dimIds attribute. */
	public static final int IA_DIM_ID_LIST_DIM_IDS = INFO_DIM_ID_LIST.getAttributeNameIndex("dimIds");	
	
	
	/** The index of the {@link UpsUaXmlNamespace#INFO_RELATION}'s id attribute. */
	public static final int IA_RELATION_ID = INFO_RELATION.getAttributeNameIndex("id");	
	
	/** The index of the {@link UpsUaXmlNamespace#INFO_RELATION}'s name attribute. */
	public static final int IA_RELATION_NAME = INFO_RELATION.getAttributeNameIndex("name");	
	
	
	/** The index of the {@link UpsUaXmlNamespace#INFO_MDS_BOOKMARK}'s name attribute. */
	public static final int IA_MDS_BOOKMARK_NAME = INFO_MDS_BOOKMARK.getAttributeNameIndex("name");	
	
	/** The index of the {@link UpsUaXmlNamespace#INFO_MDS_BOOKMARK}'s colDimId attribute. */
	public static final int IA_MDS_BOOKMARK_COL_DIM_ID = INFO_MDS_BOOKMARK.getAttributeNameIndex("colDimId");	
	
	/** The index of the {@link UpsUaXmlNamespace#INFO_MDS_BOOKMARK}'s numRelations attribute. */
	public static final int IA_MDS_BOOKMARK_NUM_RELATIONS = INFO_MDS_BOOKMARK.getAttributeNameIndex("numRelations");	
	
	/** The index of the {@link UpsUaXmlNamespace#INFO_MDS_BOOKMARK}'s relationNames attribute. */
	public static final int IA_MDS_BOOKMARK_RELATION_NAMES = INFO_MDS_BOOKMARK.getAttributeNameIndex("relationNames");	
	
	
	/** The index of the {@link UpsUaXmlNamespace#INFO_DIM_VALUE}'s dimId attribute. */
	public static final int IA_DIM_VALUE_DIM_ID = INFO_DIM_VALUE.getAttributeNameIndex("dimId");	
	
	/** The index of the {@link UpsUaXmlNamespace#INFO_DIM_VALUE}'s value attribute. */
	public static final int IA_DIM_VALUE_VALUE = INFO_DIM_VALUE.getAttributeNameIndex("value");	
	

	/** The index of a <tupleTreeIndices> element's length attribute. */
	public static final int IA_TUPLE_TREE_INDICES_LENGTH =  INFO_TUPLE_TREE_INDICES.getAttributeNameIndex("length");	
	
	/** The index of a <tupleValueRefs> element's length attribute. */
	public static final int IA_TUPLE_TREE_VALUE_REFS_LENGTH =  INFO_TUPLE_TREE_VALUE_REFS.getAttributeNameIndex("length");	
	


	/** The index of the {@link UpsUaXmlNamespace#INFO_PROXY_RESPONSE}'s response data attribute. */
	public static final int IA_PROXY_RESPONSE_DATA = INFO_PROXY_RESPONSE.getAttributeNameIndex("responseData");	
	
	
	/** The index of the {@link UpsUaXmlNamespace#INFO_INTERACTIVE_FIELD_SPEC}'s postBackMechanismId attribute. */
	public static final int IA_INTERACTIVE_FIELD_POSTBACK_MECHANISM_ID = INFO_INTERACTIVE_FIELD_SPEC.getAttributeNameIndex("postBackMechanismId");	
	
	/** The index of the {@link UpsUaXmlNamespace#INFO_INTERACTIVE_FIELD_SPEC}'s editTriggersPostBack attribute. */
	public static final int IA_INTERACTIVE_FIELD_EDIT_TRIGGERS_POST_BACK = INFO_INTERACTIVE_FIELD_SPEC.getAttributeNameIndex("editTriggersPostBack");	
	
	/** The index of the {@link UpsUaXmlNamespace#INFO_INTERACTIVE_FIELD_SPEC}'s idFieldPath attribute. */
	public static final int IA_INTERACTIVE_FIELD_FIELD_ID_FIELD_PATH = INFO_INTERACTIVE_FIELD_SPEC.getAttributeNameIndex("idFieldPath");	
	
	/** The index of the {@link UpsUaXmlNamespace#INFO_INTERACTIVE_FIELD_SPEC}'s enablementFieldPath attribute. */
	public static final int IA_INTERACTIVE_FIELD_ENABLEMENT_FIELD_PATH = INFO_INTERACTIVE_FIELD_SPEC.getAttributeNameIndex("enablementFieldPath");
	
	/** The index of the {@link UpsUaXmlNamespace#INFO_INTERACTIVE_FIELD_SPEC}'s allowedValuesFieldPath attribute. */
	public static final int IA_INTERACTIVE_FIELD_ALLOWED_VALS_FIELD_PATH = INFO_INTERACTIVE_FIELD_SPEC.getAttributeNameIndex("allowedValuesFieldPath");	
	
	
	/** index of the formatSpec's display type attribute. */
	public static final int IA_DISPLAY_TYPE = INFO_FORMAT_SPEC.getAttributeNameIndex("displayType");
	
	/** index of the binaryRelation's condition operator attribute. */
	public static final int IA_CONDITION_OPERATOR = INFO_BINARY_RELATION.getAttributeNameIndex("conditionOperator");
	
	/** index of the regexRule's regular expression attribute. */
	public static final int IA_REGEX = INFO_REGEX_RULE.getAttributeNameIndex("regex");
	
	/** index of the textRule's 'from' text attribute. */
	public static final int IA_FROM = INFO_TEXT_RULE.getAttributeNameIndex("from");
	
	/** index of the formatSpec's format string attribute. */
	public static final int IA_FORMAT_STRING = INFO_FORMAT_SPEC.getAttributeNameIndex("formatString");
	
	/** index of the formatSpec's format type attribute. */
	public static final int IA_FORMAT_TYPE = INFO_FORMAT_SPEC.getAttributeNameIndex("formatType");
	
	/** index of the formatSpec's format spec type attribute. */
	public static final int IA_FORMAT_SPEC_TYPE = INFO_FORMAT_SPEC.getAttributeNameIndex("formatSpecType");
	
	/** value of a literal operand */
	public static final int IA_LITERAL_VALUE = INFO_LITERAL_OPERAND.getAttributeNameIndex("literalValue");
	
	/** index of the formatSpec's mode attribute. */
	public static final int IA_MODE = INFO_FORMAT_SPEC.getAttributeNameIndex("mode");

	/** regexRule element has a "resultTemplate" attribute. */
	public static final int IA_RESULT_TEMPLATE = INFO_REGEX_RULE.getAttributeNameIndex("resultTemplate");
	
	/** textRule element has a "substitution" attribute. */
	public static final int IA_SUBSTITUTION = INFO_TEXT_RULE.getAttributeNameIndex("substitution");

	/** conjunction has an "ignoredPrefix" attribute. */
	public static final int IA_IGNORED_PREFIX = INFO_CONJUNCTION.getAttributeNameIndex("ignoredPrefix");
	
	/** conjunction has an "ignoredSuffix" attribute. */
	public static final int IA_IGNORED_SUFFIX = INFO_CONJUNCTION.getAttributeNameIndex("ignoredSuffix");
	
	/** binaryRelation element has an "operandType" attribute. */
	public static final int IA_OPERAND_TYPE = INFO_BINARY_RELATION.getAttributeNameIndex("operandType");

	
	/** The list of {@link XmlElementInfo}s for the UPS/WebUA Protocol, in node name index order.
	 * An object defines its element name and all its attribute names.
	 */  
	private static final XmlElementInfo[] ELEMENT_INFOS = {
			INFO_WL_UNRECOGNIZED_ELEMENT,
			INFO_FRAME_TYPE,
			INFO_UNDEFINED,
			INFO_FORM,
			INFO_ACTION_BUTTON,
			INFO_CALENDAR,
			INFO_CHECK_BOX,
			INFO_CHOICE,
			INFO_ITEMS,
			INFO_ITEM,
			INFO_REPORT_ITEM,
			INFO_OPTIONS,
			INFO_OPTION,
			INFO_ENUM,
			INFO_GROUP_BOX,
			INFO_IMAGE_REF,
			INFO_INT_BOX,
			INFO_TABLE,
			INFO_COLUMNS,
			INFO_COLUMN,
			INFO_DETAIL_LINK,
			INFO_ITEM_LINK,
			INFO_CONTAINING_LINK,
			INFO_AUX_LINKS,
			INFO_AUX_LINK,
			INFO_TEXT_BOX,
			INFO_HIDDEN,
			INFO_CALLBACK,
			INFO_DATA_KEY,
			INFO_BEHAVIORS,
			INFO_COMPOSITE,
			INFO_FRAME_DEFINITIONS,
			INFO_INVOCATIONS_ADDED,
			INFO_INVOCATIONS_REMOVED,
			INFO_INVOCATION,
			INFO_INTERACTION_ADDED,
			INFO_IX_DATA,
			INFO_INTERACTION_READY,
			INFO_IX_STATE_CHANGED,
			INFO_IX_ATTRS_CHANGED,
			INFO_MODAL_IXN_CHANGED,
			INFO_MENU,
			INFO_SUB_MENU,
			INFO_REQUEST_FULFILLED,
			INFO_SYNCUP_COMPLETE,
			INFO_UI_MODIFIERS,
			INFO_MODIFIER,
			INFO_PATH,
			INFO_UI_NODE,
			INFO_PARAM_SET,
			INFO_PARAMS,
			INFO_UPDATES,
			INFO_IX_COMMENCED,
			INFO_DAP,
			INFO_USER_AGENT_SESSION_ENDED,
			INFO_FRAME_LINK,
			INFO_E,
			INFO_TABLE_ACTIONS,
			INFO_DATASOURCE_PATHS,
			INFO_MDS,
			INFO_T,
			INFO_DIMENSION_LIST,
			INFO_DIMENSION,
			INFO_MDD,
			INFO_DIM_ID_LIST,
			INFO_RELATIONS,
			INFO_RELATION,
			INFO_MDS_BOOKMARK,
			INFO_DIM_VALUE,
			INFO_SYNC_LOST,
			INFO_EL_PROXY_RESPONSE_ENVELOPE,
			INFO_PROXY_RESPONSE,	
			INFO_TUPLE_TREE,
			INFO_TUPLE_TREE_INDICES,
			INFO_TUPLE_TREE_VALUES_STRING,
			INFO_TUPLE_TREE_VALUE_REFS,
			INFO_INTERACTIVE_FIELD_SPEC,
			INFO_USER_INFO,
			INFO_DEFAULT_SETTINGS,
			INFO_SERVER_PROPERTIES,
			INFO_FORMAT_SPEC,
			INFO_TEXT_RULE,
			INFO_REGEX_RULE,
			INFO_CONDITIONAL_RULE,
			INFO_CONJUNCTION,
			INFO_BINARY_RELATION,
			INFO_NEGATION,
			INFO_IDENTITY,
			INFO_LITERAL_OPERAND,
			INFO_VALUE_OPERAND,
			INFO_CONDITION_OPERAND,
			INFO_OPERANDS
	};

	/**
	 * Must name exactly the infos built with COMMON_ATTR_NAMES. An element missing here makes
	 * elementHasCommonAttrs report false for it and skips its check. An element added here without
	 * the common list fails the check below and stops class initialization. Order within this
	 * array does not matter.
	 */
	private static final XmlElementInfo[] ELEMENTS_WITH_COMMON_ATTR = {
		INFO_TABLE, INFO_FORM, INFO_ACTION_BUTTON, INFO_CALENDAR, 
		INFO_CHECK_BOX, INFO_CHOICE, INFO_ENUM, INFO_GROUP_BOX, INFO_IMAGE_REF,
		INFO_INT_BOX, INFO_TEXT_BOX, INFO_MDD
	};
	
	/** Indices of elements having common attrs get individually set to true. */
	private static final boolean[] ELEMENT_HAS_COMMON_ATTRS = new boolean[ELEMENT_INFOS.length];

	/** Common Attr index for nodeId. */
	public static final int COMMON_ATTR_INDEX_NODE_ID; 
	static {
		// These blocks read COMMON_ATTR_NAMES through a method call, which the compiler does not
		// check for forward references. It works only because that array is declared and filled
		// above; moved below, it would still be null here. Result: 0.
		COMMON_ATTR_INDEX_NODE_ID = getCommonAttrIndex("nodeId");
	}
	
	/** Common Attr index for label. */
	public static final int COMMON_ATTR_INDEX_LABEL;
	static {
		// Result: 1.
		COMMON_ATTR_INDEX_LABEL = getCommonAttrIndex("label");
	}
	
	/** Common Attr index for optional. */
	public static final int COMMON_ATTR_INDEX_OPTIONAL;
	static {
		// Result: 2.
		COMMON_ATTR_INDEX_OPTIONAL = getCommonAttrIndex("optional");
	}
	
	/** Common Attr index for editable. */
	public static final int COMMON_ATTR_INDEX_EDITABLE;
	static {
		// Result: 3.
		COMMON_ATTR_INDEX_EDITABLE = getCommonAttrIndex("editable");
	}
	
	/** Common Attr index for paramsLength. */
	public static final int COMMON_ATTR_INDEX_LENGTH;
	static {
		// Looks up "paramsLength", giving 4. This is unrelated to the "length" attribute of
		// tupleTreeIndices and tupleValueRefs, which have their own index constants.
		COMMON_ATTR_INDEX_LENGTH = getCommonAttrIndex("paramsLength");
	}
	
	/** Common Attr index for fieldPath. */
	public static final int COMMON_ATTR_INDEX_FIELD_PATH;
	static {
		// Result: 5. This applies only to elements with the common attributes. A column's
		// fieldPath comes from IA__COLUMN_FIELD_PATH, because column is not one of them.
		COMMON_ATTR_INDEX_FIELD_PATH = getCommonAttrIndex("fieldPath");
	}
	
	/** Common Attr index for default. */
	public static final int COMMON_ATTR_INDEX_DEFAULT;
	static {
		// Result: 6.
		COMMON_ATTR_INDEX_DEFAULT = getCommonAttrIndex("default");
	}
	
	/** Common Attr index for kpiPriority. */
	public static final int COMMON_ATTR_INDEX_KPI_PRIORITY;
	static {
		// Result: 7.
		COMMON_ATTR_INDEX_KPI_PRIORITY = getCommonAttrIndex("kpiPriority");
	}
	
	/** Common Attr index for severityFieldPath. */
	public static final int COMMON_ATTR_INDEX_SEVERITY_FIELD_PATH;
	static {
		// Result: 8.
		COMMON_ATTR_INDEX_SEVERITY_FIELD_PATH = getCommonAttrIndex("severityFieldPath");
	}
	
	/** Common Attr index for specialIoType. */
	public static final int COMMON_ATTR_INDEX_SPECIAL_IO_TYPE;
	static {
		// Result: 9, the last common position. The own attributes of a calendar, table, textBox
		// and the like follow after these ten.
		COMMON_ATTR_INDEX_SPECIAL_IO_TYPE = getCommonAttrIndex("specialIoType");
	}
	
	static {
		// Runs only after ELEMENT_HAS_COMMON_ATTRS is allocated and after every listed info
		// exists, since static initializers run top to bottom.
		for (int i=0; i<ELEMENTS_WITH_COMMON_ATTR.length; i++) {
			XmlElementInfo commonEl = ELEMENTS_WITH_COMMON_ATTR[i];
			// Indexes by node name index, so every listed element's index must be below
			// ELEMENT_INFOS.length (92). A listed element whose NNI has no ELEMENT_INFOS slot
			// would index past the end and fail class initialization. With the current table the
			// true slots are 3, 4, 5, 6, 7, 13, 14, 15, 16, 17, 25 and 63.
			ELEMENT_HAS_COMMON_ATTRS[commonEl.getNodeNameIndex()] = true;  

			// sanity check that the common attrs were added first 
			for (int j=0; j<COMMON_ATTR_NAMES.length; j++) {
				// Requires the ten common names to occupy positions 0 to 9 of each listed
				// element's attribute list, in COMMON_ATTR_NAMES order. That is what lets one
				// COMMON_ATTR_INDEX_ constant serve every such element. For example,
				// COMMON_ATTR_INDEX_LABEL is 1 for form, table and textBox alike.
				if (!COMMON_ATTR_NAMES[j].equals(commonEl.getAttrName(j))) {
					// Thrown during class initialization, so the JVM wraps it in
					// ExceptionInInitializerError and the class cannot be used at all. The
					// exception carries no message, so the offending element has to be found by
					// comparing each list against COMMON_ATTR_NAMES.
					throw new RuntimeException();
				}
			}
		}
	}

	/**
	 * Returns the shared table itself, not a copy, so a write by any caller is seen by all. Entry
	 * i is the info whose node name index is i. This holds only because ELEMENT_INFOS lists the
	 * infos in the same order as the getNni calls. A new element needs both its NNI and its
	 * ELEMENT_INFOS entry at the same position.
	 */
	public static XmlElementInfo[] getUaXmlNames() {
		return ELEMENT_INFOS;
	}

	/**
	 * elementNameIndex must be a node name index from 0 to 91; anything outside throws
	 * ArrayIndexOutOfBoundsException. Returns false for every element not in
	 * ELEMENTS_WITH_COMMON_ATTR, including index 0, the unrecognized element.
	 */
	public static boolean elementHasCommonAttrs(int elementNameIndex) {
		return ELEMENT_HAS_COMMON_ATTRS[elementNameIndex];
	}
	
	
	/** Returns the index of the named common attribute, or throws if the name is not a common attribute. */
	private static int getCommonAttrIndex(String commonAttrName) {
		// Linear search over ten names. The position returned is the attribute's index on every
		// element that carries the common attributes. A null name matches nothing and ends in the
		// exception below.
		for (int i=0; i<COMMON_ATTR_NAMES.length; i++) {
			if (COMMON_ATTR_NAMES[i].equals(commonAttrName)) {
				return i;
			}
		}
		// Reached only for a name not in COMMON_ATTR_NAMES. All callers are static initializers,
		// so a misspelled name stops the class from initializing instead of yielding a sentinel
		// index.
		throw new RuntimeException();
	}

}
