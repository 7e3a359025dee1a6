/*
 * Calls the operations of a SOAP document service and reshapes each reply into a JSON object, a
 * JSON array, a string or a typed response bean for the client UI. Every service method follows
 * one path: build an XMLBeans request document, attach a Signature block, send it through the
 * shared static WebServiceTemplate under its own SOAP action, parse the reply's string form with
 * the matching response factory, and copy the fields out. The signer fields come from the security
 * manager, except in the two user-information calls, which take the credentials from the caller.
 * The user, security manager and selected-id list must be in place before the methods that read
 * them are called. Some methods catch every exception and return a failure JSON, while others let
 * exceptions reach the caller. getDocuments and dropSF also hand work to background tasks on a
 * ThreadPoolTaskExecutor.
 */
package etd.applet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import mypack.AisaTaskSF;
import mypack.AisaTaskSFUved;
import mypack.UserBean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.XmlException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.ws.client.core.WebServiceTemplate;
import org.springframework.ws.soap.client.core.SoapActionCallback;

import ru.aisa.edt.CounterPersDocument;
import ru.aisa.edt.CounterPersResponseDocument;
import ru.aisa.edt.CounterpartsDocument;
import ru.aisa.edt.CounterpartsResponseDocument;
import ru.aisa.edt.DiData;
import ru.aisa.edt.DocStatusRequestDocument;
import ru.aisa.edt.DocStatusResponseDocument;
import ru.aisa.edt.DocumentRequestDocument;
import ru.aisa.edt.DocumentResponseDocument;
import ru.aisa.edt.DocumentSourceRequestDocument;
import ru.aisa.edt.DocumentSourceResponseDocument;
import ru.aisa.edt.DocumentsTableRequestDocument;
import ru.aisa.edt.DocumentsTableResponseDocument;
import ru.aisa.edt.DorsRequestDocument;
import ru.aisa.edt.DorsResponseDocument;
import ru.aisa.edt.EncloseDocResponseDocument;
import ru.aisa.edt.FakeSignPackRequestDocument;
import ru.aisa.edt.FakeSignPackResponseDocument;
import ru.aisa.edt.FlowtypesDocument;
import ru.aisa.edt.FlowtypesResponseDocument;
import ru.aisa.edt.FormTypesRequestDocument;
import ru.aisa.edt.FormTypesResponseDocument;
import ru.aisa.edt.GetDiRequestDocument;
import ru.aisa.edt.GetDiResponseDocument;
import ru.aisa.edt.GetPersTypesRequestDocument;
import ru.aisa.edt.GetPersTypesResponseDocument;
import ru.aisa.edt.HistoryRequestDocument;
import ru.aisa.edt.HistoryResponseDocument;
import ru.aisa.edt.LastSigner;
import ru.aisa.edt.PackDocRequestDocument;
import ru.aisa.edt.PackDocResponseDocument;
import ru.aisa.edt.PredsRequestDocument;
import ru.aisa.edt.PredsResponseDocument;
import ru.aisa.edt.RemData;
import ru.aisa.edt.SFViewNoticeRequestDocument;
import ru.aisa.edt.SFViewNoticeResponseDocument;
import ru.aisa.edt.SFsignsRequestDocument;
import ru.aisa.edt.SFsignsResponseDocument;
import ru.aisa.edt.Signature;
import ru.aisa.edt.TemplateRequestDocument;
import ru.aisa.edt.TemplateResponseDocument;
import ru.aisa.edt.UserRequestDocument;
import ru.aisa.edt.UserResponseDocument;
import ru.aisa.edt.ViewTypes;

import sheff.rjd.utils.Base64;

/**
 * Holds per-session context (user, security manager, selected ids) while sharing one web service
 * template across every instance. Most methods send a fresh request and keep no state between
 * calls; getTemplate is the exception, because it records a flag that getIsHV_template reads back.
 */
public class ServiceProvider {

	/**
	 * Logged-in user; getDocuments reads its enterprise, person, worker, role, system-worker and
	 * autosign values, so it must be set by the five-argument constructor or setUser before that
	 * call.
	 */
	UserBean user;
	/**
	 * Source of the signature bytes, certificate user and certificate serial placed in every
	 * request's Signature block, apart from getUserInformation and getNews. The two-argument
	 * constructor leaves it null until setSecurityManager is called, and until then every signing
	 * method throws a NullPointerException.
	 */
	private mypack.SecurityManager securityManager;
	/**
	 * Document ids chosen by the caller; getDocuments sends them as the filter's id list only when
	 * the list is non-null and non-empty.
	 */
	private List<Long> idList;
	/**
	 * Static, so every instance sends through the same template; each constructor overwrites it,
	 * and the most recently constructed instance decides the template for all instances.
	 */
	private static WebServiceTemplate ws;
	private ThreadPoolTaskExecutor taskExecutor;
	
    private static Log logger = LogFactory.getLog(ServiceProvider.class);
    /**
     * Flag copied from the last getTemplate reply; it keeps its default of 0 until a getTemplate
     * call succeeds.
     */
    private int isHV_template;
	private int isHV_docSource;
	private int isHV_doc;
	
	

    /**
     * Chooses which document list getDocuments asks for: each value maps to its own SOAP action
     * there, and INCOME also decides the packst value for invoices and whether unsigned invoices
     * are collected for the background task.
     */
    public enum DocumentType {
        MESSAGE,
        INCOME,
        FINISHED,
        SEND,
        ROUGH,
        ARCHIVE;
    }

        /**
         * Full constructor used when document lists are loaded, since it supplies the user and the
         * security manager that getDocuments depends on.
         */
        public ServiceProvider(WebServiceTemplate ws, List<Long> selectedIds, UserBean user, mypack.SecurityManager securityManager, ThreadPoolTaskExecutor taskExecutor) {
                this.ws = ws;
                this.user = user;                
		this.securityManager = securityManager;
                this.idList = selectedIds;
                this.taskExecutor = taskExecutor;
        }
        
        /**
         * Lighter constructor that sets only the template and the id list; user and
         * securityManager stay null, so setUser and setSecurityManager must run before any method
         * that signs a request or reads the user.
         */
        public ServiceProvider(WebServiceTemplate ws, List<Long> selectedIds) {
                this.ws = ws;
                this.idList = selectedIds;
                
        }

        /**
         * Returns the flag stored by the most recent successful getTemplate call, or 0 if there
         * has been none.
         */
        public int getIsHV_template() {
            return isHV_template;
        }

