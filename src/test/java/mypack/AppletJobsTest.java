/*
 * Drives zzz through the calls the page makes, using the applets, certificates and helpers that
 * JobsBase provides, such as applet, user, create, save, edited, lists and within. The tests cover
 * login and work positions, road and enterprise lookups, type lists, a document from creation
 * through signing, rejection, invoice notices, packages and repairs, and news. A failing call is
 * expected to show up as an error entry in the JSON reply, not as a thrown exception.
 */
package mypack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import etd.applet.AppletHelper;

import org.json.JSONObject;
import org.junit.Test;

import webservice.SpringMain;

/** The applet's jobs as the page calls them, against the document service stand-in. */
public class AppletJobsTest extends JobsBase {

    @Test
    public void startUpdatedAndLogin() throws Exception {
        // A fresh applet reports that it is updated, logs in with the ONE_ROLE certificate and
        // then reports that certificate's serial.
        zzz applet = applet(ONE_ROLE);
        assertTrue(applet.Updated().getBoolean("updated"));
        assertTrue(applet.login("").getBoolean("value"));
        assertEquals(ONE_ROLE, applet.getCertSer());
        // A new applet is needed because setError(true) makes login fail; the user's name is still
        // known, and getinitvalues carries the not-authorized error.
        applet = applet(ONE_ROLE);
        SpringMain.securityManager.setError(true);
        assertFalse(applet.login("").getBoolean("value"));
        assertEquals("F I O", applet.getUser());
        assertEquals("Пользователь не авторизован", applet.getinitvalues().getString("error"));
    }

    @Test
    public void workPositions() throws Exception {
        // With one role the position is chosen at login, so getWorkPosition returns its role name
        // and predid directly and the user counts as logged.
        zzz one = applet(ONE_ROLE);
        one.login("");
        JSONObject position = one.getWorkPosition();
        assertEquals("Мастер участка", position.getString("rolename"));
        assertEquals(1, position.getInt("predid"));
        assertTrue(one.getinitvalues().getBoolean("logged"));
        // Two roles give a list of two values; setWorkPosition picks one, and getPredid then
        // reports its predid as text.
        zzz two = applet(TWO_ROLES);
        two.login("");
        assertEquals(2, two.getWorkPosition().getJSONArray("values").length());
        assertEquals(2, two.setWorkPosition(SECOND_ROLE).getInt("predid"));
        assertEquals("2", two.getPredid());
        // A certificate with no role gets a not-registered error instead of positions.
        zzz none = applet(NO_ROLE);
        none.login("");
        assertTrue(none.getWorkPosition().getString("error").contains("не зарегистрирован"));
        // An unknown certificate serial leaves the applet not logged, and getWorkPosition answers
        // with the not-authorized error.
        zzz unknown = applet("FFFF00");
        unknown.login("");
        assertEquals("Пользователь не авторизован", unknown.getWorkPosition().getString("error"));
        assertFalse(unknown.isLogged());
    }

    @Test
    public void roadsAndEnterprises() throws Exception {
        zzz applet = user(TWO_ROLES, SECOND_ROLE);
        // Before setDor only one road is listed; after setDor(0, "") the list grows to three.
        assertEquals(1, applet.getDors().getJSONArray("data").length());
        applet.setDor(0, "");
        assertEquals(3, applet.getDors().getJSONArray("data").length());
        // Choosing road 2 lists its enterprises; choosing enterprise 3 leaves one counterparty,
        // given as an id and name pair.
        applet.setDor(2, "Октябрьская железная дорога");
        assertEquals("Вагонное депо Бологое", applet.getPredprs().getJSONArray("data").getJSONObject(1).getString("name"));
        applet.setPred(3, "Вагонное депо Бологое");
        assertEquals("[[[2,\"ООО Вагонсервис\"]]]", applet.getCounterPartTypes().getJSONArray("array").toString());
        // Without login the lookup answers with an error instead of data.
        assertEquals("Пользователь не авторизован", applet(ONE_ROLE).getDors().getString("error"));
    }

