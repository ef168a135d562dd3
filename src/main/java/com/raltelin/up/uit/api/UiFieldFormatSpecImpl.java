/*
 * Holds the format-spec model for UI field values: a spec is either a fixed format (format string
 * plus format type) or an ordered rule sequence with a mode, and each rule matches a value by
 * exact text, regex or condition. Conditions form a tree: binary relations compare two operands,
 * identity tests a value for "true", and negation and conjunction wrap other conditions through
 * ConditionOperand wrappers. Every condition can strip an ignored prefix and suffix from the value
 * before testing it. Specs, rules and conditions each expose accept for a visitor, which a
 * formatter uses to dispatch on the concrete kind, while conditions also evaluate themselves
 * directly against a string value. Constructors reject null required arguments with
 * IllegalArgumentException.
 */
package com.raltelin.up.uit.api;

import com.raltelin.util.xs.re.InvalidXsRegexException;
import com.raltelin.util.xs.re.XsRegex;

/**
 * Base for both spec kinds; it holds the display type, which every subclass must supply non-null.
 */
public abstract class UiFieldFormatSpecImpl implements UiFieldFormatSpec {
    private final String displayType;

    protected UiFieldFormatSpecImpl(String displayType) {
        if (displayType == null) {
            throw new IllegalArgumentException();
        }
        this.displayType = displayType;
    }

    public String getDisplayType() {
        return displayType;
    }

    /**
     * Double dispatch: each concrete subclass calls the visit overload for its own kind, so a
     * visitor tells Fixed from RuleSequence without instanceof checks.
     */
    public abstract void accept(Visitor v);

    /**
     * Spec whose formatting is handed to an external formatter configured from formatType and
     * formatString; both are required.
     */
    public static final class Fixed extends UiFieldFormatSpecImpl
            implements UiFieldFormatSpec.Fixed {
        private final String formatString;
        private final String formatType;

        public Fixed(String formatString, String formatType, String displayType) {
            super(displayType);
            if (formatString == null || formatType == null) {
                throw new IllegalArgumentException();
            }
            this.formatString = formatString;
            this.formatType = formatType;
        }

        public String getFormatString() {
            return formatString;
        }

        public String getFormatType() {
            return formatType;
        }

        public void accept(Visitor v) {
            v.visit(this);
        }
    }

    /**
     * Ordered rules applied one after another; mode is a free string read by the formatter, where
     * "extend" puts the original value in front of the output.
     */
    public static final class Rules extends UiFieldFormatSpecImpl
            implements UiFieldFormatSpec.RuleSequence {
        private final Rule[] rules;
        private final String mode;

        public Rules(String mode, Rule[] rules, String displayType) {
            super(displayType);
            if (rules == null || mode == null) {
                throw new IllegalArgumentException();
            }
            // The caller's array reference is stored as given and returned by getRules, so later
            // changes to that array show up in this spec.
            this.rules = rules;
            this.mode = mode;
        }

        public String getMode() {
            return mode;
        }

        public Rule[] getRules() {
            return rules;
        }

        public void accept(Visitor v) {
            v.visit(this);
        }
    }

    /**
     * The concrete rule kind decides both whether a value matches and what text replaces it.
     */
    public static abstract class RuleImpl implements Rule {
        public abstract void accept(Visitor v);

        /**
         * Matches only a value equal to from and replaces it wholly with substitution.
         */
        public static final class ForText extends RuleImpl
                implements Rule.ForText {
            private final String from;
            private final String substitution;

            public ForText(String from, String substitution) {
                if (from == null || substitution == null) {
                    throw new IllegalArgumentException();
                }
                this.from = from;
                this.substitution = substitution;
            }

            public void accept(RuleImpl.Visitor v) {
                v.visit(this);
            }

            public String getFrom() {
                return from;
            }

            public String getSubstitution() {
                return substitution;
            }
        }

        public static final class ForRegex extends RuleImpl
                implements Rule.ForRegex {
            private final String regex;
            private final String resultTemplate;

            public ForRegex(String regex, String resultTemplate) {
                if (regex == null || resultTemplate == null) {
                    throw new IllegalArgumentException();
                }
                // The regex is parsed here only to reject a bad pattern early with
                // IllegalArgumentException; the parsed form is discarded and matching parses the
                // string again.
                try {
                    XsRegex.parse(regex);
                }
                catch (InvalidXsRegexException ixsre) {
                    throw new IllegalArgumentException("Invalid regex \"" + regex + "\".");
                }
                this.regex = regex;
                this.resultTemplate = resultTemplate;
            }

            public void accept(RuleImpl.Visitor v) {
                v.visit(this);
            }

            public String getRegex() {
                return regex;
            }

            public String getResultTemplate() {
                return resultTemplate;
            }
        }

