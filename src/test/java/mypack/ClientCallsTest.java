/*
 * Runs the client calls that a Java caller makes through SpringMain.ws, SpringMain.wsss,
 * ServiceProvider and SecurityManager against the DocumentServiceStub that JobsBase starts once
 * per test class. Numbering, image and enclosure storage, saving and reading a form's source, and
 * a fault reaching the caller need a logged-in applet, so those tests call user() first. Signing
 * and encryption, and the AppletHelper and SimpleXmlParser helpers, run without the service. The
 * service state lives as long as the class's server, so documents and images saved by one test
 * stay visible to the others.
 */
package mypack;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import aisa.security.FaultException;

import etd.applet.AppletHelper;
import etd.applet.ServiceProvider;
import etd.applet.SimpleXmlParser;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

import ru.aisa.edt.EnclosedDocDocument;
import ru.aisa.edt.ImageDocDocument;

import webservice.SpringMain;

/** The public calls that a Java caller makes, through the program's classes as SpringMain joins them. */
public class ClientCallsTest extends JobsBase {

    /**
     * A form with an empty number and an empty filename, used both as saved source data and as
     * input to the XML helpers.
     */
    private static final String FORM = "<form><formname>ВУ-23_О</formname><number/><data sid=\"data1\"><filename/></data></form>";

    @Test(timeout = 60000)
    public void numbersImagesAndEnclosures() throws Exception {
        user(ONE_ROLE, null);
        // The stub answers with the count of saved documents of that type at that enterprise plus
        // one, so "1" holds only while none of type "РДВ" exists there.
        assertEquals("1", SpringMain.ws.getNum(1, "РДВ", 0).getGetNum().getNumber());
        SecurityManager secman = SpringMain.securityManager;
        // An image id of 0 asks for a new id, one more than the largest stored, so on an empty
        // document the two blobs get 1, then 2.
        ImageDocDocument images = SpringMain.ws.WorkWithImage_save(7, 7, new int[] {0, 0}, new String[] {"QUJD", "REVG"}, "save", "", secman);
        assertArrayEquals(new int[] {1, 2}, images.getImageDoc().getImageIdArray());
        // A "get" request stores nothing and returns every image in id order, so index 1 is image
        // 2.
        assertEquals("REVG", SpringMain.ws.ImageDoc(7, 2, "get").getImageDoc().getImageBlArray(1));
        // With no blobs nothing is stored, and idsForDel "1" removes image 1, leaving only image
        // 2.
        SpringMain.ws.WorkWithImage_save(7, 7, new int[] {0}, new String[0], "save", "1", secman);
        assertArrayEquals(new int[] {2}, SpringMain.ws.ImageDoc(7, 2, "get").getImageDoc().getImageIdArray());
        EnclosedDocDocument enclosed = SpringMain.ws.WorkWithDocuments_save(7, 7, new String[] {"акт"}, new String[] {"QUJD"},
                "save", secman, "", new String[] {"akt.pdf"}, new String[] {"G1"});
        assertEquals("akt.pdf", enclosed.getEnclosedDoc().getDocumentFnameArray(0));
        SecurityManager unknown = new SecurityManager();
        unknown.setCertSerial("FFFF00");
        // A serial that the service refuses; the call is expected to give null rather than throw.
        assertNull(SpringMain.ws.WorkWithImage_save(7, 7, new int[] {0}, new String[] {"QUJD"}, "save", "", unknown));
    }

    @Test
    public void saveThroughTheSecondClientAndReadTheSource() throws Exception {
        user(ONE_ROLE, null);
        SecurityManager secman = SpringMain.securityManager;
        // Reserves an id; the save with "-1" below creates a new document only under a reserved
        // id.
        int id = SpringMain.ws.getNextDocID(secman).getNextDocIdResponse().getId();
        // The form gzipped and base64-encoded; the stub keeps this text and decodes it with the
        // same GZIP option, so the source read back equals FORM.
        String data = sheff.rjd.utils.Base64.encodeBytes(FORM.getBytes("UTF-8"), sheff.rjd.utils.Base64.GZIP);
        assertEquals("success", SpringMain.wsss.saveDoc("-1", id, "ВУ-23_О", "S-1", 11, 1, 21, data, "<data/>", secman,
                new ArrayList<String>(), "", -1, "", -1, "", "", "").getSaveResponse().getResponse());
        ServiceProvider provider = new ServiceProvider(SpringMain.ws.getWst(), null);
        provider.setSecurityManager(secman);
        assertEquals(FORM, provider.getDocumentSource(id, 1));
        // A one-byte signature fails verification, and the service checks the signature before
        // anything else, so it answers "sign" and adds no signer.
        secman.setSignature(new byte[1]);
        assertEquals("sign", SpringMain.wsss.saveDoc(String.valueOf(id), id, "ВУ-23_О", "S-1", 11, 1, 21, data, "<data/>", secman,
                new ArrayList<String>(Arrays.asList("Иванов")), "", -1, "", -1, "", "", "").getSaveResponse().getResponse());
        provider.Logger("журнал");
        // Passes only if the log file holds exactly this message after the call.
        assertEquals("журнал", new String(Files.readAllBytes(new File("C:\\aisa\\appletlog.txt").toPath()), "UTF-8"));
    }

