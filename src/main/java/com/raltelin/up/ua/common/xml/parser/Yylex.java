package com.raltelin.up.ua.common.xml.parser;

import java.io.IOException;
import java.io.Reader;

/**
 * The XML lexer that XmlParser drives. Each call to yylex returns the next token as one of the
 * XmlConstants codes, or -1 at the end of the input:
 * START_ELEMENT (yytext is the name), then for each attribute ATTRIBUTE_NAME (yytext) and
 * ATTRIBUTE_VALUE (getPcData), END_ELEMENT for an end tag or an empty-element tag ("/&gt;"), and
 * TEXT (getPcData) for a run of character data. Entity and character references are decoded;
 * CDATA sections join the text of their run. Runs of whitespace only, the prolog, comments,
 * processing instructions and the document type declaration give no tokens.
 */
final class Yylex {

	private static final int BUFFER_SIZE = 4096;

	private Reader in;
	private final char[] buf = new char[BUFFER_SIZE];
	private int bufPos;
	private int bufEnd;

	/**
	 * Characters read ahead and given back, last given back on top.
	 */
	private final int[] unread = new int[16];
	private int numUnread;

	private final StringBuffer text = new StringBuffer(256);
	private String yytext;
	private String pcData;

	/** Inside a start tag, after its name: attributes, "&gt;" or "/&gt;" follow. */
	private boolean inStartTag;
	/** An attribute name was returned and its value comes next. */
	private boolean attrValueDue;
	/** An empty-element tag was closed; END_ELEMENT is returned next. */
	private boolean endElementDue;

	Yylex(Reader in) {
		yyreset(in);
	}

	/**
	 * Starts lexing the given input from the beginning.
	 */
	void yyreset(Reader in) {
		this.in = in;
		bufPos = 0;
		bufEnd = 0;
		numUnread = 0;
		yytext = null;
		pcData = null;
		inStartTag = false;
		attrValueDue = false;
		endElementDue = false;
	}

	/**
	 * @return the name of the element or attribute of the last token.
	 */
	String yytext() {
		return yytext;
	}

	/**
	 * @return the decoded text of the last TEXT or ATTRIBUTE_VALUE token.
	 */
	String getPcData() {
		return pcData;
	}

	/**
	 * @return the next token, or -1 at the end of the input.
	 * @throws IOException if reading fails or the input is not well-formed.
	 */
	int yylex() throws IOException {
		while (true) {
			if (endElementDue) {
				endElementDue = false;
				return XmlConstants.END_ELEMENT;
			}
			if (inStartTag) {
				return lexInStartTag();
			}

			int c = read();
			if (c == -1) {
				return -1;
			}
			if (c == '<') {
				final int c2 = read();
				if (c2 == '/') {
					yytext = readName(skipWhitespace(read()));
					expect(skipWhitespace(read()), '>');
					return XmlConstants.END_ELEMENT;
				}
				if (c2 == '?') {
					skipPast("?>");
					continue;
				}
				if (c2 == '!') {
					final int c3 = read();
					if (c3 == '-') {
						expect(read(), '-');
						skipPast("-->");
					} else if (c3 == '[') {
						// A CDATA section outside any text run starts one.
						unreadChar(c3);
						unreadChar(c2);
						unreadChar(c);
						if (lexText()) {
							return XmlConstants.TEXT;
						}
					} else {
						skipDeclaration();
					}
					continue;
				}
				yytext = readName(c2);
				inStartTag = true;
				return XmlConstants.START_ELEMENT;
			}

			unreadChar(c);
			if (lexText()) {
				return XmlConstants.TEXT;
			}
		}
	}

	private int lexInStartTag() throws IOException {
		int c = skipWhitespace(read());
		if (attrValueDue) {
			attrValueDue = false;
			expect(c, '=');
			final int quote = skipWhitespace(read());
			if (quote != '"' && quote != '\'') {
				throw new XmlParseException("Attribute value not quoted", yytext);
			}
			text.setLength(0);
			while ((c = read()) != quote) {
				if (c == -1 || c == '<') {
					throw new XmlParseException("Unterminated attribute value", yytext);
				}
				if (c == '&') {
					appendReference();
				} else {
					text.append((char) c);
				}
			}
			pcData = text.toString();
			return XmlConstants.ATTRIBUTE_VALUE;
		}
		if (c == '>') {
			inStartTag = false;
			return yylex();
		}
		if (c == '/') {
			expect(read(), '>');
			inStartTag = false;
			return XmlConstants.END_ELEMENT;
		}
		yytext = readName(c);
		attrValueDue = true;
		return XmlConstants.ATTRIBUTE_NAME;
	}

