// Stands in for the railway document service, which cannot be had here.
package docservice;

import etd.applet.AppletHelper;
import etd.applet.SimpleXmlParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Node;

import ru.aisa.edt.*;

import sheff.rjd.utils.Base64;

/**
 * The document service's state and one answer per SOAPAction. Users, roads, enterprises, form
 * types and flow types come from data.json; documents are what saveRequest stores, and every
 * list, status and reply is computed from them. A request whose security certid no user has is
 * refused with IllegalArgumentException (a fault).
 */
class ServiceState {

	private static final String E = "http://www.aisa.ru/edt/";
	private static final String SF = "Счет-фактура";

	/** A signer named in a saved form, with the enterprise and person that saved the signature. */
	private record Signer(String name, int pred, int pers) {
	}

	/** A receipt (status 1) or clarification (status 2) notice on an invoice. */
	private record Notice(String name, int status, String text) {
	}

	private static class Doc {
		int id, pred, counter, sfSign;
		String name, number, xmldata, xdata, opisanie, created, lastDate;
		JSONObject creator, openedBy;
		boolean dropped;
		String reason = "", droppedBy = "", dropDate = "";
		List<Signer> signers = new ArrayList<Signer>();
		List<Notice> notices = new ArrayList<Notice>();
	}

	private final Map<String, JSONObject> users = new HashMap<String, JSONObject>();
	private final Map<Integer, JSONObject> enterprises = new LinkedHashMap<Integer, JSONObject>();
	private final JSONArray roads, types, flowtypes;
	private final Map<Integer, Doc> docs = new TreeMap<Integer, Doc>();
	private final Set<Integer> pending = new HashSet<Integer>();
	private final Map<Integer, Map<Integer, String>> images = new HashMap<Integer, Map<Integer, String>>();
	private final Map<Integer, Map<String, String[]>> enclosures = new HashMap<Integer, Map<String, String[]>>();
	private int nextId = 1;

	ServiceState() throws IOException {
		JSONObject data = new JSONObject(resource("data.json"));
		for (Object o : data.getJSONArray("users")) {
			users.put(((JSONObject) o).getString("serial"), (JSONObject) o);
		}
		for (Object o : data.getJSONArray("enterprises")) {
			enterprises.put(((JSONObject) o).getInt("id"), (JSONObject) o);
		}
		roads = data.getJSONArray("roads");
		types = data.getJSONArray("types");
		flowtypes = data.getJSONArray("flowtypes");
	}