    /**
     * Fetches the signing notices of one document and returns them as {"notice": [rows]}. Any
     * failure, including a missing security manager, yields {"success": false, "notice": []} and
     * is logged; the success path adds no "success" key.
     */
    public JSONObject getSFnotice(long docid) throws JSONException { 
        try {
            SFsignsRequestDocument requestDocument = SFsignsRequestDocument.Factory.newInstance();
            SFsignsRequestDocument.SFsignsRequest request = requestDocument.addNewSFsignsRequest();
            request.setId(docid);
            Signature signature = request.addNewSecurity();
            // Methods that wrap their call in a catch-all block send the logon status "false",
            // while the methods that let exceptions escape send an empty string.
            signature.setLogonstatus("false");
            signature.setSign(securityManager.getSignature());
            // The timestamp is the current time in milliseconds, taken while the request is built,
            // so it changes on every call.
            signature.setTimestamp(new Date().getTime());
            signature.setUsername(securityManager.getCertUser());
            signature.setCertid(securityManager.getCertSerial());
            SoapActionCallback sa = new SoapActionCallback("http://www.aisa.ru/edt/sfnotice");
            Object wsObj = ws.marshalSendAndReceive(requestDocument, sa);
            // The reply is turned back into a typed document by parsing its string form, so the
            // object the template returns must print as the response XML; if it does not, parse
            // throws and the catch block below builds the failure result.
            SFsignsResponseDocument respdoc = SFsignsResponseDocument.Factory.parse(wsObj.toString());
            SFsignsResponseDocument.SFsignsResponse resp = respdoc.getSFsignsResponse();
            JSONObject json = new JSONObject();
            JSONArray table = new JSONArray();
            for(SFsignsResponseDocument.SFsignsResponse.Notice obj : resp.getNoticeArray()){
                JSONObject row = new JSONObject();
                row.put("NAME", obj.getName());
                row.put("STATUS", obj.getStatus());
                row.put("STATUSNAME", obj.getStatusname());
                // ID comes from the response, not from the notice, so every row carries the same
                // document id; NAME, STATUS, STATUSNAME and NO differ per notice.
                row.put("ID", resp.getId());
                row.put("NO", obj.getNo());
                table.put(row);
            }
            json.put("notice", table);
            return json;
        } catch (Exception e) {
            // The stack trace is written both to standard output and, through the StringWriter,
            // into a single error-log entry.
            StringWriter outError = new StringWriter();
            PrintWriter errorWriter = new PrintWriter(outError);
            e.printStackTrace(errorWriter);
            e.printStackTrace(System.out);	
            logger.error(outError.toString());
            // The failure result keeps the "notice" key as an empty array, so a reader of the key
            // sees no rows instead of a missing key.
            JSONObject json = new JSONObject();
            json.put("success", false);
            JSONArray table = new JSONArray();
            json.put("notice", table);
            return json;
        }
    }

    /**
     * Fetches the view notice for a document and returns its XML text under "xml". The count
     * argument is sent unchanged with the id. On any exception the result is {"success": false,
     * "xml": []}, so "xml" holds a string on success and an empty array on failure.
     */
    public JSONObject getSFViewnotice(long docid, int count) throws JSONException {
        try {
            SFViewNoticeRequestDocument requestDocument = SFViewNoticeRequestDocument.Factory.newInstance();
            SFViewNoticeRequestDocument.SFViewNoticeRequest request = requestDocument.addNewSFViewNoticeRequest();
            request.setId(docid);
            request.setCount(count);
            Signature signature = request.addNewSecurity();
            signature.setLogonstatus("false");
            signature.setSign(securityManager.getSignature());
            signature.setTimestamp(new Date().getTime());
            signature.setUsername(securityManager.getCertUser());
            signature.setCertid(securityManager.getCertSerial());
            SoapActionCallback sa = new SoapActionCallback("http://www.aisa.ru/edt/sfviewnotice");
            Object wsObj = ws.marshalSendAndReceive(requestDocument, sa);
            SFViewNoticeResponseDocument respdoc = SFViewNoticeResponseDocument.Factory.parse(wsObj.toString());
            SFViewNoticeResponseDocument.SFViewNoticeResponse resp = respdoc.getSFViewNoticeResponse();
            JSONObject json = new JSONObject();
            json.put("xml", resp.getNotice());
            return json;
        } catch (Exception e) {
            StringWriter outError = new StringWriter();
            PrintWriter errorWriter = new PrintWriter(outError);
            e.printStackTrace(errorWriter);
            e.printStackTrace(System.out);
            logger.error(outError.toString());
            JSONObject json = new JSONObject();
            json.put("success", false);
            JSONArray table = new JSONArray();
            json.put("xml", table);
            return json;
        }
    }
    
    
        /**
         * Loads one page of a document list for the given type and returns {"totalCount": n,
         * "documents": [rows]}. The filter comes from the user field and from params, not from
         * predId and persId; those two, together with secman, go only to the background invoice
         * task. The taskExecutor parameter shadows the field of the same name, so the task runs on
         * the executor passed in.
         */
        public JSONObject getDocuments(ParamsManager params, DocumentType type, int predId, int persId, mypack.SecurityManager secman, ThreadPoolTaskExecutor taskExecutor) throws JSONException {
            
                try {
                        DocumentsTableRequestDocument requestDocument = DocumentsTableRequestDocument.Factory.newInstance();
                        DocumentsTableRequestDocument.DocumentsTableRequest request = requestDocument.addNewDocumentsTableRequest();
                        DocumentsTableRequestDocument.DocumentsTableRequest.Filter filter = request.addNewFilter();
                        // A null user makes this line throw, and the catch block then returns the
                        // empty failure result.
                        filter.setPredId(user.getPredid());
                        filter.setPersId(user.getId());
                        filter.setWorkerId(user.getWrkid());
                        filter.setSystemWorker(user.isSystemWorker());
                        filter.setDir(params.getDir());
                        filter.setLimit(params.getLimit());
                        filter.setStart(params.getStart());
                        filter.setFuncRole(user.getFr());
                        filter.setSort(params.getSort());
                        // The worker and enterprise filters repeat the user's own worker id and
                        // enterprise id set just above.
                        filter.setWrkFilter(user.getWrkid());
                        filter.setPredFilter(user.getPredid());
                        // Optional criteria are set only when params holds a value, so a null
                        // shift, date or form type leaves that element out of the request rather
                        // than sending an empty value.
                        if (params.getShift() != null) {
                                filter.setShift(params.getShift());
                        }
                        if (params.getDateBefore()!= null) {
                                filter.setDateBefore(params.getDateBefore());
                        }
                        if (params.getDateAfter()!= null) {
                                filter.setDateAfter(params.getDateAfter());
                        }
                        if (params.getDateEqual()!= null) {
                                filter.setDateEqual(params.getDateEqual());
                        }
                        if (params.getFormType()!= null) {
                                filter.setFormType(params.getFormType());
                        }
                        Signature signature = request.addNewSecurity();
                        signature.setLogonstatus("false");
                        signature.setSign(securityManager.getSignature());
                        signature.setTimestamp(new Date().getTime());
                        signature.setUsername(securityManager.getCertUser());
                        signature.setCertid(securityManager.getCertSerial());

                        // The boxed ids are copied into a primitive array for the generated
                        // setter; a null element in the list would throw while unboxing and send
                        // the call to the failure result.
                        if(idList != null) {
                                if(idList.size() > 0){
                                        int size = idList.size();
                                        long[] array = new long[size];
                                        for(int i=0; i<size; i++)
                                                array[i]=idList.get(i);
                                        filter.setIdListArray(array);
                                }
                        }
                        // Every DocumentType value has its own case, so sa is non-null after the
                        // switch for any non-null type; a null type throws at the switch and ends
                        // in the catch block.
                        SoapActionCallback sa = null;
                        switch(type) {
                                case ROUGH:
                                        sa = new SoapActionCallback("http://www.aisa.ru/edt/roughDocuments");
                                        break;
                                case ARCHIVE:
                                        sa = new SoapActionCallback("http://www.aisa.ru/edt/archiveDocuments");
                                        break;
                                case SEND:
                                        sa = new SoapActionCallback("http://www.aisa.ru/edt/droppedDocuments");
                                        break;
                                case INCOME:
                                        sa = new SoapActionCallback("http://www.aisa.ru/edt/documents");
                                        break;
                                case FINISHED:
                                        sa = new SoapActionCallback("http://www.aisa.ru/edt/finDocuments");
                                        break;
                                case MESSAGE:
                                        sa = new SoapActionCallback("http://www.aisa.ru/edt/messageDocuments");
                                        break;
                        }
                        // The same request document is sent for every list type; only the SOAP
                        // action chooses which list the server returns.
                        Object wsObj = ws.marshalSendAndReceive(requestDocument, sa);
                        DocumentsTableResponseDocument responseDocument = DocumentsTableResponseDocument.Factory.parse(wsObj.toString());
                        DocumentsTableResponseDocument.DocumentsTableResponse response = responseDocument.getDocumentsTableResponse();
                        // SF and opisanie grow in step: index i of each refers to the same
                        // unsigned incoming invoice, its id and its number.
                        List <Long> SF = new ArrayList();
                        List <String> opisanie = new ArrayList();
                        JSONObject json = new JSONObject();
                        // totalCount is the server's full count for the filter, while the rows
                        // below hold only the page chosen by the start and limit values.
                        json.put("totalCount", response.getTotalCount());
                        JSONArray table = new JSONArray();    
                        for (DocumentsTableResponseDocument.DocumentsTableResponse.Data.Doc obj : response.getData().getDocArray()) {
                                JSONObject row = new JSONObject();
                                row.put("name", obj.getName());
                                // The "content" key carries the document number, not a separate
                                // content field.
                                row.put("content", obj.getNumber());
                                row.put("creator", obj.getCreator());
                                row.put("createDate", obj.getCreateDate());
                                row.put("lastSigner", obj.getLastSigner());
                                row.put("lastDate", obj.getLastDate());
                                row.put("id", obj.getId());
                                row.put("cDel", obj.getCDel());
                                row.put("cCreateSource", obj.getCCreateSource());
                                row.put("short", obj.getShort());
                                row.put("idpak", obj.getIdpak());
                                row.put("dognum", obj.getDognum());
                                row.put("vagnum", obj.getVagnum());
                                row.put("reqdate", obj.getReqDate());                                
                                row.put("status", obj.getStatus());
                                // di and rem_pred are added only when the reply contains them, so
                                // these keys may be missing from some rows.
                                if(obj.isSetDi()) {
                                    row.put("di", obj.getDi());
                                }
                                if(obj.isSetRemPred()) {
                                    row.put("rem_pred", obj.getRemPred());
                                }
                                // When a pack status is present it is shown only for document
                                // packages and, in the INCOME list, for invoices; any other name
                                // gets no packst key at all. For example, an invoice with a pack
                                // status in the ARCHIVE list has no packst, while a row without a
                                // pack status always gets an empty string.
                                if(obj.isSetPackstatus()) {
                                    if(obj.getName().equals("Пакет документов")) {
                                        row.put("packst", obj.getPackstatus());
                                    }
                                    else if(obj.getName().equals("Счет-фактура") && type == DocumentType.INCOME) {
                                        row.put("packst", obj.getPackstatus());
                                    }
                                }                                
                                else {
                                    row.put("packst", "");
                                }                                
                                table.put(row);
                                // Only incoming documents whose sfSign is present and equal to 0
                                // are collected, each as its id in SF and its number in opisanie.
                                if (type == DocumentType.INCOME && obj.isSetSfSign() && obj.getSfSign() == 0) {
                                    SF.add(obj.getId());
                                    opisanie.add(obj.getNumber());
                                } 
                        }
                        // The task is submitted for every functional role except 6, even when no
                        // unsigned invoices were found, so it may start with empty lists; it runs
                        // asynchronously and does not delay the returned JSON.
                        if (user.getFr() != 6) {
                            // The task gets the shared template, the caller's security manager and
                            // the user's autosign setting along with the two collected lists.
                            AisaTaskSF asf = new AisaTaskSF(SF, opisanie, predId, persId, ws, secman, user.isAutosign());
                            taskExecutor.execute(asf);
                        }
                        json.put("documents", table);
                        return json;
                } catch (Exception e) {	
        		StringWriter outError = new StringWriter();
    		    PrintWriter errorWriter = new PrintWriter(outError);
    		    e.printStackTrace(errorWriter);
    		    e.printStackTrace(System.out);	
    		    logger.error(outError.toString());
                    JSONObject json = new JSONObject(); 
		    json.put("totalCount", 0);
		    json.put("success", false);
		    JSONArray table = new JSONArray();    
                    json.put("documents", table);
		    return json;
                }
                              
        }

