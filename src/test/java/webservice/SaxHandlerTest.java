/*
 * Parses a form with the JDK SAX parser and checks that SaxHandler rebuilds the first data element
 * as XML text, keeping its sid attribute and escaping again the ampersand that the parser decoded.
 */
package webservice;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;

/** The copy of a saved form's first data element. */
public class SaxHandlerTest {

    @Test
    public void copiesTheFirstDataElementAsXml() throws Exception {
        SaxHandler handler = new SaxHandler();
        SAXParserFactory.newInstance().newSAXParser().parse(new ByteArrayInputStream(
                "<form><data sid=\"data1\"><filename>a&amp;b.pdf</filename></data></form>".getBytes("UTF-8")), handler);
        assertEquals("<data sid=\"data1\"><filename>a&amp;b.pdf</filename></data>", handler.getINST());
    }
}
