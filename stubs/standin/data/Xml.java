/*
 * Stand-in data server (not part of the app; see DataServer): the little XML it needs. Messages to
 * the client are built as Xml.El trees and written compactly: no whitespace between elements and an
 * explicit end tag for every element, the form the client's own LwElement writes. Data files and
 * the client's messages are read with the JDK's DOM parser.
 */
package standin.data;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

final class Xml {

    private Xml() {
    }

    /** An element under construction: attributes in the order set, then children (elements or text). */
    static final class El {
        final String name;
        private final List<String[]> attrs = new ArrayList<>();
        private final List<Object> children = new ArrayList<>();

        El(String name) {
            this.name = name;
        }

        /** Sets an attribute; a null value sets nothing. */
        El attr(String attrName, Object value) {
            if (value != null) {
                for (String[] a : attrs) {
                    if (a[0].equals(attrName)) {
                        a[1] = String.valueOf(value);
                        return this;
                    }
                }
                attrs.add(new String[] {attrName, String.valueOf(value)});
            }
            return this;
        }

        String attr(String attrName) {
            for (String[] a : attrs) {
                if (a[0].equals(attrName)) {
                    return a[1];
                }
            }
            return null;
        }

        El add(El child) {
            children.add(child);
            return this;
        }

        El text(String text) {
            children.add(text);
            return this;
        }

        List<El> elements() {
            List<El> result = new ArrayList<>();
            for (Object c : children) {
                if (c instanceof El) {
                    result.add((El) c);
                }
            }
            return result;
        }

        void write(StringBuilder b) {
            b.append('<').append(name);
            for (String[] a : attrs) {
                b.append(' ').append(a[0]).append("=\"").append(escape(a[1])).append('"');
            }
            b.append('>');
            for (Object c : children) {
                if (c instanceof El) {
                    ((El) c).write(b);
                } else {
                    b.append(escape((String) c));
                }
            }
            b.append("</").append(name).append('>');
        }

        @Override
        public String toString() {
            StringBuilder b = new StringBuilder(256);
            write(b);
            return b.toString();
        }
    }

    static String escape(String s) {
        StringBuilder b = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '&': b.append("&amp;"); break;
                case '"': b.append("&quot;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }

    static Element parse(File file) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
    }

    static Element parse(String text) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    }

    /** Copies a DOM element into an El, dropping comments and whitespace-only text. */
    static El copy(Element e) {
        El result = new El(e.getTagName());
        NamedNodeMap attributes = e.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Node a = attributes.item(i);
            result.attr(a.getNodeName(), a.getNodeValue());
        }
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                result.add(copy((Element) n));
            } else if ((n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE)
                    && n.getNodeValue().trim().length() > 0) {
                result.text(n.getNodeValue());
            }
        }
        return result;
    }

    /** The child elements of e, all of them when name is null. */
    static List<Element> children(Element e, String name) {
        List<Element> result = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (name == null || name.equals(((Element) n).getTagName()))) {
                result.add((Element) n);
            }
        }
        return result;
    }

    /** The attribute's value, or null when the element does not carry it. */
    static String attr(Element e, String name) {
        return e.hasAttribute(name) ? e.getAttribute(name) : null;
    }
}