        /**
         * Asks the service for a user's profile, signing with the username, signature bytes and
         * certificate id supplied by the caller instead of the security manager, so it works
         * before setSecurityManager has been called. Every exception is logged and turned into a
         * null result, so callers must check for null.
         */
        public UserResponseDocument.UserResponse getUserInformation(String userName, byte[] signature, String certificateId) throws IOException {
                try {
                        UserRequestDocument requestDocument = UserRequestDocument.Factory.newInstance();
                        UserRequestDocument.UserRequest request = requestDocument.addNewUserRequest();
                        Signature sign = request.addNewSecurity();
                        sign.setCertid(certificateId);
                        // These calls send an empty logon status, unlike the catch-all methods
                        // that send "false".
                        sign.setLogonstatus("");
                        sign.setSign(signature);
                        sign.setUsername(userName);
                        sign.setTimestamp((new Date()).getTime());
                        SoapActionCallback sa = new SoapActionCallback("http://www.aisa.ru/edt/userInformation");
                        Object wsObj = ws.marshalSendAndReceive(requestDocument, sa);
                        UserResponseDocument responseDocument = UserResponseDocument.Factory.parse(wsObj.toString());
                        
                        return responseDocument.getUserResponse();
                } catch (Exception e) {
            		StringWriter outError = new StringWriter();
        		    PrintWriter errorWriter = new PrintWriter(outError);
        		    e.printStackTrace(errorWriter);
        		    logger.error(outError.toString());
                        return null;
                }
        }
        
    /**
     * Uses the same user request and response types as getUserInformation, but under its own SOAP
     * action and with the IsNews value added. It likewise signs with caller-supplied credentials
     * and returns null on any failure.
     */
    public UserResponseDocument.UserResponse getNews(String userName, byte[] signature, String certificateId, int IsNews) {
        try {
            UserRequestDocument requestDocument = UserRequestDocument.Factory.newInstance();
            UserRequestDocument.UserRequest request = requestDocument.addNewUserRequest();
            Signature sign = request.addNewSecurity();
            sign.setCertid(certificateId);
            sign.setLogonstatus("");
            sign.setSign(signature);
            sign.setUsername(userName);
            sign.setTimestamp((new Date()).getTime());
            request.setIsNews(IsNews);
            SoapActionCallback sa = new SoapActionCallback("http://www.aisa.ru/edt/news");
            Object wsObj = ws.marshalSendAndReceive(requestDocument, sa);
            UserResponseDocument responseDocument = UserResponseDocument.Factory.parse(wsObj.toString());

            return responseDocument.getUserResponse();
        } catch (Exception e) {
            StringWriter outError = new StringWriter();
            PrintWriter errorWriter = new PrintWriter(outError);
            e.printStackTrace(errorWriter);
            logger.error(outError.toString());
            return null;
        }
    }
        
