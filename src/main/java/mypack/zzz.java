/*
 * Bridges a web page and document-exchange web services: the page calls its public methods, each
 * of which checks the login state, hands the work to a ServiceProvider or SpringMain.ws, and
 * returns a JSONObject or string. init must run first, because it reads parameters, collects
 * requested document ids from the page query, and wires up the shared services and task executor.
 * login then captures the certificate signature and user name, and getinitvalues, getWorkPosition
 * or setWorkPosition fill the shared UserBean that later calls read. Opening or creating a
 * document leaves its form text in xmldata and its id in docid, which the page reads back and
 * which the save methods send to SaverSAX.
 */
package mypack;

import aisa.security.SecurityInterceptor;

import etd.applet.AppletHelper;
import etd.applet.ParamsManager;
import etd.applet.ServiceProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.JApplet;
import javax.xml.transform.TransformerException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.XmlException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

import ru.aisa.edt.DocumentResponseDocument;
import ru.aisa.edt.DropDocDocument;
import ru.aisa.edt.UserResponseDocument;

import webservice.SaverSAX;
import webservice.SpringMain;

public class zzz extends JApplet {
	/**
	 * Millisecond timestamp set by generateSessionId and passed to the saver as the session of
	 * each save.
	 */
	private long sessionId;
	/**
	 * Static, so it is shared by every instance; init replaces it with the "version" parameter,
	 * and Updated reports it when updated is false.
	 */
	private static String version = "1.0.0";

	private boolean autosgn;

	public boolean isAutosgn() {
		return autosgn;
	}

	public void setAutosgn(boolean autosgn) {
		this.autosgn = autosgn;
	}

	private final static long serialVersionUID = 1L;
	private ServiceProvider serviceProvider;
	private SecurityInterceptor si;
	private boolean logged;
	private boolean updated;
	/**
	 * Form text of the current document; starts empty and is replaced by _openDocument, by the
	 * create methods and by a successful save.
	 */
	private String xmldata = "";
	/**
	 * Type name of the document being opened or created, passed to the saver together with docid.
	 */
	private String docToCreate;
	private String signature;
	/**
	 * Current document id: the "id" parameter after init, "-1" for a freshly filled template, the
	 * opened id, or the id parsed from a save result.
	 */
	private String docid;
	/**
	 * Signature bytes stored by login and sent with the user name and certificate id whenever user
	 * information or news is fetched.
	 */
	private byte[] signatutrebytes;
	private int cookieexists;
	/**
	 * News flag and text, refreshed from user information on every getNeededDocs call; DeleteNews
	 * sends the flag back to the service.
	 */
	int IsNews = 0;
	String News = "";

	private UserBean ub;
	private UserResponseDocument.UserResponse userData;
	private SecurityManager secman;
	private String updateurl;
	/**
	 * Ids from every "id" parameter of the page query, collected by init and handed to the
	 * ServiceProvider.
	 */
	private ArrayList<Long> idsexact;
	private ThreadPoolTaskExecutor taskExecutor;

	/**
	 * Selects how saveDoc reports errors: true runs script through callJS, false opens a
	 * javascript: URL through the applet context.
	 */
	private boolean newapp = true;
	/**
	 * Set from the opened document or from the fetched template, and read by the page through
	 * getIsHV.
	 */
	int isHV;
	private int isOpenAISAViewer = 0;
	/**
	 * Fills a fetched template with user and counterpart data for the three create methods.
	 */
	private CreateSAX sax = new CreateSAX();

	private static Log logger = LogFactory.getLog(zzz.class);

	public int getIsOpenAISAViewer() {
		return isOpenAISAViewer;
	}

	public int getIsHV() {
		return isHV;
	}

	public int getCookieexists() {
		return cookieexists;
	}

	public void setCookieexists(int cookieexists) {
		this.cookieexists = cookieexists;
	}

	private void setXmldata(String xmldata) {
		this.xmldata = xmldata;
	}

	public String getXmldata() {
		logger.debug("Call getXmldata");
		return xmldata;

	}

	public String getDocToCreate() {
		return docToCreate;
	}

	public void setDocToCreate(String docToCreate) {
		this.docToCreate = docToCreate;
	}

	public String GetNews() throws XmlException {
		return News;
	}

	public int HasNews() {
		System.out.println("IsNews: " + IsNews);
		return IsNews;
	}

	/**
	 * Holds the values stored through setParameter.
	 */
	private Properties initParams = new Properties();

	/**
	 * Overrides the applet's own parameter lookup, so any key never given to setParameter yields
	 * null; init reads version, updateurl and id through it, so those must be set before init
	 * runs.
	 */
	public String getParameter(final String key) {
		return initParams.getProperty(key);
	}

	public void setParameter(final String key, final String value) {
		initParams.setProperty(key, value);
	}

	public zzz() {
		logger.debug("call zzz()");
	}

	public zzz getApplet() {
		return this;
	}

	/**
	 * Declared native with no Java body, so its implementation comes from a native library;
	 * saveDoc passes it script text to run in the page.
	 */
	public native static String callJS(String script);

