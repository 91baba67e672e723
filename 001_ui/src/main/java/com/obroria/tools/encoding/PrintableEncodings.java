package com.obroria.tools.encoding;

/** Makes text printable in HTML. */
public class PrintableEncodings {

private PrintableEncodings() { }

/** Text made safe for HTML content and for quoted attributes:
 * &amp;, &lt;, &gt;, the quotes and every character beyond ASCII become entities. */
public static String entify(String s) {
    StringBuilder sb = new StringBuilder();
    s.codePoints().forEach(c -> {
        switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default:
            if (c > 126) sb.append("&#").append(c).append(';');
            else sb.appendCodePoint(c);
        }
        });
    return sb.toString();
    }
}