	/**
	 * The reply to one request: n is the SOAP body's first element. A request that carries a
	 * security element must name a known certid, except the two that ask who the user is.
	 */
	XmlObject answer(String action, Node n) throws Exception {
		Node security = child(n, "security");
		if (security != null && !action.equals(E + "userInformation") && !action.equals(E + "news")) {
			Node certid = child(security, "certid");
			user(certid == null ? null : certid.getTextContent());
		}
		switch (action) {
		case E + "userInformation": return user(UserRequestDocument.Factory.parse(n).getUserRequest(), false);
		case E + "news": return user(UserRequestDocument.Factory.parse(n).getUserRequest(), true);
		case E + "viewTypes": return formTypes(FormTypesRequestDocument.Factory.parse(n).getFormTypesRequest(), "view");
		case E + "createTypes": return formTypes(FormTypesRequestDocument.Factory.parse(n).getFormTypesRequest(), "create");
		case E + "reportTypes": return formTypes(FormTypesRequestDocument.Factory.parse(n).getFormTypesRequest(), "report");
		case E + "dors":
			DorsRequestDocument.Factory.parse(n);
			return rows(reply("DorsResponse"), "allDors", roads);
		case E + "preds": return preds(PredsRequestDocument.Factory.parse(n).getPredsRequest().getDorid());
		case E + "counterpers":
			JSONObject persons = enterprises.get(CounterPersDocument.Factory.parse(n).getCounterPers().getPredId());
			return rows(reply("CounterPersResponse"), "type", persons == null ? new JSONArray() : persons.getJSONArray("persons"));
		case E + "counterparts": return counterparts(CounterpartsDocument.Factory.parse(n).getCounterparts().getPredid());
		case E + "flowtypes":
			FlowtypesDocument.Factory.parse(n);
			return rows(reply("FlowtypesResponse"), "type", flowtypes);
		case E + "getTypes":
			GetTypesDocument.Factory.parse(n);
			return rows(reply("GetTypes"), "type", types);
		case E + "documents":
		case E + "archiveDocuments":
		case E + "droppedDocuments":
		case E + "finDocuments":
		case E + "roughDocuments":
		case E + "messageDocuments":
			return table(action.substring(E.length()), DocumentsTableRequestDocument.Factory.parse(n).getDocumentsTableRequest().getFilter());
		case E + "document": return document(DocumentRequestDocument.Factory.parse(n).getDocumentRequest());
		case E + "documentstatus": return docStatus(DocStatusRequestDocument.Factory.parse(n).getDocStatusRequest().getId());
		case E + "template": return template(TemplateRequestDocument.Factory.parse(n).getTemplateRequest());
		case E + "documentSource": return source(DocumentSourceRequestDocument.Factory.parse(n).getDocumentSourceRequest().getSourceId());
		case E + "sfnotice": return sfNotices(SFsignsRequestDocument.Factory.parse(n).getSFsignsRequest().getId());
		case E + "sfviewnotice": return sfViewNotice(SFViewNoticeRequestDocument.Factory.parse(n).getSFViewNoticeRequest());
		case E + "sfsign": return sfNotice(SFNoticeRequestDocument.Factory.parse(n).getSFNoticeRequest(), true);
		case E + "sfuved": return sfNotice(SFNoticeRequestDocument.Factory.parse(n).getSFNoticeRequest(), false);
		case E + "getpackdocs": return packDocs(PackDocRequestDocument.Factory.parse(n).getPackDocRequest().getId());
		case E + "getrempred": return diLists(GetDiRequestDocument.Factory.parse(n).getGetDiRequest());
		case E + "gethistory": return history(HistoryRequestDocument.Factory.parse(n).getHistoryRequest());
		case E + "getperstypes": return persTypes(GetPersTypesRequestDocument.Factory.parse(n).getGetPersTypesRequest());
		case E + "fakesignpack": return fakeSignPack(FakeSignPackRequestDocument.Factory.parse(n).getFakeSignPackRequest());
		case E + "getNumRequest": return number(GetNumDocument.Factory.parse(n));
		case E + "getNextDocId":
			SaveRequestDocument.Factory.parse(n);
			return nextDocId();
		case "http://www.aisa.ru/edtsave/saveRequest": return save(SaveRequestDocument.Factory.parse(n).getSaveRequest());
		case E + "dropDocRequest": return drop(DropDocDocument.Factory.parse(n));
		case E + "image":
		case E + "image_enclose":
			return image(ImageDocDocument.Factory.parse(n));
		case E + "encloseddocs_enclose": return enclosed(EnclosedDocDocument.Factory.parse(n));
		default: throw new IllegalArgumentException("unknown action " + action);
		}
	}

	// ---- users and reference lists

	private static Node child(Node parent, String name) {
		for (Node c = parent.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (name.equals(c.getLocalName())) return c;
		}
		return null;
	}

	private JSONObject user(String certid) {
		JSONObject u = users.get(certid);
		if (u == null) throw new IllegalArgumentException("no user has certificate " + certid);
		return u;
	}

	/** The enterprise of the user's work position wrkid, or -1. */
	private static int predOf(JSONObject u, int wrkid) {
		for (Object o : u.getJSONArray("work")) {
			if (((JSONObject) o).getInt("workId") == wrkid) return ((JSONObject) o).getInt("pred");
		}
		return -1;
	}

	private UserResponseDocument user(UserRequestDocument.UserRequest request, boolean clearNews) {
		UserResponseDocument doc = UserResponseDocument.Factory.newInstance();
		UserResponseDocument.UserResponse response = doc.addNewUserResponse();
		response.setSecurity(request.getSecurity());
		JSONObject u = users.get(request.getSecurity().getCertid());
		response.getSecurity().setLogonstatus(u == null ? "false" : "true");
		if (u == null) return doc;
		if (clearNews) u.put("news", 0);
		UserResponseDocument.UserResponse.Person person = response.addNewPerson();
		person.setId(u.getInt("id"));
		person.setName(u.getString("name"));
		person.setDepartmentName(u.getString("department"));
		person.setAutosgn(u.getBoolean("autosign"));
		person.setIsNews(u.getInt("news"));
		person.setNews(u.getString("newsText"));
		for (Object o : u.getJSONArray("work")) {
			JSONObject w = (JSONObject) o;
			JSONObject pred = enterprises.get(w.getInt("pred"));
			UserResponseDocument.UserResponse.Person.WorkInfo info = person.addNewWorkInfo();
			info.setWorkId(w.getInt("workId"));
			info.setWorkName(w.getString("workName"));
			info.setFuncRole(w.getInt("funcRole"));
			info.setDorId(pred.getInt("road"));
			info.setDorName(find(roads, pred.getInt("road")).getString("name"));
			info.setPredId(pred.getInt("id"));
			info.setPredName(pred.getString("name"));
			info.setPredCode(pred.getInt("code"));
			info.setPredRZD(pred.getInt("rzd"));
		}
		return doc;
	}