    @Test
    public void typesAndSelect() throws Exception {
        zzz applet = user(ONE_ROLE, null);
        assertEquals(6, applet.getViewTypes().getJSONArray("data").length());
        // With true the create types include the wagon card and the "Все" entry; with false the
        // card is absent.
        assertTrue(applet.getCreateTypes(true).toString().contains("Карта на вагон"));
        assertTrue(applet.getCreateTypes(true).toString().contains("Все"));
        assertFalse(applet.getCreateTypes(false).toString().contains("Карта на вагон"));
        assertEquals("Отчет по документам", applet.getReportTypes().getJSONArray("data").getJSONObject(0).getString("type"));
        assertEquals(4, applet.getPeriodTypes().getJSONArray("array").getJSONArray(0).length());
        assertEquals(2, applet.getCounterPersTypes(2).getJSONArray("array").getJSONArray(0).length());
        assertEquals(2, applet.getFlowtypes().getJSONArray("array").getJSONArray(0).length());
        // select maps a form name to its type number, here 2 for the invoice.
        assertEquals(2, applet.select("Счет-фактура").getInt("type"));
        assertEquals("Пользователь не авторизован", applet(ONE_ROLE).getViewTypes().getString("error"));
    }

    @Test
    public void documentGoesTheWholeWay() throws Exception {
        zzz sender = user(ONE_ROLE, null);
        // Given a name as the last argument, create gives a sent document; given null, it gives a
        // draft.
        long id = create(sender, "ВУ-23_О", "W-1", "Иванов И.И.");
        long rough = create(sender, "ВУ-23_О", "W-2", null);
        long rough2 = create(sender, "ВУ-23_О", "W-3", null);
        assertTrue(lists(sender.getArchiveDocuments(ALL), id));
        // Filtering the archive by formType 2 hides the ВУ form, which shows the filter reaches
        // the request.
        assertFalse(lists(sender.getArchiveDocuments(ALL.replace("start:0", "formType:2,start:0")), id));
        JSONObject roughs = sender.getRoughDocuments(ALL);
        assertTrue(lists(roughs, rough) && lists(roughs, rough2) && !lists(roughs, id));
        // limit 1 cuts the page to one document, while totalCount still counts every draft.
        JSONObject page = sender.getRoughDocuments(ALL.replace("limit:20", "limit:1"));
        assertEquals(1, page.getJSONArray("documents").length());
        assertEquals(roughs.getInt("totalCount"), page.getInt("totalCount"));
        zzz receiver = user(TWO_ROLES, SECOND_ROLE);
        // The receiver sees the sent form among its incoming documents but never the sender's
        // draft.
        assertTrue(lists(receiver.getDocuments(ALL), id));
        assertFalse(lists(receiver.getDocuments(ALL), rough));
        // Opening from INCOME with isSend 1 returns an empty object and stores the form, with
        // soglas true and brak false because the tab is not SEND.
        assertEquals("{}", receiver.openDocument(id, "ВУ-23_О", 1, "INCOME").toString());
        String form = receiver.getXmldata();
        assertTrue(form.contains("<soglas>true</soglas>") && form.contains("<brak>false</brak>"));
        assertTrue(form.contains("<docid>" + id + "</docid>"));
        // While the receiver holds the form open, the sender's open is refused with an error that
        // names the receiver.
        assertTrue(sender.openDocument(id, "ВУ-23_О", 0, "ARCHIVE").getString("error").contains("Петров"));
        // Filling the empty signer and saving completes the flow: both sides then list the
        // document as finished, and its status reads as completed.
        assertEquals("Документ сохранен успешно", save(receiver, form.replaceFirst("<signer/>", "<signer>Петров П.П.</signer>")));
        assertTrue(lists(sender.getFinishedDocuments(ALL), id));
        assertTrue(lists(receiver.getFinishedDocuments(ALL), id));
        assertTrue(sender.getDocStatus(id).startsWith("Документооборот завершен"));
        // A user built with the draft id in its third argument sees only that one draft, so
        // totalCount is 1.
        JSONObject only = user(ONE_ROLE, null, rough + "&docid=draft").getRoughDocuments(ALL);
        assertEquals(1, only.getInt("totalCount"));
        assertTrue(lists(only, rough));
    }

