/*
 * Compiles a pattern in the XML Schema regular-expression dialect into a nondeterministic
 * automaton and tests whether a whole input string matches it. A recursive-descent parser reads
 * the pattern into a tree of grammar nodes, then asks the root node for an NFA. Each node appends
 * its states to one shared list, and a state's position in that list is its state index. Fragments
 * whose edges are still empty are joined by patching, and a terminal state appended last marks
 * acceptance. MatchComputation then runs all active states in parallel, one input char at a time,
 * and reports a match only if the terminal state is active after the last char.
 */
package com.raltelin.util.xs.re;

import com.raltelin.util.WlIdentifier;
import com.raltelin.util.j2me.J2meArrayUtils;
import com.raltelin.util.j2me.collections.WlArrayList;
import com.raltelin.util.unicode.WlUnicodeUtils;

/**
 * Instances come only from parse and hold nothing but the compiled states and the pattern text.
 * The static helpers compile the pattern, use it and then drop it.
 */
public final class XsRegex {

	/**
	 * The constructor rejects longer patterns before any parsing starts.
	 */
	private static final int MAX_NUM_REGEX_CHARS = 10000;

	/**
	 * Upper limit on the shared state list, checked by throwIfTooManyStates while repeated or
	 * concatenated fragments are built. Quantifiers multiply states, so a short pattern such as
	 * (a{100}){100} needs more than ten thousand.
	 */
	private static final int MAX_NUM_ALLOWED_REGEX_STATES = 25000;

	/**
	 * Largest number accepted in {n}, {n,} or {n,m}. matchQuantExactIntIfAny throws above it, so
	 * 100 is allowed and 101 is not.
	 */
	private static final int MAX_ALLOWED_EXACT_QUANTIFIER_COUNT = 100;

	private static final String ERR_MSG__EXCEEDED_MAX_SEARCH_SIZE = "Exceeded maximum allowed size of pattern search.";

	/**
	 * All automaton states, where the state at position i has state index i. MatchComputation
	 * indexes its arrays by that index.
	 */
	private final NfaState[] nfaStates;

	/**
	 * Index of the entry state. This is always the split state built by the top-level ParsedRegex.
	 */
	private final int startStateIndex;

	/**
	 * Index of the terminal state, which is the last entry of nfaStates.
	 */
	private final int matchingStateIndex;

	private final String regex;

	/**
	 * A null pattern raises IllegalArgumentException, while an over-long pattern raises the
	 * checked InvalidXsRegexException. All compilation happens here, so a constructed instance
	 * always holds a finished automaton.
	 */
	private XsRegex(String regex) throws InvalidXsRegexException {
		if (regex == null) {
			throw new IllegalArgumentException();
		} else if (regex.length() > MAX_NUM_REGEX_CHARS) {
			throw new InvalidXsRegexException("Pattern is too long.");
		}
		this.regex = regex;
		XsRegexParser regexParser = new XsRegexParser(regex);
		nfaStates = regexParser.getNfaStates();
		startStateIndex = regexParser.getStartStateIndex();
		matchingStateIndex = regexParser.getMatchingStateIndex();
	}

	/**
	 * Each call builds a fresh MatchComputation, so the per-match arrays are never shared between
	 * calls. A null input raises IllegalArgumentException there.
	 */
	public boolean matches(String input) {
		MatchComputation matchComputation = createMatchComputation(input);
		return matchComputation.getIsMatch();
	}

	public String toString() {
		return regex;
	}

	public static XsRegex parse(String regex) throws InvalidXsRegexException {
		return new XsRegex(regex);
	}

	/**
	 * Returns null when the pattern compiles. Otherwise it returns the parser's own message for
	 * InvalidXsRegexException, or a wrapped message for any other Throwable. A null pattern takes
	 * the last path: the constructor's IllegalArgumentException has no message, so the result is
	 * "Error while parsing pattern: null.".
	 */
	public static String getReasonRegexIsInvalidIfAny(String regex) {
		String s;
		try {
			XsRegex.parse(regex);
			s = null;
		} catch (InvalidXsRegexException e) {
			s = e.getMessage();
		} catch (Throwable t) {
			s = new StringBuffer("Error while parsing pattern: ").append(
					getProximalCauseMessage(t)).append(".").toString();
		}
		return s;
	}
	
	/**
	 * Compiles the pattern only to test it; the compiled result is discarded.
	 */
	public static boolean getIsValidRegex(String regex) {
		return getReasonRegexIsInvalidIfAny(regex) == null;
	}

	/**
	 * Returns null only when the pattern compiles and the input matches. A mismatch, an invalid
	 * pattern and any other failure all come back as a message string, so callers cannot tell them
	 * apart by type.
	 */
	public static String matchOrGetReasonIsInvalidIfAny(String input, String regex) {
		String s;
		try {
			s = XsRegex.matchString(input, regex);
		} catch (InvalidXsRegexException e) {
			s = e.getMessage();
		} catch (Throwable t) {
			s = new StringBuffer("Error while matching pattern: ").append(
					getProximalCauseMessage(t)).append(".").toString();
		}
		return s;
	}	

	/**
	 * Compiles the pattern on every call; keeping the result of parse avoids that cost. The
	 * mismatch message repeats the pattern, so [0-9]+ gives "Input should be of the form: ( [0-9]+
	 * ).".
	 */
	public static String matchString(String input, String regex)
			throws InvalidXsRegexException {
		XsRegex xsRegex = parse(regex);
		String errMsg;
		if (xsRegex.matches(input)) {
			errMsg = null;
		} else {
			errMsg = new StringBuffer("Input should be of the form: ( ")
					.append(regex).append(" ).").toString();
		}
		return errMsg;
	}

	private MatchComputation createMatchComputation(String input) {
		return new MatchComputation(nfaStates, startStateIndex,
				matchingStateIndex, input);
	}

	/**
	 * Accepts the 16-bit part of the XML 1.0 Char range: tab, LF, CR, 0x20 to 0xD7FF and 0xE000 to
	 * 0xFFFD. Surrogate halves and 0xFFFE/0xFFFF are rejected. Because 0xFFFF is rejected, the
	 * parser can use it as its no-character value.
	 */
	private static boolean getIsSupportedChar(char ch) {
		return (((ch >= (char) 0x20) && (ch <= (char) 0xD7FF))
				|| (ch == (char) 0x9) || (ch == (char) 0xA)
				|| (ch == (char) 0xD) || ((ch >= (char) 0xE000) && (ch <= (char) 0xFFFD)));
	}

	/**
	 * Tests for a literal character outside brackets: any supported char except the listed
	 * metacharacters. '^', '-' and '$' are not listed, so outside a bracket expression they match
	 * themselves.
	 */
	private static final boolean getIsChar(char ch) {
		return getIsSupportedChar(ch) && (ch != '.') && (ch != '\\')
				&& (ch != '?') && (ch != '*') && (ch != '+') && (ch != '(')
				&& (ch != ')') && (ch != '{') && (ch != '}') && (ch != '|')
				&& (ch != '[') && (ch != ']');
	}

	/**
	 * Lists the chars allowed after a backslash as a single-character escape.
	 * SingleCharEsc.getChar maps n, r and t to control characters; every other char stands for
	 * itself.
	 */
	private static final boolean getIsSingleCharEsc(char ch) {
		return (ch == 'n') || (ch == 'r') || (ch == 't') || (ch == '\\')
				|| (ch == '|') || (ch == '.') || (ch == '?') || (ch == '*')
				|| (ch == '+') || (ch == '(') || (ch == ')') || (ch == '{')
				|| (ch == '}') || (ch == '-') || (ch == '[') || (ch == ']')
				|| (ch == '^');
	}

	/**
	 * Inside brackets only '-', '[' and ']' are withheld, so '*', '.' and similar chars are
	 * literal there. This check does not call getIsSupportedChar.
	 */
	private static final boolean getIsXmlChar(char ch) {
		return (ch != '-') && (ch != '[') && (ch != ']');
	}

	/**
	 * Called after each copy, piece or branch is built. Growth therefore stops as soon as the list
	 * passes the limit, not after the whole tree has been expanded.
	 */
	private static void throwIfTooManyStates(WlArrayList stateList)
			throws InvalidXsRegexException {
		if (stateList.getSize() > MAX_NUM_ALLOWED_REGEX_STATES) {
			throw new InvalidXsRegexException(
					ERR_MSG__EXCEEDED_MAX_SEARCH_SIZE);
		}
	}

	/**
	 * Only the throwable's own message is used. When the callers append a null message, it becomes
	 * the text "null".
	 */
	private static String getProximalCauseMessage(Throwable t) {
		return t.getMessage();
	}
	
	/**
	 * Anything that resolves to a single char once escape mapping is applied.
	 */
	private static interface CharacterToMatch {
		public char getChar();
	}

	/**
	 * A membership test over chars. NfaCharClassState combines arrays of these into an include
	 * list and an exclude list.
	 */
	private static interface CharacterSet {
		boolean getIncludes(char ch);
	}

	/**
	 * A part of a bracket expression, described as two lists: a char must be in some include set
	 * and in no exclude set. A null include list means every char is included; a null exclude list
	 * means nothing is excluded.
	 */
	private static interface CharSubGroup {
		CharacterSet[] getIncludeCharSets();

		CharacterSet[] getExcludeCharSets();
	}
	
	/**
	 * Members of a positive group report whether they are a bare '-' or '^', so that
	 * matchPosCharGroupIfAny can apply its placement rules.
	 */
	private static interface PosCharGroupMember extends CharSubGroup {
		boolean getIsHyphen();
		
		boolean getIsCaret();
	}	
	
	/**
	 * Marks \p{...} properties, so that CatOrComplEsc can cast its set back when printing.
	 */
	private static interface CharProp extends CharacterSet {
	}

	/**
	 * An inclusive range of chars; a single char x is the range x to x. As a group member it is
	 * its own only include set and excludes nothing.
	 */
	private static final class CharacterRange implements CharacterSet,
			PosCharGroupMember {

		private final char lowerBound;

		private final char upperBound;

		public CharacterRange(char lowerBound, char upperBound) {
			this.lowerBound = lowerBound;
			this.upperBound = upperBound;
		}
		
		/**
		 * Prints an array of sets in brackets for debugging. Sets a-z and 0-9 print as [a-z0-9],
		 * and null prints as [].
		 */
		public static final String toString(CharacterSet[] includedCharSetsIfAny) {
			String matchRangesStr = "[";
			if (includedCharSetsIfAny != null) {
				for (int i = 0; i < includedCharSetsIfAny.length; ++i) {
					matchRangesStr = new StringBuffer(matchRangesStr).append(
							includedCharSetsIfAny[i].toString()).toString();
				}
			}
			return new StringBuffer(matchRangesStr).append("]").toString();
		}		

		public boolean getIncludes(char ch) {
			// Both bounds are inclusive. A range built with the lower bound above the upper bound
			// includes nothing.
			return (ch >= lowerBound) && (ch <= upperBound);
		}
		
		public String toString() {
			return new StringBuffer(String.valueOf(lowerBound)).append("-")
					.append(upperBound).toString();
		}

		public boolean getIsCaret() {
			return false;
		}
		
		public boolean getIsHyphen() {
			return false;
		}
		
		public CharacterSet[] getIncludeCharSets() {
			return new CharacterSet[] {this};
		}
		
		public CharacterSet[] getExcludeCharSets() {
			return null;
		}
	}
	
	//======================================================================//
	//========================= G R A M M A R ==============================//
	//======================================================================//	
	
	private static abstract class XsReOp {
		
		/**
		 * Appends this node's new states to stateList and returns a fragment. The fragment's start
		 * state is the entry, and its patch list holds the states whose outgoing slots are still
		 * empty. Every call creates fresh states, which the repetition builders rely on to make
		 * independent copies.
		 */
		public abstract NfaFragment getNfa(WlArrayList stateList) throws InvalidXsRegexException;
	}
	
	/**
	 * A \p{...} or \P{...} escape over a Unicode block or category. The complement flag decides
	 * whether the property goes into the include list or the exclude list.
	 */
	private static final class CatOrComplEsc extends AbstractCharEsc {
		
		public CatOrComplEsc(CharProp charProp, boolean isComplement) {
			super(charProp, isComplement);
		}
		
