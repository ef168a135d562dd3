/*
 * Builds a UiFieldFormatSpec from a format-spec element of a parsed XML Document, where elements
 * are addressed by integer index. deserialize reads the spec-type attribute and hands the same
 * element to ForFixed, which reads a format string and type, or to ForRules, which turns each
 * child element into a text, conditional or regex rule by its node-name index. A conditional
 * rule's first child element goes to the static getCondition, which picks an identity, negation,
 * conjunction or relation reader; negation and conjunction call getCondition again for their
 * children, so conditions nest recursively. Relation readers turn their two child elements into
 * literal or value operands, and literals are parsed by the relation's operand-type attribute.
 * Readers keep the Document and an element index and read most attributes on each call. Unknown
 * type values or node names end in IllegalArgumentException.
 */
package com.raltelin.up.ua.common.widget.parser;

import com.raltelin.up.ua.UpsUaXmlNamespace;
import com.raltelin.up.ua.common.util.XmlUtil;
import com.raltelin.up.ua.common.xml.parser.Document;
import com.raltelin.up.uit.api.AbstractUiFieldFormatSpecDeserializer;
import com.raltelin.up.uit.api.UiFieldFormatSpec;
import com.raltelin.up.uit.api.UiFieldFormatSpecImpl;
import com.raltelin.up.uit.api.UiFieldFormatSpecOperand;
import com.raltelin.up.uit.api.UiFormatSpecSerializationConstants;

/**
 * Wraps one format-spec element; the Document must be non-null, but specElIndex is stored
 * unchecked and only used when attributes are read.
 */