    @Test
    public void createAndSaveVariants() throws Exception {
        zzz applet = user(ONE_ROLE, null);
        // createDocumentMSG puts the counterparty person into pole of the packed template, and the
        // new form keeps docid -1 until it is saved.
        applet.createDocumentMSG(null, 5, "Уведомление на ремонт", 201, "Кузнецов Кирилл Олегович", 2, "ООО Вагонсервис");
        assertTrue(AppletHelper.decodeFromArchive(applet.getXmldata()).contains("<pole>Кузнецов Кирилл Олегович</pole>"));
        assertEquals("-1", applet.getDocid());
        // After save, getDocid holds the saved id, which the message documents list then contains.
        save(applet, edited(applet.getXmldata(), "M-1", null));
        assertTrue(lists(applet.getMessageDocuments(ALL), Long.parseLong(applet.getDocid())));
        applet.createReport("Отчет по документам");
        assertTrue(applet.getXmldata().contains("<formname>Отчет по документам</formname>"));
        // a form type the service refuses is logged, not thrown to the page
        applet.createDocumentMSG(null, 99, "Нет", 0, "", 2, "ООО Вагонсервис");
        applet.createDocument(99, "Нет", 2, "ООО Вагонсервис");
        applet.createReport("Нет такого отчета");
        // A second form saved with the number R-1 is refused with the duplicate message and code
        // -2.
        create(applet, "ВУ-23_О", "R-1", null);
        applet.createDocument(1, "ВУ-23_О", 2, "ООО Вагонсервис");
        String again = edited(applet.getXmldata(), "R-1", null);
        assertEquals("Повторяющийся номер документа.,-2", save(applet, again));
        // After viewerSave and saveDoc("0") the docid still reads -1.
        applet.generateSessionId();
        host.ExampleHost.viewerSave(applet, again);
        applet.saveDoc("0");
        assertEquals("-1", applet.getDocid());
    }

    @Test
    public void dropAndBusy() throws Exception {
        zzz sender = user(ONE_ROLE, null);
        long id = create(sender, "ВУ-23_О", "D-1", "Иванов И.И.");
        zzz receiver = user(TWO_ROLES, SECOND_ROLE);
        // While the receiver has the document open, the sender's drop is refused with the busy
        // message.
        receiver.openDocument(id, "ВУ-23_О", 0, "INCOME");
        assertEquals("[\"Документ редактируется пользователем Петров Петр Петрович\"]",
                sender.dropdoc("нет", 0, (int) id).getJSONArray("error").toString());
        // The receiver's drop succeeds with an empty object; dropping the same document a second
        // time is refused.
        assertEquals("{}", receiver.dropdoc("Неверный номер вагона", 0, (int) id).toString());
        assertEquals("[\"Документ уже отклонен.\"]", receiver.dropdoc("еще раз", 0, (int) id).getJSONArray("error").toString());
        assertTrue(lists(sender.getSendDocuments(ALL), id));
        // Opening a dropped document from SEND reports the reason and who dropped it instead of
        // loading the form.
        JSONObject opened = sender.openDocument(id, "ВУ-23_О", 0, "SEND");
        assertEquals("Документ отклонен по причине: Неверный номер вагона", opened.getString("dropped"));
        assertEquals("Пользователь: Петров Петр Петрович", opened.getString("user"));
        // openDroppedDocument then loads the form with readonly on.
        assertEquals("{}", sender.openDroppedDocument(id, "ВУ-23_О", 0, "SEND").toString());
        assertTrue(sender.getXmldata().contains("<readonly>on</readonly>"));
        assertTrue(sender.getDocStatus(id).startsWith("Отклонен"));
        // A drop without login is refused with the not-authorized error.
        assertEquals("[\"Пользователь не авторизован\"]", applet(ONE_ROLE).dropdoc("нет", 0, (int) id).getJSONArray("error").toString());
    }