		public String toString() {
			boolean isComplement = getIsComplement();
			// Upper-case P marks the complement, as in the pattern syntax.
			int i = isComplement ? 'P' : 'p';
			return new StringBuffer("\\").append((char) i).append("{").append(
					((CharProp) getCharSet()).toString()).append("}").toString();
		}		
	}	
	
	/**
	 * Shared base for property escapes and multi-char escapes. A plain escape becomes a one-entry
	 * include list. A complemented escape becomes a one-entry exclude list with no include list,
	 * so \D matches any char that is not a digit.
	 */
	private static abstract class AbstractCharEsc extends XsReOp implements CharSubGroup {

		private final CharacterSet charSet;
		
		private final boolean isComplement;
		
		public AbstractCharEsc(CharacterSet charSet, boolean isComplement) {
			if (charSet == null) {
				throw new IllegalArgumentException();
			}
			this.charSet = charSet;
			this.isComplement = isComplement;
		}

		public CharacterSet getCharSet() {
			return charSet;
		}
		
		public boolean getIsComplement() {
			return isComplement;
		}
		
		public CharacterSet[] getIncludeCharSets() {
			// Both wrappers built here pass false, so the CharEsc never inverts. The complement is
			// expressed only by which list the set goes into.
			return !isComplement ? new CharacterSet[] {new CharEsc(charSet,
					isComplement)} : null;
		}

		public CharacterSet[] getExcludeCharSets() {
			return isComplement ? new CharacterSet[] { new CharEsc(charSet,
					!isComplement)} : null;
		}
		
		/**
		 * Outside brackets the escape becomes one char-class state with a single outgoing slot.
		 * That state is also the fragment's only dangling state.
		 */
		public NfaFragment getNfa(WlArrayList stateList) throws InvalidXsRegexException {
			if (stateList == null) {
				throw new IllegalArgumentException();
			}			
			NfaState charClassState = new NfaCharClassState(
					getIncludeCharSets(), getExcludeCharSets());
			charClassState.setStateIndex(stateList.getSize());
			stateList.add(charClassState);
			return new NfaFragment(charClassState,
					new NfaState[] { charClassState });		
		}
	}	

	/**
	 * Wraps a set and can invert its membership test.
	 */
	private static final class CharEsc implements CharacterSet {

		private final CharacterSet charSet;

		private final boolean isComplement;

		public CharEsc(CharacterSet charSet, boolean isComplement) {
			if (charSet == null) {
				throw new IllegalArgumentException();
			}
			this.charSet = charSet;
			this.isComplement = isComplement;
		}

		public boolean getIncludes(char ch) {
			boolean isIncluded = charSet.getIncludes(ch);
			if (isComplement) {
				if (isIncluded) {
					isIncluded = false;
				} else {
					isIncluded = true;
				}
			}
			return isIncluded;
		}

		public String toString() {
			return charSet.toString();
		}
	}

	/**
	 * Character.
	 * (Literally matches a particular character.)
	 */
	private static final class Char extends XsReOp {

		private final char literalChar;
		
		public Char(char ch) {
			literalChar = ch;
		}

		/**
		 * Builds one state that matches exactly literalChar. The index is set to the list size
		 * before the state is added, so the state's index and its list position stay equal.
		 */
		public NfaFragment getNfa(WlArrayList stateList)
				throws InvalidXsRegexException {
			if (stateList == null) {
				throw new IllegalArgumentException();
			}
			NfaState charState = new NfaCharState(literalChar);
			charState.setStateIndex(stateList.getSize());
			stateList.add(charState);
			return new NfaFragment(charState, new NfaState[] { charState });
		}
	}

	/**
	 * Handles subtraction, as in [base-[sub]]. The new include list is the base's includes plus
	 * the subtracted class's excludes; the new exclude list is the base's excludes plus the
	 * subtracted class's includes. For [a-z-[aeiou]] the includes are a-z and the excludes are a,
	 * e, i, o and u. Excludes are checked first, so 'e' fails and 'b' passes.
	 */
	private static final class CharClassSub implements CharSubGroup {
		
		private final CharSubGroup charClassSub;
		
		private final CharClassExpr charClassExpr;
		
		public CharClassSub(PosCharGroup posCharGroup,
				CharClassExpr charClassExpr) {
			if ((posCharGroup == null) || (charClassExpr == null)) {
				throw new IllegalArgumentException();
			}
			this.charClassSub = posCharGroup;
			this.charClassExpr = charClassExpr;
		}

		public CharClassSub(NegCharGroup negCharGroup,
				CharClassExpr charClassExpr) {
			if ((negCharGroup == null) || (charClassExpr == null)) {
				throw new IllegalArgumentException();
			}
			this.charClassSub = negCharGroup;
			this.charClassExpr = charClassExpr;
		}
		
		public CharacterSet[] getIncludeCharSets() {
			return append(charClassSub.getIncludeCharSets(), charClassExpr.getExcludeCharSets());
		}
		
		public CharacterSet[] getExcludeCharSets() {
			return append(charClassSub.getExcludeCharSets(), charClassExpr.getIncludeCharSets());
		}
		
		/**
		 * Both arrays null gives null. If only one side is null, the other array is returned
		 * itself, not copied.
		 */
		private CharacterSet[] append(CharacterSet[] charSets1, CharacterSet[] charSets2) {
			if ((charSets1 == null) && (charSets2 == null)) {
				return null;
			}
			if (charSets1 != null) {
				if (charSets2 == null) {
					charSets2 = charSets1;
				} else {
					CharacterSet[] newCharSets = new CharacterSet[charSets1.length + charSets2.length];
					System.arraycopy(charSets1, 0, newCharSets, 0, charSets1.length);
					System.arraycopy(charSets2, 0, newCharSets, charSets1.length, charSets2.length);
					charSets2 = newCharSets;
				}
			}
			return charSets2;
		}
	}
	
	/**
	 * Negates by swapping the two lists of the inner positive group. [^a-c] yields no include list
	 * and an exclude list of a-c, so any char outside a to c matches.
	 */
	private static final class NegCharGroup implements CharSubGroup {

		private final PosCharGroup posCharGroup;
		
		public NegCharGroup(PosCharGroup posCharGroup) {
			if (posCharGroup == null) {
				throw new IllegalArgumentException();
			}
			this.posCharGroup = posCharGroup;
		}
		
		public CharacterSet[] getIncludeCharSets() {
			return posCharGroup.getExcludeCharSets();	
		}

		public CharacterSet[] getExcludeCharSets() {
			return posCharGroup.getIncludeCharSets();
		}
	}
	
	/**
	 * A bracketed class. As an atom it builds one char-class state from the group's two lists.
	 */
	private static final class CharClassExpr extends XsReOp implements CharSubGroup {

		private final CharGroup charGroupProd;
		
		public CharClassExpr(CharGroup charGroupProd) {
			if (charGroupProd == null) {
				throw new IllegalArgumentException();
			}
			this.charGroupProd = charGroupProd;
		}
		
		public CharacterSet[] getIncludeCharSets() {
			return charGroupProd.getIncludeCharSets();		
		}

		public CharacterSet[] getExcludeCharSets() {
			return charGroupProd.getExcludeCharSets();
		}		
		
		public NfaFragment getNfa(WlArrayList stateList) throws InvalidXsRegexException {
			return NfaCharClassState.createCharClassNfa(charGroupProd, stateList);
		}
	}

	/**
	 * Holds whichever of the three group forms the parser found and forwards both list queries to
	 * it.
	 */
	private static final class CharGroup implements CharSubGroup {
		
		private final CharSubGroup charSubGroup;
		
		public CharGroup(PosCharGroup posCharGroup) {
			if (posCharGroup == null) {
				throw new IllegalArgumentException();
			}
			this.charSubGroup = posCharGroup;
		}
		
		public CharGroup(NegCharGroup negCharGroup) {
			if (negCharGroup == null) {
				throw new IllegalArgumentException();
			}
			this.charSubGroup = negCharGroup;
		}
		
		public CharGroup(CharClassSub charClassSub) {
			if (charClassSub == null) {
				throw new IllegalArgumentException();
			}
			this.charSubGroup = charClassSub;
		}
		
		public CharacterSet[] getIncludeCharSets() {
			return charSubGroup.getIncludeCharSets();
		}
		
		public CharacterSet[] getExcludeCharSets() {
			return charSubGroup.getExcludeCharSets();
		}
	}
	
	/**
	 * The union of its members, kept in the order they were parsed.
	 */
	private static final class PosCharGroup implements CharSubGroup {
		
		private final PosCharGroupMember[] charSetList;
		
		public PosCharGroup(WlArrayList memberList) {
			if (memberList == null) {
				throw new IllegalArgumentException();
			}
			charSetList = new PosCharGroupMember[memberList.getSize()];
			memberList.toArray(charSetList);
		}
		
		public CharacterSet[] getIncludeCharSets() {
			return getCharSets(true);
		}
		
		public CharacterSet[] getExcludeCharSets() {
			return getCharSets(false);
		}
		
		/**
		 * Concatenates each member's include list (or exclude list), skipping nulls, and turns an
		 * empty result into null. For [\D] the include result is null, which NfaCharClassState
		 * reads as all chars; for [a-c] it is the single range a-c.
		 */
		private CharacterSet[] getCharSets(boolean useIncluded) {
			WlArrayList memberCharSetsList = new WlArrayList(1);
			for (int i = 0; i < charSetList.length; ++i) {
				CharacterSet[] memberCharSetList;
				if (useIncluded) {
					memberCharSetList = charSetList[i].getIncludeCharSets();
				} else {
					memberCharSetList = charSetList[i].getExcludeCharSets();
				}
				if (memberCharSetList != null) {
					for (int k = 0; k < memberCharSetList.length; ++k) {
						memberCharSetsList.add(memberCharSetList[k]);
					}
				}
			}
			CharacterSet[] memberCharSetsArray;
			if (memberCharSetsList.getSize() == 0) {
				memberCharSetsArray = null;
			} else {
				memberCharSetsArray = new CharacterSet[memberCharSetsList.getSize()];
				memberCharSetsList.toArray(memberCharSetsArray);
			}
			return memberCharSetsArray;	
		}
	}

	/**
	 * Wraps one of the three char-class forms; getNfa simply delegates to it.
	 */
	private static final class CharClass extends XsReOp {

		private final XsReOp op;

		public CharClass(CharClassEsc charClassEscProd) {
			if (charClassEscProd == null) {
				throw new IllegalArgumentException();
			}
			op = charClassEscProd;
		}

		public CharClass(CharClassExpr charClassExprProd) {
			if (charClassExprProd == null) {
				throw new IllegalArgumentException();
			}
			op = charClassExprProd;
		}

		public CharClass(WildcardEsc wildcardEscProd) {
			if (wildcardEscProd == null) {
				throw new IllegalArgumentException();
			}
			op = wildcardEscProd;
		}

		public NfaFragment getNfa(WlArrayList stateList)
				throws InvalidXsRegexException {
			return op.getNfa(stateList);
		}
	}

	/**
	 * An escape that works both as an atom and as a bracket member. Exactly one of singleCharEsc
	 * and op is set. The second constructor accepts only an AbstractCharEsc, so
	 * getMultiCharEscIfAny returns non-null whenever singleCharEsc is null.
	 */
	private static final class CharClassEsc extends XsReOp implements PosCharGroupMember {

		private final SingleCharEsc singleCharEsc;

		private final XsReOp op;

		public CharClassEsc(SingleCharEsc singleCharEsc) {
			if (singleCharEsc == null) {
				throw new IllegalArgumentException();
			}
			this.singleCharEsc = singleCharEsc;
			op = null;
		}

		public CharClassEsc(AbstractCharEsc multiCharEsc) {
			if (multiCharEsc == null) {
				throw new IllegalArgumentException();
			}
			this.singleCharEsc = null;
			op = multiCharEsc;
		}
		
		public AbstractCharEsc getMultiCharEscIfAny() {
			
			return (op != null) && (op instanceof AbstractCharEsc) ? (AbstractCharEsc) op : null;
		}