public final class UaFormatSpecDeserializerImpl 
  implements UiFieldFormatSpec.Deserializer, UiFormatSpecSerializationConstants {
  
  public UaFormatSpecDeserializerImpl(
    final Document doc,
    final int specElIndex
  ) {
    if (doc == null) throw new IllegalArgumentException();
    this.doc = doc;
    this.specElIndex = specElIndex;
  }
  
  // OVERRIDE: Deserializer
  public String getDisplayType() {
    // Read again on each call, and passed as an argument to the deserialize call of the fixed or
    // rules reader.
    return XmlUtil.getAttribute(doc, specElIndex,
      UpsUaXmlNamespace.IA_DISPLAY_TYPE);
  }
  
  // OVERRIDE: Deserializer
  public String getFormatSpecType() {
    return XmlUtil.getAttribute(doc, specElIndex,
      UpsUaXmlNamespace.IA_FORMAT_SPEC_TYPE);
  }
  
  // OVERRIDE: Deserializer
  public UiFieldFormatSpec deserialize() {
    final UiFieldFormatSpec spec;
    // The comparison below is exact and case-sensitive, so a null attribute or a value such as
    // "Fixed" falls through to the exception.
    final String specType = XmlUtil.getAttribute(doc, specElIndex,
      UpsUaXmlNamespace.IA_FORMAT_SPEC_TYPE);
    if ("fixed".equals(specType)) {
      // The fixed and rules readers both read the same spec element that this object wraps.
      spec = new ForFixed(doc, specElIndex).deserialize(getDisplayType());
    } else if ("rules".equals(specType)) {
      spec = new ForRules(doc, specElIndex).deserialize(getDisplayType());
    } else {
      throw new IllegalArgumentException();
    }
    return spec;
  }
  
  /////////
  
  private static UiFieldFormatSpec.Condition getCondition(
    final Document doc,
    final int condElIndex
  ) {
    // Rejects zero and negative indices before the node name is read; callers pass child indices
    // straight from XmlUtil without checking them first.
    if (condElIndex <= 0) throw new IllegalArgumentException();
    // Dispatch compares the element's node-name index with namespace constants rather than
    // comparing name strings.
    final int infoIndex = doc.getNodeNameIndex(condElIndex);
    final UiFieldFormatSpec.Condition condition;
    if (UpsUaXmlNamespace.NNI_IDENTITY == infoIndex) {
      // Negation and conjunction readers call back into this method for their child elements, so
      // nesting goes as deep as the document does.
      condition = new IdentityCondDeserializer(doc, condElIndex).deserialize();
    } else if (UpsUaXmlNamespace.NNI_NEGATION == infoIndex) {
      condition = new NegationCondDeserializer(doc, condElIndex).deserialize();
    } else if (UpsUaXmlNamespace.NNI_CONJUNCTION == infoIndex) {
      condition = new ConjunctionCondDeserializer(doc, condElIndex).deserialize();
    } else if (UpsUaXmlNamespace.NNI_BINARY_RELATION == infoIndex) {
      condition = new RelationCondDeserializer(doc, condElIndex).deserialize();
    } else {
      throw new IllegalArgumentException();
    }
    return condition;
  }
  
  /////////
  
  private static abstract class CondDeserializer 
    implements UiFieldFormatSpec.Condition.Deserializer {
    
    protected CondDeserializer(
      final Document doc,
      final int condElIndex
    ) {
      this.condElIndex = condElIndex;
      this.doc = doc;
      // Prefix and suffix are read once here and cached, unlike operator and operand type, which
      // subclasses read again on each call.
      ignoredPrefixIfAny = XmlUtil.getAttribute(doc, condElIndex, 
        UpsUaXmlNamespace.IA_IGNORED_PREFIX);
      ignoredSuffixIfAny = XmlUtil.getAttribute(doc, condElIndex, 
        UpsUaXmlNamespace.IA_IGNORED_SUFFIX);
    }
    
    // OVERRIDE: Condition
    public String getIgnoredPrefixIfAny() {
      return ignoredPrefixIfAny;
    }
    // OVERRIDE: Condition
    public String getIgnoredSuffixIfAny() {
      return ignoredSuffixIfAny;
    }
    
    // ABSTRACT: Condition
    public abstract String getOperator();
    
    // ABSTRACT: Condition
    public abstract int getOperandType();
    
    protected final int getCondElIndex() {
      return condElIndex;
    }
    protected final Document getDoc() {
      return doc;
    }
    
    /////////
    
    private final int condElIndex;
    private final Document doc;
    private final String ignoredPrefixIfAny;
    private final String ignoredSuffixIfAny;
  }
  
  /////////
  
  private static final class ConditionalRuleDeserializer
    extends AbstractUiFieldFormatSpecDeserializer.ForConditionalRule {
    
    // OVERRIDE: ConditionalRule
    public String getResultTemplate() {
      // The result template is an attribute on the rule element, while its condition is a child
      // element.
      return XmlUtil.getAttribute(doc, ruleElIndex, 
        UpsUaXmlNamespace.IA_RESULT_TEMPLATE);
    }
    // OVERRIDE: ConditionalRule
    public UiFieldFormatSpec.Condition getCondition() {
      // The condition is the rule element's first child element; any later children are not read.
      final int condElIndex = XmlUtil.getFirstChildElement(doc, ruleElIndex);
      return UaFormatSpecDeserializerImpl.getCondition(doc, condElIndex);
    }
    
    /**
     * Only created by ForRules.getRule for elements whose node name is the conditional-rule
     * constant.
     */
    private ConditionalRuleDeserializer(
      final Document doc,
      final int ruleElIndex
    ) {
      if (doc == null) throw new IllegalArgumentException();
      this.ruleElIndex = ruleElIndex;
      this.doc = doc;
    }
    
    /////////
    
    private final int ruleElIndex;
    private final Document doc;
  }
  
  /////////
  
  private static final class ConjunctionCondDeserializer
    extends CondDeserializer
    implements UiFieldFormatSpec.Condition.Conjunction.Deserializer {
    
    // OVERRIDE: Conjunction
    public UiFieldFormatSpec.Condition.Conjunction deserialize() {
      // Both operands are resolved eagerly, and each getter re-reads the children, so the
      // two-child check runs once per operand.
      final UiFieldFormatSpec.Condition op1 = getFirstOperand();
      final UiFieldFormatSpec.Condition op2 = getSecondOperand();
      return new UiFieldFormatSpecImpl.ConditionImpl.ConjunctionImpl(
        new UiFieldFormatSpecOperand.ConditionOperand(op1),
        new UiFieldFormatSpecOperand.ConditionOperand(op2),
        getIgnoredPrefixIfAny(),
        getIgnoredSuffixIfAny());
    }
    // OVERRIDE: Conjunction
    public UiFieldFormatSpec.Condition getFirstOperand() {
      final Document doc = getDoc();
      // Exactly two children are required; a third child is rejected rather than ignored.
      final int firstOperandElIndex = XmlUtil.getChildNodes(doc, getCondElIndex());
      if (doc.getNumberOfChildren(getCondElIndex()) != 2)
        throw new IllegalArgumentException();
      return UaFormatSpecDeserializerImpl.getCondition(doc, firstOperandElIndex);
    }
    // OVERRIDE: Conjunction
    public UiFieldFormatSpec.Condition getSecondOperand() {
      final Document doc = getDoc();
      final int firstOperandElIndex = XmlUtil.getChildNodes(doc, getCondElIndex());
      if (doc.getNumberOfChildren(getCondElIndex()) != 2)
        throw new IllegalArgumentException();
      // The second operand is the sibling that follows the first child.
      return UaFormatSpecDeserializerImpl.getCondition(doc, 
        doc.getNextSibling(firstOperandElIndex));
    }
    
    // OVERRIDE: CondDeserializer
    public final String getOperator() {
      return "AND";
    }
    // OVERRIDE: CondDeserializer
    public final int getOperandType() {
      // Returns 2, the same value as the identity and negation readers.
      return 2;
    }
    
    private ConjunctionCondDeserializer(
      final Document doc,
      final int condElIndex
    ) {
      super(doc, condElIndex);
    }
  }
  
  /////////
  
  private static final class ForFixed
    extends AbstractUiFieldFormatSpecDeserializer.ForFixed {
    
    // OVERRIDE: ForFixed
    public String getFormatString() {
      // Fixed specs keep everything in attributes of the spec element; its children are not read.
      return XmlUtil.getAttribute(doc, specElIndex, 
        UpsUaXmlNamespace.IA_FORMAT_STRING);
    }
    // OVERRIDE: ForFixed
    public String getFormatType() {
      return XmlUtil.getAttribute(doc, specElIndex, 
        UpsUaXmlNamespace.IA_FORMAT_TYPE);
    }
    
    private ForFixed(
      final Document doc,
      final int specElIndex
    ) {
      if (doc == null) throw new IllegalArgumentException();
      this.specElIndex = specElIndex;
      this.doc = doc;
    }
    
    /////////
    
    private final int specElIndex;
    private final Document doc;
  }
  
  /////////
  
  private static final class ForRules
    extends AbstractUiFieldFormatSpecDeserializer.ForRules {
    
    // OVERRIDE: ForRules
    public UiFieldFormatSpec.Rule[] getRules() {
      // One rule per child of the spec element, in document order; a child whose node name is not
      // a rule constant makes getRule throw and aborts the whole array.
      final int firstChild = XmlUtil.getChildNodes(doc, specElIndex);
      final int numChildren = doc.getNumberOfChildren(specElIndex);
      final UiFieldFormatSpec.Rule[] rules = 
        new UiFieldFormatSpec.Rule[numChildren];
      int childIndex = firstChild;
      // Example: with three children the loop visits firstChild, then its next sibling, then that
      // sibling's next sibling, filling rules[0] to rules[2]. With no children it returns an empty
      // array.
      for (int i=0; i<numChildren; i++) {
        if (i == 0) childIndex = firstChild;
        else childIndex = doc.getNextSibling(childIndex);
        rules[i] = getRule(childIndex);
      }
      return rules;
    }
    // OVERRIDE: ForRules
    public String getMode() {
      // Mode is returned as the raw attribute string; it is not checked here.
      return XmlUtil.getAttribute(doc, specElIndex, 
        UpsUaXmlNamespace.IA_MODE);
    }
    
    private UiFieldFormatSpec.Rule getRule(final int ruleElIndex) {
      // Text, conditional and regex rules are chosen by node-name index; any other element throws.
      final int infoIndex = doc.getNodeNameIndex(ruleElIndex);
      final UiFieldFormatSpec.Rule rule;
      if (UpsUaXmlNamespace.NNI_TEXT_RULE == infoIndex) {
        rule = new TextRuleDeserializer(doc, ruleElIndex).deserialize();
      } else if (UpsUaXmlNamespace.NNI_CONDITIONAL_RULE == infoIndex) {
        rule = new ConditionalRuleDeserializer(doc, ruleElIndex).deserialize();
      } else if (UpsUaXmlNamespace.NNI_REGEX_RULE == infoIndex) {
        rule = new RegexRuleDeserializer(doc, ruleElIndex).deserialize();
      } else {
        throw new IllegalArgumentException();
      }
      return rule;
    }
    
    private ForRules(
      final Document doc,
      final int specElIndex
    ) {
      if (doc == null) throw new IllegalArgumentException();
      this.specElIndex = specElIndex;
      this.doc = doc;
    }
    
    /////////
    
    private final int specElIndex;
    private final Document doc;
  }
  
  /////////
  
  private static final class IdentityCondDeserializer
    extends CondDeserializer
    implements UiFieldFormatSpec.Condition.Identity.Deserializer {
    
    // OVERRIDE: Identity
    public UiFieldFormatSpec.Condition.Identity deserialize() {
      return new UiFieldFormatSpecImpl.ConditionImpl.IdentityImpl(
        getIgnoredPrefixIfAny(),
        getIgnoredSuffixIfAny());
    }
    
    // OVERRIDE: CondDeserializer
    public final String getOperator() {
      return "IDENTITY";
    }
    // OVERRIDE: CondDeserializer
    public final int getOperandType() {
      return 2;
    }
    
    private IdentityCondDeserializer(
      final Document doc,
      final int condElIndex
    ) {
      super(doc, condElIndex);
    }
  }
  
  /////////
  
  private static final class LiteralOperandDeserializer
    extends AbstractUiFieldFormatSpecDeserializer.ForLiteralOperand {
    
    // OVERRIDE: ForLiteralOperand
    public Object getLiteralOperand() {
      // The literal is stored as a string attribute and converted according to the operand type
      // that the relation reader passed in.
      final String literalStr = XmlUtil.getAttribute(doc, operandElIndex, 
        UpsUaXmlNamespace.IA_LITERAL_VALUE);
      return parseOperandValue(literalStr);
    }
    
    /**
     * Example: type 1 turns "3.5" into Float 3.5 and "42" into Integer 42; type 2 gives true only
     * for "true" in any letter case, so "yes" gives false; type 4 parses a Long; type 8 returns
     * the string unchanged. Any other type, including the -1 default for a missing operand-type
     * attribute, throws. A null literal passes through unchanged only for type 8.
     */
    private Object parseOperandValue(final String literalStr) {
      final Object value;
      switch (operandType) {
      case 1:
        // Numbers with a decimal point become Float, others Integer
        if (literalStr.indexOf('.') >= 0) {
          value = Float.valueOf(literalStr);
        } else {
          value = Integer.valueOf(literalStr);
        }
        break;
      case 2:
        value = new Boolean("true".equals(literalStr.toLowerCase()));
        break;
      case 4:
        value = new Long(Long.parseLong(literalStr));
        break;
      case 8:
        value = literalStr;
        break;
      default:
        throw new IllegalArgumentException();
      }
      return value;
    }
    
    private LiteralOperandDeserializer(
      final Document doc,
      final int operandElIndex,
      final int operandType
    ) {
      if (doc == null) throw new IllegalArgumentException();
      this.operandElIndex = operandElIndex;
      this.operandType = operandType;
      this.doc = doc;
    }
    
    /////////
    
    private final int operandElIndex;
    private final int operandType;
    private final Document doc;
  }
  
  /////////
  
  private static final class NegationCondDeserializer
    extends CondDeserializer
    implements UiFieldFormatSpec.Condition.Negation.Deserializer {
    
    // OVERRIDE: Negation
    public UiFieldFormatSpec.Condition.Negation deserialize() {
      final UiFieldFormatSpec.Condition operand = getOperand();
      return new UiFieldFormatSpecImpl.ConditionImpl.NegationImpl(
        new UiFieldFormatSpecOperand.ConditionOperand(operand),
        getIgnoredPrefixIfAny(),
        getIgnoredSuffixIfAny());
    }
    
    // OVERRIDE: CondDeserializer
    public final String getOperator() {
      return "NOT";
    }
    // OVERRIDE: CondDeserializer
    public final int getOperandType() {
      return 2;
    }
    // OVERRIDE: Negation
    public UiFieldFormatSpec.Condition getOperand() {
      // The operand is the first child element; unlike conjunction, further children are neither
      // counted nor rejected.
      final int condOperandElIndex = 
        XmlUtil.getFirstChildElement(getDoc(), getCondElIndex());
      return UaFormatSpecDeserializerImpl.getCondition(
        getDoc(), condOperandElIndex);
    }
    
    private NegationCondDeserializer(
      final Document doc,
      final int condElIndex
    ) {
      super(doc, condElIndex);
    }
  }
  
  /////////
  
  private static final class RegexRuleDeserializer
    extends AbstractUiFieldFormatSpecDeserializer.ForRegexRule {
    
    // OVERRIDE: RegexRule
    public String getRegex() {
      // Regex and result template are both plain attributes of the rule element; neither is
      // compiled or checked here.
      return XmlUtil.getAttribute(doc, ruleElIndex, UpsUaXmlNamespace.IA_REGEX);
    }
    // OVERRIDE: RegexRule
    public String getResultTemplate() {
      return XmlUtil.getAttribute(doc, ruleElIndex, 
        UpsUaXmlNamespace.IA_RESULT_TEMPLATE);
    }
    
    private RegexRuleDeserializer(
      final Document doc,
      final int ruleElIndex
    ) {
      if (doc == null) throw new IllegalArgumentException();
      this.ruleElIndex = ruleElIndex;
      this.doc = doc;
    }
    
    /////////
    
    private final int ruleElIndex;
    private final Document doc;
  }
  
  /////////
  
  private static final class RelationCondDeserializer
    extends CondDeserializer
    implements UiFieldFormatSpec.Condition.BinaryRelation.Deserializer {
    
    // OVERRIDE: BinaryRelation
    public UiFieldFormatSpec.Condition.BinaryRelation deserialize() {
      // Operator and operand type come from attributes, and getOperand uses the same operand type
      // to parse literals, so both literal operands of one relation are parsed as one type.
      return new UiFieldFormatSpecImpl.ConditionImpl.RelationImpl(
        getOperator(),
        getOperandType(),
        getFirstOperand(),
        getSecondOperand(),
        getIgnoredPrefixIfAny(),
        getIgnoredSuffixIfAny());
    }
    
    // OVERRIDE: BinaryRelation
    public UiFieldFormatSpecOperand getFirstOperand() {
      return getOperand(0);
    }
    // OVERRIDE: BinaryRelation
    public UiFieldFormatSpecOperand getSecondOperand() {
      return getOperand(1);
    }
    
    // OVERRIDE: CondDeserializer
    public final String getOperator() {
      // The operator string is passed on verbatim; no set of allowed operators is enforced here.
      return XmlUtil.getAttribute(getDoc(), getCondElIndex(), 
        UpsUaXmlNamespace.IA_CONDITION_OPERATOR);
    }
    // OVERRIDE: CondDeserializer
    public final int getOperandType() {
      // Defaults to -1 when the attribute is missing; literal operands then fail in
      // parseOperandValue, while value operands never read this.
      return XmlUtil.getIntAttribute(getDoc(), getCondElIndex(), 
        UpsUaXmlNamespace.IA_OPERAND_TYPE, -1);
    }
    
    private UiFieldFormatSpecOperand getOperand(final int n) {
      final Document doc = getDoc();
      final int firstChild = XmlUtil.getChildNodes(doc, getCondElIndex());
      final int numOperands = doc.getNumberOfChildren(getCondElIndex());
      final int opElIndex;
      // Requires exactly two children and n of 0 or 1; n 0 selects the first child, n 1 selects
      // its next sibling.
      if (numOperands != 2 || n < 0 || n >= 2) throw new IllegalArgumentException();
      if (n == 0) opElIndex = firstChild;
      else opElIndex = doc.getNextSibling(firstChild);
      // An operand element is either a literal or a value operand by node name; anything else
      // throws.
      final int infoIndex = doc.getNodeNameIndex(opElIndex);
      final UiFieldFormatSpecOperand operand;
      if (infoIndex == UpsUaXmlNamespace.NNI_LITERAL_OPERAND) {
        // getOperandType reads the attribute again here instead of reusing the value read for
        // deserialize.
        operand = new LiteralOperandDeserializer(
          doc, opElIndex, getOperandType()).deserialize();
      } else if (infoIndex == UpsUaXmlNamespace.NNI_VALUE_OPERAND) {
        operand = new ValueOperandDeserializer(
          doc, opElIndex).deserialize();
      } else {
        throw new IllegalArgumentException();
      }
      return operand;
    }
    
    private RelationCondDeserializer(
      final Document doc,
      final int condElIndex
    ) {
      super(doc, condElIndex);
    }
  }
  
  /////////
  
  private static final class TextRuleDeserializer
    extends AbstractUiFieldFormatSpecDeserializer.ForTextRule {
    
    // OVERRIDE: TextRule
    public String getFrom() {
      // From text and substitution are both plain attributes of the rule element, read on each
      // call.
      return XmlUtil.getAttribute(doc, ruleElIndex, UpsUaXmlNamespace.IA_FROM);
    }
    // OVERRIDE: TextRule
    public String getSubstitution() {
      return XmlUtil.getAttribute(doc, ruleElIndex, 
        UpsUaXmlNamespace.IA_SUBSTITUTION);
    }
    
    private TextRuleDeserializer(
      final Document doc,
      final int ruleElIndex
    ) {
      if (doc == null) throw new IllegalArgumentException();
      this.ruleElIndex = ruleElIndex;
      this.doc = doc;
    }
    
    /////////
    
    private final int ruleElIndex;
    private final Document doc;
  }
  
  /////////
  
  private static final class ValueOperandDeserializer
    extends AbstractUiFieldFormatSpecDeserializer.ForValueOperand {
    private ValueOperandDeserializer(
      final Document doc,
      final int operandElIndex
    ) {
    }
  }
  
  /////////
  
  private final Document doc;
  /**
   * Element shared by getDisplayType, getFormatSpecType and the fixed or rules reader that
   * deserialize creates.
   */
  private final int specElIndex;
}
