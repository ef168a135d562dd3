/*
 * Applies a format spec to a string value by visitor dispatch: format records the value in a
 * single FormattingVisitor and lets the spec call back the visit for its kind. A fixed spec
 * configures and calls the application's FixedFormatter, while a rule sequence runs each rule
 * through RuleFormatter, which first asks RuleMatchVisitor whether the rule matches and then asks
 * RuleApplicationVisitor for the replacement. The visitors are created once per formatter and keep
 * per-call state in fields, so each format call overwrites the previous call's datum and result.
 * TemplateMessageFormat separately splits a template at its "_$_" placeholder.
 */
package com.raltelin.up.uit.api;

import com.raltelin.util.j2me.J2meTextUtils;
import com.raltelin.util.j2me.J2meTimeZone;
import com.raltelin.util.xs.re.InvalidXsRegexException;
import com.raltelin.util.xs.re.XsRegex;

public final class UiFieldFormatter implements UiFieldFormatSpec.Formatter {
    private final UiFieldFormatSpec fmtSpec;
    private final FixedFormatter fixedFormatter;
    private final RuleFormatter ruleFormatter = new RuleFormatter();
    private final FormattingVisitor fmtSpecVisitor = new FormattingVisitor();

    public UiFieldFormatter(UiFieldFormatSpec fmtSpec, FixedFormatter fixedFormatter) {
        if (fmtSpec == null || fixedFormatter == null) {
            throw new IllegalArgumentException();
        }
        this.fmtSpec = fmtSpec;
        this.fixedFormatter = fixedFormatter;
    }

    /**
     * setInitialDatum must run before accept because the visit methods read datum; a null value
     * makes either visit throw IllegalArgumentException.
     */
    public String format(String value) {
        fmtSpecVisitor.setInitialDatum(value);
        fmtSpec.accept(fmtSpecVisitor);
        return fmtSpecVisitor.getFormatResult();
    }

    // Application-provided formatting services.
    public static interface FixedFormatter {
        public void setFormatTypeAndPattern(String formatType, String formatString);

        public String format(String datum);

        public void setTimeZone(J2meTimeZone timeZone);
    }

    // Interpretation logic.
    public final class FormattingVisitor
            implements UiFieldFormatSpec.Visitor {
        private String datum;
        private String result;

        public void setInitialDatum(String datum) {
            this.datum = datum;
            this.result = datum;
        }

        public String getFormatResult() {
            return result;
        }

        public void visit(UiFieldFormatSpec.Fixed fixedFormat) {
            if (datum == null) {
                throw new IllegalArgumentException();
            }
            // The formatter is set from this spec on every call before formatting, so it does not
            // rely on configuration left by earlier calls.
            fixedFormatter.setFormatTypeAndPattern(fixedFormat.getFormatType(), fixedFormat.getFormatString());
            result = fixedFormatter.format(datum);
        }

        public void visit(UiFieldFormatSpec.RuleSequence rules) {
            if (datum == null) {
                throw new IllegalArgumentException();
            }
            boolean isAnyRuleApplied = false;
            result = datum;
            int nRules = rules.getRules().length;
            UiFieldFormatSpec.Rule[] ruleArray = rules.getRules();
            // Rules chain: each rule is matched against and applied to the previous rule's output,
            // not the original value.
            for (int i = 0; i < nRules; ++i) {
                ruleFormatter.setRule(ruleArray[i]);
                result = ruleFormatter.format(result);
                // Once any rule has matched, the flag stays true, so later non-matching rules
                // cannot clear it.
                if (!isAnyRuleApplied) {
                    isAnyRuleApplied = ruleFormatter.getIsRuleApplied();
                }
            }
            // In "extend" mode a run with a match joins original and formatted text with "|||",
            // e.g. datum "5" with a text rule from "5" to "five" gives "5|||five"; with no match
            // the value is returned as is.
            if (nRules > 0 && isAnyRuleApplied && "extend".equals(rules.getMode())) {
                result = datum + "|||" + result;
            }
        }
    }

    private final class RuleFormatter
            implements UiFieldFormatSpec.Rule.Formatter {
        private final RuleMatchVisitor ruleMatchVisitor = new RuleMatchVisitor();
        private final RuleApplicationVisitor ruleApplicationVisitor = new RuleApplicationVisitor();
        private UiFieldFormatSpec.Rule rule;
        private boolean isRuleApplied;

        public void setRule(UiFieldFormatSpec.Rule rule) {
            this.rule = rule;
        }

        /**
         * setRule must be called first, since an unset rule throws IllegalArgumentException; a
         * rule that does not match returns the datum unchanged.
         */
        public String format(String datum) {
            if (rule == null) {
                throw new IllegalArgumentException();
            }
            // Reset on each call, so getIsRuleApplied reports only the latest format.
            isRuleApplied = false;
            String result = datum;
            if (getRuleMatches(datum)) {
                isRuleApplied = true;
                ruleApplicationVisitor.setDatum(datum);
                rule.accept(ruleApplicationVisitor);
                result = ruleApplicationVisitor.getFormatResult();
            }
            return result;
        }

        public boolean getRuleMatches(String datum) {
            ruleMatchVisitor.setDatum(datum);
            if (rule == null) {
                throw new IllegalArgumentException();
            }
            rule.accept(ruleMatchVisitor);
            return ruleMatchVisitor.getMatchResult();
        }

        public boolean getIsRuleApplied() {
            return isRuleApplied;
        }

    }