    @Test
    public void aFaultReachesTheCaller() throws Exception {
        user(ONE_ROLE, null);
        SecurityManager secman = new SecurityManager();
        secman.setCertSerial("FFFF00");
        ServiceProvider provider = new ServiceProvider(SpringMain.ws.getWst(), null);
        provider.setSecurityManager(secman);
        try {
            provider.getViewTypes(21);
            fail();
        } catch (FaultException e) {
            assertEquals("Client", e.getFaultCode());
            // An unknown certid makes the service throw IllegalArgumentException, which
            // DocumentServiceStub turns into a Client fault whose string names the certificate.
            assertTrue(e.getFaultString().contains("FFFF00"));
        }
    }

    @Test
    public void tokenSignsAndEncrypts() throws Exception {
        SecurityManager secman = new SecurityManager();
        byte[] cms = secman.getNewSignatureCMS("данные".getBytes("UTF-8"));
        assertTrue(cms.length > 256);
        // An empty input is expected to give back the signature just made.
        assertArrayEquals(cms, secman.getNewSignature(new byte[0]));
        byte[] secret = secman.EncryptMessage("тайна".getBytes("UTF-8"));
        assertFalse(Arrays.equals("тайна".getBytes("UTF-8"), secret));
        assertEquals("тайна", new String(secman.DecryptMessage(secret), "UTF-8"));
        // Two uppercase hex digits per byte with leading zeros: 0 gives "00", 0xab "AB", 0x7f
        // "7F".
        assertEquals("00AB7F", secman.bytesToString(new byte[] {0, (byte) 0xab, 0x7f}));
        assertFalse(secman.isError());
    }

    @Test
    public void formsArePackedAndRepaired() throws Exception {
        String packed = AppletHelper.encodeToArchive(FORM);
        assertTrue(AppletHelper.isGZip(packed) && AppletHelper.isGZip(packed.getBytes("UTF-8")));
        assertEquals(FORM, AppletHelper.decodeFromArchive(packed));
        assertEquals(FORM, new String(AppletHelper.decodeFromArchive(AppletHelper.encodeToArchive(FORM.getBytes("UTF-8"))), "UTF-8"));
        String body = AppletHelper.encodeGZip(FORM);
        // A bare gzip body, the packed form with a header added, and the packed form itself must
        // all come back as the packed form.
        assertEquals(packed, AppletHelper.checkError(body));
        assertEquals(packed, AppletHelper.checkError(AppletHelper.addGZipHeader(packed)));
        assertEquals(packed, AppletHelper.checkError(packed));
        AppletHelper.saveFile(packed.getBytes("UTF-8"), "form.xfdl");
        assertEquals(packed, new String(AppletHelper.loadFile("form.xfdl"), "UTF-8"));
        String xml = SimpleXmlParser.setValue(SimpleXmlParser.setValue(FORM, "number", "7"), "filename", "a.pdf");
        assertEquals("7", SimpleXmlParser.getValue(xml, "number"));
        assertEquals("a.pdf", SimpleXmlParser.getValue(xml, "filename"));
        assertEquals(xml, SimpleXmlParser.setValue(xml, "missing", "x"));
        // The data element holds only a child element, so its value is empty.
        assertEquals("", SimpleXmlParser.getValue(FORM, "data"));
        try {
            AppletHelper.loadFile("missing.xfdl");
            fail();
        } catch (IOException expected) {
        }
        try {
            AppletHelper.saveFile(new byte[1], "missing/form.xfdl");
            fail();
        } catch (IOException expected) {
        }
    }
}