		public NfaFragment getNfa(WlArrayList stateList)
				throws InvalidXsRegexException {
			if (stateList == null) {
				throw new IllegalArgumentException();
			}
			NfaFragment fragment;
			if (singleCharEsc != null) {
				// A single-char escape such as \n matches through a plain char state holding the
				// mapped char, 0xA.
				NfaState charState = new NfaCharState(singleCharEsc.getChar());
				charState.setStateIndex(stateList.getSize());
				stateList.add(charState);
				fragment = new NfaFragment(charState,
						new NfaState[] { charState });
			} else {
				fragment = op.getNfa(stateList);
			}
			return fragment;
		}

		public boolean getIsCaret() {
			return false;
		}

		public boolean getIsHyphen() {
			return false;
		}

		public CharacterSet[] getIncludeCharSets() {
			return getCharSets(true);
		}

		public CharacterSet[] getExcludeCharSets() {
			return getCharSets(false);
		}

		private CharacterSet[] getCharSets(boolean useInclude) {
			CharacterSet[] sets;
			if (singleCharEsc != null) {
				sets = useInclude ? singleCharEsc.getIncludeCharSets()
						: singleCharEsc.getExcludeCharSets();
			} else {
				AbstractCharEsc mce = getMultiCharEscIfAny();
				if (mce == null) {
					throw new IllegalStateException();
				}
				sets = useInclude ? mce.getIncludeCharSets() : mce.getExcludeCharSets();
			}
			return sets;
		}
	}

	/**
	 * The '.' wildcard has no include list and excludes only LF and CR, so it matches any other
	 * char.
	 */
	private static final class WildcardEsc extends XsReOp {

		private final CharacterSet NEWLINE_CHAR_RANGE = new CharacterRange('\n', '\n');

		private final CharacterSet CARRIAGE_RETURN_CHAR_RANGE = new CharacterRange('\r', '\r');

		public WildcardEsc() {
			//no-op
		}
		
		public NfaFragment getNfa(WlArrayList stateList)
				throws InvalidXsRegexException {
			if (stateList == null) {
				throw new IllegalArgumentException();
			}
			NfaState charState = new NfaCharClassState(null, new CharacterSet[] {NEWLINE_CHAR_RANGE,
					CARRIAGE_RETURN_CHAR_RANGE});
			charState.setStateIndex(stateList.getSize());
			stateList.add(charState);
			return new NfaFragment(charState,
					new NfaState[] { charState });
		}
	}

	/**
	 * An escape after a backslash. getChar maps n, r and t to LF, CR and tab, and returns any
	 * other escaped char unchanged, so \* gives '*'.
	 */
	private static final class SingleCharEsc implements CharacterToMatch, CharSubGroup {

		private final char escChar;

		public SingleCharEsc(char escChar) {
			this.escChar = escChar;
		}

		public char getChar() {
			char c;
			switch (escChar) {
			case 'n':
				c = (char) 0xA;
				break;
			case 'r':
				c = (char) 0xD;
				break;
			case 't':
				c = (char) 0x9;
				break;
			default:
				c = escChar;
			}
			return c;
		}	

		public CharacterSet[] getIncludeCharSets() {
			// As a bracket member it is the one-char range of the mapped char.
			return new CharacterSet[] {new CharacterRange(getChar(), getChar())};
		}
		
		public CharacterSet[] getExcludeCharSets() {
			return null;
		}
	}

	/**
	 * Base for postfix operators. atomProd is the operand, and it is built afresh for each copy
	 * the operator needs.
	 */
	private static abstract class Quantifier extends XsReOp {

		protected final Atom atomProd;

		public Quantifier(Atom atomProd) {
			if (atomProd == null) {
				throw new IllegalArgumentException();
			}
			this.atomProd = atomProd;
		}
	}

	/**
	 * '*', '+' and '?' each delegate to the matching repetition builder.
	 */
	private static final class Asterisk extends Quantifier {
		
		public Asterisk(Atom atomProd) {
			super(atomProd);
		}

		public NfaFragment getNfa(WlArrayList stateList)
				throws InvalidXsRegexException {
			return ZeroOrMoreCopies.createNfa(atomProd, stateList);
		}
	}

	private static final class Plus extends Quantifier {
		
		public Plus(Atom atomProd) {
			super(atomProd);
		}

		public NfaFragment getNfa(WlArrayList stateList)
				throws InvalidXsRegexException {
			return OneOrMoreCopies.createNfa(atomProd, stateList);
		}
	}

	private static final class Question extends Quantifier {

		public Question(Atom atomProd) {
			super(atomProd);
		}

		public NfaFragment getNfa(WlArrayList stateList)
				throws InvalidXsRegexException {
			return ZeroOrOneCopy.createNfa(atomProd, stateList);
		}
	}

	/**
	 * Counted repetition from {n}, {n,} or {n,m}, where maxCount -1 means no upper bound. The
	 * parser builds it with maxCount either -1 or at least minCount, and never with a count above
	 * 100.
	 */
	private static final class RangeQuantifier extends Quantifier {

		private final int minCount;

		private final int maxCount;

		public RangeQuantifier(Atom atomProd, int minCount, int maxCount) {
			super(atomProd);
			if (minCount < 0) {
				throw new IllegalArgumentException();
			}
			this.minCount = minCount;
			this.maxCount = maxCount;
		}

		public NfaFragment getNfa(WlArrayList stateList)
				throws InvalidXsRegexException {
			if (stateList == null) {
				throw new IllegalArgumentException();
			} else if (minCount < 0) {
				throw new IllegalStateException();
			}
			NfaFragment fragment;
			// Chooses among four cases. {0,} becomes a star, {0,m} becomes m optional copies, {n,}
			// becomes n copies followed by a star, and {n,m} becomes n copies followed by m-n
			// optional ones. {0} arrives as (0,0) and raises IllegalStateException, which
			// XsRegexParser turns into an InvalidXsRegexException.
			if (minCount == 0) {
				if (maxCount == 0) {
					throw new IllegalStateException();
				}
				fragment = (maxCount < 0) ?
						ZeroOrMoreCopies.createNfa(atomProd, stateList) :
						createNfaForNOptionalCopies(maxCount, atomProd, stateList);
			} else {
				fragment = maxCount < 0 ?
						createNfaForNOrMoreCopies(atomProd, minCount, stateList) :
						createNfaForNToMCopies(atomProd, minCount, maxCount, stateList);
			}
			return fragment;
		}
		
		/**
		 * Traced for a{2,4}: createNCopies builds two char states in a chain, then two
		 * ZeroOrOneCopy copies each add a split and a char state, six states in all. The last
		 * required state is patched to the first optional split. The fragment's dangling states
		 * are those of the optional chain, so two to four a's reach the exit.
		 */
		public static NfaFragment createNfaForNToMCopies(XsReOp subgraph,
				int n, int m, WlArrayList stateList)
				throws InvalidXsRegexException {
			if ((n <= 0) || (m < n) || (subgraph == null) || (stateList == null)) {
				throw new IllegalArgumentException();
			}
			NfaFragment requiredAtomsNfa = createNCopies(n, subgraph, stateList);
			NfaFragment endingNfa;
			if (m - n > 0) {
				// A single wrapper object still yields a fresh split and fresh operand states on
				// every getNfa call inside createNCopies.
				XsReOp plusSubgraph = new ZeroOrOneCopy(subgraph);
				NfaFragment optionalAtomsNfa = createNCopies(m - n, plusSubgraph, stateList);
				NfaState optionalAtomStartState = optionalAtomsNfa.getStartState();
				requiredAtomsNfa.patchNextState(optionalAtomStartState);
				endingNfa = optionalAtomsNfa;
			} else {
				endingNfa = requiredAtomsNfa;
			}
			return new NfaFragment(requiredAtomsNfa.getStartState(), endingNfa.getStatesToPatch());
		}

		/**
		 * a{2,} becomes aa followed by a*: the two required copies, then a separate star copy
		 * whose split state serves as both the loop and the exit.
		 */
		public static NfaFragment createNfaForNOrMoreCopies(XsReOp subgraph,
				int n, WlArrayList stateList)
				throws InvalidXsRegexException {
			if ((n <= 0) || (subgraph == null) || (stateList == null)) {
				throw new IllegalArgumentException();
			}
			NfaFragment requiredAtomsNfa = createNCopies(n, subgraph, stateList);
			XsReOp asteriskSubgraph = new ZeroOrMoreCopies(subgraph);
			NfaFragment optionalAtomsNfa = asteriskSubgraph.getNfa(stateList);
			NfaState optionalAtomStartState = optionalAtomsNfa.getStartState();
			requiredAtomsNfa.patchNextState(optionalAtomStartState);
			return new NfaFragment(requiredAtomsNfa.getStartState(), optionalAtomsNfa.getStatesToPatch());
		}
		
		/**
		 * {0,m} is m optional copies in a chain. Each copy's skip edge and its operand's exit both
		 * lead to the next copy, so any count from zero to m is accepted.
		 */
		public static NfaFragment createNfaForNOptionalCopies(int numCopies,
				XsReOp subgraph, WlArrayList stateList)
				throws InvalidXsRegexException {
			if ((numCopies <= 0) || (subgraph == null) || (stateList == null)) {
				throw new IllegalArgumentException();
			}
			XsReOp plusSubgraph = new ZeroOrOneCopy(subgraph);		
			return createNCopies(numCopies, plusSubgraph, stateList);
		}

		/**
		 * Calls subgraph.getNfa once per copy so that every copy has its own states, and patches
		 * each copy's dangling states to the next copy's start. The returned fragment starts at
		 * the first copy and leaves only the last copy's states dangling. The state limit is
		 * checked after every copy.
		 */
		public static NfaFragment createNCopies(int numCopies, XsReOp subgraph,
				WlArrayList stateList)
				throws InvalidXsRegexException {
			if ((numCopies <= 0) || (subgraph == null) || (stateList == null)) {
				throw new IllegalArgumentException();
			}
			NfaFragment previousNfa = null;
			NfaState firstStartState = null;
			for (int i = 0; i < numCopies; ++i) {
				NfaFragment curNfa = subgraph.getNfa(stateList);
				NfaState curState = curNfa.getStartState();
				if (firstStartState == null) {
					firstStartState= curState;
				}
				if (previousNfa != null) {
					previousNfa.patchNextState(curState);
				}
				previousNfa = curNfa;
				throwIfTooManyStates(stateList);
			}
			return new NfaFragment(firstStartState, previousNfa
					.getStatesToPatch());
		}
	}

	/**
	 * Exactly one of the three fields is set, by whichever constructor was used.
	 */
	private static final class Atom extends XsReOp {
	
		private final Char chProdIfAny;

		private final CharClass chClassProdIfAny;

		private final ParsedRegex nestedRegexIfAny;

		public Atom(Char chProd) {
			if (chProd == null) {
				throw new IllegalArgumentException();
			}
			this.chProdIfAny = chProd;
			this.chClassProdIfAny = null;
			this.nestedRegexIfAny = null;
		}

		public Atom(CharClass chClassProd) {
			if (chClassProd == null) {
				throw new IllegalArgumentException();
			}
			this.chProdIfAny = null;
			this.chClassProdIfAny = chClassProd;
			this.nestedRegexIfAny = null;
		}

		public Atom(ParsedRegex nestedRegexProd) {
			if (nestedRegexProd == null) {
				throw new IllegalArgumentException();
			}
			this.chProdIfAny = null;
			this.chClassProdIfAny = null;
			this.nestedRegexIfAny = nestedRegexProd;
		}

		public NfaFragment getNfa(WlArrayList stateList)
				throws InvalidXsRegexException {
			if (stateList == null) {
				throw new IllegalArgumentException();
			}
			NfaFragment atomNfa = chProdIfAny != null ? chProdIfAny.getNfa(stateList)
					: (chClassProdIfAny != null ? chClassProdIfAny.getNfa(stateList)
							: nestedRegexIfAny.getNfa(stateList));
			return atomNfa;
		}
	}
	
	/**
	 * An atom with or without a quantifier. getNfa repackages the operand's fragment unchanged.
	 */
	private static final class Piece extends XsReOp {
		
		private final XsReOp op;
		
		public Piece(Atom atom) {
			if (atom == null) {
				throw new IllegalArgumentException();
			}
			this.op = atom;
		}
		
		public Piece(Quantifier quantifier) {
			if (quantifier == null) {
				throw new IllegalArgumentException();
			}
			this.op = quantifier;
		}
		
