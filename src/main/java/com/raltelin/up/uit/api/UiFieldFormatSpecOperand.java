/*
 * Provides the operands of binary relations and the wrappers for nested conditions: each operand
 * turns the value under test into a comparable object given an operand type code. ValueOperand
 * converts the value itself, LiteralOperand returns a fixed object whatever the value, and
 * ConditionOperand evaluates a wrapped condition to a Boolean. Visitor, Serializer and per-kind
 * Deserializer interfaces let other code walk or rebuild operands by kind.
 */
package com.raltelin.up.uit.api;

public abstract class UiFieldFormatSpecOperand {
    // Operand base types.
    public static final int OPERAND__NUMERIC = 1;
    /**
     * The type codes are distinct powers of two; convertValueToOperandType accepts exactly one
     * code at a time and rejects any other number with IllegalArgumentException.
     */
    public static final int OPERAND__BOOL = 2;
    public static final int OPERAND__DATE = 4;
    public static final int OPERAND__STRING = 8;

    public abstract Object evaluate(Object datum, int operandType);

    public abstract void accept(Visitor v);

    public interface Visitor {
        public void visit(ValueOperand op);

        public void visit(ConditionOperand op);

        public void visit(LiteralOperand op);
    }

    public final static class ValueOperand extends UiFieldFormatSpecOperand {
        /**
         * The datum is cast to String, so any other object type throws ClassCastException.
         */
        public Object evaluate(Object datum, int operandType) {
            return convertValueToOperandType((String) datum, operandType);
        }

        public void accept(Visitor v) {
            v.visit(this);
        }

        /**
         * NUMERIC yields a Float, BOOL a Boolean that is true only for "true" in any case, DATE a
         * Long and STRING the text unchanged; unparsable numbers throw NumberFormatException.
         */
        private Object convertValueToOperandType(String value, int operandType) {
            Object result = value;
            switch (operandType) {
                case UiFieldFormatSpecOperand.OPERAND__NUMERIC:
                    result = new Float(Float.parseFloat(value));
                    break;
                case UiFieldFormatSpecOperand.OPERAND__BOOL:
                    result = new Boolean("true".equals(value.toLowerCase()));
                    break;
                case UiFieldFormatSpecOperand.OPERAND__DATE:
                    // Strip reported time zone if any.
                    value = (value.lastIndexOf('+') > 0 || value.lastIndexOf('-') > 0 ?
                            value.substring(0, value.length() - 5) : value);
                    // When a '+' or '-' appears after the first character, the last five
                    // characters are cut before parsing, e.g. "12345+0100" becomes "12345"; a
                    // leading '-' alone leaves the value whole.
                    result = new Long(Long.parseLong(value));
                    break;
                case UiFieldFormatSpecOperand.OPERAND__STRING:
                    break;
                default:
                    throw new IllegalArgumentException();
            }
            return result;
        }

        public static interface Deserializer {
            public ValueOperand deserialize();
        }
    }

    public final static class LiteralOperand extends UiFieldFormatSpecOperand {
        private final Object literal;

        public LiteralOperand(Object literal) {
            if (literal == null) {
                throw new IllegalArgumentException();
            }
            this.literal = literal;
        }

        public Object getLiteralValue() {
            return literal;
        }

        /**
         * The datum and operand type are ignored, so the literal must already be a Long or Integer
         * matching the other operand for compare to accept the pair.
         */
        public Object evaluate(Object datum, int operandType) {
            return literal;
        }

        public void accept(Visitor v) {
            v.visit(this);
        }

        public static interface Deserializer {
            public LiteralOperand deserialize();

            public Object getLiteralOperand();
        }
    }

    public final static class ConditionOperand
            extends UiFieldFormatSpecOperand {
        private final UiFieldFormatSpec.Condition condition;

        public ConditionOperand(UiFieldFormatSpec.Condition condition) {
            if (condition == null) {
                throw new IllegalArgumentException();
            }
            this.condition = condition;
        }

        public UiFieldFormatSpec.Condition getCondition() {
            return condition;
        }

        /**
         * The operand type is ignored; the result is always a Boolean.
         */
        public Object evaluate(Object datum, int ignoredOperandType) {
            return new Boolean(condition.evaluate((String) datum));
        }

        public void accept(Visitor v) {
            v.visit(this);
        }

        public static interface Deserializer {
            public ConditionOperand deserialize();
        }
    }

    public static interface Serializer extends Visitor {
        public void serialize(UiFieldFormatSpecOperand op);
    }
}