	private static JSONObject find(JSONArray list, int id) {
		for (Object o : list) {
			if (((JSONObject) o).getInt("id") == id) return (JSONObject) o;
		}
		return null;
	}

	/** The form type of that name, or null. */
	private JSONObject type(String name) {
		for (Object o : types) {
			if (((JSONObject) o).getString("name").equals(name)) return (JSONObject) o;
		}
		return null;
	}

	/** An empty reply element of the service's namespace. */
	private static XmlObject reply(String element) throws Exception {
		return XmlObject.Factory.parse("<" + element + " xmlns=\"http://www.aisa.ru/edt\"/>");
	}

	/** Appends {@code <element><id/><name/></element>} to the reply: the shape of every short list. */
	private static XmlObject row(XmlObject reply, String element, int id, String name) {
		XmlCursor c = reply.newCursor();
		c.toFirstChild();
		c.toEndToken();
		c.beginElement(new QName("http://www.aisa.ru/edt", element));
		c.insertElementWithText(new QName("http://www.aisa.ru/edt", "id"), String.valueOf(id));
		c.insertElementWithText(new QName("http://www.aisa.ru/edt", "name"), name);
		c.dispose();
		return reply;
	}

	private static XmlObject rows(XmlObject reply, String element, JSONArray list) {
		for (Object o : list) {
			row(reply, element, ((JSONObject) o).getInt("id"), ((JSONObject) o).getString("name"));
		}
		return reply;
	}

	/** list is "view", "create" or "report": true there offers the type to all, an array to those work ids. */
	private JSONArray offered(String list, int workId) {
		JSONArray offered = new JSONArray();
		for (Object o : types) {
			Object allowed = ((JSONObject) o).opt(list);
			if (Boolean.TRUE.equals(allowed) || allowed instanceof JSONArray && ((JSONArray) allowed).toList().contains(workId)) {
				offered.put(o);
			}
		}
		return offered;
	}

	private XmlObject formTypes(FormTypesRequestDocument.FormTypesRequest request, String list) throws Exception {
		return rows(reply("FormTypesResponse"), "type", offered(list, request.getWorkId()));
	}

	private XmlObject preds(int dorid) throws Exception {
		XmlObject reply = reply("PredsResponse");
		for (JSONObject e : enterprises.values()) {
			if (e.getInt("road") == dorid) row(reply, "enterprise", e.getInt("id"), e.getString("name"));
		}
		return reply;
	}

	private XmlObject counterparts(int predid) throws Exception {
		XmlObject reply = reply("CounterpartsResponse");
		if (enterprises.containsKey(predid)) {
			for (Object id : enterprises.get(predid).getJSONArray("counterparts")) {
				row(reply, "type", (Integer) id, enterprises.get(id).getString("name"));
			}
		}
		return reply;
	}

	/** diload false asks for both lists; true for the repair list alone, of the DI named by distring when given. */
	private XmlObject diLists(GetDiRequestDocument.GetDiRequest request) throws Exception {
		XmlObject reply = reply("GetDiResponse");
		JSONObject pred = enterprises.get(request.getPredid());
		String wanted = request.getDiload() && request.isSetDistring() ? request.getDistring() : null;
		if (pred == null) return reply;
		if (!request.getDiload()) rows(reply, "di", pred.getJSONArray("di"));
		for (Object o : pred.getJSONArray("rem")) {
			JSONObject di = find(pred.getJSONArray("di"), ((JSONObject) o).getInt("di"));
			if (wanted == null || wanted.equals(di.getString("name")) || wanted.equals(String.valueOf(di.getInt("id")))) {
				row(reply, "remPred", ((JSONObject) o).getInt("id"), ((JSONObject) o).getString("name"));
			}
		}
		return reply;
	}