        /**
         * Lists the form types available for a worker as {"data": [{id, type}]}, starting with the
         * placeholder {"id": -1, "type": "-"}. It has no catch block, so service, parse and JSON
         * errors reach the caller.
         */
        public JSONObject getViewTypes(int workId) throws XmlException, JSONException {
                FormTypesRequestDocument requestDocument = FormTypesRequestDocument.Factory.newInstance();
                FormTypesRequestDocument.FormTypesRequest request = requestDocument.addNewFormTypesRequest();
                Signature sign = request.addNewSecurity();
                sign.setCertid(securityManager.getCertSerial());
                sign.setLogonstatus("");
                sign.setSign(securityManager.getSignature());
                sign.setUsername(securityManager.getCertUser());
                sign.setTimestamp((new Date()).getTime());
                request.setWorkId(workId);
                SoapActionCallback sa = new SoapActionCallback("http://www.aisa.ru/edt/viewTypes");
                Object wsObj = ws.marshalSendAndReceive(requestDocument, sa);
                FormTypesResponseDocument responseDocument = FormTypesResponseDocument.Factory.parse(wsObj.toString());
                FormTypesResponseDocument.FormTypesResponse response = responseDocument.getFormTypesResponse();
                JSONObject json = new JSONObject(); 
                JSONArray array = new JSONArray();
                // The -1 entry stays first in the list, so a selector built from it opens on "-"
                // before any real type.
                JSONObject jsonType = (new JSONObject()).put("id", -1).put("type", "-");
                array.put(jsonType);
                for (FormTypesResponseDocument.FormTypesResponse.Type type : response.getTypeArray()) {
                        JSONObject jsonType2 = new JSONObject(); 
                        jsonType2.put("id", type.getId());
                        jsonType2.put("type", type.getName());
                        array.put(jsonType2);
                }
                json.put("data", array);
                return json;
        }
        
        /**
         * Lists all dors as {"data": [{id, name}]}, starting with the placeholder {"id": -1,
         * "name": "-"}; the workId value goes into the request and exceptions reach the caller.
         */
        public JSONObject getDors(int workId) throws XmlException, JSONException {
                    DorsRequestDocument requestDocument = DorsRequestDocument.Factory.newInstance();
                    DorsRequestDocument.DorsRequest request = requestDocument.addNewDorsRequest();
                    Signature sign = request.addNewSecurity();
                    sign.setCertid(securityManager.getCertSerial());
                    sign.setLogonstatus("");
                    sign.setSign(securityManager.getSignature());
                    sign.setUsername(securityManager.getCertUser());
                    sign.setTimestamp((new Date()).getTime());
                    request.setWorkId(workId);                    
                    SoapActionCallback sa = new SoapActionCallback("http://www.aisa.ru/edt/dors");
                    Object wsObj = ws.marshalSendAndReceive(requestDocument, sa);
                    DorsResponseDocument responseDocument = DorsResponseDocument.Factory.parse(wsObj.toString());
                    DorsResponseDocument.DorsResponse response = responseDocument.getDorsResponse();
                    JSONObject json = new JSONObject(); 
                    JSONArray array = new JSONArray();
                    JSONObject jsonType = (new JSONObject()).put("id", -1).put("name", "-");
                    array.put(jsonType);
                    for (DorsResponseDocument.DorsResponse.AllDors dor : response.getAllDorsArray()) {
                            JSONObject jsonType2 = new JSONObject(); 
                            jsonType2.put("id", dor.getId());
                            jsonType2.put("name", dor.getName());
                            array.put(jsonType2);
                    }
                    json.put("data", array);
                    return json;
        }
        
        /**
         * Lists the enterprises of one dor as {"data": [{id, name}]}, with the same -1 placeholder
         * first; its request carries dorId as the only filter.
         */
        public JSONObject getPreds(int dorId) throws XmlException, JSONException {
                    PredsRequestDocument requestDocument = PredsRequestDocument.Factory.newInstance();
                    PredsRequestDocument.PredsRequest request = requestDocument.addNewPredsRequest();
                    Signature sign = request.addNewSecurity();
                    sign.setCertid(securityManager.getCertSerial());
                    sign.setLogonstatus("");
                    sign.setSign(securityManager.getSignature());
                    sign.setUsername(securityManager.getCertUser());
                    sign.setTimestamp((new Date()).getTime());
                    request.setDorid(dorId);
                    SoapActionCallback sa = new SoapActionCallback("http://www.aisa.ru/edt/preds");
                    Object wsObj = ws.marshalSendAndReceive(requestDocument, sa);
                    PredsResponseDocument responseDocument = PredsResponseDocument.Factory.parse(wsObj.toString());
                    PredsResponseDocument.PredsResponse response = responseDocument.getPredsResponse();
                    JSONObject json = new JSONObject(); 
                    JSONArray array = new JSONArray();
                    JSONObject jsonType = (new JSONObject()).put("id", -1).put("name", "-");
                    array.put(jsonType);
                    for (PredsResponseDocument.PredsResponse.Enterprise ent : response.getEnterpriseArray()) {
                            JSONObject jsonType2 = new JSONObject(); 
                            jsonType2.put("id", ent.getId());
                            jsonType2.put("name", ent.getName());
                            array.put(jsonType2);
                    }
                    json.put("data", array);
                    return json;
        }
	
