package com.raltelin.up.uam.dap;

/**
 * This is the namespace for the elements inside an "UamUaData" element, as
 * well as the namespace for the elements inside an "UamUaAction" element.
 */
public interface UamUaXmlNamespace {

    /**
     * This is the children of the root element of an UamUaData document.
     */
    String EL_USER_INFO = "userInfo"; // must be a child of "UamUaData"
    /**
     * These strings are the element and attribute names as written in the documents, so renaming
     * one breaks exchange with any peer still using the old name. Interface fields are
     * compile-time constants inlined into the classes using them, so a changed value only takes
     * effect where those classes are recompiled.
     */
    String EL_DEFAULT_SETTINGS = "defaultSettings";
    String ATTR_ADMIN_PRIVILEGE = "adminPrivilege";
    String ATTR_IS_EFFECTIVE_RIGHT_RALTELIN_CLOUD = "isEffectiveRightRaltelinCloud";
    /**
     * One attribute name is shared by three elements, so a change here affects all of them at
     * once.
     */
    String AT__TOD_ID = "todId";    // attribute for "userInfo", "defaultSettings", and "serverProps" elements
    String AT__DEVICE_LNG_LAT = "deviceLngLat"; // attribute for "userInfo" element
    /**
     * XML names are case-sensitive, so this value must keep its leading capital exactly as it is.
     */
    String AT__UPDATE_SETTINGS_AO = "UpdateSettingsAo";    //attribute for "userInfo" element

    String EL__SERVER_PROPERTIES = "serverProperties";
    String ATTR__SERVER_REVISION = "serverRevision";

    String EL__UA_SETTINGS = "uaSettings";

    /**
     * This is the children of the element under the root in an UamUaData document.
     */
    String EL__FRAME_DEFINITIONS = "frameDefinitions"; // child of "UamUaData"
    String EL__IACTIVE_FIELD_DECL = "interactiveField"; // child of "frameDefinitions"
    String AT__IACTIVE_FIELD_ID_FIELD_PATH = "idFieldPath"; // attribute for "interactiveField"
    String AT__IACTIVE_FIELD_ENABLEMENT_FIELD_PATH = "enablementFieldPath";    // attribute for "interactiveField"
    String AT__IACTIVE_FIELD_POST_BACK_MECHANISM_ID = "postBackMechanismId"; // att. for "interactiveField"
    String AT__IACTIVE_FIELD_ALLOWED_VALS_FIELD_PATH = "allowedValuesFieldPath"; // attrib. of "interfField"
    String AT__IACTIVE_FIELD_EDIT_TRIGGERS_POST_BACK = "editTriggersPostBack";  //int field edit triggers postback ?

    /**
     * This is to be a child of "interactiveField" elements. It lists the
     * "postbackField" elements to be included with the particular
     * "interactiveField" value.
     */
    String EL__POSTBACK_FIELD_LIST = "postbackFields";

    /**
     * Attribute of "postbackField" elements holding the field id.
     */
    String AT__POSTBACK_FIELD_ID = "fieldId";
    /**
     * This is to be a child of "postbackFields" elements. It specifies the
     * id of some postback field.
     */
    String EL__POSTBACK_FIELD = "postbackField";

    String AT__POSTBACK_FIELD_VALUE = "value"; // att. of "postbackField" elem.
    String AT__POSTBACK_FIELD_SEQ_NUM = "seqNum"; // att. of "postbackField" elem.

    String AT__POSTBACK_MECHANISM_TOKEN = "mechanismToken"; // att. of "postbackField" elem.


    // The attributes are the singular field declarations for "postbackField"
    // elements.
    String AT__POSTBACK_VALUE_FIELDPATH = "valueFieldPath"; // att. of "postbackField" elem.


    /**
     * This is to be a child of "frameDefinitions" elements. It contains the
     * dimension declarations, each of them given as attributes on "dimension"
     * element children.
     */
    String EL__DIMENSION_LIST = "dimensionList";
    /**
     * This is to be a child of "dimensionList" elements. Each "dimension" element
     * can have the following attributes:
     * <p>- "name"
     * <p>- "numDimensions"
     */
    String EL__DIMENSION = "dimension";

    String AT__NAME = "name";  // att. of "dimension" elem.
    String AT__NUM_DIMENSIONS = "numDimensions"; // att. of "dimension" elem.

    /**
     * This is a reserved value of the dimension "name" attribute. A real dimension with this exact
     * name could not be told apart from it.
     */
    String VAL__ALL_DIM_VALUES = "All__Values"; // as value of "name attribute"

    /**
     * Attribute telling whether a row of the frames is in error.
     */
    String AT__IX_IS_ERROR = "isError";

    String AT__FRAMES_OWNER = "framesOwner";
    String AT__FRAMES_OWNER_TYPE = "framesOwnerType";
    /**
     * Here the value of the "AT__FRAMES_OWNER_TYPE" attribute can be either
     * VAL__FRAMES_OWNER_TYPE__IX or VAL__FRAMES_OWNER_TYPE__CLASS
     */
    String VAL__FRAMES_OWNER_TYPE__IX = "ix";
    String VAL__FRAMES_OWNER_TYPE__CLASS = "class";

    String AT__NUM_VALUES_FIELD_PATH = "numValuesFieldPath"; // att. of "frameDefinitions" elem.

    String AT__TIMESTAMP = "timestamp";

    String AT__ID = "id";

    /**
     * The special type of how the IO is generated.
     */
    String AT__SPECIAL_IO_TYPE = "specialIoType";
    String AT__TYPICAL_KPI_CHANGE_INTERVAL = "typicalKpiChangeInterval";
    String AT__SEVERITY_FIELD_PATH = "severityFieldPath";
    String AT__KPI_PRIORITY = "kpiPriority";    // att. of "frameDefinitions" elem.
    /**
     * The field path attribute.
     */
    String AT__FIELD_PATH = "fieldPath";

    /*----------------------------------------------------------------------------*\
     | Children and attributes the "frameDefinitions" elements.					  |
    \*----------------------------------------------------------------------------*/

    String AT__FRAME_TYPE_IXN_MODE = "ixnMode";


    /**
     * These defaultSettings attributes use short names such as "ixnId" that differ from the
     * constant names, so search by the string when tracing the format.
     */
    String AT__DEFAULT_SETTINGS_INTERACTION_ID = "ixnId";
    String AT__DEFAULT_SETTINGS_INTERACTION_CLASS_ID = "ixnClassId";
    String AT__DEFAULT_SETTINGS_IS_FOR_REPORT = "isForReport";
    String AT__DEFAULT_SETTINGS_CHART_SET = "chartSet";

}
