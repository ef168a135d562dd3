/*
 * Declares the read-only model of how a UI field's value is formatted, plus the interfaces used to
 * build and walk it. A spec is either Fixed, a format string with a format type, or a
 * RuleSequence, a mode plus an array of rules. Both kinds carry a display type and are told apart
 * through accept with Visitor. A rule is a condition, regex or text rule, and a condition is a
 * tree of negations, conjunctions, binary relations and identities over operands. Each concrete
 * kind pairs with a Deserializer that exposes its parts and builds it, and the Serializer
 * interfaces take a finished object.
 */
package com.raltelin.up.uit.api;

/** Specifies how UI should format field values.
  */
public interface UiFieldFormatSpec {
  /*-----------------------------------+
  | Constants declared by this "type". |
  +-----------------------------------*/
  /////// display-types //////////////////////////////////////////////////////////////////////////////////////////////
  /** display-type for media fields */
  public static final String          DISPLAY_TYPE__MEDIA = "media";

  /** display-type for text fields */
  public static final String          DISPLAY_TYPE__TEXT = "text";

  /////// spec-types /////////////////////////////////////////////////////////////////////////////////////////////////
  /** fixed format spec type-name for decimal values */
  public static final String          FIXED_FMT_TYPE__DECIMAL = "decimal";

  /** fixed format spec type-name for a literal message */
  public static final String          FIXED_FMT_TYPE__MESSAGE = "message";

  /** fixed format spec type-name for an input date */
  public static final String          FIXED_FMT_TYPE__SIMPLE_DATE = "simple-date";

  /////// formatting modes ///////////////////////////////////////////////////////////////////////////////////////////
  /** rule formatting mode--extend given text */
  public static final String          FORMATTING_MODE__EXTEND = "extend";

  /** rule formatting mode--replace given text */
  public static final String          FORMATTING_MODE__REPLACE = "replace";

  /////// extension modes ////////////////////////////////////////////////////////////////////////////////////////////
  /** extension-mode separator */
  public static final String          EXTENSION_MODE__SEPARATOR = "|||";

  /////// tokens /////////////////////////////////////////////////////////////////////////////////////////////////////
  /** placeholder token used for {@link UiFieldFormatSpec.Rule.ForCondition#getResultTemplate()  result-templates} */
  public static final String          TEMPLATE_INPUT_TOKEN = "_$_";

  /*-----------------------------------------+
  | Declarations of "abstract" methods       |
  | (consumers must implement these methods) |
  +-----------------------------------------*/
  void                                accept(Visitor i_visitor);

  /**
   * Fixed and RuleSequence inherit this method. Their deserializers take the display type as an
   * argument instead of exposing it.
   */
  String                              getDisplayType();

  /*-----------------------------------+
  | Nested type --> Condition           |
  +-----------------------------------*/
  public interface Condition {
    /*-----------------------------------+
    | Constants declared by this "type". |
    +-----------------------------------*/
    /////// operators //////////////////////////////////////////////////////////////////////////////////////////////
    public static final String        OP__AND = "AND";
    public static final String        OP__EQ = "EQ";
    public static final String        OP__GT = "GT";
    public static final String        OP__GTE = "GTE";
    public static final String        OP__IDENTITY = "IDENTITY";
    public static final String        OP__LT = "LT";
    public static final String        OP__LTE = "LTE";
    public static final String        OP__NEQ = "NEQ";
    public static final String        OP__NOT = "NOT";

    /*-----------------------------------------+
    | Declarations of "abstract" methods       |
    | (consumers must implement these methods) |
    +-----------------------------------------*/
    void                              accept(Visitor i_visitor);
    boolean                           evaluate(String i_input);
    /*@Nullable*/
    String                            getIgnoredPrefixIfAny();
    /*@Nullable*/
    String                            getIgnoredSuffixIfAny();
    /**
     * getOperandType is an int code whose values are not defined in this interface.
     */
    int                               getOperandType();
    String                            getOperator();
    String                            stripIgnoredAffixes(String i_input);

    /*-----------------------------------+
    | Nested type --> Visitor (interface) |
    +-----------------------------------*/
    public interface Visitor {
      /**
       * One overload per condition kind. Each receives the whole node, including its child
       * conditions or operands.
       */
      void visit(BinaryRelation i_rule);
      void visit(Conjunction i_rule);
      void visit(Identity i_rule);
      void visit(Negation i_rule);
    }