		public NfaFragment getNfa(WlArrayList stateList) throws InvalidXsRegexException {
			if (stateList == null) {
				throw new IllegalArgumentException();
			}			
			NfaFragment opFragment = op.getNfa(stateList);
			return new NfaFragment(opFragment.getStartState(), opFragment.getStatesToPatch());
		}
	}
	
	/**
	 * Concatenation: each piece's dangling states are patched to the start of the next piece.
	 */
	private static final class Branch extends XsReOp {
		
		private final Piece[] pieces;
		
		public Branch(WlArrayList piecesList) {
			if (piecesList == null) {
				throw new IllegalArgumentException();
			}
			this.pieces = new Piece[piecesList.getSize()];
			piecesList.toArray(this.pieces);
		}
		
		public NfaFragment getNfa(WlArrayList stateList) throws InvalidXsRegexException {
			if (stateList == null) {
				throw new IllegalArgumentException();
			}
			if (pieces.length != 0) {
				NfaFragment firstPiece = pieces[0].getNfa(stateList);
				NfaFragment currentPiece = firstPiece;
				for (int i = 1; i < pieces.length; ++i) {
					NfaFragment nextPiece = pieces[i].getNfa(stateList);
					currentPiece.patchNextState(nextPiece.getStartState());
					currentPiece = nextPiece;
					throwIfTooManyStates(stateList);
				}
				return new NfaFragment(firstPiece.getStartState(), currentPiece.getStatesToPatch());
			} else {
				// An empty branch, as in "a|" or "()", becomes a split with one empty slot. That
				// slot is an epsilon step straight to whatever follows, so the branch matches the
				// empty string.
				NfaSplitState splitState = new NfaSplitState(new NfaState[1]);
				splitState.setStateIndex(stateList.getSize());
				stateList.add(splitState);
				return new NfaFragment(splitState, new NfaState[] {splitState});
			}
		}
	}
	
	/**
	 * Alternation. Each branch is built first, and a split state with one edge per branch is added
	 * after them, so the split's index is higher than every state inside it. The dangling states
	 * of all branches become the dangling states of the whole.
	 */
	private static final class ParsedRegex extends XsReOp {

		private final Branch[] branches;
	
		public ParsedRegex(WlArrayList branchesList) {
			if (branchesList == null) {
				throw new IllegalArgumentException();
			}
			this.branches = new Branch[branchesList.getSize()];
			branchesList.toArray(this.branches);
		}
		
		public NfaFragment getNfa(WlArrayList stateList)
				throws InvalidXsRegexException {
			if (stateList == null) {
				throw new IllegalArgumentException();
			}
			NfaFragment[] branchFragments = new NfaFragment[branches.length];
			NfaState[] branchNextStates = new NfaState[branches.length];
			for (int i = 0; i < branches.length; ++i) {
				branchFragments[i] = branches[i].getNfa(stateList);
				branchNextStates[i] = branchFragments[i].getStartState();
				throwIfTooManyStates(stateList);
			}
			NfaState splitState = new NfaSplitState(branchNextStates);
			splitState.setStateIndex(stateList.getSize());
			stateList.add(splitState);
			return new NfaFragment(splitState, getStatesToPatch(branchFragments));
		}
		
		private NfaState[] getStatesToPatch(NfaFragment[] branchFragments) {
			if (branchFragments == null) {
				throw new IllegalArgumentException();
			}
			WlArrayList statesToPatchList = new WlArrayList(branchFragments.length);
			for (int i = 0; i < branchFragments.length; ++i) {
				NfaState[] branchStatesToPatch = branchFragments[i].getStatesToPatch();
				statesToPatchList.addAll(branchStatesToPatch);
			}
			NfaState[] statesToPatch = new NfaState[statesToPatchList.getSize()];
			statesToPatchList.toArray(statesToPatch);
			return statesToPatch;
		}
	}

	/**
	 * Tests \p{IsBlock}: true when the char lies between the block's first and last code point, as
	 * reported by WlUnicodeUtils.
	 */
	private static final class BlockCharProp implements CharProp {

		private final int blockId;
		
		public BlockCharProp(int blockId) {
			if (blockId < 0) {
				throw new IllegalArgumentException();
			}
			this.blockId = blockId;
		}
		
		public boolean getIncludes(char ch) {
			return ((ch & 0xFFFF) >= WlUnicodeUtils.getStartingCodePointForBlockId(blockId)) 
					&& ((ch & 0xFFFF) <= WlUnicodeUtils.getEndingCodePointForBlockId(blockId));
		}
		
		public String toString() {
			return new StringBuffer("Is ").append(WlUnicodeUtils.getBlockNameForBlockId(blockId)).toString();
		}
	}

	/**
	 * Tests \p{category} by delegating to WlUnicodeUtils with the property index.
	 */
	private static final class CategCharProp implements CharProp {
	
		private final int categIndex;
		
		public CategCharProp(int categIndex) {
			if (categIndex < 0) {
				throw new IllegalArgumentException();
			}
			this.categIndex = categIndex;
		}
		
		public boolean getIncludes(char ch) {
			return WlUnicodeUtils.getCharHasPropertyIndex(ch, categIndex);
		}
		
		public String toString() {
			return WlUnicodeUtils.getPropertyStringForPropertyIndex(categIndex);
		}
	}

	private static final class XmlChar implements CharacterToMatch {
		private final char ch;
	
		public XmlChar(char ch) {
			this.ch = ch;
		}
	 
		public char getChar() {
			return ch;
		}
	}

	/**
	 * A range endpoint, either a plain bracket char or a single-char escape, so [\n-\r] uses the
	 * mapped LF and CR.
	 */
	private static final class SingleCharacter implements CharacterToMatch {

		private final XmlChar xmlCharIfAny;

		private final SingleCharEsc singleCharEscIfAny;

		public SingleCharacter(XmlChar xmlChar) {
			if (xmlChar == null) {
				throw new IllegalArgumentException();
			}
			this.xmlCharIfAny = xmlChar;
			singleCharEscIfAny = null;
		}

		public SingleCharacter(SingleCharEsc singleCharEsc) {
			if (singleCharEsc == null) {
				throw new IllegalArgumentException();
			}
			this.xmlCharIfAny = null;
			this.singleCharEscIfAny = singleCharEsc;
		}

		public char getChar() {
			return xmlCharIfAny != null ? xmlCharIfAny.getChar() : singleCharEscIfAny
					.getChar();
		}
	}

	/**
	 * A range written as from-to inside brackets. The two endpoints are not compared here.
	 */
	private static final class SeRange {

		private final SingleCharacter fromChar;

		private final SingleCharacter toChar;

		public SeRange(SingleCharacter fromChar, SingleCharacter toChar) {
			if ((fromChar == null) || (toChar == null)) {
				throw new IllegalArgumentException();
			}
			this.fromChar = fromChar;
			this.toChar = toChar;
		}

		public char getFromChar() {
			return fromChar.getChar();
		}

		public char getToChar() {
			return toChar.getChar();
		}
	}

	/**
	 * A bracket member that is either a range or one plain char; a lone char x becomes the range x
	 * to x. getIsHyphen and getIsCaret are true only for a plain '-' or '^'.
	 */
	private static final class CharRange implements PosCharGroupMember {
		
		private final SeRange seRangeIfAny;

		private final XmlChar xmlCharIfAny;

		public CharRange(SeRange seRange) {
			if (seRange == null) {
				throw new IllegalArgumentException();
			}
			this.seRangeIfAny = seRange;
			xmlCharIfAny = null;
		}

		public CharRange(XmlChar xmlChar) {
			if (xmlChar == null) {
				throw new IllegalArgumentException();
			}
			seRangeIfAny = null;
			xmlCharIfAny = xmlChar;
		}

		public SeRange getSeRangeIfAny() {
			return seRangeIfAny;
		}

		public XmlChar getXmlCharIfAny() {
			return xmlCharIfAny;
		}

		public boolean getIsHyphen() {
			return (xmlCharIfAny != null) && (xmlCharIfAny.getChar() == '-');
		}

		public boolean getIsCaret() {
			return (xmlCharIfAny != null) && (xmlCharIfAny.getChar() == '^');
		}		

		public CharacterSet[] getIncludeCharSets() {
			char lower;
			if (seRangeIfAny != null) {
				lower = seRangeIfAny.getFromChar();
			} else {
				lower = xmlCharIfAny.getChar();
			}		
			char c = (seRangeIfAny != null) ? seRangeIfAny.getToChar() : xmlCharIfAny
					.getChar();
			return new CharacterSet[] {new CharacterRange(lower, c)};
		}
		
		public CharacterSet[] getExcludeCharSets() {
			return null;
		}
	}

	//======================================================================//
	//===================== N F A - R E L A T E D ==========================//
	//======================================================================//

	static abstract class NfaState {

		/**
		 * Outgoing edges. Slots left null are the dangling edges that patchNextState fills later;
		 * the array is held by reference and changed in place.
		 */
		private NfaState[] nextStates;

		/**
		 * Position of this state in the shared state list, set just before the state is added.
		 */
		private int stateIndex;

		public NfaState(NfaState[] nextStates) {
			if (nextStates == null) {
				throw new IllegalArgumentException();
			}
			this.nextStates = nextStates;
		}
	
		public int getNumNextStates() {
			return nextStates.length;
		}

		public NfaState getNextState(int index) {
			if ((index < 0) || (index >= nextStates.length)) {
				throw new IllegalArgumentException();
			}
			return nextStates[index];
		}

		/**
		 * Fills every null slot with nextState and leaves filled slots alone. Once a state has
		 * been patched, later patches of the same state have no effect.
		 */
		public void patchNextState(NfaState nextState) {
			if (nextState == null) {
				throw new IllegalArgumentException();
			}
			for (int i = 0; i < nextStates.length; ++i) {
				if (nextStates[i] == null) {
					nextStates[i] = nextState;
				}
			}
		}

		public final int getStateIndex() {
			return stateIndex;
		}

		public final void setStateIndex(int stateIndex) {
			this.stateIndex = stateIndex;
		}
		
		/**
		 * Whether the state consumes ch. Split states and terminal states never do.
		 */
		public abstract boolean matches(char ch);

		/**
		 * True only for split states, whose edges MatchComputation follows without consuming
		 * input.
		 */
		public abstract boolean hasEpsilonEdges();

		public String toString() {
			return getStateName();
		}

		protected final String getStateName() {
			return new StringBuffer("state").append(stateIndex).toString();
		}
	}

	/**
	 * The accepting state. It has no edges and consumes nothing, so it stays active only while no
	 * input remains.
	 */
	private static class TerminalNfaState extends NfaState {

		public TerminalNfaState() {
			super(new NfaState[0]);
		}

		public boolean matches(char ch) {
			return false;
		}
		
		public boolean hasEpsilonEdges() {
			return false;
		}

		public String toString() {
			return new StringBuffer(super.toString()).append(
					": terminal state").toString();
		}
	}

	/**
	 * Has one edge, null until patched; used by the states that consume a char.
	 */
	private static abstract class SingleOutgoingNfaState extends NfaState {

		public SingleOutgoingNfaState() {
			super(new NfaState[1]);
		}

		public NfaState getNextState() {
			return getNextState(0);
		}

		public boolean hasEpsilonEdges() {
			return false;
		}

		public String toString() {
			return new StringBuffer(super.toString())
					.append(": next state = ")
					.append(
							getNextState() == null ? "null" : getNextState()
									.getStateName()).toString();
		}
	}

	/**
	 * An epsilon state whose edges are all followed at once. It is used for alternation, for empty
	 * branches and for the repetition operators.
	 */
	static final class NfaSplitState extends NfaState {

		public NfaSplitState(NfaState[] nextStates) {
			super(nextStates);
		}

		public boolean matches(char ch) {
			return false;
		}

		public boolean hasEpsilonEdges() {
			return true;
		}

		public String toString() {
			int numNexStates = getNumNextStates();
			String nextStatesStr = "[ ";
			for (int i = 0; i < numNexStates; ++i) {
				nextStatesStr = new StringBuffer(nextStatesStr).append(
						getNextState(i) == null ? "null" : getNextState(i)
								.getStateName()).toString();
				if (i < numNexStates - 1) {
					nextStatesStr = new StringBuffer(nextStatesStr).append(
							", ").toString();
				}
			}
			nextStatesStr = new StringBuffer(nextStatesStr).append(" ]")
					.toString();
			return new StringBuffer(super.toString()).append(": nextStates = ")
					.append(nextStatesStr).toString();
		}