    private final class RuleMatchVisitor
            implements UiFieldFormatSpec.Rule.Visitor {
        private String datum;
        private boolean result;

        public void setDatum(String datum) {
            this.datum = datum;
            this.result = false;
        }

        public boolean getMatchResult() {
            return result;
        }

        public void visit(UiFieldFormatSpec.Rule.ForText textRule) {
            // Exact, case-sensitive comparison with the rule's from text.
            result = datum.equals(textRule.getFrom());
        }

        public void visit(UiFieldFormatSpec.Rule.ForRegex regexRule) {
            try {
                // The regex is parsed again on every match; an invalid one, which the ForRegex
                // constructor refuses, becomes a RuntimeException here.
                result = XsRegex.parse(regexRule.getRegex()).matches(datum);
            }
            catch (InvalidXsRegexException ixsre) {
                throw new RuntimeException("Invalid regex in format spec: \"" + regexRule.getRegex() + "\".");
            }
        }

        public void visit(UiFieldFormatSpec.Rule.ForCondition conditionalRule) {
            result = conditionalRule.getCondition().evaluate(datum);
        }
    }

    private final class RuleApplicationVisitor
            implements UiFieldFormatSpec.Rule.Visitor {
        private String datum;
        private String result;

        public void setDatum(String datum) {
            this.datum = datum;
            this.result = datum;
        }

        public String getFormatResult() {
            return result;
        }

        public void visit(UiFieldFormatSpec.Rule.ForText textRule) {
            // A text rule replaces the whole value with its substitution and does not use the
            // datum.
            result = textRule.getSubstitution();
        }

        public void visit(UiFieldFormatSpec.Rule.ForRegex regexRule) {
            result = insertInTemplate(regexRule.getResultTemplate(), datum);
        }

        public void visit(UiFieldFormatSpec.Rule.ForCondition conditionalRule) {
            result = insertInTemplate(conditionalRule.getResultTemplate(), datum);
        }

        private String insertInTemplate(String resultTemplate, String datum) {
            // Substitutes the datum for the "_$_" placeholder of the template through
            // J2meTextUtils.replaceSubstring.
            return J2meTextUtils.replaceSubstring(resultTemplate, "_$_", datum);
        }
    }

    public static final class TemplateMessageFormat {
        // Formats a value by substituting it for the "_$_" placeholder of a template.

        private final String prefixIfAny;
        private final String suffixIfAny;
        private final boolean includeValueToFormat;

        private TemplateMessageFormat(String prefixIfAny, String suffixIfAny,
                                      boolean includeValueToFormat) {
            this.prefixIfAny = prefixIfAny;
            this.suffixIfAny = suffixIfAny;
            this.includeValueToFormat = includeValueToFormat;
        }

        /**
         * Splits at the first "_$_" only; e.g. "Total: _$_ items" gives prefix "Total: " and
         * suffix " items", and any later "_$_" stays literal in the suffix.
         */
        public static TemplateMessageFormat create(String template) {
            if (template == null) {
                throw new IllegalArgumentException();
            }
            int templateVariablePos = template.indexOf("_$_");
            boolean includeValueToFormat;
            String prefixIfAny, suffixIfAny;
            if (templateVariablePos < 0) {
                // Without a placeholder the whole template becomes the prefix, and format returns
                // it whatever the value.
                includeValueToFormat = false;
                prefixIfAny = template;
                suffixIfAny = null;
            } else {
                int suffixPos = templateVariablePos + "_$_".length();
                includeValueToFormat = true;
                prefixIfAny = template.substring(0, templateVariablePos);
                suffixIfAny = template.substring(suffixPos, template.length());
            }
            return new TemplateMessageFormat(prefixIfAny, suffixIfAny, includeValueToFormat);
        }

        public String format(String value) {
            // Null parts print as empty, so "Total: _$_ items" formats "3" as "Total: 3 items"; a
            // null value with a placeholder prints as "null" through string concatenation.
            return (prefixIfAny != null ? prefixIfAny : "") +
                    (!includeValueToFormat ? "" : value) +
                    (suffixIfAny != null ? suffixIfAny : "");
        }
    }
}