    @Test
    public void invoiceNotices() throws Exception {
        zzz sender = user(ONE_ROLE, null);
        long id = create(sender, "Счет-фактура", "СФ-7", "Иванов И.И.");
        zzz receiver = user(TWO_ROLES, SECOND_ROLE);
        // getDocuments starts AisaTaskSF, which sends the receipt notice in the background, so the
        // notice count is awaited with within.
        assertTrue(lists(receiver.getDocuments(ALL), id));
        assertTrue(within(() -> receiver.getSFnotice(id).getJSONArray("notice").length() == 1));
        assertTrue(receiver.getSFviewnotice(id, 1).contains("СФ-7"));
        receiver.openDocument(id, "Счет-фактура", 0, "INCOME");
        // The incoming invoice opens with its signature button active.
        assertTrue(receiver.getXmldata().contains("<active>on</active>"));
        // dropSF sends the reason through AisaTaskSFUved, so a second notice appears, and its text
        // is the reason itself.
        receiver.dropSF("Уточните сумму", id);
        assertTrue(within(() -> sender.getSFnotice(id).getJSONArray("notice").length() == 2));
        assertEquals("Уточните сумму", sender.getSFviewnotice(id, 2));
        // The sender's open from SEND shows the reason as a clarification request.
        assertEquals("Запрос на уточнение: Уточните сумму", sender.openDocument(id, "Счет-фактура", 0, "SEND").getString("dropped"));
    }

    @Test
    public void packagesRepairsHistoryAndSigners() throws Exception {
        zzz applet = user(ONE_ROLE, null);
        applet.createDocument(1, "ВУ-23_О", 2, "ООО Вагонсервис");
        // Both forms go into package 900, and the template's 52345678 is replaced with 7001, which
        // getHistory later finds in both forms; only this first form is signed.
        save(applet, edited(applet.getXmldata(), "P-1", "Иванов И.И.").replace("<idpak/>", "<idpak>900</idpak>").replace("52345678", "7001"));
        applet.createDocument(1, "ВУ-23_О", 2, "ООО Вагонсервис");
        save(applet, edited(applet.getXmldata(), "P-2", null).replace("<idpak/>", "<idpak>900</idpak>").replace("52345678", "7001"));
        assertEquals(2, applet.getpackDocs(900).getJSONArray("pack").length());
        assertFalse(applet.getpackDocs(901).has("pack"));
        // fakesignpack succeeds only for a package that exists; afterwards the second entry of the
        // package reports count 1.
        assertTrue(applet.fakesignpack(900));
        assertFalse(applet.fakesignpack(901));
        assertEquals(1, applet.getpackDocs(900).getJSONArray("pack").getJSONObject(1).getInt("count"));
        // getDI lists one item and two repairs; getLoadRem with a code that has no repairs returns
        // no datarem key.
        JSONObject di = applet.getDI();
        assertEquals(1, di.getJSONArray("datadi").length());
        assertEquals(2, di.getJSONArray("datarem").length());
        assertEquals(2, applet.getLoadRem("").getJSONArray("datarem").length());
        assertFalse(applet.getLoadRem("ДИ-2002").has("datarem"));
        // Both package forms carry 7001, so its history holds two entries.
        assertEquals(2, applet.getHistory("7001", "", 0).getJSONArray("history").length());
        JSONObject pers = applet.getPersTypes();
        assertTrue(pers.getJSONArray("sign").toString().contains("Иванов Иван Иванович"));
        assertEquals(5, pers.getJSONArray("types").length());
    }

    @Test
    public void newsAndDestroy() throws Exception {
        zzz applet = user(ONE_ROLE, null);
        // The first getDocuments brings one news item; after DeleteNews a new getDocuments reports
        // none.
        applet.getDocuments(ALL);
        assertEquals(1, applet.HasNews());
        assertEquals("Изменен порядок подписания счетов-фактур.", applet.GetNews());
        applet.DeleteNews();
        applet.getDocuments(ALL);
        assertEquals(0, applet.HasNews());
        // destroy is called last, once every other call on this applet is done.
        applet.destroy();
    }
}