		/**
		 * Slot 0 leads into the repeated or optional body. Slot 1 stays null and becomes the exit
		 * when the fragment is patched. The simulation follows both slots, so their order does not
		 * change the result.
		 */
		public static NfaSplitState createBinarySplitState(NfaState nextState,
				WlArrayList stateList) {
			if ((nextState == null) || (stateList == null)) {
				throw new IllegalArgumentException();
			}
			NfaState[] states = new NfaState[2];
			states[0] = nextState;
			NfaSplitState splitState = new NfaSplitState(states);
			splitState.setStateIndex(stateList.getSize());
			stateList.add(splitState);
			return splitState;
		}
	}

	private static final class NfaCharState extends SingleOutgoingNfaState {

		private final char matchChar;

		public NfaCharState(char charToMatch) {
			matchChar = charToMatch;
		}
	
		public boolean matches(char ch) {
			return ch == matchChar;
		}
		
		public String toString() {
			return new StringBuffer(super.toString()).append(
					", match char = ").append(matchChar).toString();
		}
	}
	
	private static final class NfaCharClassState extends SingleOutgoingNfaState {

		private final CharacterSet[] includedCharRangesIfAny;
		
		private final CharacterSet[] excludedCharRangesIfAny;
		
		public NfaCharClassState(CharacterSet[] includedCharRangesIfAny, CharacterSet[] excludedCharRangesIfAny) {
			this.includedCharRangesIfAny = includedCharRangesIfAny;
			this.excludedCharRangesIfAny = excludedCharRangesIfAny;
		}
		
		/**
		 * Exclusions win: a char in any exclude set fails at once. Otherwise a null include list
		 * accepts the char, and a non-null list accepts it only if some set includes it.
		 */
		public boolean matches(char ch) {
			boolean result = false;
			if (excludedCharRangesIfAny != null) {
				for (int i = 0; i < excludedCharRangesIfAny.length; ++i) {
					if (excludedCharRangesIfAny[i].getIncludes(ch)) {
						return result;
					}
				}
			}
			if (includedCharRangesIfAny != null) {
				for (int i = 0; i < includedCharRangesIfAny.length; ++i) {
					if (includedCharRangesIfAny[i].getIncludes(ch)) {
						return true;
					}
				}
			} else {
				return true;
			}
			return result;
		}
		
		public String toString() {
			return new StringBuffer(super.toString()).append(
					", match range = ").append(
					CharacterRange.toString(includedCharRangesIfAny)).append(", ^").append(
							CharacterRange.toString(excludedCharRangesIfAny)).toString();
		}
		
		/**
		 * Builds the same state shape as AbstractCharEsc.getNfa, with both lists taken from the
		 * group.
		 */
		public static NfaFragment createCharClassNfa(CharGroup charGroupProd, WlArrayList stateList) {
			if ((charGroupProd == null) || (stateList == null)) {
				throw new IllegalArgumentException();
			}
			NfaState charClassState = new NfaCharClassState(
					charGroupProd.getIncludeCharSets(), charGroupProd.getExcludeCharSets());
			charClassState.setStateIndex(stateList.getSize());
			stateList.add(charClassState);
			return new NfaFragment(charClassState, new NfaState[] { charClassState });
		}
	}

	private static final class OneOrMoreCopies extends XsReOp {
		
		private final XsReOp subgraph;
		
		public OneOrMoreCopies(XsReOp subgraph) {
			if (subgraph == null) {
				throw new IllegalArgumentException();
			}
			this.subgraph = subgraph;
		}
		
		public NfaFragment getNfa(WlArrayList stateList) throws InvalidXsRegexException {
			return createNfa(subgraph, stateList);
		}

		/**
		 * Builds the body, then a split after it. The body exits to the split, whose slot 0 loops
		 * back to the body's start and whose slot 1 is the exit. The fragment starts at the body,
		 * so at least one pass is required.
		 */
		public static NfaFragment createNfa(XsReOp subgraph,
				WlArrayList stateList) throws InvalidXsRegexException {
			if ((subgraph == null) || (stateList == null)) {
				throw new IllegalArgumentException();
			}
			NfaFragment atomNfa = subgraph.getNfa(stateList);
			NfaSplitState plusState = NfaSplitState
					.createBinarySplitState(atomNfa.getStartState(), stateList);
			atomNfa.patchNextState(plusState);
			return new NfaFragment(atomNfa.getStartState(),
					new NfaState[] { plusState });
		}
	}

	private static final class ZeroOrMoreCopies extends XsReOp {
		
		private final XsReOp subgraph;
		
		public ZeroOrMoreCopies(XsReOp subgraph) {
			if (subgraph == null) {
				throw new IllegalArgumentException();
			}
			this.subgraph = subgraph;
		}

		public NfaFragment getNfa(WlArrayList stateList) throws InvalidXsRegexException {
			return createNfa(subgraph, stateList);
		}
		
		/**
		 * Uses the same loop as one-or-more, but the fragment starts at the split, so the body can
		 * be skipped entirely.
		 */
		public static NfaFragment createNfa(XsReOp subgraph,
				WlArrayList stateList) throws InvalidXsRegexException {
			if ((subgraph == null) || (stateList == null)) {
				throw new IllegalArgumentException();
			}
			NfaFragment atomNfa = subgraph.getNfa(stateList);
			NfaState asteriskState = NfaSplitState
					.createBinarySplitState(atomNfa.getStartState(), stateList);
			atomNfa.patchNextState(asteriskState);
			return new NfaFragment(asteriskState,
					new NfaState[] { asteriskState });
		}
	}

	private static final class ZeroOrOneCopy extends XsReOp {

		private final XsReOp subgraph;
		
		public ZeroOrOneCopy(XsReOp subgraph) {
			if (subgraph == null) {
				throw new IllegalArgumentException();
			}
			this.subgraph = subgraph;
		}
		
		public NfaFragment getNfa(WlArrayList stateList) throws InvalidXsRegexException {
			return createNfa(subgraph, stateList);
		}

		/**
		 * The split's slot 0 enters the body. Both the split's empty slot and the body's dangling
		 * states are returned as exits, so a later patch sends both paths to the same place.
		 */
		public static NfaFragment createNfa(XsReOp subgraph,
				WlArrayList stateList) throws InvalidXsRegexException {
			if ((subgraph == null) || (stateList == null)) {
				throw new IllegalArgumentException();
			}
			NfaFragment subgraphNfa = subgraph.getNfa(stateList);
			NfaState questionState = NfaSplitState
					.createBinarySplitState(subgraphNfa.getStartState(),
							stateList);
			NfaState[] subgraphStatesToPatch = subgraphNfa.getStatesToPatch();
			if (subgraphStatesToPatch == null) {
				subgraphStatesToPatch = new NfaState[0];
			}
			NfaState[] statesToPatch = new NfaState[subgraphStatesToPatch.length + 1];
			System.arraycopy(subgraphStatesToPatch, 0, statesToPatch, 0,
					subgraphStatesToPatch.length);
			statesToPatch[subgraphStatesToPatch.length] = questionState;
			return new NfaFragment(questionState, statesToPatch);
		}
	}

	/**
	 * A partly built automaton: an entry state plus the states whose null slots still need a
	 * target. A null patch list is stored as an empty array, and patching passes the target to
	 * each listed state.
	 */
	private static final class NfaFragment {

		private final NfaState startState;

		private final NfaState[] statesToPatchIfAny;

		public NfaFragment(NfaState startState, NfaState[] statesToPatchIfAny) {
			if (startState == null) {
				throw new IllegalArgumentException();
			}
			this.startState = startState;
			this.statesToPatchIfAny = statesToPatchIfAny == null ? new NfaState[0]
					: statesToPatchIfAny;
			for (int i = 0; i < statesToPatchIfAny.length; ++i) {
				if (statesToPatchIfAny[i] == null) {
					throw new IllegalArgumentException();
				}
			}

		}

		public NfaState[] getStatesToPatch() {
			return statesToPatchIfAny;
		} 
		
		public NfaState getStartState() {
			return startState;
		}

		public void patchNextState(NfaState nextState) {
			if (statesToPatchIfAny != null) {
				for (int i = 0; i < statesToPatchIfAny.length; ++i) {
					statesToPatchIfAny[i].patchNextState(nextState);
				}
			}
		}
	}

	/**
	 * One run of the parallel NFA simulation over one input. isCurrentStates holds the active
	 * char-consuming states for the current position, and isNextStates collects the states reached
	 * after the next char. The two arrays are swapped rather than reallocated.
	 */
	private static final class MatchComputation {

		private int curInputPos;
		
		private final NfaState[] states;

		private final int numStates;

		private boolean[] isCurrentStates;

		private boolean[] isNextStates;

		/**
		 * The input position at which each state was last reached while following edges. A state
		 * already stamped with the current position is skipped, which stops repeat visits and
		 * epsilon cycles.
		 */
		private int[] lastInputCharForStates;

		private final int startStateIndex;

		private final int matchingStateIndex;

		private Integer[] stateIndexes;
		
		private final String input;

		public MatchComputation(NfaState[] states, int startStateIndex,
				int matchingStateIndex, String input) {
			if (states == null || input == null) {
				throw new IllegalArgumentException();
			} else if (startStateIndex >= states.length) {
				throw new IllegalArgumentException("Illegal start state index.");
			} else if (matchingStateIndex >= states.length) {
				throw new IllegalArgumentException(
						"Illegal matching state index.");
			}
			this.states = states;
			this.numStates = states.length;
			isCurrentStates = new boolean[states.length];
			isNextStates = new boolean[states.length];
			lastInputCharForStates = new int[states.length];
			this.startStateIndex = startStateIndex;
			this.matchingStateIndex = matchingStateIndex;
			this.stateIndexes = new Integer[states.length];
			for (int i = 0; i < stateIndexes.length; ++i) {
				stateIndexes[i] = new Integer(i);
			}

			this.input = input;
		}

		/**
		 * Resets all arrays first, so the computation can run again. Stamps start at -1, so no
		 * state counts as visited at position 0. The start state is the top-level split, so
		 * following its edges gives the initial active states, and the first swap discards the
		 * flag set on the start state. The loop stops early once no state is active. The result is
		 * whether the terminal state is active when the loop ends.
		 */
		public boolean getIsMatch() {
			curInputPos = 0;
			J2meArrayUtils.fillBoolean(isCurrentStates, false);
			J2meArrayUtils.fillBoolean(isNextStates, false);
			isCurrentStates[startStateIndex] = true;
			for (int i = 0; i < states.length; ++i) {
				lastInputCharForStates[i] = curInputPos - 1;
			}
			followNextStates(states[startStateIndex]);
			moveToNextStates();
			while (inAtLeastOneState() && (curInputPos < input.length())) {
				processNextInputChar();
				moveToNextStates();
			}
			return isInMatchState();
		}

		/**
		 * Swapping and clearing lets the whole run use just two arrays.
		 */
		private void moveToNextStates() {
			boolean[] tmp = isCurrentStates;
			isCurrentStates = isNextStates;
			isNextStates = tmp;
			J2meArrayUtils.fillBoolean(isNextStates, false);
		}

		private boolean inAtLeastOneState() {
			boolean result;
			for (int i = 0; i < numStates; ++i) {
				if (isCurrentStates[i]) {
					result = true;
					return result;
				}
			}
			result = false;
			return result;
		}

		private boolean isInMatchState() {
			return isCurrentStates[matchingStateIndex];
		}

		/**
		 * curInputPos is advanced before the edges are followed, so states reached by consuming
		 * char i are stamped with i+1 and never clash with stamps from i. Traced for pattern ab on
		 * input ab: position 0 activates the 'a' state, 'a' leads to the 'b' state, and 'b' leads
		 * to the terminal state, which is active when the input ends.
		 */
		private void processNextInputChar() {
			char symbol = input.charAt(curInputPos++);
			for (int i = 0; i < numStates; ++i) {
				if (isCurrentStates[i] && states[i].matches(symbol)) {
					followNextStates(states[i]);
				}
			}
		}

