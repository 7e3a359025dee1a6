package mypack;

import static org.junit.Assert.assertTrue;

import aisa.crypto.sign;

import com.sun.net.httpserver.HttpServer;

import docservice.DocumentServiceStub;

import etd.applet.AppletHelper;
import etd.applet.SimpleXmlParser;

import host.ExampleHost;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Starts the document service stand-in for each test class and the applet as the example host
 * does it (stub, init() with beans.xml), with the crypto token of a given user.
 */
public abstract class JobsBase {

    static final String ONE_ROLE = "7C0001A2B3", TWO_ROLES = "7C0001A2B4", NO_ROLE = "7C0001A2B5";
    static final String SECOND_ROLE = "ООО Вагонсервис, Приемщик вагонов";
    static final String ALL = "{start:0,limit:20,sort:'id',dir:'ASC',dateBefore:'',dateAfter:'',dateEqual:'',shift:''}";

    static HttpServer server;
    static String codeBase;

    @BeforeClass
    public static void startService() throws Exception {
        System.load(new File(System.getProperty("host.jni")).getAbsolutePath());
        server = DocumentServiceStub.start(0);
        codeBase = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @AfterClass
    public static void stopService() {
        server.stop(0);
    }

    static zzz applet(String serial, String... ids) throws Exception {
        System.setProperty(sign.SERIAL_PROPERTY, serial);
        return ExampleHost.start(codeBase, ids);
    }

    /** Started and logged in, with the role chosen when the user has several. */
    static zzz user(String serial, String role, String... ids) throws Exception {
        zzz applet = applet(serial, ids);
        applet.login("");
        applet.getWorkPosition();
        if (role != null) {
            applet.setWorkPosition(role);
        }
        applet.getinitvalues();
        return applet;
    }

    /** The form as the viewer shows it, with a number, a vagon and, when given, a signer. */
    static String edited(String form, String number, String signer) throws Exception {
        String xml = AppletHelper.isGZip(form) ? AppletHelper.decodeFromArchive(form) : form;
        xml = SimpleXmlParser.setValue(xml, "number", number);
        xml = SimpleXmlParser.setValue(xml, "vagnum", "52345678");
        return signer == null ? xml : xml.replaceFirst("<signer/>", "<signer>" + signer + "</signer>");
    }

    /** The viewer saves the form, then the page calls saveDocNoExit. */
    static String save(zzz applet, String form) throws Exception {
        applet.generateSessionId();
        ExampleHost.viewerSave(applet, form);
        return applet.saveDocNoExit("0");
    }

    /** Creates a document of a type for the counterparty, signs it when a signer is given, saves it. */
    static long create(zzz applet, String type, String number, String signer) throws Exception {
        applet.createDocument(applet.select(type).getInt("type"), type, 2, "ООО Вагонсервис");
        assertTrue(save(applet, edited(applet.getXmldata(), number, signer)).startsWith("Документ сохранен"));
        return Long.parseLong(applet.getDocid());
    }

    /** Waits up to ten seconds for a background task's effect. */
    static boolean within(java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 100 && !done.call(); i++) {
            Thread.sleep(100);
        }
        return done.call();
    }

    static boolean lists(JSONObject list, long id) {
        JSONArray rows = list.getJSONArray("documents");
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).getLong("id") == id) {
                return true;
            }
        }
        return false;
    }
}
