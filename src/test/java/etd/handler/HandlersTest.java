/*
 * Tests the open handlers by passing a packed form through TemplateHelper.changeTemplateCreated,
 * the same call openDocument makes, and then reading the readonly, soglas, brak and signature tags
 * in the result. form builds one template with two fields, one signature button in the chosen
 * state and one button of another type that must stay on. RDVAfterSignHandler is called directly
 * on plain text.
 */
package etd.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import etd.applet.AppletHelper;
import mypack.TemplateHelper;

import org.junit.Test;

/**
 * Обработчики открытия форм через TemplateHelper.changeTemplateCreated (как openDocument)
 * и обработка РДВ перед отправкой.
 */
public class HandlersTest {

    /**
     * The button snippets are matched as exact text, so the output must keep this element order
     * with no whitespace between tags.
     */
    private static final String SIGN_ON = "<button><type>signature</type><active>on</active></button>";
    private static final String SIGN_OFF = "<button><type>signature</type><active>off</active></button>";
    /**
     * A button of another type, which shows that setSign touches only buttons whose type is
     * signature.
     */
    private static final String OTHER_ON = "<button><type>action</type><active>on</active></button>";

    private static String form(String sign) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><form><docid/><uri/><todel>1</todel>"
                + "<soglas>x</soglas><brak>x</brak>"
                + "<field><readonly>off</readonly></field><field><readonly>off</readonly></field>"
                + sign + OTHER_ON + "</form>";
    }

    /**
     * The form is packed before the call, and the result must carry docid 7 before any other check
     * runs.
     */
    private static String open(String xml, String name, int isSend, boolean locksign, String wrkname,
            boolean editable, int visible, String tabname) throws Exception {
        String out = TemplateHelper.changeTemplateCreated(AppletHelper.encodeToArchive(xml), "7",
                "http://localhost/ws/services", isSend, name, locksign, wrkname, editable, visible, 1, tabname);
        assertTrue(out.contains("<docid>7</docid>"));
        return out;
    }

    private static void assertView(String out) {
        assertFalse(out.contains("<readonly>off</readonly>"));
        // Both fields must be switched, so every readonly in the form is set, not only the first
        // one.
        assertTrue(out.contains("<field><readonly>on</readonly></field><field><readonly>on</readonly></field>"));
        assertTrue(out.contains(SIGN_OFF + OTHER_ON));
    }

    @Test
    public void viewOnlyForms() throws Exception {
        // Not editable leads to the view handler even though visible is 1.
        assertView(open(form(SIGN_ON), "ВУ-23_О", 0, false, "Оператор", false, 1, "NEW"));
        // visible 0 leads to the view handler even though editable is true.
        assertView(open(form(SIGN_ON), "ВУ-23_О", 0, false, "Оператор", true, 0, "NEW"));
        // The test expects this work position to get the view handler even with editable true and
        // visible 1.
        assertView(open(form(SIGN_ON), "ВУ-23_О", 0, false, "Собственник подвижного состава", true, 1, "NEW"));
        // an editable form of a type without a handler is left as it is
        String out = open(form(SIGN_ON), "ТОРГ-12", 1, false, "Оператор", true, 1, "SEND");
        assertTrue(out.contains("<readonly>off</readonly>") && out.contains(SIGN_ON) && out.contains("<soglas>x</soglas>"));
    }

    @Test
    public void invoiceLocksign() throws Exception {
        assertTrue(open(form(SIGN_ON), "Счет-фактура", 0, true, "Оператор", true, 1, "NEW").contains(SIGN_OFF + OTHER_ON));
        // The test expects a name with a trailing space to give the same invoice result.
        assertTrue(open(form(SIGN_ON), "Счет-фактура ", 0, true, "Оператор", true, 1, "NEW").contains(SIGN_OFF + OTHER_ON));
        // locksign false turns the button on even when the template had it off, and the fields
        // stay editable.
        String out = open(form(SIGN_OFF), "Счет-фактура", 0, false, "Оператор", true, 1, "NEW");
        assertTrue(out.contains(SIGN_ON + OTHER_ON));
        assertTrue(out.contains("<readonly>off</readonly>"));
    }

    @Test
    public void vuSoglasAndBrak() throws Exception {
        // isSend 1 and tabname SEND give soglas true and brak true while the form stays editable
        // and signable.
        String out = open(form(SIGN_ON), "ВУ-23_О", 1, false, "Оператор", true, 1, "SEND");
        assertTrue(out.contains("<soglas>true</soglas><brak>true</brak>"));
        assertTrue(out.contains("<readonly>off</readonly>") && out.contains(SIGN_ON));
        out = open(form(SIGN_ON), "ВУ-23_О", 0, false, "Оператор", true, 1, "NEW");
        assertTrue(out.contains("<soglas>false</soglas><brak>false</brak>"));
        // a form without the tags still opens
        open("<form><docid/></form>", "ВУ-23_О", 1, false, "Оператор", true, 1, "SEND");
    }

    @Test
    public void rdvAfterSign() {
        String body = "<form><formname>РДВ</formname><a><readonly>off</readonly></a><b><readonly/></b>"
                + "<signature for=\"s1\"><signer>%s</signer></signature><signature for=\"s2\"><signer>%s</signer></signature></form>\n";
        // An empty signer and a blank one both count as unsigned because save trims the captured
        // text, so the text comes back unchanged.
        String unsigned = String.format(body, "", " ");
        assertEquals(unsigned, new RDVAfterSignHandler().save(unsigned));
        // One non-empty signer is enough: both readonly shapes, the full tag and the empty one,
        // become on.
        String signed = String.format(body, "", "Иванов И.И.");
        assertEquals(signed.replace("<readonly>off</readonly>", "<readonly>on</readonly>")
                .replace("<readonly/>", "<readonly>on</readonly>"), new RDVAfterSignHandler().save(signed));
    }
}