    /*-----------------------------------+
    | Nested type --> Deserializer        |
    +-----------------------------------*/
    public interface Deserializer {
      /**
       * Every condition deserializer extends this interface. Each one must therefore supply the
       * operand type, the operator and both affixes, even a kind such as Identity that has no
       * other parts to supply.
       */
      int getOperandType();
      /*@Nullable*/
      String getIgnoredPrefixIfAny();
      /*@Nullable*/
      String getIgnoredSuffixIfAny();
      String getOperator();
    }

    /*-----------------------------------+
    | Nested type --> Serializer          |
    +-----------------------------------*/
    public interface Serializer {
      void serialize(Condition i_condition);
    }

    /*-----------------------------------+
    | Nested type --> Negation            |
    +-----------------------------------*/
    public interface Negation extends Condition {
      /**
       * Negation's deserializer names the same child getOperand, not getConditionOperand; keep
       * both names in mind when mapping between them.
       */
      Condition getConditionOperand();

      /*-----------------------------------+
      | Nested type --> Negation.Deserializer        |
      +-----------------------------------*/
      public interface Deserializer extends Condition.Deserializer {
        /**
         * The child comes in as a finished Condition, so a condition tree is deserialized from the
         * leaves up.
         */
        Condition getOperand();

        Condition.Negation deserialize();
      }
    }

    /*-----------------------------------+
    | Nested type --> BinaryRelation      |
    +-----------------------------------*/
    public interface BinaryRelation extends Condition {
      /**
       * The two operands are UiFieldFormatSpecOperand values, such as the LiteralOperand and
       * ValueOperand that AbstractUiFieldFormatSpecDeserializer builds, not nested conditions.
       */
      UiFieldFormatSpecOperand getFirstOperand();
      UiFieldFormatSpecOperand getSecondOperand();

      /*-----------------------------------+
      | Nested type --> BinaryRelation.Deserializer  |
      +-----------------------------------*/
      public interface Deserializer extends Condition.Deserializer {
        UiFieldFormatSpecOperand getFirstOperand();

        UiFieldFormatSpecOperand getSecondOperand();

        Condition.BinaryRelation deserialize();
      }
    }

    /*-----------------------------------+
    | Nested type --> Conjunction         |
    +-----------------------------------*/
    public interface Conjunction extends Condition {
      /**
       * A conjunction has exactly two children, so joining three or more conditions needs nested
       * Conjunctions.
       */
      Condition getFirstConditionOperand();

      Condition getSecondConditionOperand();

      /*-----------------------------------+
      | Nested type --> Conjunction.Deserializer     |
      +-----------------------------------*/
      public interface Deserializer extends Condition.Deserializer {
        /**
         * As with Negation, the deserializer's getFirstOperand and getSecondOperand are named
         * differently from getFirstConditionOperand and getSecondConditionOperand on the built
         * node.
         */
        Condition getFirstOperand();

        Condition getSecondOperand();

        Condition.Conjunction deserialize();
      }
    }

    /*-----------------------------------+
    | Nested type --> Identity            |
    +-----------------------------------*/
    public interface Identity extends Condition {
      /**
       * The operand is typed as ValueOperand, and the Deserializer below declares no operand
       * getter, because a ValueOperand needs no input to build.
       */
      UiFieldFormatSpecOperand.ValueOperand getOperand();

      /*-----------------------------------+
      | Nested type --> Identity.Deserializer        |
      +-----------------------------------*/
      public interface Deserializer extends Condition.Deserializer {
        Condition.Identity deserialize();
      }
    }
  }

  /*-----------------------------------+
  | Nested type --> Deserializer        |
  +-----------------------------------*/
  public interface Deserializer {
    /*-----------------------------------------+
    | Declarations of "abstract" methods       |
    | (consumers must implement these methods) |
    +-----------------------------------------*/
    UiFieldFormatSpec            deserialize();
    /**
     * AbstractUiFieldFormatSpecDeserializer leaves all three of these methods abstract for its
     * subclasses.
     */
    String                       getDisplayType();
    String                       getFormatSpecType();
  }

  /*-----------------------------------+
  | Nested type --> Formatter           |
  +-----------------------------------*/
  public interface Formatter {
    /**
     * Spec-level formatting: one string in, one string out. Rule.Formatter adds a separate match
     * test for each rule.
     */
    String                           format(String i_text);
  }

  /*-----------------------------------+
  | Nested type --> Serializer          |
  +-----------------------------------*/
  public interface Serializer {
    void                             serialize(UiFieldFormatSpec i_formatSpec);
  }