		/*
		 * Move to the next states, following epsilon edges if necessary to
		 * follow.
		 */
		private void followNextStates(NfaState state) {
			if (state == null) {
				throw new IllegalArgumentException();
			}
			//Each state is visited at most once per input position.
			int numNextStates = state.getNumNextStates();
			// Split states are stamped before the recursion, so a cycle such as the one in (a*)*
			// comes back to an already stamped split and stops. A null edge means a slot was never
			// patched, and IllegalStateException reports it.
			for (int i = 0; i < numNextStates; ++i) {
				NfaState nextState = state.getNextState(i);
				if (nextState == null) {
					throw new IllegalStateException(
							"Null state found during regex matching.");
				}
				
				int nextStateIndex = nextState.getStateIndex();
				if (lastInputCharForStates[nextStateIndex] != curInputPos) {
					lastInputCharForStates[nextStateIndex] = curInputPos;				
					if (nextState.hasEpsilonEdges()) {
						followNextStates(nextState);
					} else {
						isNextStates[nextStateIndex] = true;
					}
				}
			}
		}
	}

	/**
	 * A recursive-descent parser over regex with a single cursor, curPos. Each matchXIfAny method
	 * either consumes its production and returns a node, or restores curPos and returns null, so
	 * callers can try alternatives in order. A few checks throw InvalidXsRegexException instead of
	 * backtracking.
	 */
	private static final class XsRegexParser {

		private static final String ERR_MSG__INVALID_CHAR = "Invalid or unexpected character found in pattern.";

		private int curPos = 0;

		private final String regex;

		private final int startStateIndex;

		private final int matchingStateIndex;

		private final NfaState[] nfaStates;

		/**
		 * Parses first and builds the automaton second. Each phase turns unexpected Throwables
		 * into InvalidXsRegexException with its own message prefix.
		 */
		public XsRegexParser(String regex)
				throws InvalidXsRegexException {
			if (regex == null) {
				throw new IllegalArgumentException();
			}
			this.regex = regex;
			ParsedRegex regexOp;
			try {
				regexOp = matchRegex();
			} catch (InvalidXsRegexException e) {
				throw e;
			} catch (Throwable t) {
				throw new InvalidXsRegexException(
						new StringBuffer("Error while reading pattern: ")
								.append(getProximalCauseMessage(t)).append(".")
								.toString());
			}
			// Parsing must reach the end of the pattern. A stray ')' as in "a)" leaves text unread
			// and is reported as an invalid character.
			if ((regexOp == null) || !getIsPastEndOfRegex()) {
				throw new InvalidXsRegexException(
						ERR_MSG__INVALID_CHAR);
			}
			NfaState[] states = new NfaState[0];
			int startStateIndexValue = 0;
			int matchingStateIndexValue = 0;
			try {
				// The terminal state is added after the whole tree, so it is the last state and
				// every top-level dangling edge can be patched to it.
				WlArrayList stateList = new WlArrayList(regex.length());
				NfaFragment regexFragment = regexOp.getNfa(stateList);
				NfaState finishState = new TerminalNfaState();
				finishState.setStateIndex(stateList.getSize());
				stateList.add(finishState);         
				regexFragment.patchNextState(finishState);
				startStateIndexValue = regexFragment.getStartState().getStateIndex();
				matchingStateIndexValue = finishState.getStateIndex();
				states = (NfaState[]) stateList.toArray(new NfaState[stateList
						.getSize()]);  
			} catch (InvalidXsRegexException e) {
				throw e;
			} catch (Throwable t) {
				final String errMsg = getProximalCauseMessage(t);
				throw new InvalidXsRegexException(new StringBuffer(
						"Error while constructing pattern: ").append(
								errMsg).append(".").toString());
			} finally {
				//INVARIANT: ensures that the finalized fields are set even if an exception is thrown.
				this.startStateIndex = startStateIndexValue;
				this.matchingStateIndex = matchingStateIndexValue;
				this.nfaStates = states;
			}
		}

		public NfaState[] getNfaStates() {
			return nfaStates;
		}

		public int getStartStateIndex() {
			return startStateIndex;
		}

		public int getMatchingStateIndex() {
			return matchingStateIndex;
		}

		/**
		 * [9] regExp ::= branch ( '|' branch )*
		 */
		private ParsedRegex matchRegex()
				throws InvalidXsRegexException {
			// matchBranchIfAny never returns null, so the loop ends only at a ')', at the end of
			// the pattern, or by throwing on any other char. matchRegex leaves the ')' for
			// matchNestedRegexIfAny to consume. In "a{" the '{' is neither a piece nor '|', so it
			// is reported.
			WlArrayList branchList = new WlArrayList(3);
			Branch branch = matchBranchIfAny();
			while (branch != null) {
				branchList.add(branch);
				if (accept('|')) {
					branch = matchBranchIfAny();
				} else if ((curPos < regex.length()) && (regex.charAt(curPos) == ')') || (getIsPastEndOfRegex())) {
					break;
				} else {
					throw new InvalidXsRegexException(ERR_MSG__INVALID_CHAR);
				}
			}
			return new ParsedRegex(branchList);
		}

		/**
		 * [10] branch     ::=  piece*
		 */
		private Branch matchBranchIfAny()
				throws InvalidXsRegexException {
			// Collects pieces until one fails; an empty list is still a valid, empty branch.
			WlArrayList pieceList = new WlArrayList(3);
			Piece piece = matchPieceIfAny();
			while (piece != null) {
				pieceList.add(piece);
				int posBefore = curPos;
				piece = matchPieceIfAny();
				if (piece == null) {
					curPos = posBefore;
				}
			}
			return new Branch(pieceList);
		}

		/**
		 * [11] piece      ::=  atom quantifier?
		 */
		private Piece matchPieceIfAny()
				throws InvalidXsRegexException {
			int posBefore = curPos;
			Atom atom = matchAtomIfAny();
			Piece piece;
			if (atom == null) {
				curPos = posBefore;
				piece = null;
			} else {
				// The quantifier wraps the atom already read, so a* becomes a Piece around an
				// Asterisk that owns the atom.
				Quantifier quantifier = matchQuantifierIfAny(atom);
				piece = quantifier != null ? new Piece(quantifier) : new Piece(atom);
			}
			return piece;
		}

		/**
		 * [12] quantifier ::= [?*+] | quantity
		 * [13] quantity   ::= quantRange | quantMin | quantExact
		 */
		private Quantifier matchQuantifierIfAny(Atom atomProd)
				throws InvalidXsRegexException {
			if (atomProd == null) {
				throw new IllegalArgumentException();
			}
			Quantifier quantifier;
			if (getIsPastEndOfRegex()) {
				quantifier = null;
			} else {
				int posBefore = curPos;
				char ch = regex.charAt(curPos);
				switch (ch) {
				case '*':
					curPos++;
					quantifier = new Asterisk(atomProd);
					break;
				case '+':
					curPos++;
					quantifier = new Plus(atomProd);
					break;
				case '?':
					curPos++;
					quantifier = new Question(atomProd);
					break;
				case '{':
					// An unusable '{', as in a{x}, leaves the cursor on '{' and returns no
					// quantifier.
					quantifier = matchRangeQuantifierIfAny(atomProd);
					if (quantifier == null) {
						curPos = posBefore;
						quantifier = null;
					}
					break;
				default:
					quantifier = null;
				}
			}
			return quantifier;
		}
		
		/**
   [13] quantity   ::= quantRange | quantMin | quantExact
   [14] quantRange ::= '{' quantExact ',' quantExact '}'
   [15] quantMin   ::= '{' quantExact ',' '}'
   [16] quantExact ::= [0-9]+
       */
		private Quantifier matchRangeQuantifierIfAny(Atom atomProd)
				throws InvalidXsRegexException {
			if (atomProd == null) {
				throw new IllegalArgumentException();
			}
			int posBefore = curPos;
			Quantifier quantity;
			if (!accept('{')) {
				quantity = null;
			} else {
				// The counts must be followed by '}', or the whole quantifier is undone. A count
				// above 100 still throws from inside.
				quantity = matchQuantityIfAny(atomProd);
				if ((quantity == null) || !accept('}')) {
					curPos = posBefore;
					quantity = null;
				}
			}
			return quantity;
		}

		private Quantifier matchQuantityIfAny(Atom atomProd)
				throws InvalidXsRegexException {
			if (atomProd == null) {
				throw new IllegalArgumentException();
			}	
			// Tries {n,m}, then {n,}, then {n}. Each failed try resets the cursor, so the next one
			// starts again from the first digit. {3} becomes a RangeQuantifier from 3 to 3.
			Quantifier quant = matchQuantRangeIfAny(atomProd);
			if (quant == null) {
				quant = matchQuantMinIfAny(atomProd);
				if (quant == null) {
					Integer quantInt = matchQuantExactIntIfAny();
					quant = quantInt != null ? new RangeQuantifier(atomProd, quantInt
							.intValue(), quantInt.intValue()) : null;
				}
			}
			return quant;
		}

		private Quantifier matchQuantRangeIfAny(Atom atomProd)
				throws InvalidXsRegexException {
			RangeQuantifier quantifier = null;
			if (atomProd == null) {
				throw new IllegalArgumentException();
			}
			int posBefore = curPos;
			Integer minQuantInt = matchQuantExactIntIfAny();
			if (minQuantInt == null) {
				curPos = posBefore;
			} else if (!accept(',')) {
				curPos = posBefore;
			} else {
				Integer maxQuantInt = matchQuantExactIntIfAny();
				if (maxQuantInt == null) {
					curPos = posBefore;
				} else {
					int minQuant = minQuantInt.intValue();
					int maxQuant = maxQuantInt.intValue();
					// Checked only once both numbers are read: {5,2} and {0,0} throw, while {0,3}
					// is allowed.
					if (maxQuant < minQuant) {
						throw new InvalidXsRegexException(
								"Pattern maximum repeat count must be equal to, or greater than, mininimum repeat count.");
					} else if (maxQuant == 0) {
						throw new InvalidXsRegexException(
								"Pattern maximum repeat count must not be zero.");						
					}
					quantifier = new RangeQuantifier(atomProd, minQuant,
							maxQuant);
				}
			}
			return quantifier;
		}
		
		private Quantifier matchQuantMinIfAny(Atom atomProd)
				throws InvalidXsRegexException {
			if (atomProd == null) {
				throw new IllegalArgumentException();
			}
			int posBefore = curPos;
			Integer quantInt = matchQuantExactIntIfAny();
			RangeQuantifier quantifier;
			if ((quantInt == null) || (!accept(','))) {
				curPos = posBefore;
				quantifier = null;
			} else {
				// -1 marks no upper bound.
				quantifier = new RangeQuantifier(atomProd, quantInt.intValue(), -1);
			}
			return quantifier;
		}

		private Integer matchQuantExactIntIfAny()
				throws InvalidXsRegexException {
			int posBefore = curPos;
			// Reads decimal digits. A run too long for an int, as in {99999999999}, comes back as
			// null, and the '{' is then treated as unmatched.
			Integer minQuantInt = matchNumberIfAny(10);
			if (minQuantInt == null) {
				curPos = posBefore;
				minQuantInt = null;
			} else if (minQuantInt.intValue() > MAX_ALLOWED_EXACT_QUANTIFIER_COUNT) {
				throw new InvalidXsRegexException(
						"Pattern repeat count exceeds maximum of " + MAX_ALLOWED_EXACT_QUANTIFIER_COUNT + ".");
			}
			return minQuantInt;
		}

		/**
		 * [40] Atom ::= Char | CharClass | '(' RegExp ')' [C1]
		 */
		private Atom matchAtomIfAny() throws InvalidXsRegexException {
			// Order matters: a literal char is tried first, then a class or escape, then a
			// parenthesized group. Metacharacters fail the first test, so they fall through to the
			// later ones.
			Char ch = matchCharIfAny();
			Atom atom;
			if (ch != null) {
				atom = new Atom(ch);
			} else {
				CharClass charClass = matchCharClassIfAny();
				if (charClass != null) {
					atom = new Atom(charClass);
				} else {
					ParsedRegex nestedRegex = matchNestedRegexIfAny();
					atom = nestedRegex != null ? new Atom(nestedRegex) : null;
				}
			}
			return atom;
		}