	/** The last signers of the enterprise's documents, then the view types of the work position. */
	private XmlObject persTypes(GetPersTypesRequestDocument.GetPersTypesRequest request) throws Exception {
		XmlObject reply = reply("GetPersTypesResponse");
		Map<Integer, String> last = new LinkedHashMap<Integer, String>();
		for (Doc d : docs.values()) {
			if (side(d, request.getPredid()) && !d.signers.isEmpty()) {
				last.put(d.signers.get(d.signers.size() - 1).pers(), lastSigner(d));
			}
		}
		last.forEach((id, name) -> row(reply, "lastsign", id, name));
		return rows(reply, "types", offered("view", request.getWrkid()));
	}

	/** The form of type id, or of the named type when a name is given (reports), as base64 of its text. */
	private TemplateResponseDocument template(TemplateRequestDocument.TemplateRequest request) throws IOException {
		JSONObject t = request.isSetName() && request.getName().length() > 0 ? type(request.getName()) : find(types, request.getId());
		if (t == null) throw new IllegalArgumentException("no form type " + request.getId() + " " + request.getName());
		String form = resource("forms/" + t.getString("form"));
		if (t.getBoolean("packed")) form = AppletHelper.encodeToArchive(form);
		TemplateResponseDocument doc = TemplateResponseDocument.Factory.newInstance();
		TemplateResponseDocument.TemplateResponse.Type type = doc.addNewTemplateResponse().addNewType();
		type.setIsHV(t.getInt("isHV"));
		type.setTemplate(java.util.Base64.getEncoder().encodeToString(form.getBytes(StandardCharsets.UTF_8)));
		return doc;
	}