	public void init() {
		// Lets URL connections use the operating system's proxy settings; it is set before
		// SpringMain opens its service endpoints.
		System.setProperty("java.net.useSystemProxies", "true");
		logger.debug("call init()");
		version = getParameter("version");
		updateurl = getParameter("updateurl");

		idsexact = new ArrayList<Long>();
		docid = getParameter("id");

		// Query part of the hosting page's URL, or null when the page has none.
		String query = getApplet().getDocumentBase().getQuery();

		// collect the value of every "id" parameter of the page query string
		if (query != null && query.indexOf("id") > -1) {
			// Splitting on "id=" at the start or after "&" leaves one part per id, with index 0
			// holding whatever came before the first. For example, "id=5&id=7&x=1" gives "", "5"
			// and "7&x=1", so the loop starts at 1, cuts each part at the next "&", and adds 5 and
			// 7. A key such as "pid=3" is not split, and a non-numeric value throws
			// NumberFormatException out of init.
			String[] idParts = query.split("(?:^|&)id=");

			for (int i = 1; i < idParts.length; i++) {
				if (idParts[i].indexOf("&") > -1) {
					idsexact.add(new Long(idParts[i].substring(0, idParts[i].indexOf("&"))));
				} else {
					idsexact.add(new Long(idParts[i]));
				}
			}
		}

		// setUpdated is private and is called only here, so updated is true and the block below
		// runs on every init.
		setUpdated(true);
		setLogged(false);
		if (isUpdated()) {
			Properties properties = new Properties();
			ub = new UserBean();
			// Both service endpoints are the code base followed by "ws/services" and
			// "wsss/services".
			String uri = getApplet().getCodeBase().toString();
			// SpringMain must be initialised before its ws, taskExecutor and securityManager
			// fields are read below.
			SpringMain.init(uri + "ws/services", uri + "wsss/services");
			serviceProvider = new ServiceProvider(SpringMain.ws.getWst(),
					idsexact);
			taskExecutor = SpringMain.taskExecutor;

			secman = SpringMain.securityManager;

			// The try-with-resources closes the stream; a failed read is only printed and init
			// carries on.
			try (InputStream in = getClass().getResourceAsStream(
						"/applet.properties")) {
				properties.load(in);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Asks the service for news using the stored name, signature and certificate id plus the
	 * current IsNews flag, and keeps the reply as userData; login must already have filled ub and
	 * the signature.
	 */
	public void DeleteNews() throws JSONException {
		UserResponseDocument.UserResponse response = serviceProvider.getNews(ub.getName(),
				getSignatutrebytes(), ub.getCertid(), IsNews);
		userData = response;
	}

	/**
	 * Always returns "updated", and adds "version" and "url" only when updated is false.
	 */
	public JSONObject Updated() throws InterruptedException {
		JSONObject json = new JSONObject();
		try {
			System.out.println("Updated");
			json.put("updated", isUpdated());

			if (!isUpdated()) {
				json.put("version", version);
				json.put("url", updateurl);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * Returns {"value": logged}. When the security manager reports an error, a one-byte
	 * placeholder signature and a placeholder name are stored and the user stays logged out.
	 * Otherwise the signature, certificate user and serial become the session identity. Any
	 * exception also leaves the user logged out with value false.
	 */
	public JSONObject login(String password) throws Exception {

		JSONObject val = new JSONObject();

		try {
			System.out.println("login");
			if (secman.isError()) {
				setSignatutrebytes(new byte[1]);
				ub.setName("F I O");
				setLogged(false);
			} else {

				setSignatutrebytes(secman.getSignature());
				ub.setName(secman.getCertUser());
				ub.setCertid(secman.getCertSerial());
				System.out.println("certserial: " + secman.getCertSerial());
				System.out.println("signcms: " + secman.getNewSignatureCMS(new byte[0]));

				setLogged(true);
			}
			val.put("value", isLogged());
		} catch (Exception e) {
			setLogged(false);
			val.put("value", isLogged());
		}
		return val;
	}

	/**
	 * Only after login does it share the security manager and user with the service provider and
	 * load the type map that select reads. When logged out it adds an error text; both paths add
	 * "logged".
	 */
	public JSONObject getinitvalues() throws XmlException,
			MalformedURLException {
		JSONObject json = new JSONObject();
		try {
			if (isLogged()) {
				serviceProvider.setSecurityManager(secman);
				serviceProvider.setUser(ub);
				SpringMain.ws.getTypes(secman);
			} else {
				json.put("error", "Пользователь не авторизован");
			}
			json.put("logged", isLogged());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * Looks up the item's numeric form type in the map loaded by getinitvalues and returns
	 * {"type": n}. The item must be a key of that map, since a missing key makes get return null
	 * and the toString call throw. When logged out it returns an empty object.
	 */
	public JSONObject select(String item) throws JSONException {
		JSONObject obj = new JSONObject();
		if (isLogged()) {
			Integer t = Integer.valueOf(SpringMain.ws.getMaptypes().get(item).toString());
			obj.put("type", t);
			logger.debug("Form type : " + obj.toString());
			return obj;
		} else {
			return obj;
		}
	}

	/**
	 * Rejects a document through the web service and turns the reply into an "error" entry for
	 * "false", anything containing "busy", "already", anything containing "invalid", or
	 * "forbidden". Any other reply leaves the object empty, which the page can read as success.
	 */
	public JSONObject dropdoc(String text, int tab, int row)
			throws XmlException {
		JSONObject ret = new JSONObject();
		try {
			if (isLogged()) {
				DropDocDocument dd;
				if (tab == 0) {
					dd = SpringMain.ws.dropDoc(row, text, secman, ub.getWrkid());
				} else {
					dd = SpringMain.ws.dropDoc(row, text, secman, ub.getWrkid());
				}
				if (dd.getDropDoc().getResp().equals("false")) {
					ret.append("error", "Документ не отклонен.");
				} else if (dd.getDropDoc().getResp().indexOf("busy") > -1) {
					// A "busy" reply carries the editing user after a comma, so "busy,<name>"
					// reports that name.
					ret.append("error", "Документ редактируется пользователем "
							+ dd.getDropDoc().getResp().split(",")[1]);
				} else if (dd.getDropDoc().getResp().equals("already")) {
					ret.append("error", "Документ уже отклонен.");
				} else if (dd.getDropDoc().getResp().indexOf("invalid") > -1) {
					ret.append("error", "Невалидная подпись.");
				} else if (dd.getDropDoc().getResp().equals("forbidden")) {
					ret.append("error", "Нет права на удаление");
				}
			} else {
				ret.append("error", "Пользователь не авторизован");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;

	}

	/**
	 * Saves through SaverSAX with the security manager, user, docid, type name, unlock flag and
	 * session id, then reads the comma-separated result. A numeric second field counts as success
	 * and reloads xmldata; "0" and any other result are shown in the page as errors. The local
	 * form file is deleted at the end.
	 */
	public void saveDoc(String unlock) throws Exception {
		// Local form file that is read back into xmldata after a successful save and deleted
		// afterwards.
		final String PATH = "C:\\aisa\\form_temp.xfdl";
		logger.debug("Save doc ...");
		SaverSAX s = new SaverSAX();
		logger.debug("DocID " + getDocid());
		logger.debug("Doc name " + getDocToCreate());
		String saveresult = s.save(secman, ub, getDocid(), getDocToCreate(),
				unlock, getSessionId());
		logger.debug("Result " + saveresult);
		// -2 means no id was parsed. "ok,123" gives 123 and takes the success branch; "0" has no
		// second field, so the index error is swallowed, tmp stays -2, and the "0" branch runs. A
		// parsed value of -2 or below also falls through to the error branches.
		long tmp = -2;
		try {
			tmp = Long.parseLong(saveresult.split(",")[1]);
		} catch (Exception e) {

		}
		if (tmp > -2) {
			setDocid(String.valueOf(tmp));
			setXmldata(readFileAsString(new File(PATH)));
		} else if (saveresult.equals("0")) {
			if (newapp) {
				callJS("Ext.MessageBox.alert('Ошибка','Документ не сохранен.');");
			} else {
				// Every value spliced into script text passes through escapeJs, so quotes and
				// backslashes cannot close the string literal.
				this.getAppletContext().showDocument(
						new URL("javascript:SayIt( 'Документ не сохранен.','"
								+ escapeJs(unlock) + "')"));
			}
		} else {
			// Other results show only their text before the first comma, so "Access denied,x"
			// shows "Access denied".
			if (newapp) {
				callJS("Ext.MessageBox.alert('Ошибка','" + escapeJs(saveresult.split(",")[0]) + "');");
			} else {
				this.getAppletContext().showDocument(
						new URL("javascript:SayIt('" + escapeJs(saveresult.split(",")[0]) + "','"
								+ escapeJs(unlock) + "')"));
			}
		}
		new File(PATH).delete();
	}

	/**
	 * Uses the same save and parsing as saveDoc, but reads the sessionId field directly and
	 * reports only a "0" result in the page; every other result is returned to the caller. A
	 * result containing "ok" also sets docid from its second field and is replaced by a success
	 * message, so "ok,123" sets docid to 123 and returns that message.
	 */
	public String saveDocNoExit(String unlock) throws Exception {
		final String PATH = "C:\\aisa\\form_temp.xfdl";
		logger.debug("Save doc ...");
		SaverSAX s = new SaverSAX();
		logger.debug("DocID " + getDocid());
		logger.debug("Doc name " + getDocToCreate());
		String saveresult = s.save(secman, ub, getDocid(), getDocToCreate(),
				unlock, sessionId);
		logger.debug("Result " + saveresult);
		long tmp = -2;
		try {
			tmp = Long.parseLong(saveresult.split(",")[1]);
		} catch (Exception e) {

		}
		if (tmp > -2) {
			setDocid(String.valueOf(tmp));
			setXmldata(readFileAsString(new File(PATH)));
		} else if (saveresult.equals("0")) {
			this.getAppletContext().showDocument(
					new URL("javascript:SayIt( 'Документ не сохранен.','"
							+ escapeJs(unlock) + "')"));
		}
		new  File(PATH).delete();
		// contains matches "ok" anywhere in the result, not only at the start.
		if (saveresult.contains("ok")) {
			setDocid(saveresult.split(",")[1]);
			saveresult = "Документ сохранен успешно";
		}
		return saveresult;
	}

	private static String escapeJs(String value) {
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (Character.isLetterOrDigit(c) || c == ' '
					|| ".,:;-_!?()".indexOf(c) >= 0) {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}

	/**
	 * Reads the whole file in 1024-char chunks through FileReader, which uses the platform default
	 * charset, and closes the reader even on failure. It then deletes the file, so each saved form
	 * file can be read only once.
	 */
	private static String readFileAsString(File filePath) throws Exception {
		StringBuffer fileData = new StringBuffer(1000);
		BufferedReader reader = new BufferedReader(new FileReader(filePath));
		try {
			char[] buf = new char[1024];
			int numRead = 0;
			while ((numRead = reader.read(buf)) != -1) {
				String readData = String.valueOf(buf, 0, numRead);
				fileData.append(readData);
				buf = new char[1024];
			}
		} finally {
			reader.close();
		}
		filePath.delete();
		return fileData.toString();
	}

	public boolean isLogged() {
		return logged;
	}

	private void setLogged(boolean logged) {
		this.logged = logged;
	}

	public String getDocid() {
		logger.debug("getDocid " + docid);
		return docid;
	}

	private void setDocid(String docid) {
		this.docid = docid;
	}

	public String getSignature() {
		return signature;
	}

	private void setSignature(String signature) {
		this.signature = signature;
	}

	public byte[] getSignatutrebytes() {
		return signatutrebytes;
	}

	private void setSignatutrebytes(byte[] signatutrebytes) {
		this.signatutrebytes = signatutrebytes;
	}

	public String getUser() {
		return ub.getName();

	}

	public String getPredid() {
		return String.valueOf(ub.getPredid());
	}

	public String getWrkid() {
		return String.valueOf(ub.getWrkid());
	}

	public String getUserid() {
		return String.valueOf(ub.getId());
	}

	public String getCertSer() {
		return String.valueOf(ub.getCertid());
	}

	public boolean isUpdated() {
		return updated;
	}

	private void setUpdated(boolean updated) {
		this.updated = updated;
	}

	/**
	 * A dor id of 0 loads the full list from the service for the user's work id; any other id
	 * yields a one-entry "data" array holding the user's own dor id and name. Logged out or
	 * failing calls put an "error" entry.
	 */
	public JSONObject getDors() throws JSONException {
		JSONObject json = new JSONObject();
		try {
			if (isLogged()) {
				if (ub.getDorid() == 0) {
					json = serviceProvider.getDors(ub.getWrkid());
				} else {
					JSONArray array = new JSONArray();
					JSONObject jsonType = new JSONObject();
					jsonType.put("id", ub.getDorid());
					jsonType.put("name", ub.getDorName());
					array.put(jsonType);
					json.put("data", array);
				}
			} else {
				json.put("error", "Пользователь не авторизован");
			}
		} catch (Exception e) {
			e.printStackTrace();
			json.put("error", "Ошибка системы");
		}
		return json;
	}

	/**
	 * A dor id of 0 or more loads the list from the service for that dor; a negative id yields one
	 * placeholder entry with id -1 and name "-".
	 */
	public JSONObject getPredprs() throws JSONException {
		JSONObject json = new JSONObject();
		try {
			if (isLogged()) {
				if (ub.getDorid() >= 0) {
					json = serviceProvider.getPreds(ub.getDorid());
				} else {
					JSONArray array = new JSONArray();
					JSONObject jsonType = new JSONObject();
					jsonType.put("id", -1);
					jsonType.put("name", "-");
					array.put(jsonType);
					json.put("data", array);
				}
			} else {
				json.put("error", "Пользователь не авторизован");
			}
		} catch (Exception e) {
			e.printStackTrace();
			json.put("error", "Ошибка системы");
		}
		return json;
	}

	public JSONObject getViewTypes() throws JSONException {
		JSONObject json = new JSONObject();
		try {
			if (isLogged()) {
				json = serviceProvider.getViewTypes(ub.getWrkid());
			} else {
				json.put("error", "Пользователь не авторизован");
			}
		} catch (Exception e) {
			e.printStackTrace();
			json.put("error", "Ошибка системы");
		}
		return json;
	}

	/**
	 * add is passed to the service unchanged; logged out and failing calls give "error" as in the
	 * neighbouring methods.
	 */
	public JSONObject getCreateTypes(boolean add) throws JSONException {
		JSONObject json = new JSONObject();
		try {
			if (isLogged()) {
				json = serviceProvider.getCreateTypes(ub.getWrkid(), add);
			} else {
				json.put("error", "Пользователь не авторизован");
			}
		} catch (Exception e) {
			e.printStackTrace();
			json.put("error", "Ошибка системы");
		}
		return json;

	}

	public JSONObject getReportTypes() throws JSONException {
		JSONObject json = new JSONObject();
		try {
			if (isLogged()) {
				json = serviceProvider.getReportTypes(ub.getWrkid());
			} else {
				json.put("error", "Пользователь не авторизован");
			}
		} catch (Exception e) {
			e.printStackTrace(System.out);
			json.put("error", "Ошибка системы");
		}
		return json;

	}
	/**
	 * Returns the service reply, or an empty object when the service throws; this method has no
	 * login check.
	 */
	public JSONObject getSFnotice(long id) throws JSONException {
		JSONObject json = new JSONObject();
		try {
			json  =  serviceProvider.getSFnotice(id);
		} catch(Exception e) {
			e.printStackTrace();
		} 
		return json;
	}
	/**
	 * Returns the "xml" field of the reply; when the service throws, the object stays empty and
	 * getString throws JSONException to the caller.
	 */
	public String getSFviewnotice(long id, int count) throws JSONException {
		JSONObject json = new JSONObject();
		try {
			json  =  serviceProvider.getSFViewnotice(id,count);
		} catch(Exception e) {
			e.printStackTrace();
		} 
		return json.getString("xml");
	}
	/**
	 * Returns null when the service throws.
	 */
	public String getDocStatus(long id) {
		String mess = null;
		try {
			mess = serviceProvider.GetDocumentStatus(id);
			
		} catch(Exception e) {
			e.printStackTrace();
		} 
		return mess;
	}
	/**
	 * Shared by the six list methods, which differ only in DocumentType. obj is parsed before the
	 * try, so a malformed string throws JSONException to the caller. The user must be logged in
	 * with an enterprise id above 0; after setDor sets it to -1, the lists report not-authorised
	 * until setPred or setWorkPosition picks one. Each call also refreshes userData and the news
	 * flag and text.
	 */
	private JSONObject getNeededDocs(String obj, ServiceProvider.DocumentType type)
			throws JSONException {
		JSONObject json = new JSONObject();
		JSONObject o = new JSONObject(obj);
		try {
			if (isLogged()) {
				if (ub.getPredid() > 0) {
					UserResponseDocument.UserResponse response = serviceProvider.getUserInformation(
							ub.getName(), getSignatutrebytes(), ub.getCertid());
					userData = response;
					IsNews = response.getPerson().getIsNews();
					News = response.getPerson().getNews();
					
					// get throws JSONException for a missing key, which the catch below turns into
					// a system-error entry.
					ParamsManager pm = new ParamsManager(o);
					pm.setDateBefore(o.get("dateBefore").toString());
					pm.setDateAfter(o.get("dateAfter").toString());
					String dateEqual = o.get("dateEqual") != null ? o.get(
							"dateEqual").toString() : null;
					pm.setDateEqual(dateEqual);
					String shift = o.get("shift") != null ? o.get(
							"shift").toString() : null;
					pm.setShift(shift);
					json = serviceProvider.getDocuments(pm, type, ub.getPredid(),
							ub.getId(), secman, taskExecutor);
				} else {
					json.put("error", "Пользователь не авторизован");
				}
			} else {
				json.put("error", "Пользователь не авторизован");
			}
		} catch (Exception e) {
			e.printStackTrace();
			json.put("error", "Ошибка системы");
		}
		return json;
	}

	public JSONObject getDocuments(String o) throws JSONException {
		return getNeededDocs(o, ServiceProvider.DocumentType.INCOME);
	}

	public JSONObject getArchiveDocuments(String o) throws JSONException {
		return getNeededDocs(o, ServiceProvider.DocumentType.ARCHIVE);
	}

	public JSONObject getSendDocuments(String o) throws JSONException {
		return getNeededDocs(o, ServiceProvider.DocumentType.SEND);
	}

	public JSONObject getFinishedDocuments(String o) throws JSONException {
		return getNeededDocs(o, ServiceProvider.DocumentType.FINISHED);
	}
	
	public JSONObject getRoughDocuments(String o) throws JSONException {
		return getNeededDocs(o, ServiceProvider.DocumentType.ROUGH);
	}
	
	public JSONObject getMessageDocuments(String o) throws JSONException {
		return getNeededDocs(o, ServiceProvider.DocumentType.MESSAGE);
	}


	public JSONObject openDocument(long documentId, String name, int isSend,
			String tabname) throws XmlException,
			UnsupportedEncodingException, TransformerException {
		return _openDocument(documentId, name, false, isSend, tabname);
	}

	public JSONObject openDroppedDocument(long documentId, String name,
			int isSend, String tabname) throws XmlException,
			UnsupportedEncodingException, TransformerException {
		return _openDocument(documentId, name, true, isSend, tabname);
	}

	/**
	 * Fetches the document and picks the result by its status. A status containing "false" asks
	 * the page to refresh, and "busy" reports the editor named in the data. The declined statuses
	 * return the reason plus the first extra data item as the user. Any other status stores the
	 * id, rewritten template, isHV and form text, and returns an empty object. When logged out the
	 * key is "err", not "error".
	 */
	private JSONObject _openDocument(long documentId, String name,
			boolean forceDropped, int isSend, String tabname)
			throws XmlException, UnsupportedEncodingException,
			TransformerException {
		logger.debug("Oopen document");
		logger.debug("name " + name);
		JSONObject json = new JSONObject();
		try {
			if (!isLogged()) {
				json.put("err", "Пользователь не авторизован");
				return json;
			}
			String xfdl = null;
			logger.debug("Get document");
			DocumentResponseDocument.DocumentResponse doc = serviceProvider.getDocument(documentId,
					ub.getWrkid(), forceDropped);
			logger.debug("name " + name);
			xfdl = doc.getData();
			logger.debug("doc.getCnt()" + doc.getCnt());
			setDocToCreate(name);
			boolean lockSgn = false, editable = false;
			// lockSgn is true only when the unsigned flag is present and equals 0; editable is
			// true only when the edit flag is present and true.
			if (doc.isSetIsUnsignedSF() && doc.getIsUnsignedSF() == 0) {
				lockSgn = true;
			}
			if (doc.isSetIsEdit() && doc.getIsEdit()) {
				editable = true;
			}
			String status = doc.getStatus();
			if (status.indexOf("false") > -1) {

				try {
					// The refresh goes through a javascript: URL; "refresh": true is returned only
					// when that URL cannot be built.
					getAppletContext().showDocument(new URL("javascript:Refresh()"));
				} catch (MalformedURLException ex) {
					ex.printStackTrace();
					json.put("refresh", true);
				}
				return json;

			} else if (status.equalsIgnoreCase("busy")) {
				// For a busy document the data field holds the editor's name, not form text.
				json.put("error", "Документ редактируется пользователем "
						+ xfdl);
				return json;
			} else {
				// The "declinedprich" checks run before "declinednoprich". For the "Счет-фактура"
				// type the reason is worded as a clarification request; for other types it is
				// worded as a rejection.
				if (status.indexOf("declinedprich") > -1
						&& !name.equals("Счет-фактура")) {
					json.put("dropped", "Документ отклонен по причине: "
							+ xfdl);
					json.put("user", "Пользователь: " + doc.getExDataArray(0));
					return json;
				} else if (status.indexOf("declinedprich") > -1
						&& name.equals("Счет-фактура")) {
					json.put("dropped", "Запрос на уточнение: " + xfdl);
					json.put("user", "Пользователь: " + doc.getExDataArray(0));
					return json;
				} else if (status.indexOf("declinednoprich") > -1) {
					json.put("dropped", xfdl);
					json.put("user", "Пользователь: " + doc.getExDataArray(0));
					return json;
				} else {
					// docid must be set before the template rewrite, which reads it back through
					// getDocid.
					setDocid(String.valueOf(documentId));
					logger.debug("Check");
					xfdl = AppletHelper.checkError(xfdl);
					// The template receives the id, the ws/services endpoint under the code base,
					// the send flag, type name, signing lock, work name, edit flag, visibility, fr
					// and tab name.
					xfdl = TemplateHelper.changeTemplateCreated(xfdl,
							getDocid(),
							getApplet().getCodeBase().toString() + "ws/services",
							isSend, name, lockSgn, ub.getWorkName(), editable,doc.getVisible(),ub.getFr(), tabname);
					isHV = doc.getIsHV();

					setXmldata(xfdl);
					return json;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * Loads the template for typeId and the user's enterprise, sets docid to "-1", and fills the
	 * template through CreateSAX with counterpart and counter-person names plus arr. If filling
	 * fails, the raw template is kept as xmldata. When logged out it does nothing, and errors are
	 * printed rather than thrown.
	 */
	public void createDocumentMSG(Object arr, int typeId, String name,
			int counterPersId, String counterPersName, int counterTypeId,
			String counterName) throws XmlException {
		try {
			System.out.println("createDocumentMSG");
			if (isLogged()) {
				logger.debug("Create document..");
				logger.debug("Type id" + typeId);
				logger.debug("Type name" + name);
				logger.debug("Counter Type id" + counterPersId);
				logger.debug(" CounterType name" + counterPersName);
				setDocToCreate(name);
				try {
					String tmp = serviceProvider.getTemplate(typeId,
							ub.getPredid(), "");
					setDocid("-1");
					try {
						isHV = serviceProvider.getIsHV_template();
						setXmldata(sax.handle(tmp, ub, name, counterName,
								counterPersName, arr));
					} catch (Exception e) {
						setXmldata(tmp);
						e.printStackTrace();
					}
				} catch (UnsupportedEncodingException e) {

					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			if (e instanceof InvocationTargetException) {
				e.printStackTrace();
			}

			e.printStackTrace();
		}
	}

	/**
	 * Works like createDocumentMSG without counter-person data or arr.
	 */
	public void createDocument(int typeId, String name, int counterTypeId,
			String counterName) throws XmlException {
		try {
			System.out.println("createDocument");
			if (isLogged()) {
				logger.debug("Create document..");
				logger.debug("Type id" + typeId);
				logger.debug("Type name" + name);
				logger.debug("Counter Type id" + counterTypeId);
				logger.debug(" CounterType name" + counterName);
				setDocToCreate(name);

				// For this type the counterpart becomes the user's own enterprise, so counterName
				// is replaced by ub.getPredName() before filling.
				if (name.equals("ТОРГ-12")) {
					counterTypeId = ub.getPredid();
					counterName = ub.getPredName();
				}
				try {
					String tmp = serviceProvider.getTemplate(typeId,
							ub.getPredid(), "");
					setDocid("-1");
					try {
						isHV = serviceProvider.getIsHV_template();
						setXmldata(sax.handle(tmp, ub, name, counterName, null,
								null));
					} catch (Exception e) {
						setXmldata(tmp);
						e.printStackTrace();
					}
				} catch (UnsupportedEncodingException e) {

					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			if (e instanceof InvocationTargetException) {
				e.printStackTrace();
			}

			e.printStackTrace();
		}
	}

	/**
	 * Selects the template by repname with type 0; isHV is not refreshed on this path.
	 */
	public void createReport(String repname) throws XmlException {
		try {
			System.out.println("createReport");
			if (isLogged()) {
				int namePos;
				logger.debug("Create report..");
				logger.debug("Type name" + repname);

				namePos = 0;
				try {
					String tmp = serviceProvider.getTemplate(namePos,
							ub.getPredid(), repname);
					setDocid("-1");
					try {
						setXmldata(sax.handle(tmp, ub, repname, null, null,
								null));
					} catch (Exception e) {
						setXmldata(tmp);
						e.printStackTrace();
					}
				} catch (UnsupportedEncodingException e) {

					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			if (e instanceof InvocationTargetException) {
				e.printStackTrace();
			}

			e.printStackTrace();
		}
	}

	/**
	 * Fetches user information with the login signature and caches it as userData for
	 * setWorkPosition. A "false" logon status logs the user out. With several work positions it
	 * returns their labels under "values"; with none it returns an error; with exactly one it
	 * copies that position into the UserBean and returns its details.
	 */
	public JSONObject getWorkPosition() throws XmlException, JSONException {
		logger.debug("Start getWorkPositionLogged method");
		JSONObject json = new JSONObject();
		try {
			if (isLogged()) {
				System.out.println("islogged");
				UserResponseDocument.UserResponse response = serviceProvider.getUserInformation(
						ub.getName(), getSignatutrebytes(), ub.getCertid());
				userData = response;

				if (response.getSecurity().getLogonstatus()
						.equalsIgnoreCase("false")) {
					setLogged(false);
					json.put("error", "Пользователь не авторизован");
				} else {
					UserResponseDocument.UserResponse.Person prs = response.getPerson();
					ub.setName(prs.getName());
					ub.setDepname(prs.getDepartmentName());
					ub.setId(prs.getId());
					ub.setCertid(response.getSecurity().getCertid());
					ub.setAutosign(prs.getAutosgn());
					UserResponseDocument.UserResponse.Person.WorkInfo[] array = prs.getWorkInfoArray();
					if (array.length > 1) {
						for (UserResponseDocument.UserResponse.Person.WorkInfo wInfo : array) {
							// The label is "<pred name>, <work name>", falling back to the dor
							// name, or just the work name when both are empty; setWorkPosition
							// builds labels the same way to match the page's choice.
							String firstPart = "";
							if (wInfo.getPredName() != null
									&& wInfo.getPredName().length() > 0) {
								firstPart = wInfo.getPredName() + ", ";
							} else if (wInfo.getDorName() != null
									&& wInfo.getDorName().length() > 0) {
								firstPart = wInfo.getDorName() + ", ";
							}
							json.append("values", firstPart
									+ wInfo.getWorkName());
						}
					} else if (array.length == 0) {
						json.put("error",
								"Пользователь не зарегистрирован ни на одном "
										+ "предприятии.");
					} else {
						ub.setPredid(array[0].getPredId());
						ub.setWrkid(array[0].getWorkId());
						ub.setPredRZD(array[0].getPredRZD());
						ub.setPredName(array[0].getPredName());
						ub.setDorid(array[0].getDorId());
						ub.setDorName(array[0].getDorName());
						ub.setPredKod(array[0].getPredCode());
						ub.setWorkName(array[0].getWorkName());
						ub.setFr(array[0].getFuncRole());
						json.put("name", ub.getName());
						json.put("rolename", array[0].getWorkName());
						json.put("predname", ub.getPredName());
						json.put("dorname", ub.getDorName());
						json.put("fr", array[0].getFuncRole());
						json.put("predid", ub.getPredid());
					}
				}
			} else {
				logger.debug("Not logged");
				json.put("error", "Пользователь не авторизован");
			}
		} catch (Exception e) {
			// Any failure, including one from the service, is logged in full and reported as
			// not-authorised.
			StringWriter outError = new StringWriter();
			PrintWriter errorWriter = new PrintWriter(outError);
			e.printStackTrace(errorWriter);
			logger.error(outError.toString());
			json.put("error", "Пользователь не авторизован");
		}
		return json;
	}
	/**
	 * org.json append wraps the value in a new array under "array", so a returned JSONArray
	 * arrives nested, for example {"array":[[...]]}; the error paths nest their one-message array
	 * the same way.
	 */
	public JSONObject getPeriodTypes() throws XmlException, JSONException {
		
		JSONObject json = new JSONObject();

		try {
			if (isLogged()) {
				json.append("array", serviceProvider.getPeriodTypes());
			} else {

				JSONArray out = new JSONArray();
				out.put("Пользователь не авторизован");

				json.append("array", out);
			}
		} catch (Exception e) {
			e.printStackTrace(System.out);
			JSONArray out = new JSONArray();
			out.put("Ошибка системы");
			json.append("array", out);
		}
		return json;
	}

	public JSONObject getCounterPersTypes(int predId) throws XmlException,
			JSONException {
		JSONObject json = new JSONObject();

		try {
			if (isLogged()) {

				json.append("array", serviceProvider.getCounterpers(predId));

			} else {

				JSONArray out = new JSONArray();
				out.put("Пользователь не авторизован");

				json.append("array", out);
			}
		} catch (Exception e) {
			e.printStackTrace(System.out);
			JSONArray out = new JSONArray();
			out.put("Ошибка системы");
			json.append("array", out);
		}
		return json;
	}

	public JSONObject getCounterPartTypes() throws XmlException, JSONException {
		JSONObject json = new JSONObject();

		try {
			if (isLogged()) {

				json.append("array",
						serviceProvider.getCounterparts(ub.getPredid()));

			} else {

				JSONArray out = new JSONArray();
				out.put("Пользователь не авторизован");
				json.append("array", out);
			}
		} catch (Exception e) {
			e.printStackTrace(System.out);
			JSONArray out = new JSONArray();
			out.put("Ошибка системы");
			json.append("array", out);
		}
		return json;
	}

	/**
	 * Unlike the neighbouring methods, this one has no login check.
	 */
	public JSONObject getFlowtypes() throws XmlException, JSONException {
		JSONObject json = new JSONObject();
		try {
			json.append("array", serviceProvider.getFlowtypes());

		} catch (Exception e) {
			e.printStackTrace(System.out);
			JSONArray out = new JSONArray();
			out.put("Ошибка системы");
			json.append("array", out);
		}
		return json;
	}

	/**
	 * Compares s, ignoring case, against labels built from userData, so getWorkPosition must have
	 * run first. On a match it copies the position into the UserBean, marks one specific work name
	 * as a system worker, and returns the details including the auto-sign flag.
	 */
	public JSONObject setWorkPosition(String s) throws XmlException {
		JSONObject json = new JSONObject();
		try {
			if (isLogged()) {
				UserResponseDocument.UserResponse.Person.WorkInfo[] array = userData.getPerson().getWorkInfoArray();
				for (UserResponseDocument.UserResponse.Person.WorkInfo wi : array) {
					String firstPart = "";
					if (wi.getPredName() != null && wi.getPredName().length() > 0) {
						firstPart = wi.getPredName() + ", ";
					} else if (wi.getDorName() != null && wi.getDorName().length() > 0) {
						firstPart = wi.getDorName() + ", ";
					}

					if (s.equalsIgnoreCase(firstPart + wi.getWorkName())) {
						ub.setPredid(wi.getPredId());
						ub.setWrkid(wi.getWorkId());
						ub.setPredRZD(wi.getPredRZD());
						ub.setPredName(wi.getPredName());
						ub.setDorid(wi.getDorId());
						ub.setDorName(wi.getDorName());
						ub.setPredKod(wi.getPredCode());
						ub.setWorkName(wi.getWorkName());
						ub.setFr(wi.getFuncRole());
						if (ub.getWorkName().equals(
								"Собственник подвижного состава")) {
							ub.setSystemWorker(true);
						}

						json.put("name", ub.getName());
						json.put("rolename", wi.getWorkName());
						json.put("dorname", ub.getDorName());
						json.put("predname", ub.getPredName());
						json.put("fr", ub.getFr());
						json.put("predid", ub.getPredid());
						json.put("autosgn", ub.isAutosign());
						return json;
					}
				}
				// Reached only when no label matched; the returned object is then empty.
				serviceProvider.setSecurityManager(secman);
				serviceProvider.setUser(ub);
			} else {
				json.put("error", "Пользователь не авторизован");
			}
		} catch (JSONException e) {
			StringWriter outError = new StringWriter();
			PrintWriter errorWriter = new PrintWriter(outError);
			e.printStackTrace(errorWriter);
			logger.error(outError.toString());

		}
		return json;
	}

	/**
	 * Picks a dor and resets the enterprise to -1 and "", so document lists refuse until setPred
	 * picks an enterprise.
	 */
	public JSONObject setDor(int dorId, String dorName) {
		JSONObject json = new JSONObject();
		try {
			if (isLogged()) {
				ub.setDorid(dorId);
				ub.setDorName(dorName);
				ub.setPredid(-1);
				ub.setPredName("");
				serviceProvider.setUser(ub);
			} else {
				json.put("error", "Пользователь не авторизован");
			}
		} catch (JSONException e) {
			StringWriter outError = new StringWriter();
			PrintWriter errorWriter = new PrintWriter(outError);
			e.printStackTrace(errorWriter);
			logger.error(outError.toString());

		}
		return json;
	}

	/**
	 * Besides storing the enterprise, this also marks the user as a system worker.
	 */
	public JSONObject setPred(int predId, String predName) {
		JSONObject json = new JSONObject();
		try {
			if (isLogged()) {
				ub.setPredid(predId);
				ub.setPredName(predName);
				ub.setSystemWorker(true);
				serviceProvider.setUser(ub);
			} else {
				json.put("error", "Пользователь не авторизован");
			}
		} catch (JSONException e) {
			StringWriter outError = new StringWriter();
			PrintWriter errorWriter = new PrintWriter(outError);
			e.printStackTrace(errorWriter);
			logger.error(outError.toString());

		}
		return json;
	}

	public JSONObject getpackDocs(long id) throws JSONException {
		JSONObject json = new JSONObject();
		try {
			json = serviceProvider.getPackDocs(id);
		} catch (Exception e) {
			e.printStackTrace();
			json.put("error", "Ошибка системы");
		}
		return json;
	}

	/**
	 * ub is created by init; like its neighbours, this method has no login check.
	 */
	public JSONObject getDI() throws JSONException {
		JSONObject json = new JSONObject();
		int predid = ub.getPredid();
		try {
			json = serviceProvider.getDI(predid);
		} catch (Exception e) {
			e.printStackTrace();
			json.put("error", "Ошибка системы");
		}
		return json;
	}

	public JSONObject getLoadRem(String di) throws JSONException {
		JSONObject json = new JSONObject();
		int predid = ub.getPredid();
		try {
			json = serviceProvider.getLoadRem(predid, di);
		} catch (Exception e) {
			e.printStackTrace();
			json.put("error", "Ошибка системы");
		}
		return json;
	}

	public JSONObject getHistory(String vagnum, String date, long docid)
			throws JSONException {
		JSONObject json = new JSONObject();

		try {
			json = serviceProvider.getHistory(vagnum, date, docid);
		} catch (Exception e) {
			e.printStackTrace();
			json.put("error", "Ошибка системы");
		}
		return json;
	}

	public JSONObject getPersTypes() throws JSONException {
		JSONObject json = new JSONObject();
		int predid = ub.getPredid();
		int wrkid = ub.getWrkid();
		try {
			json = serviceProvider.getPersTypes(predid, wrkid);
		} catch (Exception e) {
			e.printStackTrace();
			json.put("error", "Ошибка системы");
		}
		return json;
	}

	/**
	 * Returns false when the service throws.
	 */
	public boolean fakesignpack(long docid) {
		int predid = ub.getPredid();
		int wrkid = ub.getWrkid();
		int userid = ub.getId();
		String certid = ub.getCertid();
		boolean response;
		try {
			response = serviceProvider.fakesignpack(predid, wrkid, docid,
					userid, certid);
		} catch (Exception e) {
			response = false;
		}
		return response;
	}

/**
 * Passes the document id, user id, text, security manager and shared executor to the service;
 * exceptions propagate to the caller.
 */
public void dropSF(String text, long docid) {
	System.out.println("dropSF");

	int persid = ub.getId();
	serviceProvider.dropSF(docid,persid,text,secman,taskExecutor);
}

	/**
	 * Shuts down the shared executor from init before the applet is destroyed, so init must have
	 * run.
	 */
	public void destroy() {
		taskExecutor.destroy();
		logger.debug("call destroy()");
		super.destroy();
	}

	public void start() {
		logger.debug("call start()");
		super.start();
	}

	public void stop() {
		logger.debug("call stop()");
		super.stop();
	}

	/**
	 * Uses the current time in milliseconds as the session id and returns it in decimal; two calls
	 * within the same millisecond give the same id.
	 */
	public String generateSessionId() {
		this.setSessionId(System.currentTimeMillis());
		return Long.toString(this.getSessionId(), 10);
	}

	public long getSessionId() {
		return sessionId;
	}

	public void setSessionId(long sessionId) {
		this.sessionId = sessionId;
	}
}