		/**
		 * [4] Char ::= [^\.?*+()\[\]{}|]
		 */
		private Char matchCharIfAny() {
			Char c = null;
			int posBefore = curPos;
			// A character reference such as &#65; or &#x41; is tried first and yields 'A'. A
			// failed reference returns 0xFFFF, which fails getIsChar, so the parser falls back to
			// reading one raw char. A reference naming a metacharacter, such as &#42;, is refused,
			// and the text is read as the literal '&' followed by the remaining chars.
			char ch = matchCharacterReference();		
			if (getIsChar(ch)) {
				c = new Char(ch);
			} else if (getIsPastEndOfRegex()) {
				curPos = posBefore;
			} else {
				ch = regex.charAt(curPos);
				if (getIsChar(ch)) {
					curPos++;
					c = new Char(ch);
				} else {
					curPos = posBefore;
				}
			}
			return c;
		}

		/**
		 * [66] CharRef ::= '&#' [0-9]+ ';' | '&#x' [0-9a-fA-F]+ ';'
		 */
		private char matchCharacterReference() {
			int posBefore = curPos;
			char c;
			if (!accept('&')) {
				c = DISALLOWED_CHAR_VALUE;
			} else if (!accept('#')) {
				curPos = posBefore;
				c = DISALLOWED_CHAR_VALUE;
			} else {
				boolean isHexadecimal = accept('x');
				int radix = 10;
				if (isHexadecimal) {
					radix = 16;
				}
				Integer numValInt = matchNumberIfAny(radix);
				if (numValInt == null) {
					curPos = posBefore;
					c = DISALLOWED_CHAR_VALUE;
				} else {
					int charVal = numValInt.intValue();
					// Values above 0xFFFF cannot fit in a char, and values that are not plain
					// literal chars are also refused. In both cases the cursor goes back to the
					// '&'.
					if ((charVal < 0) || (charVal > 0xFFFF)
							|| !getIsChar((char) charVal)) {
						curPos = posBefore;
						c = DISALLOWED_CHAR_VALUE;	
					} else {
						if (accept(';')) {
							c = (char) charVal;
						} else {
							curPos = posBefore;
							c = DISALLOWED_CHAR_VALUE;
						}
					}	
				}
			}
			return c;
		}

		/**
		 * 0xFFFF is outside getIsSupportedChar, so this value can never be accepted as a Char.
		 */
		private static final char DISALLOWED_CHAR_VALUE = (char) 0xFFFF;

		/**
		 * Nested regular expression: '(' RegExp ')'
		 */
		private ParsedRegex matchNestedRegexIfAny()
				throws InvalidXsRegexException {
			// Recurses into matchRegex, which stops at the closing ')'. If that ')' is missing, as
			// in "(a", the cursor goes back to the '(' and the top-level loop reports it.
			int beginPos = curPos;
			ParsedRegex parsedRegex;
			if (!accept('(')) {
				parsedRegex = null;
			} else {
				parsedRegex = matchRegex();
				if ((parsedRegex == null) || !accept(')')) {
					curPos = beginPos;
					parsedRegex = null;
				}
			}
			return parsedRegex;
		}

		/**
		 * [42] CharClass ::= CharClassEsc | CharClassExpr | '.'
		 */
		private CharClass matchCharClassIfAny() {
			// Tries an escape first, then a bracket expression, then '.'.
			CharClassEsc charClassEsc = matchCharClassEscIfAny();
			CharClass cc;
			if (charClassEsc != null) {
				cc = new CharClass(charClassEsc);
			} else {
				CharClassExpr charClassExpr = matchCharClassExprIfAny();
				if (charClassExpr != null) {
					cc = new CharClass(charClassExpr);
				} else {
					WildcardEsc wildcardEsc = matchWildcardEscIfAny();
					if (wildcardEsc != null) {
						cc = new CharClass(wildcardEsc);
					} else {
						cc = null;
					}
				}
			}
			return cc;
		}

		/**
		 * [43] CharClassExpr ::= "[" CharGroup "]"
		 */
		private CharClassExpr matchCharClassExprIfAny() {
			CharClassExpr expr = null;
			if (!getIsPastEndOfRegex()) {
				int posBefore = curPos;
				if (!accept('[')) {
					curPos = posBefore;
				} else {
					// A bracket with nothing valid inside, as in "[]", fails, and the cursor goes
					// back to the '['.
					CharGroup charGroup = matchCharGroupIfAny();
					if ((charGroup == null) || !accept(']')) {
						curPos = posBefore;
					} else {
						expr = new CharClassExpr(charGroup);
					}
				}
			}
			return expr;
		}

		/**
		 * [44] CharGroup ::= PosCharGroup | NegCharGroup | CharClassSub
		 */
		private CharGroup matchCharGroupIfAny() {
			// CharClassSub is tried first because it begins with a whole positive or negative
			// group. Only when no '-[' follows is the plain positive or negative group used,
			// parsed again from the same position.
			CharGroup group;
			CharClassSub charClassSub = matchCharClassSubIfAny();
			if (charClassSub != null) {
				group = new CharGroup(charClassSub);
			} else {
				PosCharGroup posCharGroup = matchPosCharGroupIfAny();
				if (posCharGroup != null) {
					group = new CharGroup(posCharGroup);
				} else {
					NegCharGroup negCharGroup = matchNegCharGroupIfAny();
					group = negCharGroup != null ? new CharGroup(negCharGroup) : null;
				}
			}
			return group;
		}

		/**
		 * [45] PosCharGroup ::= ( CharRange | CharClassEsc )+
		 */
		private PosCharGroup matchPosCharGroupIfAny() {
			// A leading member that is a bare '^' makes the whole group fail and resets the
			// position, so it is left for matchNegCharGroupIfAny. A '-' at the start of the group
			// or just before ']' is a member; otherwise the group ends at the first '-' that is not
			// part of a range, which is where CharClassSub looks for its subtraction.
			PosCharGroup group = null;
			WlArrayList memberList = new WlArrayList(3);
			PosCharGroupMember member;
			int posBefore = curPos;
			member = matchHyphenIfAny(true);
			if (member == null) {
				member = matchCharRangeOrCharClassEscIfAny();
			}
			if (member != null) {
				boolean previousCharWasHyphen = false;			
				while (member != null) {
					// Checked only while the list is still empty, so a '^' later in a group, as in
					// [a^], is an ordinary member.
					if (member.getIsCaret() && (memberList.getSize() == 0)) {
						curPos = posBefore;
						return group;						
					}
					memberList.add(member);
					member = matchCharRangeOrCharClassEscIfAny();
					if (member == null) {
						member = matchHyphenIfAny(false);
					}
					if (member != null) {
						// A member read after a trailing literal '-' makes the whole group fail.
						if (previousCharWasHyphen) {
							curPos = posBefore;
							return group;
						}	
						if (member.getIsHyphen()){
							previousCharWasHyphen = true;
						}
					}
				}			
				return new PosCharGroup(memberList);
			} else {
				return group;
			}
		}

		/**
		 * Accepts a literal '-' at the start of a group, or anywhere just before ']'.
		 */
		private CharRange matchHyphenIfAny(boolean isFirst) {
			CharRange range = null;
			if ((curPos < regex.length()) && (regex.charAt(curPos) == '-')
					&& (isFirst || ((curPos + 1 < regex.length()) && (regex.charAt(curPos + 1) == ']')))) {
				curPos++;
				range = new CharRange(new XmlChar('-'));
			}
			return range;
		}

		/**
		 * A range or single char is tried before an escape. For \d the range path fails on the
		 * backslash, and the escape path accepts it.
		 */
		private PosCharGroupMember matchCharRangeOrCharClassEscIfAny() {
			PosCharGroupMember member = matchCharRangeIfAny();
			if (member == null) {
				CharClassEsc charClassEsc = matchCharClassEscIfAny();
				if (charClassEsc != null) {
					member = charClassEsc;
				} else {
					member = null;
				}
			}
			return member;
		}

		/**
		 * [46] CharRange ::= SeRange | (XmlChar - [\]\-])
		 */
		private CharRange matchCharRangeIfAny() {
			int beginPos = curPos;
			SeRange seRange = matchSeRangeIfAny();
			CharRange range;
			if (seRange != null) {
				range = new CharRange(seRange);
			} else {
				XmlChar xmlChar = matchXmlCharIfAny();
				// A bare backslash that forms no escape is refused as a member, so text such as
				// [\q] is not a group.
				if (xmlChar == null || (xmlChar.getChar() == '\\')) {
					curPos = beginPos;
					range = null;
				} else {
					range = new CharRange(xmlChar);
				}
			}
			return range;
		}
		
		/**
		 * [47] NegCharGroup ::= '^' PosCharGroup
		 */
		private NegCharGroup matchNegCharGroupIfAny() {
			NegCharGroup group = null;
			int posBefore = curPos;
			if(!accept('^')) {
				curPos = posBefore;
			} else {
				// The inner group cannot begin with another '^', because matchPosCharGroupIfAny
				// rejects a leading caret.
				PosCharGroup posCharGroup = matchPosCharGroupIfAny();
				if (posCharGroup != null) {
					group = new NegCharGroup(posCharGroup);
				}
			}
			return group;
		}

		/**
		 * [48] CharClassSub ::= ( PosCharGroup | NegCharGroup ) '-' CharClassExpr
		 */
		private CharClassSub matchCharClassSubIfAny() {
			CharClassSub sub = null;
			int posBefore = curPos;
			// Traced for [a-z-[aeiou]]: the positive group reads a-z and stops at the '-', because
			// that '-' is neither a range start nor just before ']'. Then the '-' and the nested
			// bracket expression are read.
			PosCharGroup posCharGroupIfAny = matchPosCharGroupIfAny();
			NegCharGroup negCharGroupIfAny = null;
			if (posCharGroupIfAny == null) {
				negCharGroupIfAny = matchNegCharGroupIfAny();
				if (negCharGroupIfAny == null) {
					curPos = posBefore;
					return sub;
				}
			}
			if (!accept('-')) {
				curPos = posBefore;
			} else {
				// The subtracted part must itself be a full bracket expression, and it may contain
				// further subtractions.
				CharClassExpr charClassExpr = matchCharClassExprIfAny();
				if (charClassExpr == null) {
					curPos = posBefore;
				} else {
					sub = posCharGroupIfAny != null ? new CharClassSub(posCharGroupIfAny, charClassExpr) :
						new CharClassSub(negCharGroupIfAny, charClassExpr);	
				}
			}
			return sub;
		}

		/**
		 * [49] SeRange ::= SingleCharOrEsc '-' SingleCharOrEsc
		 */
		private SeRange matchSeRangeIfAny() {
			SeRange range = null;
			int posBefore = curPos;
			// Either endpoint may be an escape such as \- or a plain char; in a-z both are plain.
			// If no '-' and second endpoint follow, the cursor goes back to the first endpoint.
			SingleCharacter firstCharOrEsc = matchCharOrEscIfAny();
			if (firstCharOrEsc == null) {
				curPos = posBefore;
			} else if (!accept('-')) {
				curPos = posBefore;
			} else {
				SingleCharacter secondCharOrEsc = matchCharOrEscIfAny();
				if (secondCharOrEsc == null) {
					curPos = posBefore;
				} else {
					range = new SeRange(firstCharOrEsc, secondCharOrEsc);
				}
			}
			return range;
		}
		
		private SingleCharacter matchCharOrEscIfAny() {
			SingleCharacter character;
			// A single-char escape is tried before a plain char, so \] is read as an escaped ']'
			// rather than a backslash followed by a closing bracket.
			SingleCharEsc singleCharEsc = matchSingleCharEscIfAny();
			if (singleCharEsc != null) {
				character = new SingleCharacter(singleCharEsc);
			} else {
				XmlChar xmlChar = matchXmlCharIfAny();
				character = xmlChar == null ? null : new SingleCharacter(xmlChar);
			}
			return character;	
		}
		
