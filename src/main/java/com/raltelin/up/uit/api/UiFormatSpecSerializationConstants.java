package com.raltelin.up.uit.api;

/** Element and attribute names used to serialize UI format specs.
  */
public interface UiFormatSpecSerializationConstants {
  
  /** Element name: ui format spec. */
  public static final String EL__FORMAT_SPEC = "formatSpec";

  /** Element name: fixed format. */
  public static final String EL__FIXED_FORMAT = "fixedFormat";

  /** Element name: format rules. */
  public static final String EL__FORMAT_RULES = "formatRules";

  /** Element name: text rule. */
  public static final String EL__TEXT_RULE = "textRule";

  /** Element name: conditional rule. */
  public static final String EL__CONDITIONAL_RULE = "conditionalRule";
  
  /** Element name: regex rule. */
  public static final String EL__REGEX_RULE = "regexRule";
  
  /** Element name: operands. */
  public static final String EL__OPERANDS = "operands";
      
  /** Element name: binary relation. */
  public static final String EL__BINARY_RELATION = "binaryRelation";
  
  /** Element name: conjunction. */
  public static final String EL__CONJUNCTION = "conjunction";
  
  /** Element name: negation. */
  public static final String EL__NEGATION = "negation";

  /** Element name: condition operand. */
  public static final String EL__CONDITION_OPERAND = "conditionOperand";
  
  /** Element name: literal operand. */
  public static final String EL__LITERAL_OPERAND = "literalOperand";

  /** Element name: value operand. */
  public static final String EL__VALUE_OPERAND = "valueOperand";
    
    /** Element name: identity. */
  public static final String EL__IDENTITY = "identity";
  
  /** Attribute name: format spec type. */  
  public static final String AT__FORMAT_SPEC_TYPE = "formatSpecType";

  /** Attribute name: display type. */  
  public static final String AT__DISPLAY_TYPE = "displayType";

  /** Attribute name:  mode. */  
  public static final String AT__MODE = "mode";

  /** Attribute name: format string. */  
  public static final String AT__FORMAT_STRING = "formatString";

  /** Attribute name: format type. */  
  public static final String AT__FORMAT_TYPE = "formatType";
  
  /** Attribute name: result template. */  
  public static final String AT__RESULT_TEMPLATE = "resultTemplate";
  
  /** Attribute name: regex. */  
  public static final String AT__REGEX = "regex";
  
  /** Attribute name: substitution. */    
  public static final String AT__SUBSTITUTION = "substitution";  
  
  /** Attribute name: from. */  
  public static final String AT__FROM = "from";
  
  /** Attribute name: ignored prefix. */  
  public static final String AT__IGNORED_PREFIX = "ignoredPrefix";
  
  /** Attribute name: ignored suffix. */    
  public static final String AT__IGNORED_SUFFIX = "ignoredSuffix";  
  
  /** Attribute name: operand type. */  
  public static final String AT__OPERAND_TYPE = "operandType";
  
  /** Attribute name: condition operator. */  
  public static final String AT__CONDITION_OPERATOR = "conditionOperator";  
  
  /** Attribute name: literal value. */
  public static final String AT__LITERAL_VALUE = "literalValue";
  
  /** Spec type attribute value: fixed format. */
  public static final String SPEC_TYPE__FIXED = "fixed";
  
  /** Spec type attribute value: rules. */
  public static final String SPEC_TYPE__RULES = "rules";
}
