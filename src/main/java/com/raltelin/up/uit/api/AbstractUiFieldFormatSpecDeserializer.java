/*
 * Adapters that turn the parsed parts of a UI field format spec into model objects. Each nested
 * abstract class implements one Deserializer interface from UiFieldFormatSpec or
 * UiFieldFormatSpecOperand. A subclass supplies the raw parts through abstract getters. The
 * class's deserialize method then calls those getters and passes the results to a constructor in
 * UiFieldFormatSpecImpl or UiFieldFormatSpecOperand. Rules and conditions come in through getRules
 * and getCondition as objects that are already built, so a rule sequence is put together from the
 * bottom up: its rules first, then the sequence that holds them.
 */
package com.raltelin.up.uit.api;

/**
 * The outer class adds no behaviour. It redeclares the three methods of
 * UiFieldFormatSpec.Deserializer as abstract, so a subclass must supply the display type, the spec
 * type and the finished spec itself.
 */
public abstract class AbstractUiFieldFormatSpecDeserializer implements UiFieldFormatSpec.Deserializer {
  public abstract String getFormatSpecType();
  public abstract String getDisplayType();
  public abstract UiFieldFormatSpec deserialize();

  public static abstract class ForRules implements UiFieldFormatSpec.RuleSequence.Deserializer {
    /*-------------------------------------+
    | Implementation of "abstract" methods |
    +-------------------------------------*/
    // Implementation of RuleSequence.Deserializer
    public abstract String getMode();
    public abstract UiFieldFormatSpec.Rule[] getRules();

    // Implementation of RuleSequence.Deserializer
    public final UiFieldFormatSpec.RuleSequence deserialize(String i_displayType) {
      // Java evaluates the arguments left to right, so getMode runs before getRules, each once per
      // call. RuleSequence.Deserializer declares no display-type getter, so the display type
      // arrives as the parameter. Each call builds a new Rules object.
      return new UiFieldFormatSpecImpl.Rules(getMode(), getRules(), i_displayType);
    }
  }

  public static abstract class ForFixed implements UiFieldFormatSpec.Fixed.Deserializer {
    /*-------------------------------------+
    | Implementation of "abstract" methods |
    +-------------------------------------*/
    // Implementation of Fixed.Deserializer
    public abstract String getFormatType();
    public abstract String getFormatString();

    // Implementation of Fixed.Deserializer
    public UiFieldFormatSpec.Fixed deserialize(String i_displayType) {
      // The constructor takes the format string first, then the format type, then the display
      // type; keep this order if either side changes. Unlike the other deserialize methods in
      // these nested classes, this one is not final, so a subclass may override it.
      return new UiFieldFormatSpecImpl.Fixed(getFormatString(), getFormatType(), i_displayType);
    }
  }

  public static abstract class ForConditionalRule implements UiFieldFormatSpec.Rule.ForCondition.Deserializer {
    /*-------------------------------------+
    | Implementation of "abstract" methods |
    +-------------------------------------*/
    // Implementation of Rule.ForCondition.Deserializer
    public abstract UiFieldFormatSpec.Condition getCondition();
    public abstract String getResultTemplate();

    // Implementation of Rule.ForCondition.Deserializer
    public final UiFieldFormatSpec.Rule.ForCondition                deserialize() {
      // Rules carry no display type, so this and the other rule deserializers take no argument.
      // The Condition that getCondition returns must already be fully built.
      return new UiFieldFormatSpecImpl.RuleImpl.ForCondition(getCondition(), getResultTemplate());
    }
  }

  public static abstract class ForRegexRule                         implements
                                                                    UiFieldFormatSpec.Rule.ForRegex.Deserializer {
    /*-------------------------------------+
    | Implementation of "abstract" methods |
    +-------------------------------------*/
    // Implementation of Rule.ForRegex.Deserializer
    public abstract String getRegex();
    public abstract String getResultTemplate();

    // Implementation of Rule.ForRegex.Deserializer
    public final UiFieldFormatSpec.Rule.ForRegex                    deserialize() {
      return new UiFieldFormatSpecImpl.RuleImpl.ForRegex(getRegex(), getResultTemplate());
    }
  }

  public static abstract class ForTextRule                          implements
                                                                    UiFieldFormatSpec.Rule.ForText.Deserializer {
    /*-------------------------------------+
    | Implementation of "abstract" methods |
    +-------------------------------------*/
    // Implementation of Rule.ForText.Deserializer
    public abstract String getFrom();
    public abstract String getSubstitution();

    // Implementation of Rule.ForText.Deserializer
    public final UiFieldFormatSpec.Rule.ForText                     deserialize() {
      return new UiFieldFormatSpecImpl.RuleImpl.ForText(getFrom(), getSubstitution());
    }
  }

  public static abstract class ForLiteralOperand              implements
                                                              UiFieldFormatSpecOperand.LiteralOperand.Deserializer {
    /*-------------------------------------+
    | Implementation of "abstract" methods |
    +-------------------------------------*/
    // Implementation of LiteralOperand.Deserializer
    public abstract Object getLiteralOperand();

    // Implementation of LiteralOperand.Deserializer
    public final UiFieldFormatSpecOperand.LiteralOperand        deserialize() {
      // Whatever object getLiteralOperand returns is handed to the LiteralOperand constructor as
      // it is; no type check happens here.
      return new UiFieldFormatSpecOperand.LiteralOperand(getLiteralOperand());
    }

  }

  public static abstract class ForValueOperand              implements
                                                            UiFieldFormatSpecOperand.ValueOperand.Deserializer {
    // Implementation of ValueOperand.Deserializer
    public final UiFieldFormatSpecOperand.ValueOperand          deserialize() {
      // Nothing needs to be supplied, so a subclass only has to exist. Each call builds a new
      // ValueOperand.
      return new UiFieldFormatSpecOperand.ValueOperand();
    }
  }
}