		/**
		 * [50] SingleCharEsc ::= '\' [nrt\|.?*+(){}\-\[\]\^]
		 */
		private SingleCharEsc matchSingleCharEscIfAny() {
			SingleCharEsc esc = null;
			int posBefore = curPos;
			if (!accept('\\')) {
				curPos = posBefore;
			} else if (!getIsPastEndOfRegex()) {
				char ch = regex.charAt(curPos);
				if (!getIsSingleCharEsc(ch)) {
					curPos = posBefore;
				} else {
					curPos++;
					esc = new SingleCharEsc(ch);
				}
			}
			return esc;
		}

		private XmlChar matchXmlCharIfAny() {
			XmlChar xc = null;
			if (!getIsPastEndOfRegex()) {
				int posBefore = curPos;
				// Xml Chars are any chars except for '-', '[', or ']'
				char ch = regex.charAt(curPos);
				if (getIsXmlChar(ch)) {
					curPos++;
					xc = new XmlChar(ch);
				} else {
					curPos = posBefore;
				}
			}
			return xc;
		}

		/**
		 * [51] CharClassEsc ::= SingleCharEsc | MultiCharEsc | catEsc |
		 * complEsc [C2]
		 */
		private CharClassEsc matchCharClassEscIfAny() {
			// Tries a single-char escape, then a multi-char escape, then a property escape; each
			// restores the cursor when it fails.
			SingleCharEsc singleCharEsc = matchSingleCharEscIfAny();
			CharClassEsc esc;
			if (singleCharEsc != null) {
				esc = new CharClassEsc(singleCharEsc);
			} else {
				MultiCharEsc multiCharEsc = matchMultiCharEscIfAny();
				if (multiCharEsc != null) {
					esc = new CharClassEsc(multiCharEsc);
				} else {
					CatOrComplEsc complEsc = matchCatOrComplEscIfAny();
					esc = complEsc != null ? new CharClassEsc(complEsc) : null;
				}
			}
			return esc;
		}

		/**
		 * For an upper-case escape, the complement is applied by AbstractCharEsc, while
		 * MultiCharEscChar tests only the lower-case set.
		 */
		private static final class MultiCharEsc extends AbstractCharEsc {

			public MultiCharEsc(MultiCharEscChar mcEscChar) {
				super(mcEscChar, mcEscChar.getIsComplement());
			}

			public boolean getIncludes(char ch) {
				return ((MultiCharEscChar) getCharSet()).getIncludes(ch);
			}

			public String toString() {
				return ((MultiCharEscChar) getCharSet()).toString();
			}
		}
		
		/**
		 * [55] MultiCharEsc ::= '\' [sSiIcCdDwW]
		 */
		private MultiCharEsc matchMultiCharEscIfAny() {
			MultiCharEsc esc = null;
			int beginPos = curPos;
			// Upper-case letters such as \S are the complements of their lower-case forms.
			if (accept('\\')) {
				if (getIsPastEndOfRegex()) {
					curPos = beginPos;
				} else {
					char c = regex.charAt(curPos);
					switch (c) {
					case 'S':
					case 's':
					case 'I':
					case 'i':
					case 'C':
					case 'c':
					case 'D':
					case 'd':
					case 'W':
					case 'w':
						curPos++;
						esc = new MultiCharEsc(new MultiCharEscChar(c));
						break;
					default:
						curPos = beginPos;
					}
				}
			}
			return esc;
		}

		private CatOrComplEsc matchCatOrComplEscIfAny() {
			CatOrComplEsc esc = null;	
			int beginPos = curPos;
			if (!accept('\\')) {
				curPos = beginPos;
			} else {
				final boolean isComplement;
				// p means the property itself and P means its complement; any other letter undoes
				// the backslash.
				if (accept('p')) {
					isComplement = false;
				} else if (accept('P')) {
					isComplement = true;
				} else {
					curPos = beginPos;
					return esc;
				}
				if (!accept('{')) {
					curPos = beginPos;
				} else {
					CharProp charProp = matchCharPropIfAny();
					if ((charProp == null) || !accept('}')) {
						curPos = beginPos;
					} else {
						esc = new CatOrComplEsc(charProp, isComplement);
					}
				}			
			}
			return esc;
		}

		/**
		 * charProp ::= IsBlock | IsCategory
		 */
		private CharProp matchCharPropIfAny() {		
			// Block names are tried before categories, so \p{IsBasicLatin} is read as a block.
			CharProp isBlock = matchIsBlockIfAny();
			if (isBlock == null) {
				CharProp isCategory = matchIsCategoryIfAny();
				if (isCategory != null) {
					isBlock = isCategory;
				} else {
					isBlock = null;
				}
			}
			return isBlock;
		}

		/**
		 * [74] IsBlock ::= 'Is' [a-zA-Z0-9#x2D]+ [Definition: Blocks are
		 * collections of characters which are intended to be used for a
		 * particular script or purpose.] E.g., the block name "myBlock" is
		 * matched by IsmyBlock.
		 */
		private CharProp matchIsBlockIfAny() {
			BlockCharProp prop = null;
			int beginPos = curPos;
			// Needs "Is" followed by a name known to WlUnicodeUtils. An unknown name restores the
			// cursor, so the category parser can try the same text.
			if (accept('I') && accept('s')) {
				String blockName = matchNameStringIfAny(true);
				if (blockName == null) {
					curPos = beginPos;
				} else {
					int blockId = WlUnicodeUtils.lookupBlockId(blockName);
					if (blockId < 0) {
						curPos = beginPos;
					} else {
						prop = new BlockCharProp(blockId);
					}
				}
			} else {
				curPos = beginPos;
			}
			return prop;
		}

		/**
		 * Matches a run of ASCII letters and digits.
		 * @param includeHyphenIfRest if true, then hyphens are also accepted;
		 * otherwise, hyphens are not considered valid name chars.
		 */
		private String matchNameStringIfAny(boolean includeHyphenIfRest) {
			String s = null;
			if (!getIsPastEndOfRegex()) {
				int beginPos = curPos;
				char ch = regex.charAt(curPos);
				StringBuffer sb = new StringBuffer();
				// Stops at the first char outside the set or at the end of the pattern, and
				// returns null if nothing was read.
				while (((ch >= 'a') && (ch <= 'z')) || ((ch >= 'A') && (ch <= 'Z')) || ((ch >= '0')
						&& (ch <= '9')) || (includeHyphenIfRest && (ch == '-'))) {
					sb.append(ch);
					curPos++;
					if (getIsPastEndOfRegex()) {
						break;
					}
					ch = regex.charAt(curPos);			
				}	
				if (curPos != beginPos) {
					s = sb.toString();
				}
			}
			return s;
		}
		
		/**
		 * IsCategory ::= Letters | Marks | Numbers | Punctuation |
		 * Separators | Symbols | Others; Letters ::= 'L' [ultmo]?;
		 * Marks ::= 'M' [nce]?; Numbers ::= 'N' [dlo]?; Punctuation ::=
		 * 'P' [cdseifo]?; Separators ::= 'Z' [slp]?; Symbols ::= 'S'
		 * [mcko]?; Others ::= 'C' [cfon]?
		 */
		private CharProp matchIsCategoryIfAny() {
			CategCharProp prop = null;
			if (!getIsPastEndOfRegex()) {
				int beginPos = curPos;
				// Tries two letters first, then one. For \p{Lu} the pair "Lu" is found and both
				// letters are consumed. For \p{L} the pair "L}" is unknown, so only 'L' is
				// consumed and '}' is left for the caller. A letter that is the last char of the
				// pattern is not read.
				char c1 = regex.charAt(curPos);
				curPos++;
				if (getIsPastEndOfRegex()) {
					curPos = beginPos;
				} else {
					char c2 = regex.charAt(curPos);
					int categIndex = WlUnicodeUtils
							.getPropertyIndexForPropertyStr(new String(new char[] { c1, c2 }));
					if (categIndex >= 0) {
						curPos++;
						prop = new CategCharProp(categIndex);
					} else {
						categIndex = WlUnicodeUtils
								.getPropertyIndexForPropertyStr(new String(new char[] { c1 }));
						if (categIndex >= 0) {
							prop = new CategCharProp(categIndex);
						} else {
							curPos = beginPos;
						}
					}
				}		
			}
			return prop;
		}

		private WildcardEsc matchWildcardEscIfAny() {
			WildcardEsc esc;
			int posBefore = curPos;
			if (!accept('.')) {
				curPos = posBefore;
				esc = null;
			} else {
				esc = new WildcardEsc();
			}
			return esc;
		}
		
		/**
		 * Consumes c only when it is the next char; at the end of the pattern it returns false.
		 */
		private boolean accept(char c) {
			boolean accepted;
			if ((curPos < regex.length()) && (regex.charAt(curPos) == c)) {
				accepted = true;
				curPos++;
			} else {
				accepted = false;
			}
			return accepted;
		}
		
		private static boolean getIsNumberChar(char ch, int radix) {
			if ((radix != 10) && (radix != 16)) {
				throw new IllegalArgumentException();
			}
			return (ch >= '0') && (ch <= '9')
					|| ((radix == 16) && (((ch >= 'a') && (ch <= 'f')) || ((ch >= 'A') && (ch <= 'F'))));
		}

		private boolean getIsPastEndOfRegex() {
			return curPos >= regex.length();
		}
		
		/**
		 * Collects the longest run of digits valid in the radix and parses it. The cursor is left
		 * after the digits, or restored when no digits were read or the value overflows an int.
		 */
		private Integer matchNumberIfAny(int radix) {
			Integer i = null;
			if ((radix != 10) && (radix != 16)) {
				throw new IllegalArgumentException();
			}
			int beginPos = curPos;
			StringBuffer sb = new StringBuffer();
			while ((curPos < regex.length()) && getIsNumberChar(regex.charAt(curPos), radix)) {
				sb.append(regex.charAt(curPos));
				curPos++;
			}
			if (curPos != beginPos) {
				int val;
				try {
					val = Integer.parseInt(sb.toString(), radix);	
				} catch (NumberFormatException e) {
					curPos = beginPos;
					return i;
				}
	            i = new Integer(val);         
	        }
			return i;
		}
	}

	/**
	 * The set behind \s, \i, \c, \d and \w. An upper-case letter is stored in lower case with
	 * isComplement set. getIncludes always tests the lower-case set, and the inversion is applied
	 * elsewhere.
	 */
	private static final class MultiCharEscChar implements CharacterSet {

		private final char escChar;
		
		private final boolean isComplement;
		
		public MultiCharEscChar(char c) {
			switch (c) {
			case 'C':
			case 'D':
			case 'I':
			case 'S':
			case 'W':
				escChar = Character.toLowerCase(c);
				isComplement = true;
				break;
			case 'c':
			case 'd':
			case 'i':
			case 's':
			case 'w':
				escChar = c;
				isComplement = false;
				break;
			default:
				throw new IllegalArgumentException();
			}
		}
		
		public boolean getIncludes(char ch) {
			boolean isMatched = false;
			switch (escChar) {
			case 's':
				// Matches only space, tab, LF and CR.
				if ((ch == (char) 0x20) || (ch == (char) 0x9) || (ch == (char) 0xA)
						|| (ch == (char) 0xD)) {
					isMatched = true;
				}
				break;
			case 'i':
				/*
				 * \i	Matches letters, the underscore character (#x5F)
				 * and the colon (#x3A).
				 */
				if ((ch == '_') || (ch == ':') || (WlUnicodeUtils.getIsLetter(ch))) {
					isMatched = true;
				}
				break;
			case 'c':
				/*
				 * \c	Matches name characters.
				 */
				isMatched = WlIdentifier.getIsNameChar(ch);
				break;
			case 'd':
				isMatched = WlUnicodeUtils.getIsDigit(ch);
				break;
			case 'w':
				// Matches everything except punctuation, separators and the 'other' category, as
				// reported by WlUnicodeUtils.
				if (!WlUnicodeUtils.getIsPunctuation(ch) && !WlUnicodeUtils.getIsSeparator(ch)
					&& !WlUnicodeUtils.getIsOther(ch)) {
					isMatched = true;
				}
				break;
			default:
				throw new IllegalStateException();
			}
			return isMatched;
		}
		
		public boolean getIsComplement() {	
			return isComplement;
		}
		
		/**
		 * Rebuilds the escape text, so complemented 'd' prints as \D.
		 */
		public String toString() {
			return new StringBuffer("\\").append(isComplement
					? Character.toUpperCase(escChar) : escChar).toString();
		}
	}
}