  /*-----------------------------------+
  | Nested type --> Visitor           |
  +-----------------------------------*/
  public interface Visitor {
    /**
     * One overload per spec kind. A RuleSequence visitor gets the rule array through getRules and
     * can walk each Rule with Rule.Visitor.
     */
    void visit(Fixed i_fixed);
    void visit(RuleSequence i_rules);
  }

  /*-----------------------------------+
  | Nested type --> Fixed            |
  +-----------------------------------*/
  public interface Fixed extends UiFieldFormatSpec {
    String getFormatString();

    String getFormatType();

    /*-----------------------------------+
    | Nested type --> Fixed.Deserializer |
    +-----------------------------------*/
    public interface Deserializer {
      /**
       * AbstractUiFieldFormatSpecDeserializer.ForFixed passes this argument straight into
       * UiFieldFormatSpecImpl.Fixed together with the two getter values.
       */
      UiFieldFormatSpec.Fixed deserialize(String i_displayType);

      String getFormatString();

      String getFormatType();
    }
  }

  /*-----------------------------------+
  | Nested type --> Rule              |
  +-----------------------------------*/
  public interface Rule {
    /**
     * The rule kinds carry no display type. Each of the three kinds below has its own Deserializer
     * whose deserialize takes no argument.
     */
    void accept(Visitor i_visitor);

    /*-----------------------------------+
    | Nested type --> Rule.Formatter     |
    +-----------------------------------*/
    public interface Formatter {
      /**
       * The match test and the formatting are separate calls, and each takes the text itself.
       */
      boolean                            getRuleMatches(String i_text);

      String                             format(String i_text);
    }

    /*-----------------------------------+
    | Nested type --> Rule.Serializer    |
    +-----------------------------------*/
    public interface Serializer {
      void serialize(UiFieldFormatSpec.Rule i_rule);
    }
    
    /*-----------------------------------+
    | Nested type --> Rule.Visitor     |
    +-----------------------------------*/
    public interface Visitor {
      /**
       * One overload per rule kind; these three cover every Rule subtype declared in this
       * interface.
       */
      void visit(ForCondition i_rule);
      void visit(ForRegex i_rule);
      void visit(ForText i_rule);
    }

    /*-----------------------------------+
    | Nested type --> Rule.ForCondition |
    +-----------------------------------*/
    public interface ForCondition extends Rule {
      /**
       * Holds a whole Condition tree, so one rule may involve several condition nodes.
       */
      UiFieldFormatSpec.Condition getCondition();

      String getResultTemplate();

      /*-----------------------------------+
      | Nested type --> Rule.ForCondition.Deserializer |
      +-----------------------------------*/
      public interface Deserializer {
        UiFieldFormatSpec.Rule.ForCondition   deserialize();

        UiFieldFormatSpec.Condition getCondition();

        String getResultTemplate();
      }
    }

    /*-----------------------------------+
    | Nested type --> Rule.ForRegex     |
    +-----------------------------------*/
    public interface ForRegex extends Rule {
      /**
       * Pairs a pattern string with a result template. ForText below instead pairs a source string
       * with a substitution.
       */
      String getRegex();

      String getResultTemplate();

      /*-----------------------------------+
      | Nested type --> Rule.ForRegex.Deserializer     |
      +-----------------------------------*/
      public interface Deserializer {
        UiFieldFormatSpec.Rule.ForRegex               deserialize();

        String                                        getRegex();

        String                                        getResultTemplate();
      }
    }
    
    /*-----------------------------------+
    | Nested type --> Rule.ForText       |
    +-----------------------------------*/
    public interface ForText extends Rule {
      String                                          getFrom();

      String                                          getSubstitution();

      /*-----------------------------------+
      | Nested type --> Rule.ForText.Deserializer      |
      +-----------------------------------*/
      public interface Deserializer {
        UiFieldFormatSpec.Rule.ForText                deserialize();

        String                                        getFrom();

        String                                        getSubstitution();
      }
    }
  }

  /*-----------------------------------+
  | Nested type --> RuleSequence      |
  +-----------------------------------*/
  public interface RuleSequence extends UiFieldFormatSpec {
    String getMode();
    
    /**
     * Rules are held as an array, so their order is part of the spec. The deserializer supplies
     * that array through its own getRules.
     */
    Rule[] getRules();

    /*-----------------------------------+
    | Nested type --> RuleSequence.Deserializer |
    +-----------------------------------*/
    public interface Deserializer {
      /**
       * Like Fixed.Deserializer, this takes the display type as an argument. The rules it holds
       * carry no display type of their own.
       */
      RuleSequence                         deserialize(String i_displayType);

      String                               getMode();
      
      Rule[]                               getRules();
    }
  }
}