        // add - включать ли в список значение "Все" (для фильтра)
        public JSONObject getCreateTypes(int workId, boolean add) throws XmlException, JSONException {
                // Uses the form-types request under its own SOAP action. With add true the list
                // starts with {"id": -1, "type": "Все"} ("All") and is returned whole; with add
                // false the two excluded type names are dropped afterwards.
                FormTypesRequestDocument requestDocument = FormTypesRequestDocument.Factory.newInstance();
                FormTypesRequestDocument.FormTypesRequest request = requestDocument.addNewFormTypesRequest();
                Signature sign = request.addNewSecurity();
                sign.setCertid(securityManager.getCertSerial());
                sign.setLogonstatus("");
                sign.setSign(securityManager.getSignature());
                sign.setUsername(securityManager.getCertUser());
                sign.setTimestamp((new Date()).getTime());
                request.setWorkId(workId);
                SoapActionCallback sa = new SoapActionCallback("http://www.aisa.ru/edt/createTypes");
                Object wsObj = ws.marshalSendAndReceive(requestDocument, sa);
                FormTypesResponseDocument responseDocument = FormTypesResponseDocument.Factory.parse(wsObj.toString());
                FormTypesResponseDocument.FormTypesResponse response = responseDocument.getFormTypesResponse();
                JSONObject json = new JSONObject(); 
                JSONArray array = new JSONArray();
                JSONArray array_new = new JSONArray();
                JSONObject jsonType1 = null;
                // The "All" entry is created only for the filter form of the list, the case where
                // add is true.
                if (add) {
                    jsonType1 = new JSONObject();
                    jsonType1.put("id", -1);
                    jsonType1.put("type", "Все");
                    array.put(jsonType1);
                }
                for (FormTypesResponseDocument.FormTypesResponse.Type type : response.getTypeArray()) {
                    JSONObject jsonType = new JSONObject(); 
                    jsonType.put("id", type.getId());
                    jsonType.put("type", type.getName());
                    array.put(jsonType);
                }
                // With add false, types named exactly "Карта на вагон" (wagon card) or
                // "Уведомление на ремонт" (repair notice) are dropped. Example: types [A, Карта на
                // вагон, B] give data [A, B]; with add true the result is [Все, A, Карта на вагон,
                // B].
                if (!add) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject jo = (JSONObject) array.get(i);
                        // The check is an exact string match on the type name, so a name that
                        // differs in case or spacing is kept.
                        if (!jo.get("type").equals("Карта на вагон") && !jo.get("type").equals("Уведомление на ремонт"))
                            array_new.put(jo);
                    }
                    json.put("data", array_new);
                }
                else {
                    json.put("data", array);
                }
                return json;
        }
    
    /**
     * Builds the period choices locally without calling the service: [[0, "Все" (all)], [1, "За
     * день" (per day)], [2, "За неделю" (per week)], [3, "За месяц" (per month)]], each entry a
     * two-item array of code and label.
     */
    public JSONArray getPeriodTypes() throws XmlException, JSONException {
        JSONArray array = new JSONArray();
        JSONArray jsonType = new JSONArray();
        jsonType.put(0);
        jsonType.put("Все");
        array.put(jsonType);

        jsonType = new JSONArray();
        jsonType.put(1);
        jsonType.put("За день");
        array.put(jsonType);

        jsonType = new JSONArray();
        jsonType.put(2);
        jsonType.put("За неделю");
        array.put(jsonType);

        jsonType = new JSONArray();
        jsonType.put(3);
        jsonType.put("За месяц");
        array.put(jsonType);
        return array;
    }

    /**
     * Returns the counterpart persons of an enterprise as an array of [id, name] pairs with no
     * placeholder entry; an empty reply gives an empty array, and exceptions reach the caller.
     */
    public JSONArray getCounterpers(int predId) throws XmlException, JSONException {
        CounterPersDocument requestDocument = CounterPersDocument.Factory.newInstance();
        CounterPersDocument.CounterPers request = requestDocument.addNewCounterPers();
        Signature sign = request.addNewSecurity();
        sign.setCertid(securityManager.getCertSerial());
        sign.setLogonstatus("");
        sign.setSign(securityManager.getSignature());
        sign.setUsername(securityManager.getCertUser());
        sign.setTimestamp((new Date()).getTime());
        request.setPredId(predId);
        SoapActionCallback sa = new SoapActionCallback("http://www.aisa.ru/edt/counterpers");
        Object wsObj = ws.marshalSendAndReceive(requestDocument, sa);
        CounterPersResponseDocument responseDocument = CounterPersResponseDocument.Factory.parse(wsObj.toString());
        CounterPersResponseDocument.CounterPersResponse response = responseDocument.getCounterPersResponse();
        JSONArray array = new JSONArray();
        // Each pair is a two-item JSONArray instead of an object, matching the shape produced by
        // getCounterparts and getFlowtypes.
        for (CounterPersResponseDocument.CounterPersResponse.Type type : response.getTypeArray()) {
                JSONArray jsonType = new JSONArray();
                jsonType.put(type.getId());
                jsonType.put(type.getName());
                array.put(jsonType);
        }               
        return array;
    }

    /**
     * Same shape as getCounterpers, [[id, name], ...], but from the counterparts operation, with
     * the enterprise id sent as predid.
     */
    public JSONArray getCounterparts(int predId) throws XmlException, JSONException {
        CounterpartsDocument requestDocument = CounterpartsDocument.Factory.newInstance();
        CounterpartsDocument.Counterparts request = requestDocument.addNewCounterparts();
        Signature sign = request.addNewSecurity();
        sign.setCertid(securityManager.getCertSerial());
        sign.setLogonstatus("");
        sign.setSign(securityManager.getSignature());
        sign.setUsername(securityManager.getCertUser());
        sign.setTimestamp((new Date()).getTime());
        request.setPredid(predId);
        SoapActionCallback sa = new SoapActionCallback("http://www.aisa.ru/edt/counterparts");
        Object wsObj = ws.marshalSendAndReceive(requestDocument, sa);
        CounterpartsResponseDocument responseDocument = CounterpartsResponseDocument.Factory.parse(wsObj.toString());
        CounterpartsResponseDocument.CounterpartsResponse response = responseDocument.getCounterpartsResponse();
        JSONArray array = new JSONArray();
        for (CounterpartsResponseDocument.CounterpartsResponse.Type type : response.getTypeArray()) {
                JSONArray jsonType = new JSONArray();
                jsonType.put(type.getId());
                jsonType.put(type.getName());
                array.put(jsonType);
        }                        
        return array;
    }
        
    /**
     * Lists report types as {"data": [{id, type}]}; unlike getViewTypes there is no -1
     * placeholder, so an empty reply gives an empty data array.
     */
    public JSONObject getReportTypes(int workId) throws XmlException, JSONException {
        FormTypesRequestDocument requestDocument = FormTypesRequestDocument.Factory.newInstance();
        FormTypesRequestDocument.FormTypesRequest request = requestDocument.addNewFormTypesRequest();
        Signature sign = request.addNewSecurity();
        sign.setCertid(securityManager.getCertSerial());
        sign.setLogonstatus("");
        sign.setSign(securityManager.getSignature());
        sign.setUsername(securityManager.getCertUser());
        sign.setTimestamp((new Date()).getTime());
        request.setWorkId(workId);
        SoapActionCallback sa = new SoapActionCallback("http://www.aisa.ru/edt/reportTypes");
        Object wsObj = ws.marshalSendAndReceive(requestDocument, sa);
        FormTypesResponseDocument responseDocument = FormTypesResponseDocument.Factory.parse(wsObj.toString());
        FormTypesResponseDocument.FormTypesResponse response = responseDocument.getFormTypesResponse();
        JSONObject json = new JSONObject();
        JSONArray array = new JSONArray();
        for (FormTypesResponseDocument.FormTypesResponse.Type type : response.getTypeArray()) {
                JSONObject jsonType = new JSONObject();
                jsonType.put("id", type.getId());
                jsonType.put("type", type.getName());
                array.put(jsonType);
        }
        json.put("data", array);
        return json;
    }

    /**
     * Returns every flow type as [[id, name], ...]; apart from the Signature block the request has
     * no fields, so the list does not depend on the user.
     */
    public JSONArray getFlowtypes() throws XmlException, JSONException {
        FlowtypesDocument requestDocument = FlowtypesDocument.Factory.newInstance();
        FlowtypesDocument.Flowtypes request = requestDocument.addNewFlowtypes();
        Signature sign = request.addNewSecurity();
        sign.setCertid(securityManager.getCertSerial());
        sign.setLogonstatus("");
        sign.setSign(securityManager.getSignature());
        sign.setUsername(securityManager.getCertUser());
        sign.setTimestamp((new Date()).getTime());
        SoapActionCallback sa = new SoapActionCallback("http://www.aisa.ru/edt/flowtypes");
        Object wsObj = ws.marshalSendAndReceive(requestDocument, sa);
        FlowtypesResponseDocument responseDocument = FlowtypesResponseDocument.Factory.parse(wsObj.toString());
        FlowtypesResponseDocument.FlowtypesResponse response = responseDocument.getFlowtypesResponse();
        JSONArray array = new JSONArray();
        for (FlowtypesResponseDocument.FlowtypesResponse.Type type : response.getTypeArray()) {
                JSONArray jsonType = new JSONArray();
                jsonType.put(type.getId());
                jsonType.put(type.getName());
                array.put(jsonType);
        }                        
        return array;
    }
	
        /**
         * Fetches a form template and returns it as text: the reply's template field is
         * Base64-decoded and the bytes are read as UTF-8. Errors from the service, the parse or
         * the decoding reach the caller.
         */
        public String getTemplate(int id, int predId, String name) throws UnsupportedEncodingException, XmlException {
                TemplateRequestDocument requestDocument = TemplateRequestDocument.Factory.newInstance();
                TemplateRequestDocument.TemplateRequest request = requestDocument.addNewTemplateRequest();
                Signature sign = request.addNewSecurity();
                sign.setCertid(securityManager.getCertSerial());
                sign.setLogonstatus("");
                sign.setSign(securityManager.getSignature());
                sign.setUsername(securityManager.getCertUser());
                sign.setTimestamp((new Date()).getTime());
                request.setId(id);
                request.setPredId(predId);
                // An empty name leaves the name element out of the request; a null name is not
                // equal to "", so setName(null) is still called.
                if (!"".equals(name)) {
                        request.setName(name);
                }                
                SoapActionCallback sa = new SoapActionCallback("http://www.aisa.ru/edt/template");
                Object wsObj = ws.marshalSendAndReceive(requestDocument, sa);
                TemplateResponseDocument responseDocument = TemplateResponseDocument.Factory.parse(wsObj.toString());
                TemplateResponseDocument.TemplateResponse response = responseDocument.getTemplateResponse();
                // Side effect: isHV_template holds the flag from the most recent getTemplate call
                // and is what getIsHV_template returns, so the getter is only meaningful after a
                // successful call.
                this.isHV_template = response.getType().getIsHV();
                // Base64 decode then UTF-8: the template travels as Base64 text, unlike
                // getDocumentSource, whose data field already holds raw bytes.
                String xml = new String(Base64.decode(response.getType().getTemplate()), "UTF-8");             
                return xml;
        }
	
        /**
         * Fetches the source data of a document for an enterprise and returns its bytes read as
         * UTF-8 text; it has no catch block, so any failure reaches the caller.
         */
        public String getDocumentSource(long sourceId, int predId) throws UnsupportedEncodingException, XmlException {
                DocumentSourceRequestDocument requestDocument = DocumentSourceRequestDocument.Factory.newInstance();
                DocumentSourceRequestDocument.DocumentSourceRequest request = requestDocument.addNewDocumentSourceRequest();
                Signature sign = request.addNewSecurity();
                sign.setCertid(securityManager.getCertSerial());
                sign.setLogonstatus("");
                sign.setSign(securityManager.getSignature());
                sign.setUsername(securityManager.getCertUser());
                sign.setTimestamp((new Date()).getTime());
                request.setSourceId(sourceId);
                request.setPredId(predId);
                SoapActionCallback sa = new SoapActionCallback("http://www.aisa.ru/edt/documentSource");
                Object wsObj = ws.marshalSendAndReceive(requestDocument, sa);
                DocumentSourceResponseDocument responseDocument = DocumentSourceResponseDocument.Factory.parse(wsObj.toString());
                DocumentSourceResponseDocument.DocumentSourceResponse response = responseDocument.getDocumentSourceResponse();
                // The data field is read as raw bytes with no Base64 step, and the decoding is
                // always UTF-8 whatever the stored encoding.
                String xml = new String(response.getType().getData(), "UTF-8");
                return xml;
        }
	
        /**
         * Returns the parsed document response bean unchanged, leaving all field access to the
         * caller; the role id and the forceDropped flag are sent as request fields.
         */
        public DocumentResponseDocument.DocumentResponse getDocument(long documentId, int roleId, boolean forceDropped) throws XmlException {
                DocumentRequestDocument requestDocument = DocumentRequestDocument.Factory.newInstance();
                DocumentRequestDocument.DocumentRequest request = requestDocument.addNewDocumentRequest();
                request.setId(documentId);
                request.setRole(roleId);
                request.setForceDrop(forceDropped);
                Signature sign = request.addNewSecurity();
                sign.setCertid(securityManager.getCertSerial());
                sign.setLogonstatus("");
                sign.setSign(securityManager.getSignature());
                sign.setUsername(securityManager.getCertUser());
                sign.setTimestamp((new Date()).getTime());
                SoapActionCallback sa = new SoapActionCallback("http://www.aisa.ru/edt/document");
                Object wsObj = ws.marshalSendAndReceive(requestDocument, sa);
                DocumentResponseDocument responseDocument = DocumentResponseDocument.Factory.parse(wsObj.toString());
                DocumentResponseDocument.DocumentResponse response = responseDocument.getDocumentResponse();
                return response;
        }
        
        /**
         * Replaces the signer used by every later request from this instance; this is the way to
         * give an instance made with the two-argument constructor a security manager.
         */
        public void setSecurityManager(mypack.SecurityManager securityManager) {               
            this.securityManager = securityManager;
            
        }

        /**
         * Sets the user that getDocuments reads for its filter, the functional-role check and the
         * autosign flag.
         */
        public void setUser(UserBean user) {               
            this.user = user;            
        }
        //Заглушка
        public EncloseDocResponseDocument.EncloseDocResponse WorkWithDocuments() {               
            System.out.println("test");
            return null;
        }


    /**
     * Returns only the status message text for one document id; the rest of the reply is dropped,
     * and exceptions reach the caller.
     */
    public String GetDocumentStatus(long docid) throws XmlException, JSONException { 
            DocStatusRequestDocument reqdoc = DocStatusRequestDocument.Factory.newInstance();
            DocStatusRequestDocument.DocStatusRequest request = reqdoc.addNewDocStatusRequest();
            request.setId(docid);
            Signature sign = request.addNewSecurity();
            sign.setCertid(securityManager.getCertSerial());
            sign.setLogonstatus("");
            sign.setSign(securityManager.getSignature());
            sign.setUsername(securityManager.getCertUser());
            sign.setTimestamp((new Date()).getTime());
            SoapActionCallback sa = new SoapActionCallback("http://www.aisa.ru/edt/documentstatus");
            Object wsObj = ws.marshalSendAndReceive(reqdoc, sa);
            DocStatusResponseDocument responsedoc = DocStatusResponseDocument.Factory.parse(wsObj.toString());
            DocStatusResponseDocument.DocStatusResponse response = responsedoc.getDocStatusResponse();
            return response.getStatusmess();
    }
    
    /**
     * Lists the documents in a pack as {"pack": [rows], "success": true}. If the reply has no data
     * element the loop is skipped and the result is just {"success": true}; on any exception it is
     * {"success": false, "pack": []}.
     */
    public JSONObject getPackDocs(long docid) throws XmlException, JSONException { 
        try {
            PackDocRequestDocument reqdoc = PackDocRequestDocument.Factory.newInstance();
            PackDocRequestDocument.PackDocRequest request = reqdoc.addNewPackDocRequest();
            request.setId(docid);
            Signature signature = request.addNewSecurity();
            signature.setLogonstatus("false");
            signature.setSign(securityManager.getSignature());
            signature.setTimestamp(new Date().getTime());
            signature.setUsername(securityManager.getCertUser());
            signature.setCertid(securityManager.getCertSerial());
            SoapActionCallback sa = new SoapActionCallback("http://www.aisa.ru/edt/getpackdocs");
            Object wsObj = ws.marshalSendAndReceive(request, sa);
            PackDocResponseDocument responsedoc = PackDocResponseDocument.Factory.parse(wsObj.toString());
            PackDocResponseDocument.PackDocResponse response = responsedoc.getPackDocResponse();
            JSONObject json = new JSONObject();
            JSONArray table = new JSONArray();
            // The pack key is written inside the loop, so it appears only when at least one row
            // exists; each pass puts the same growing array again.
            if(response.isSetData()) {
                for(PackDocResponseDocument.PackDocResponse.Data.Packdoc obj : response.getData().getPackdocArray()){
                    JSONObject row = new JSONObject();
                    row.put("id", obj.getId());
                    row.put("name", obj.getName());
                    row.put("content", obj.getContent());
                    // Field names are renamed for the client: numvag becomes "vagnum" and remdate
                    // becomes "reqdate", the keys getDocuments uses for its rows.
                    row.put("vagnum", obj.getNumvag());
                    row.put("reqdate", obj.getRemdate());                                
                    row.put("status", obj.getStatus());
                    row.put("count", obj.getCount());

                    
                    row.put("signed", obj.getSigned());
                    row.put("visible", obj.getVisible());
                    table.put(row);
                    json.put("pack", table);
                }
            }
            json.put("success", true);
            return json;
        } catch (Exception e) {
            StringWriter outError = new StringWriter();
            PrintWriter errorWriter = new PrintWriter(outError);
            e.printStackTrace(errorWriter);
            e.printStackTrace(System.out);	
            logger.error(outError.toString());
            JSONObject json = new JSONObject();
            json.put("success", false);
            JSONArray table = new JSONArray();
            json.put("pack", table);
            return json;
        }
    }
    
    /**
     * Loads reference lists for an enterprise with diload false and returns di entries under
     * "datadi" and repair enterprises under "datarem", each as {id, text}. A key is present only
     * if its list is non-empty; on failure the result has success false and an empty "datadi"
     * only.
     */
    public JSONObject getDI(int predid) throws XmlException, JSONException {
        try {
            GetDiRequestDocument reqdoc = GetDiRequestDocument.Factory.newInstance();
            GetDiRequestDocument.GetDiRequest request = reqdoc.addNewGetDiRequest();
            request.setPredid(predid);
            // diload false tells the shared getrempred operation to return the di list together
            // with the repair enterprises; getLoadRem sends the same request with true.
            request.setDiload(false);
            Signature signature = request.addNewSecurity();
            signature.setLogonstatus("false");
            signature.setSign(securityManager.getSignature());
            signature.setTimestamp(new Date().getTime());
            signature.setUsername(securityManager.getCertUser());
            signature.setCertid(securityManager.getCertSerial());
            SoapActionCallback sa = new SoapActionCallback("http://www.aisa.ru/edt/getrempred");
            Object wsObj = ws.marshalSendAndReceive(request, sa);
            GetDiResponseDocument responsedoc = GetDiResponseDocument.Factory.parse(wsObj.toString());
            GetDiResponseDocument.GetDiResponse response = responsedoc.getGetDiResponse();
            JSONObject json = new JSONObject();
            JSONArray table = new JSONArray();
            JSONArray table1 = new JSONArray();
            // Both arrays are reshaped the same way, name becoming "text", so the client can treat
            // them alike.
            for (DiData obj : response.getDiArray()) {
                JSONObject row = new JSONObject();
                row.put("id", obj.getId());
                row.put("text", obj.getName());
                table.put(row);
                json.put("datadi", table);
            }
            for (RemData obj : response.getRemPredArray()) {
                JSONObject row = new JSONObject();
                row.put("id", obj.getId());
                row.put("text", obj.getName());
                table1.put(row);
                json.put("datarem", table1);
            }
            return json;
        } catch (Exception e) {
            StringWriter outError = new StringWriter();
            PrintWriter errorWriter = new PrintWriter(outError);
            e.printStackTrace(errorWriter);
            e.printStackTrace(System.out);	
            logger.error(outError.toString());
            JSONObject json = new JSONObject();
            json.put("success", false);
            JSONArray table = new JSONArray();
            json.put("datadi", table);
            return json;
        }   
    }
    
    /**
     * Calls the same operation as getDI with diload true and returns only the repair enterprises
     * under "datarem". The di string is sent only when it is non-empty; a null di throws at the
     * length check and takes the failure path with {"success": false, "datarem": []}.
     */
    public JSONObject getLoadRem(int predid, String di) throws XmlException, JSONException {
        try {
            GetDiRequestDocument reqdoc = GetDiRequestDocument.Factory.newInstance();
            GetDiRequestDocument.GetDiRequest request = reqdoc.addNewGetDiRequest();
            request.setPredid(predid);
            request.setDiload(true);
            // An empty di leaves the distring element out of the request, so the server receives
            // no di value at all.
            if (di.length() > 0) {
                request.setDistring(di);
            }
            Signature signature = request.addNewSecurity();
            signature.setLogonstatus("false");
            signature.setSign(securityManager.getSignature());
            signature.setTimestamp(new Date().getTime());
            signature.setUsername(securityManager.getCertUser());
            signature.setCertid(securityManager.getCertSerial());
            SoapActionCallback sa = new SoapActionCallback("http://www.aisa.ru/edt/getrempred");
            Object wsObj = ws.marshalSendAndReceive(request, sa);
            GetDiResponseDocument responsedoc = GetDiResponseDocument.Factory.parse(wsObj.toString());
            GetDiResponseDocument.GetDiResponse response = responsedoc.getGetDiResponse();
            JSONObject json = new JSONObject();
            JSONArray table1 = new JSONArray();
            for (RemData obj : response.getRemPredArray()) {
                JSONObject row = new JSONObject();
                row.put("id", obj.getId());
                row.put("text", obj.getName());
                table1.put(row);
                json.put("datarem", table1);
            }
            // The result is printed to standard output before it is returned.
            System.out.println(json);
            return json;
        } catch (Exception e) {
            // In this handler the stack trace goes only to standard output; the StringWriter
            // receives nothing, so the log line written from it carries no trace text.
            StringWriter outError = new StringWriter();
            e.printStackTrace(System.out);	
            logger.error(outError.toString());
            JSONObject json = new JSONObject();
            json.put("success", false);
            JSONArray table = new JSONArray();
            json.put("datarem", table);
            return json;
        }   
    }
    
    /**
     * Fetches the history of a wagon for a date and document id and returns {"history": [rows]},
     * with the drop time under "lastDate" and the pack id under "id_pak". The key exists only when
     * at least one row is returned; failures give {"success": false, "history": []}.
     */
    public JSONObject getHistory(String vagnum, String date, long docid) throws XmlException, JSONException {
        try {
            HistoryRequestDocument reqdoc = HistoryRequestDocument.Factory.newInstance();
            HistoryRequestDocument.HistoryRequest request = reqdoc.addNewHistoryRequest();
            request.setVagnum(vagnum);
            request.setDate(date);
            request.setDocid(docid);
            Signature signature = request.addNewSecurity();
            signature.setLogonstatus("false");
            signature.setSign(securityManager.getSignature());
            signature.setTimestamp(new Date().getTime());
            signature.setUsername(securityManager.getCertUser());
            signature.setCertid(securityManager.getCertSerial());
            SoapActionCallback sa = new SoapActionCallback("http://www.aisa.ru/edt/gethistory");
            Object wsObj = ws.marshalSendAndReceive(request, sa);
            HistoryResponseDocument responsedoc = HistoryResponseDocument.Factory.parse(wsObj.toString());
            HistoryResponseDocument.HistoryResponse response = responsedoc.getHistoryResponse();
            JSONObject json = new JSONObject();
            JSONArray table = new JSONArray();
            // getData() is read without an isSetData check, unlike getPackDocs, so a reply without
            // a data element takes the failure path.
            for (HistoryResponseDocument.HistoryResponse.Data.History obj : response.getData().getHistoryArray()){
                JSONObject row = new JSONObject();
                row.put("id", obj.getId());
                row.put("name", obj.getName());
                row.put("createDate", obj.getCrtime());
                row.put("lastDate", obj.getDroptime());
                row.put("droptxt", obj.getDroptxt());
                row.put("id_pak", obj.getIdPak());
                table.put(row);
                json.put("history", table);
            }
            return json;
            
        } catch (Exception e) {
            StringWriter outError = new StringWriter();
            PrintWriter errorWriter = new PrintWriter(outError);
            e.printStackTrace(errorWriter);	
            e.printStackTrace(System.out);	
            logger.error(outError.toString());
            JSONObject json = new JSONObject();
            json.put("success", false);
            JSONArray table = new JSONArray();
            json.put("history", table);
            return json;
        }        
    }
    
    /**
     * Returns, for an enterprise and worker, the last-signer list under "sign" and the view types
     * under "types", each row {id, name}. Each key is present only if its list is non-empty, and
     * the result is printed before it is returned; on failure only an empty "sign" and success
     * false are returned.
     */
    public JSONObject getPersTypes(int predid, int wrkid) throws XmlException, JSONException {
        try {
            GetPersTypesRequestDocument reqdoc = GetPersTypesRequestDocument.Factory.newInstance();
            GetPersTypesRequestDocument.GetPersTypesRequest request = reqdoc.addNewGetPersTypesRequest();
            request.setPredid(predid);
            request.setWrkid(wrkid);
            Signature signature = request.addNewSecurity();
            signature.setLogonstatus("false");
            signature.setSign(securityManager.getSignature());
            signature.setTimestamp(new Date().getTime());
            signature.setUsername(securityManager.getCertUser());
            signature.setCertid(securityManager.getCertSerial());
            SoapActionCallback sa = new SoapActionCallback("http://www.aisa.ru/edt/getperstypes");
            Object wsObj = ws.marshalSendAndReceive(request, sa);
            GetPersTypesResponseDocument responsedoc = GetPersTypesResponseDocument.Factory.parse(wsObj.toString());
            GetPersTypesResponseDocument.GetPersTypesResponse response = responsedoc.getGetPersTypesResponse();
            JSONObject json = new JSONObject();
            JSONArray table = new JSONArray();
            JSONArray table1 = new JSONArray();
            // LastSigner and ViewTypes rows use the same {id, name} shape, so the client can fill
            // two selectors from one reply.
            for (LastSigner obj : response.getLastsignArray()) {
                JSONObject row = new JSONObject();
                row.put("id", obj.getId());
                row.put("name", obj.getName());
                table.put(row);
                json.put("sign", table);
            }
            for (ViewTypes obj : response.getTypesArray()) {
                JSONObject row = new JSONObject();
                row.put("id", obj.getId());
                row.put("name", obj.getName());
                table1.put(row);
                json.put("types", table1);
            }
            System.out.println(json);
            return json;
        } catch (Exception e) {
            StringWriter outError = new StringWriter();
            PrintWriter errorWriter = new PrintWriter(outError);
            e.printStackTrace(errorWriter);
            e.printStackTrace(System.out);	
            logger.error(outError.toString());
            JSONObject json = new JSONObject();
            json.put("success", false);
            JSONArray table = new JSONArray();
            json.put("sign", table);
            return json;
        }          
    }
    
    /**
     * Sends a fakesignpack request for a document with the given enterprise, worker, person and
     * certificate id and returns the server's success flag. Any exception is logged and turned
     * into false, so a caller cannot tell a refusal by the server from a failed call.
     */
    public boolean fakesignpack(int predid, int wrkid, long docid, int persid, String certid) throws XmlException, JSONException {
        try {
            FakeSignPackRequestDocument reqdoc = FakeSignPackRequestDocument.Factory.newInstance();
            FakeSignPackRequestDocument.FakeSignPackRequest request = reqdoc.addNewFakeSignPackRequest();
            request.setPredid(predid);
            request.setWrkid(wrkid);
            request.setDocid(docid);
            request.setPersid(persid);
            request.setCertid(certid);
            Signature signature = request.addNewSecurity();
            signature.setLogonstatus("false");
            signature.setSign(securityManager.getSignature());
            signature.setTimestamp(new Date().getTime());
            signature.setUsername(securityManager.getCertUser());
            signature.setCertid(securityManager.getCertSerial());
            SoapActionCallback sa = new SoapActionCallback("http://www.aisa.ru/edt/fakesignpack");
            Object wsObj = ws.marshalSendAndReceive(request, sa);
            FakeSignPackResponseDocument responsedoc = FakeSignPackResponseDocument.Factory.parse(wsObj.toString());
            FakeSignPackResponseDocument.FakeSignPackResponse response = responsedoc.getFakeSignPackResponse();
            // The boolean comes straight from the reply's success element; this method does no
            // checking of its own.
            return response.getSuccess();
        } catch (Exception e) {
            StringWriter outError = new StringWriter();
            PrintWriter errorWriter = new PrintWriter(outError);
            e.printStackTrace(errorWriter);
            e.printStackTrace(System.out);	
            logger.error(outError.toString());
            return false;
        }
        
    }
    
    /**
     * Builds an AisaTaskSFUved for the document, person and text, with the shared template and the
     * given security manager, and submits it to the given executor. The method returns as soon as
     * the task is queued, and no result or error from the task reaches the caller.
     */
    public void dropSF (long docid, int persid, String text, mypack.SecurityManager secman, ThreadPoolTaskExecutor taskExecutor) {
        AisaTaskSFUved uvedSF = new AisaTaskSFUved(docid, persid, text, ws, secman);
        taskExecutor.execute(uvedSF);
    }
    
    
    /**
     * Writes the given text as UTF-8 into a fixed log file. Because the stream is opened without
     * append, each call replaces the file's previous content, so only the last message is kept.
     */
    public void Logger(String log) throws IOException {
        File logFile = new File("C:\\aisa\\appletlog.txt");
        // Opening the stream creates the file if it does not exist, and throws an IOException to
        // the caller if the folder is missing or cannot be written.
        FileOutputStream fos = new FileOutputStream(logFile);
        fos.write(log.getBytes("UTF-8"));
        fos.close();
        fos.flush();
   }
    

}
