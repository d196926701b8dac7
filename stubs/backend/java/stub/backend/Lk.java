/*
 * Stand-in for the app's backend (not part of the app): one <lkkast> payload. Downstream it is sent as a
 * child element of the message with flat <name>text</name> children (the app walks the message's start
 * tags); upstream the app sends the same element as escaped body text, read by parse().
 */
package stub.backend;

import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

final class Lk implements ExtensionElement {

    final Map<String, String> fields = new LinkedHashMap<>();

    Lk(String msgtype) { fields.put("msgtype", msgtype); }

    /** Adds a value; null is left out (the app drops a message with an empty numeric element). */
    Lk put(String name, Object value) {
        if (value != null) fields.put(name, String.valueOf(value));
        return this;
    }

    Lk putAll(Map<String, String> values) {
        values.forEach(this::put);
        return this;
    }

    String msgtype() { return fields.get("msgtype"); }

    @Override public String getElementName() { return "lkkast"; }

    @Override public String getNamespace() { return "urn:x-lk:0"; }

    @Override
    public CharSequence toXML() {
        StringBuilder sb = new StringBuilder("<lkkast xmlns=\"urn:x-lk:0\">");
        fields.forEach((k, v) -> sb.append('<').append(k).append('>').append(escape(v)).append("</").append(k).append('>'));
        return sb.append("</lkkast>");
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The children of an upstream <lkkast>…</lkkast> as name -> text (first of each name), or null. */
    static Map<String, String> parse(String body) {
        if (body == null || !body.trim().startsWith("<lkkast")) return null;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setExpandEntityReferences(false);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            javax.xml.parsers.DocumentBuilder b = f.newDocumentBuilder();
            b.setErrorHandler(new org.xml.sax.helpers.DefaultHandler());      // no "[Fatal Error]" print
            Element root = b.parse(new InputSource(new StringReader(body.trim()))).getDocumentElement();
            Map<String, String> m = new LinkedHashMap<>();
            for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
                if (n.getNodeType() == Node.ELEMENT_NODE) m.putIfAbsent(n.getNodeName(), n.getTextContent().trim());
            return m;
        } catch (Exception e) {          // not well-formed (e.g. a raw '&' in a name): read it flat
            Map<String, String> m = new LinkedHashMap<>();
            Matcher x = Pattern.compile("<(\\w+)>([^<]*)</\\1>").matcher(body);
            while (x.find()) m.putIfAbsent(x.group(1), x.group(2).trim().replace("&lt;", "<").replace("&gt;", ">")
                    .replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&"));
            return m;
        }
    }
}