        /**
         * Matches when its condition evaluates true for the value; the stored substitution is
         * served as a result template, into which the formatter inserts the value at "_$_".
         */
        public static final class ForCondition extends RuleImpl
                implements Rule.ForCondition {
            private final Condition condition;
            private final String substitution;

            public ForCondition(Condition condition, String substitution) {
                if (condition == null || substitution == null) {
                    throw new IllegalArgumentException();
                }
                this.condition = condition;
                this.substitution = substitution;
            }

            public void accept(RuleImpl.Visitor v) {
                v.visit(this);
            }

            public Condition getCondition() {
                return condition;
            }

            public String getResultTemplate() {
                return substitution;
            }
        }
    }

    /**
     * Shared state of every condition: an operator name, an operand type code from
     * UiFieldFormatSpecOperand, and optional affixes to strip before evaluation; only operator is
     * required, so either affix may be null.
     */
    public static abstract class ConditionImpl
            implements UiFieldFormatSpec.Condition {
        private final String operator;
        private final int operandType;
        private final String ignoredPrefixIfAny;
        private final String ignoredSuffixIfAny;

        protected ConditionImpl(String operator, int operandType,
                                String ignoredPrefixIfAny, String ignoredSuffixIfAny) {
            if (operator == null) {
                throw new IllegalArgumentException();
            }
            this.operator = operator;
            this.operandType = operandType;
            this.ignoredPrefixIfAny = ignoredPrefixIfAny;
            this.ignoredSuffixIfAny = ignoredSuffixIfAny;
        }

        public final String getOperator() {
            return operator;
        }

        public final int getOperandType() {
            return operandType;
        }

        public final String getIgnoredPrefixIfAny() {
            return ignoredPrefixIfAny;
        }

        public final String getIgnoredSuffixIfAny() {
            return ignoredSuffixIfAny;
        }

        /**
         * Removes at most one leading prefix and one trailing suffix, each only when present; e.g.
         * prefix "$" and suffix " USD" turn "$12 USD", "12 USD" and "$12" all into "12". A null
         * value throws NullPointerException unless both affixes are null.
         */
        public final String stripIgnoredAffixes(String value) {
            if (ignoredPrefixIfAny != null && value.startsWith(ignoredPrefixIfAny)) {
                value = value.substring(ignoredPrefixIfAny.length());
            }
            // The suffix is checked on the already shortened string, so for prefix "ab" and suffix
            // "bc" the value "abc" becomes "c" and is not stripped further.
            if (ignoredSuffixIfAny != null && value.endsWith(ignoredSuffixIfAny)) {
                value = value.substring(0, value.length() - ignoredSuffixIfAny.length());
            }
            return value;
        }

        public abstract void accept(Condition.Visitor v);

        /**
         * Each kind decides how the raw string becomes true or false; relations, identity and
         * negation strip their affixes first.
         */
        public abstract boolean evaluate(String datum);

        public static final class RelationImpl extends ConditionImpl
                implements Condition.BinaryRelation {
            private final UiFieldFormatSpecOperand operand1;
            private final UiFieldFormatSpecOperand operand2;

            public RelationImpl(String operator, int operandType,
                                UiFieldFormatSpecOperand operand1, UiFieldFormatSpecOperand operand2,
                                String ignoredPrefixIfAny, String ignoredSuffixIfAny) {
                super(operator, operandType, ignoredPrefixIfAny, ignoredSuffixIfAny);
                // Relations compare only plain values or literals, never nested conditions, and
                // only under the numeric or date operand type; anything else is refused at
                // construction.
                if (operand1 == null || operand2 == null ||
                        operand1 instanceof UiFieldFormatSpecOperand.ConditionOperand ||
                        operand2 instanceof UiFieldFormatSpecOperand.ConditionOperand ||
                        (operandType != UiFieldFormatSpecOperand.OPERAND__NUMERIC
                                && operandType != UiFieldFormatSpecOperand.OPERAND__DATE)) {
                    throw new IllegalArgumentException();
                }
                this.operand1 = operand1;
                this.operand2 = operand2;
            }

            public void accept(Condition.Visitor v) {
                v.visit(this);
            }

            /**
             * Both operands see the same stripped value: a LiteralOperand returns its fixed
             * literal and a ValueOperand converts the value to the operand type, then compare
             * yields -1, 0 or 1 and the operator decides which of those pass.
             */
            public boolean evaluate(String value) {
                value = stripIgnoredAffixes(value);
                boolean result = true;
                String operator = getOperator();
                Object val1 = getFirstOperand().evaluate(value, getOperandType());
                Object val2 = getSecondOperand().evaluate(value, getOperandType());
                int comparisonResult = compare(val1, val2);
                if ("EQ".equals(operator)) {
                    if (comparisonResult != 0) {
                        result = false;
                    }
                } else if ("NEQ".equals(operator)) {
                    if (comparisonResult == 0) {
                        result = false;
                    }
                } else if ("GT".equals(operator)) {
                    // compare only returns -1, 0 or 1, so != 1 is the same test as not greater.
                    if (comparisonResult != 1) {
                        result = false;
                    }
                } else if ("GTE".equals(operator)) {
                    if (comparisonResult < 0) {
                        result = false;
                    }
                } else if ("LT".equals(operator)) {
                    if (comparisonResult != -1) {
                        result = false;
                    }
                } else if ("LTE".equals(operator)) {
                    if (comparisonResult > 0) {
                        result = false;
                    }
                } else {
                    // An unknown operator is detected only after both operands have been evaluated
                    // and compared, so conversion errors surface before it.
                    throw new IllegalArgumentException();
                }
                return result;
            }

            public UiFieldFormatSpecOperand getFirstOperand() {
                return operand1;
            }

            public UiFieldFormatSpecOperand getSecondOperand() {
                return operand2;
            }

            /**
             * Maps the order of a Long pair or an Integer pair to -1, 0 or 1; null, a Long paired
             * with a non-Long, or a first value of neither type throws IllegalArgumentException.
             */
            private int compare(Object val1, Object val2) {
                int result = -1;
                if (val1 == null || val2 == null) {
                    throw new IllegalArgumentException();
                }
                if (val1 instanceof Long) {
                    if (!(val2 instanceof Long)) {
                        throw new IllegalArgumentException();
                    } else {
                        long long1 = ((Long) val1).longValue(), long2 = ((Long) val2).longValue();
                        // e.g. 5 against 7 keeps the initial -1, 7 against 7 gives 0 and 9 against
                        // 7 gives 1.
                        result = (long1 >= long2 ? (long1 == long2 ? 0 : 1) : result);
                    }
                } else if (!(val1 instanceof Integer)) {
                    throw new IllegalArgumentException();
                } else {
                    // Subtracting in long keeps the sign right: Integer.MAX_VALUE minus -1 is
                    // 2147483648, which as an int would wrap to a negative number.
                    long intdiff = (long) ((Integer) val1).intValue() - ((Integer) val2).intValue();
                    result = (intdiff >= 0 ? (intdiff == 0 ? 0 : 1) : result);
                }
                return result;
            }
        }

        /**
         * Tests whether the stripped value reads "true"; its operator is fixed to "NOT" and its
         * operand type to boolean.
         */
        public static final class IdentityImpl extends ConditionImpl
                implements Condition.Identity {
            public IdentityImpl(String ignoredPrefixIfAny, String ignoredSuffixIfAny) {
                super("NOT", UiFieldFormatSpecOperand.OPERAND__BOOL,
                        ignoredPrefixIfAny, ignoredSuffixIfAny);
            }

            public void accept(Condition.Visitor v) {
                v.visit(this);
            }

            public UiFieldFormatSpecOperand.ValueOperand getOperand() {
                // A fresh ValueOperand is built on every call, so callers get a new instance each
                // time.
                return new UiFieldFormatSpecOperand.ValueOperand();
            }


            public boolean evaluate(String value) {
                // toLowerCase lets "TRUE" and "True" pass; any other text, including "yes" or "1",
                // is false.
                return "true".equals(stripIgnoredAffixes(value).toLowerCase());
            }
        }

        /**
         * Inverts a wrapped condition after stripping its own affixes; the inner condition may
         * then strip its own in turn.
         */
        public static final class NegationImpl extends ConditionImpl
                implements Condition.Negation {
            private final UiFieldFormatSpecOperand.ConditionOperand condOperand;

            public NegationImpl(UiFieldFormatSpecOperand.ConditionOperand condOperand,
                                String ignoredPrefixIfAny, String ignoredSuffixIfAny) {
                super("NOT", UiFieldFormatSpecOperand.OPERAND__BOOL,
                        ignoredPrefixIfAny, ignoredSuffixIfAny);
                if (condOperand == null) {
                    throw new IllegalArgumentException();
                }
                this.condOperand = condOperand;
            }

            public void accept(Condition.Visitor v) {
                v.visit(this);
            }

            public Condition getConditionOperand() {
                return condOperand.getCondition();
            }

            public boolean evaluate(String value) {
                return !condOperand.getCondition().evaluate(stripIgnoredAffixes(value));
            }
        }

        public static final class ConjunctionImpl extends ConditionImpl
                implements Condition.Conjunction {
            private final UiFieldFormatSpecOperand.ConditionOperand op1;
            private final UiFieldFormatSpecOperand.ConditionOperand op2;

            public ConjunctionImpl(UiFieldFormatSpecOperand.ConditionOperand op1,
                                   UiFieldFormatSpecOperand.ConditionOperand op2,
                                   String ignoredPrefixIfAny, String ignoredSuffixIfAny) {
                super("AND", UiFieldFormatSpecOperand.OPERAND__BOOL,
                        ignoredPrefixIfAny, ignoredSuffixIfAny);
                if (op1 == null || op2 == null) {
                    throw new IllegalArgumentException();
                }
                this.op1 = op1;
                this.op2 = op2;
            }

            public void accept(Condition.Visitor v) {
                v.visit(this);
            }

            public boolean evaluate(String value) {
                // && short-circuits: when the first condition is false the second is not
                // evaluated, so its exceptions and cost are skipped.
                return (op1.getCondition().evaluate(value) &&
                        op2.getCondition().evaluate(value));
            }

            public Condition getFirstConditionOperand() {
                return op1.getCondition();
            }

            public Condition getSecondConditionOperand() {
                return op2.getCondition();
            }

        }
    }
}
