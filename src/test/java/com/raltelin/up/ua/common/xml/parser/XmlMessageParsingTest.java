/*
 * Checks the client's XML reading path end to end and in parts. A message is compressed with raw
 * deflate and fed through J2meDomBuilder to check the resulting Document's elements, attributes
 * and text nodes. The lexer is driven token by token and then reset for a second input. The parser
 * must refuse an unterminated attribute value. UA_NAMES supplies the client's name table for the
 * direct parser call.
 */
package com.raltelin.up.ua.common.xml.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.raltelin.up.ua.UpsUaXmlNamespace;
import com.raltelin.up.ua.j2.J2meDomBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import org.junit.Test;

/**
 * Server messages as the client reads them: raw-deflated bytes, inflated (ZInputStream), lexed
 * (Yylex) and built into a Document (XmlParser).
 */
public class XmlMessageParsingTest {

    /**
     * The client's own name table, so parsing resolves the same element and attribute names as in
     * the app.
     */
    private static final XmlNames UA_NAMES = new XmlNames(UpsUaXmlNamespace.getUaXmlNames());

    @Test
    public void deflatedMessageBecomesDocument() throws Exception {
        // One message packs a prolog comment, entity and numeric references, a single-quoted
        // attribute, whitespace-only text, an inner comment, CDATA and non-ASCII text.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><!-- prolog comment -->"
                + "<dap><composite>"
                + "<requestFulfilled requestId=\"7\" errorMsg='Bad &lt;x&gt; &amp; &quot;y&quot; &#233;&#x41;'/>"
                + "<menu menuId=\"m1\" label=\"Tasks\">\n  </menu>"
                + "<mds f=\"x\" p=\"2\">AB&amp;C<!-- c -->D<![CDATA[<E>]]> \u00fc</mds>"
                + "</composite></dap>";
        // Raw deflate with no zlib header or checksum, selected by the true nowrap flag of
        // Deflater.
        byte[] deflated = deflateRaw(xml.getBytes("UTF-8"));

        // The length passed is the compressed byte count, which the builder consumes in full from
        // the stream.
        Document doc = J2meDomBuilder.createDocumentAndConsumeBytes(
                new ByteArrayInputStream(deflated), deflated.length, null);

        int dap = doc.getDocumentElement();
        assertEquals("dap", doc.getNodeName(dap));
        int composite = doc.getFirstChildElement(dap);
        int[] messages = doc.getElementChildren(composite);
        assertEquals(3, messages.length);

        // "/>" ends requestFulfilled, so the menu is its sibling, not its child.
        int fulfilled = messages[0];
        assertEquals("requestFulfilled", doc.getNodeName(fulfilled));
        assertEquals(0, doc.getNumberOfChildren(fulfilled));
        assertEquals("7", doc.getAttributeValue(fulfilled, UpsUaXmlNamespace.IA_REQUEST_FULFILLED_REQUEST_ID));
        // &#233; decodes to é and &#x41; to A, alongside the named entities and the single-quoted
        // delimiters.
        assertEquals("Bad <x> & \"y\" \u00e9A",
                doc.getAttributeValue(fulfilled, UpsUaXmlNamespace.IA_REQUEST_FULFILLED_ERROR_MSG));

        // Whitespace-only text gives no node.
        assertEquals("menu", doc.getNodeName(messages[1]));
        // Attributes are looked up by the namespace's index constants, not by name strings.
        assertEquals("Tasks", doc.getAttributeValue(messages[1], UpsUaXmlNamespace.INDEX_ATTR_MENU_LABEL));
        assertEquals(0, doc.getNumberOfChildren(messages[1]));

        // One text node for the whole run, comment dropped, CDATA kept as written.
        int mds = messages[2];
        assertEquals(1, doc.getNumberOfChildren(mds));
        assertEquals("AB&CD<E> \u00fc", doc.getTextValue(doc.getFirstChild(mds)));
        // The attribute f is present in the input but not checked here; only p is.
        assertEquals("2", doc.getAttributeValue(mds, UpsUaXmlNamespace.IA_MDS_P));
    }

    @Test
    public void lexerTokens() throws Exception {
        // Lexes an element with one attribute, a self-closed child and text.
        Yylex lex = new Yylex(new StringReader("<a x=\"1\"><b/>t</a>"));
        // The self-closed b yields a start and an end token, and -1 marks end of input.
        int[] expected = {XmlConstants.START_ELEMENT, XmlConstants.ATTRIBUTE_NAME, XmlConstants.ATTRIBUTE_VALUE,
                XmlConstants.START_ELEMENT, XmlConstants.END_ELEMENT, XmlConstants.TEXT, XmlConstants.END_ELEMENT, -1};
        String[] texts = {"a", "x", "1", "b", null, "t", null, null};
        for (int i = 0; i < expected.length; i++) {
            assertEquals("token " + i, expected[i], lex.yylex());
            // Attribute values and text are read through getPcData, names through yytext; null
            // entries in texts are not checked.
            if (expected[i] == XmlConstants.ATTRIBUTE_VALUE || expected[i] == XmlConstants.TEXT) {
                assertEquals(texts[i], lex.getPcData());
            } else if (texts[i] != null) {
                assertEquals(texts[i], lex.yytext());
            }
        }

        // The parser reuses its lexer for the next document.
        lex.yyreset(new StringReader("<c/>"));
        // After the reset, the first token comes from the new reader.
        assertEquals(XmlConstants.START_ELEMENT, lex.yylex());
        assertEquals("c", lex.yytext());
    }

    @Test
    public void malformedXmlIsRefused() {
        try {
            // The unclosed quote makes the attribute value run past the end of the input, so
            // parsing cannot complete.
            new XmlParser().parse(new StringReader("<dap><menu label=\"x></menu></dap>"), UA_NAMES);
            // Reached only if parse returns normally.
            fail();
        } catch (IOException expected) {
            // XmlParseException is caught as an IOException, so the parse error travels through
            // the same path as a stream failure.
            assertTrue(expected instanceof XmlParseException);
        }
    }

    private static byte[] deflateRaw(byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DeflaterOutputStream out = new DeflaterOutputStream(bytes, new Deflater(Deflater.DEFAULT_COMPRESSION, true));
        out.write(data);
        // Closing finishes the deflate stream and writes its final block; without it the output
        // would be truncated.
        out.close();
        return bytes.toByteArray();
    }
}