	/**
	 * Reads one run of character data up to the next tag (comments and CDATA sections belong to
	 * the run).
	 *
	 * @return false if the run was whitespace only.
	 */
	private boolean lexText() throws IOException {
		text.setLength(0);
		boolean onlyWhitespace = true;
		int c;
		while ((c = read()) != -1) {
			if (c == '<') {
				final int c2 = read();
				final int c3 = (c2 == '!') ? read() : -1;
				if (c3 == '-') {
					expect(read(), '-');
					skipPast("-->");
					continue;
				}
				if (c3 == '[') {
					for (int i = 0; i < "CDATA[".length(); i++) {
						expect(read(), "CDATA[".charAt(i));
					}
					final int start = text.length();
					readPast("]]>");
					for (int i = start; i < text.length() && onlyWhitespace; i++) {
						onlyWhitespace = isWhitespace(text.charAt(i));
					}
					continue;
				}
				if (c3 != -1) {
					unreadChar(c3);
				}
				unreadChar(c2);
				unreadChar(c);
				break;
			}
			if (c == '&') {
				appendReference();
				onlyWhitespace = false;
			} else {
				text.append((char) c);
				onlyWhitespace = onlyWhitespace && isWhitespace(c);
			}
		}
		pcData = text.toString();
		return !onlyWhitespace;
	}

	/**
	 * Appends the character(s) of the reference after an '&amp;'. An unknown entity is kept as
	 * written.
	 */
	private void appendReference() throws IOException {
		final StringBuffer name = new StringBuffer(8);
		int c;
		while ((c = read()) != ';') {
			if (c == -1 || c == '<' || c == '&' || isWhitespace(c) || name.length() > 32) {
				throw new XmlParseException("Malformed reference: &" + name, yytext);
			}
			name.append((char) c);
		}
		final String ref = name.toString();
		if (ref.startsWith("#")) {
			final int codePoint;
			try {
				codePoint = (ref.startsWith("#x") || ref.startsWith("#X")) ? Integer.parseInt(ref.substring(2), 16)
						: Integer.parseInt(ref.substring(1));
			} catch (NumberFormatException e) {
				throw new XmlParseException("Malformed character reference: &" + ref + ";", yytext);
			}
			if (codePoint >= 0x10000) {
				text.append((char) (0xD800 + ((codePoint - 0x10000) >> 10)));
				text.append((char) (0xDC00 + ((codePoint - 0x10000) & 0x3FF)));
			} else {
				text.append((char) codePoint);
			}
		} else if ("lt".equals(ref)) {
			text.append('<');
		} else if ("gt".equals(ref)) {
			text.append('>');
		} else if ("amp".equals(ref)) {
			text.append('&');
		} else if ("quot".equals(ref)) {
			text.append('"');
		} else if ("apos".equals(ref)) {
			text.append('\'');
		} else {
			text.append('&').append(ref).append(';');
		}
	}

	/**
	 * Reads a name that starts with the given character; the character after it is given back.
	 */
	private String readName(int first) throws IOException {
		final StringBuffer name = new StringBuffer(24);
		int c = first;
		while (c != -1 && !isWhitespace(c) && c != '>' && c != '/' && c != '=' && c != '<') {
			name.append((char) c);
			c = read();
		}
		unreadChar(c);
		if (name.length() == 0) {
			throw new XmlParseException("Name expected", yytext);
		}
		return name.toString();
	}

	/**
	 * Skips a declaration such as &lt;!DOCTYPE ...&gt;, with any internal subset.
	 */
	private void skipDeclaration() throws IOException {
		int depth = 0;
		int c;
		while ((c = read()) != -1) {
			if (c == '[') {
				depth++;
			} else if (c == ']') {
				depth--;
			} else if (c == '>' && depth <= 0) {
				return;
			}
		}
	}

	private void skipPast(String end) throws IOException {
		final int start = text.length();
		readPast(end);
		text.setLength(start);
	}

	/**
	 * Appends the characters up to the given end string to the text, and drops the end string.
	 */
	private void readPast(String end) throws IOException {
		final int start = text.length();
		int c;
		while ((c = read()) != -1) {
			text.append((char) c);
			final int len = text.length();
			if (len - start >= end.length() && text.charAt(len - 1) == end.charAt(end.length() - 1)
					&& text.toString().endsWith(end)) {
				text.setLength(len - end.length());
				return;
			}
		}
		throw new XmlParseException("Missing \"" + end + "\"", yytext);
	}

	private void expect(int c, char expected) throws IOException {
		if (c != expected) {
			throw new XmlParseException("Expected '" + expected + "' but found "
					+ (c == -1 ? "end of input" : "'" + (char) c + "'"), yytext);
		}
	}

	private int skipWhitespace(int c) throws IOException {
		while (c != -1 && isWhitespace(c)) {
			c = read();
		}
		return c;
	}

	private static boolean isWhitespace(int c) {
		return c == ' ' || c == '\t' || c == '\n' || c == '\r';
	}

	private void unreadChar(int c) {
		if (c != -1) {
			unread[numUnread++] = c;
		}
	}

	private int read() throws IOException {
		if (numUnread > 0) {
			return unread[--numUnread];
		}
		if (bufPos >= bufEnd) {
			int n;
			do {
				n = in.read(buf, 0, buf.length);
			} while (n == 0);
			if (n < 0) {
				return -1;
			}
			bufPos = 0;
			bufEnd = n;
		}
		return buf[bufPos++];
	}
}