	private static String resource(String name) throws IOException {
		try (InputStream in = ServiceState.class.getResourceAsStream("/docservice/" + name)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	// ---- documents: where a document stands, seen from one enterprise

	private static boolean side(Doc d, int pred) {
		return d.pred == pred || d.counter == pred;
	}

	private static boolean signedBy(Doc d, int pred) {
		return d.signers.stream().anyMatch(s -> s.pred() == pred);
	}

	/** Signed by the sender and, when it has one, by the counterparty. */
	private static boolean complete(Doc d) {
		return signedBy(d, d.pred) && (d.counter == 0 || signedBy(d, d.counter));
	}

	/** The list (its SOAPAction name) that shows d to enterprise pred, or null. */
	private String list(Doc d, int pred) {
		if (!side(d, pred)) return null;
		if (type(d.name).optBoolean("message")) return "messageDocuments";
		if (d.dropped) return "droppedDocuments";
		if (complete(d)) return "finDocuments";
		if (pred == d.pred) return d.signers.isEmpty() ? "roughDocuments" : "archiveDocuments";
		return signedBy(d, d.pred) ? "documents" : null;
	}

	private static String status(Doc d) {
		if (d.dropped) return d.reason.isEmpty() ? "Отклонен" : "Отклонен: " + d.reason;
		if (complete(d)) return "Документооборот завершен";
		if (d.signers.isEmpty()) return "Черновик";
		return SF.equals(d.name) && d.sfSign == 1 ? "Получено извещение о получении" : "Ожидает подписи контрагента";
	}

	/** A value that the form keeps in its data element (vagnum, dognum, reqdate, di, idpak), or "". */
	private static String xdata(Doc d, String tag) {
		return SimpleXmlParser.getValue(String.valueOf(d.xdata), tag).trim();
	}

	private static long idpak(Doc d) {
		try {
			return Long.parseLong(xdata(d, "idpak"));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static String lastSigner(Doc d) {
		return d.signers.isEmpty() ? "" : d.signers.get(d.signers.size() - 1).name();
	}

	private static boolean blank(String s) {
		return s == null || s.isEmpty() || "null".equals(s);
	}

	/** The value sorted on: the page's column name, else the id. */
	private static String column(Doc d, String sort) {
		switch (String.valueOf(sort)) {
		case "name": return d.name;
		case "content": return d.number;
		case "creator": return d.creator.getString("name");
		case "createDate": return d.created;
		case "lastDate": return d.lastDate;
		case "lastSigner": return lastSigner(d);
		default: return String.format("%010d", d.id);
		}
	}

	/** One page of a list; totalCount counts the documents that pass the filter. */
	private DocumentsTableResponseDocument table(String list, DocumentsTableRequestDocument.DocumentsTableRequest.Filter f) {
		int pred = f.getPredId();
		List<Doc> found = new ArrayList<Doc>();
		for (Doc d : docs.values()) {
			if (list.equals(list(d, pred))
					&& (!f.isSetFormType() || f.getFormType() <= 0 || f.getFormType() == type(d.name).getInt("id"))
					&& (f.sizeOfIdListArray() == 0 || Arrays.stream(f.getIdListArray()).anyMatch(id -> id == d.id))
					&& (blank(f.getDateAfter()) || d.created.compareTo(f.getDateAfter()) >= 0)
					&& (blank(f.getDateBefore()) || d.created.compareTo(f.getDateBefore()) <= 0)
					&& (blank(f.getDateEqual()) || d.created.equals(f.getDateEqual()))) {
				found.add(d);
			}
		}
		Comparator<Doc> order = Comparator.comparing(d -> column(d, f.getSort()));
		found.sort("DESC".equalsIgnoreCase(f.getDir()) ? order.reversed() : order);
		DocumentsTableResponseDocument doc = DocumentsTableResponseDocument.Factory.newInstance();
		DocumentsTableResponseDocument.DocumentsTableResponse response = doc.addNewDocumentsTableResponse();
		response.setTotalCount(found.size());
		DocumentsTableResponseDocument.DocumentsTableResponse.Data data = response.addNewData();
		int from = Math.min(Math.max(0, f.getStart()), found.size());
		int to = f.getLimit() > 0 ? Math.min(found.size(), from + f.getLimit()) : found.size();
		for (Doc d : found.subList(from, to)) {
			DocumentsTableResponseDocument.DocumentsTableResponse.Data.Doc row = data.addNewDoc();
			row.setId(d.id);
			row.setName(d.name);
			row.setNumber(d.number);
			row.setCreator(d.creator.getString("name"));
			row.setCreateDate(d.created);
			row.setLastSigner(lastSigner(d));
			row.setLastDate(d.lastDate);
			row.setCDel(d.dropped ? 1 : 0);
			row.setCCreateSource(d.pred == pred ? 1 : 0);
			row.setShort(d.opisanie);
			row.setIdpak(idpak(d));
			row.setDognum(xdata(d, "dognum"));
			row.setVagnum(xdata(d, "vagnum"));
			row.setReqDate(xdata(d, "reqdate"));
			row.setStatus(status(d));
			if (!xdata(d, "di").isEmpty()) row.setDi(xdata(d, "di"));
			if (SF.equals(d.name)) row.setSfSign(d.sfSign);
		}
		return doc;
	}

	/**
	 * "false" when the requester's enterprise is not a side, "busy" while another user edits it,
	 * the decline for a dropped one (unless forceDrop asks to see it), else the stored form. Opening
	 * a document that the requester's side may still sign marks it open by him.
	 */
	private DocumentResponseDocument document(DocumentRequestDocument.DocumentRequest request) {
		JSONObject u = user(request.getSecurity().getCertid());
		int pred = predOf(u, request.getRole());
		Doc d = docs.get((int) request.getId());
		DocumentResponseDocument doc = DocumentResponseDocument.Factory.newInstance();
		DocumentResponseDocument.DocumentResponse response = doc.addNewDocumentResponse();
		response.setCnt(d == null ? 0 : d.signers.size());
		response.setVisible(1);
		response.setIsHV(d == null ? 0 : type(d.name).getInt("isHV"));
		if (d == null || !side(d, pred)) {
			response.setStatus("false");
			response.setData("");
		} else if (d.openedBy != null && d.openedBy != u) {
			response.setStatus("busy");
			response.setData(d.openedBy.getString("name"));
		} else if (d.dropped && !request.getForceDrop()) {
			response.setStatus(d.reason.isEmpty() ? "declinednoprich" : "declinedprich");
			response.setData(d.reason.isEmpty() ? "Документ отклонен без указания причины." : d.reason);
			response.addExData(d.droppedBy);
		} else {
			boolean edit = !d.dropped && !signedBy(d, pred) && (pred == d.pred || signedBy(d, d.pred));
			if (edit) d.openedBy = u;
			response.setStatus("ok");
			response.setData(d.xmldata);
			response.setIsEdit(edit);
			response.setVisible(d.dropped ? 0 : 1);
			if (SF.equals(d.name)) response.setIsUnsignedSF(signedBy(d, pred) ? 0 : 1);
		}
		return doc;
	}

	private DocStatusResponseDocument docStatus(long id) {
		Doc d = docs.get((int) id);
		DocStatusResponseDocument doc = DocStatusResponseDocument.Factory.newInstance();
		doc.addNewDocStatusResponse().setStatusmess(d == null ? "Документ не найден" : status(d) + ", подписей: " + d.signers.size());
		return doc;
	}

	/** The stored form of the document, unpacked to XML bytes. */
	private DocumentSourceResponseDocument source(long id) {
		Doc d = docs.get((int) id);
		if (d == null) throw new IllegalArgumentException("no document " + id);
		DocumentSourceResponseDocument doc = DocumentSourceResponseDocument.Factory.newInstance();
		doc.addNewDocumentSourceResponse().addNewType().setData(Base64.decode(d.xmldata, Base64.GZIP));
		return doc;
	}

	// ---- saving, numbering, dropping

	private static boolean valid(byte[] cms) {
		// The crypto stand-in's layout: key length, X.509 key, data length, data, SHA256withRSA signature.
		try {
			ByteBuffer b = ByteBuffer.wrap(cms);
			byte[] key = new byte[b.getInt()];
			b.get(key);
			byte[] data = new byte[b.getInt()];
			b.get(data);
			byte[] signature = new byte[b.remaining()];
			b.get(signature);
			java.security.Signature verifier = java.security.Signature.getInstance("SHA256withRSA");
			verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key)));
			verifier.update(data);
			return verifier.verify(signature);
		} catch (Exception e) {
			return false;
		}
	}

	/** Hands out the id of a new document; saveRequest takes it as newDocId. */
	private NextDocIdResponseDocument nextDocId() {
		NextDocIdResponseDocument doc = NextDocIdResponseDocument.Factory.newInstance();
		NextDocIdResponseDocument.NextDocIdResponse response = doc.addNewNextDocIdResponse();
		response.setResponse("ok");
		response.setId(nextId);
		pending.add(nextId++);
		return doc;
	}

	private SaveResponseDocument save(SaveRequestDocument.SaveRequest request) {
		SaveResponseDocument doc = SaveResponseDocument.Factory.newInstance();
		doc.addNewSaveResponse().setResponse(store(request, user(request.getSecurity().getCertid())));
		return doc;
	}

	/** Stores the form, or says why not in the words SaverSAX maps. */
	private String store(SaveRequestDocument.SaveRequest request, JSONObject u) {
		if (!valid(request.getSecurity().getSign())) return "sign";
		boolean isNew = request.getId() == -1;
		Doc d = isNew ? (pending.contains(request.getNewDocId()) ? new Doc() : null) : docs.get(request.getId());
		if (d == null || type(request.getName()) == null || !isNew && (!d.name.equals(request.getName()) || !side(d, request.getPredid()))) {
			return "wrong document";
		}
		if (!isNew && complete(d)) return "archive document";
		List<String> added = new ArrayList<String>(Arrays.asList(request.getSignaturesArray()));
		for (Signer s : d.signers) {
			added.remove(s.name());
		}
		if (added.size() > 1) return "morethan";
		String number = request.isSetNumber() ? request.getNumber() : "";
		int pred = isNew ? request.getPredid() : d.pred;
		for (Doc o : docs.values()) {
			if (o != d && !number.isEmpty() && o.pred == pred && o.name.equals(request.getName()) && number.equals(o.number)) {
				return "no num";
			}
		}
		String today = LocalDate.now().toString();
		if (isNew) {
			d.id = request.getNewDocId();
			d.name = request.getName();
			d.pred = pred;
			d.creator = u;
			d.created = today;
			pending.remove(d.id);
			docs.put(d.id, d);
		}
		d.number = number;
		d.counter = 0;
		for (JSONObject e : enterprises.values()) {
			if (e.getString("name").equals(request.getCounterPred())) d.counter = e.getInt("id");
		}
		d.xmldata = request.getXmldata();
		d.xdata = request.getXdata();
		d.opisanie = String.valueOf(request.getOpisanie()).trim();
		d.lastDate = today;
		d.openedBy = null;
		for (String name : added) {
			d.signers.add(new Signer(name, request.getPredid(), u.getInt("id")));
		}
		return "success";
	}

	/** Next free number: the count of saved documents of that name at that enterprise, plus one. */
	private GetNumDocument number(GetNumDocument doc) {
		GetNumDocument.GetNum request = doc.getGetNum();
		long count = docs.values().stream().filter(d -> d.pred == request.getPredid() && d.name.equals(request.getDoctype())).count();
		request.setNumber(String.valueOf(count + 1));
		return doc;
	}

	private DropDocDocument drop(DropDocDocument doc) {
		DropDocDocument.DropDoc request = doc.getDropDoc();
		JSONObject u = user(request.getSecurity().getCertid());
		Doc d = docs.get(request.getId());
		if (d == null) {
			request.setResp("false");
		} else if (d.openedBy != null && d.openedBy != u) {
			request.setResp("busy," + d.openedBy.getString("name"));
		} else if (d.dropped) {
			request.setResp("already");
		} else if (!valid(request.getSecurity().getSign())) {
			request.setResp("invalid");
		} else if (!side(d, predOf(u, request.getWrkid()))) {
			request.setResp("forbidden");
		} else {
			request.setResp("true");
			dropped(d, u, request.getReason());
		}
		return doc;
	}

	private static void dropped(Doc d, JSONObject u, String reason) {
		d.dropped = true;
		d.reason = String.valueOf(reason).trim();
		d.droppedBy = u.getString("name");
		d.dropDate = LocalDate.now().toString();
		d.lastDate = d.dropDate;
		d.openedBy = null;
	}

	// ---- invoices' notices, packages, history

	/** A receipt (sfsign) acknowledges the invoice; a clarification (sfuved) declines it with its text. */
	private SFNoticeResponseDocument sfNotice(SFNoticeRequestDocument.SFNoticeRequest request, boolean receipt) {
		JSONObject u = user(request.getSecurity().getCertid());
		Doc d = docs.get((int) request.getId());
		boolean ok = d != null && SF.equals(d.name);
		if (ok) {
			d.notices.add(new Notice(u.getString("name"), receipt ? 1 : 2, request.getText()));
			if (receipt) {
				d.sfSign = 1;
			} else {
				dropped(d, u, request.getText());
			}
		}
		SFNoticeResponseDocument doc = SFNoticeResponseDocument.Factory.newInstance();
		doc.addNewSFNoticeResponse().setSuccess(ok);
		return doc;
	}

	private SFsignsResponseDocument sfNotices(long id) {
		SFsignsResponseDocument doc = SFsignsResponseDocument.Factory.newInstance();
		SFsignsResponseDocument.SFsignsResponse response = doc.addNewSFsignsResponse();
		response.setId(id);
		Doc d = docs.get((int) id);
		for (int i = 0; d != null && i < d.notices.size(); i++) {
			SFsignsResponseDocument.SFsignsResponse.Notice row = response.addNewNotice();
			row.setNo(i + 1);
			row.setName(d.notices.get(i).name());
			row.setStatus(d.notices.get(i).status());
			row.setStatusname(d.notices.get(i).status() == 1 ? "Извещение о получении" : "Уведомление об уточнении");
		}
		return doc;
	}

	private SFViewNoticeResponseDocument sfViewNotice(SFViewNoticeRequestDocument.SFViewNoticeRequest request) {
		Doc d = docs.get((int) request.getId());
		int no = request.getCount();
		SFViewNoticeResponseDocument doc = SFViewNoticeResponseDocument.Factory.newInstance();
		doc.addNewSFViewNoticeResponse().setNotice(d != null && no >= 1 && no <= d.notices.size() ? d.notices.get(no - 1).text() : "");
		return doc;
	}

	/** The documents whose idpak is the id; no data element when there are none. */
	private PackDocResponseDocument packDocs(long id) {
		PackDocResponseDocument doc = PackDocResponseDocument.Factory.newInstance();
		PackDocResponseDocument.PackDocResponse response = doc.addNewPackDocResponse();
		for (Doc d : docs.values()) {
			if (idpak(d) == id) {
				PackDocResponseDocument.PackDocResponse.Data.Packdoc row = (response.isSetData() ? response.getData() : response.addNewData()).addNewPackdoc();
				row.setId(d.id);
				row.setName(d.name);
				row.setContent(d.number);
				row.setNumvag(xdata(d, "vagnum"));
				row.setRemdate(xdata(d, "reqdate"));
				row.setStatus(status(d));
				row.setCount(d.signers.size());
				row.setSigned(complete(d) ? 1 : 0);
				row.setVisible(d.dropped ? 0 : 1);
			}
		}
		return doc;
	}

	/** Adds the requester as signer to each document of package docid that he has not signed. */
	private FakeSignPackResponseDocument fakeSignPack(FakeSignPackRequestDocument.FakeSignPackRequest request) {
		JSONObject u = user(request.getSecurity().getCertid());
		boolean any = false;
		for (Doc d : docs.values()) {
			if (idpak(d) == request.getDocid()) {
				any = true;
				if (d.signers.stream().noneMatch(s -> s.pers() == u.getInt("id"))) {
					d.signers.add(new Signer(u.getString("name"), request.getPredid(), u.getInt("id")));
					d.lastDate = LocalDate.now().toString();
				}
			}
		}
		FakeSignPackResponseDocument doc = FakeSignPackResponseDocument.Factory.newInstance();
		doc.addNewFakeSignPackResponse().setSuccess(any);
		return doc;
	}

	/** Documents of the car number (and creation date, when given), and the document docid itself. */
	private HistoryResponseDocument history(HistoryRequestDocument.HistoryRequest request) {
		HistoryResponseDocument doc = HistoryResponseDocument.Factory.newInstance();
		HistoryResponseDocument.HistoryResponse.Data data = doc.addNewHistoryResponse().addNewData();
		String vagnum = String.valueOf(request.getVagnum()).trim();
		for (Doc d : docs.values()) {
			if (d.id == request.getDocid() || !blank(vagnum) && vagnum.equals(xdata(d, "vagnum"))
					&& (blank(request.getDate()) || request.getDate().equals(d.created))) {
				HistoryResponseDocument.HistoryResponse.Data.History row = data.addNewHistory();
				row.setId(d.id);
				row.setName(d.name);
				row.setCrtime(d.created);
				row.setDroptime(d.dropDate);
				row.setDroptxt(d.reason);
				row.setIdPak(idpak(d));
			}
		}
		return doc;
	}

	// ---- images and enclosed documents, kept per document id

	private static List<String> split(String ids) {
		List<String> list = new ArrayList<String>();
		for (String s : String.valueOf(ids).split(",")) {
			if (!blank(s.trim())) list.add(s.trim());
		}
		return list;
	}

	/**
	 * request "save..." stores each imageBl under its imageId (a new id for 0), "del..." removes the
	 * imageIds, anything else only reads; idsForDel (comma separated) removes too. The reply carries
	 * all of the document's images.
	 */
	private ImageDocDocument image(ImageDocDocument doc) {
		ImageDocDocument.ImageDoc request = doc.getImageDoc();
		Map<Integer, String> stored = images.computeIfAbsent(request.getDocId(), k -> new TreeMap<Integer, String>());
		String what = String.valueOf(request.getRequest()).toLowerCase();
		int[] ids = request.getImageIdArray();
		String[] blobs = request.getImageBlArray();
		for (String id : split(request.getIdsForDel())) {
			stored.remove(Integer.valueOf(id));
		}
		for (int i = 0; what.startsWith("save") && i < blobs.length; i++) {
			stored.put(i < ids.length && ids[i] > 0 ? ids[i] : stored.keySet().stream().reduce(0, Math::max) + 1, blobs[i]);
		}
		for (int i = 0; what.startsWith("del") && i < ids.length; i++) {
			stored.remove(ids[i]);
		}
		if (request.isSetIdsForDel()) request.unsetIdsForDel();
		request.setImageIdArray(stored.keySet().stream().mapToInt(Integer::intValue).toArray());
		request.setImageBlArray(stored.values().toArray(new String[0]));
		return doc;
	}

	/**
	 * Enclosed documents by documentName: "save..." stores name, blob, file name and data group,
	 * "del..." removes the names, idsForDel (comma separated names) removes too; the reply lists all.
	 */
	private EnclosedDocDocument enclosed(EnclosedDocDocument doc) {
		EnclosedDocDocument.EnclosedDoc request = doc.getEnclosedDoc();
		Map<String, String[]> stored = enclosures.computeIfAbsent(request.getDocId(), k -> new LinkedHashMap<String, String[]>());
		String what = String.valueOf(request.getRequest()).toLowerCase();
		String[] names = request.getDocumentNameArray();
		String[][] columns = {request.getDocumentBlArray(), request.getDocumentFnameArray(), request.getDocumentDataGroupArray()};
		for (String name : split(request.getIdsForDel())) {
			stored.remove(name);
		}
		for (int i = 0; i < names.length; i++) {
			if (what.startsWith("save")) {
				String[] entry = new String[3];
				for (int c = 0; c < 3; c++) {
					entry[c] = i < columns[c].length ? columns[c][i] : "";
				}
				stored.put(names[i], entry);
			} else if (what.startsWith("del")) {
				stored.remove(names[i]);
			}
		}
		if (request.isSetIdsForDel()) request.unsetIdsForDel();
		request.setDocumentNameArray(stored.keySet().toArray(new String[0]));
		request.setDocumentBlArray(stored.values().stream().map(e -> e[0]).toArray(String[]::new));
		request.setDocumentFnameArray(stored.values().stream().map(e -> e[1]).toArray(String[]::new));
		request.setDocumentDataGroupArray(stored.values().stream().map(e -> e[2]).toArray(String[]::new));
		return doc;
	}
}
