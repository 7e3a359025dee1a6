/*
 * Checks that CreateSAX.handle fills a form template's empty tags from a UserBean and its string
 * arguments, and leaves a tag alone when its argument is null. A template given packed is
 * unpacked, filled and returned packed again.
 */
package mypack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import etd.applet.AppletHelper;
import etd.applet.SimpleXmlParser;

import org.junit.Test;

public class CreateSAXTest {

    private static final String FORM = "<form>\n<formname>ВУ-23_О</formname>\n<globalid/>\n<isRZD/>\n"
            + "<predId/>\n<userId/>\n<rzd_pred_name/>\n<rzd_dor_id/>\n<cntPred/>\n<pole>-</pole>\n</form>\n";

    private static UserBean user() {
        UserBean ub = new UserBean();
        ub.setId(11);
        ub.setPredid(1);
        ub.setPredName("Депо Южное");
        ub.setDorid(5);
        ub.setPredRZD(1);
        return ub;
    }

    @Test
    public void fillsAPlainTemplateAndLeavesWhatIsNotGiven() throws Exception {
        // The fourth argument fills cntPred; the fifth is null here, so pole keeps "-".
        String xml = new CreateSAX().handle(FORM, user(), "ВУ-23_О", "Завод Северный", null, null);
        assertEquals("1", SimpleXmlParser.getValue(xml, "predId"));
        assertEquals("11", SimpleXmlParser.getValue(xml, "userId"));
        assertEquals("Депо Южное", SimpleXmlParser.getValue(xml, "rzd_pred_name"));
        assertEquals("5", SimpleXmlParser.getValue(xml, "rzd_dor_id"));
        assertEquals("1", SimpleXmlParser.getValue(xml, "isRZD"));
        assertEquals("Завод Северный", SimpleXmlParser.getValue(xml, "cntPred"));
        assertEquals("-", SimpleXmlParser.getValue(xml, "pole"));
        // Only the length is checked, because the value changes on each call.
        assertEquals(36, SimpleXmlParser.getValue(xml, "globalid").length());
        // an empty tag with no text after it is still filled
        assertEquals("<form><cntPred>Завод Северный</cntPred></form>",
                new CreateSAX().handle("<form><cntPred/></form>", user(), "ВУ-23_О", "Завод Северный", null, null));
    }

    @Test
    public void packsAPackedTemplateAgain() throws Exception {
        // Here the fifth argument "Иванов" replaces pole's "-", while the null fourth leaves
        // cntPred empty.
        String packed = new CreateSAX().handle(AppletHelper.encodeToArchive(FORM), user(), "ВУ-23_О", null, "Иванов", null);
        assertTrue(AppletHelper.isGZip(packed));
        String xml = AppletHelper.decodeFromArchive(packed);
        assertEquals("Иванов", SimpleXmlParser.getValue(xml, "pole"));
        assertEquals("", SimpleXmlParser.getValue(xml, "cntPred"));
    }
}
