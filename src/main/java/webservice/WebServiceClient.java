/*
 * Builds XMLBeans request documents, sends each through the injected Spring WebServiceTemplate
 * under a fixed SOAP action, and parses the string form of the reply back into the matching
 * XMLBeans response type. Six of the request methods copy signature, user name and certificate
 * serial from a SecurityManager into a Security block; getNum and ImageDoc send none. The template
 * must be injected with setWst before setDefaultUri or any request, since each of these
 * dereferences it. getTypes is the only method that keeps state: it stores the last type list and
 * fills the two lookup maps returned by getMapnames and getMaptypes.
 */
package webservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.xmlbeans.XmlException;
import org.springframework.ws.client.core.WebServiceTemplate;
import org.springframework.ws.soap.client.core.SoapActionCallback;

import ru.aisa.edt.DropDocDocument;
import ru.aisa.edt.EnclosedDocDocument;
import ru.aisa.edt.GetNumDocument;
import ru.aisa.edt.GetTypesDocument;
import ru.aisa.edt.ImageDocDocument;
import ru.aisa.edt.NextDocIdResponseDocument;
import ru.aisa.edt.SaveRequestDocument;
import ru.aisa.edt.SaveResponseDocument;

public class WebServiceClient {
    /**
     * Maps type id to type name; getTypes fills it and never clears it, so repeated calls add
     * entries or overwrite earlier ones.
     */
    Map mapnames = new HashMap();
    /**
     * Maps type name to id; a name that comes back twice keeps the id of its last occurrence.
     */
    Map<String, Integer> maptypes = new HashMap<String, Integer>();
    
    /**
     * Holds the last parsed type list reply; it stays null until getTypes succeeds.
     */
    GetTypesDocument gtd = null;
    int delimeter = 0;


    private WebServiceTemplate wst;
    private mypack.SecurityManager securityManager;

    public void setWst(WebServiceTemplate wst) {
         this.wst = wst;
     }
    public WebServiceTemplate getWst(){
        return this.wst;
    }
    /**
     * Forwards to the template, so setWst must have been called first or this throws
     * NullPointerException.
     */
    public void setDefaultUri(String defaultUri) {
          wst.setDefaultUri(defaultUri);
      }
    
    /**
     * Asks the service for the type list (kept in gtd) and fills maptypes (name to id) and
     * mapnames (id to name).
     */
    public void getTypes(mypack.SecurityManager secman) throws XmlException {
        GetTypesDocument td = GetTypesDocument.Factory.newInstance();
        // addNewGetTypes creates the request body and addNewSecurity its Security child; the next
        // lines reach both through getters, so this line must run first.
        td.addNewGetTypes().addNewSecurity().setCertid(secman.getCertSerial());
        td.getGetTypes().getSecurity().setSign(secman.getSignature());
        td.getGetTypes().getSecurity().setUsername(secman.getCertUser());
        // The reply object is turned into text with toString and re-parsed as a GetTypesDocument;
        // parse throws XmlException if that text cannot be parsed.
        gtd = GetTypesDocument.Factory.parse(wst.marshalSendAndReceive(td,
                new SoapActionCallback("http://www.aisa.ru/edt/getTypes")).toString());
        // Example: types {id 3 "act", id 5 "bill"} give maptypes {act=3, bill=5} and mapnames
        // {3=act, 5=bill}.
        for (GetTypesDocument.GetTypes.Type type : gtd.getGetTypes().getTypeArray()) {
            maptypes.put(type.getName(), type.getId());
            mapnames.put(type.getId(), type.getName());
        }
    }

    /**
     * Sends predid, doctype and period with no Security block and returns the parsed reply.
     */
    public GetNumDocument getNum(int predid, String doctype,int period) throws XmlException {
        GetNumDocument td = GetNumDocument.Factory.newInstance();
        td.addNewGetNum().setPredid(predid);
        td.getGetNum().setDoctype(doctype);
        td.getGetNum().setPeriod(period);
        return GetNumDocument.Factory.parse(wst.marshalSendAndReceive(td,
                new SoapActionCallback("http://www.aisa.ru/edt/getNumRequest")).toString());
    }    
        
    /**
     * Reuses the SaveRequest document type, carrying only the Security block, under the
     * getNextDocId action and parses the reply as a NextDocIdResponseDocument.
     */
    public NextDocIdResponseDocument getNextDocID(mypack.SecurityManager secman) throws Exception {
        SaveRequestDocument srd = SaveRequestDocument.Factory.newInstance();
        srd.addNewSaveRequest().addNewSecurity();
        srd.getSaveRequest().getSecurity().setSign(secman.getSignature());
        srd.getSaveRequest().getSecurity().setUsername(secman.getCertUser());
        srd.getSaveRequest().getSecurity().setCertid(secman.getCertSerial());
        return NextDocIdResponseDocument.Factory.parse(wst.marshalSendAndReceive(srd,
                new SoapActionCallback("http://www.aisa.ru/edt/getNextDocId")).toString());
    }    
   
    
      public DropDocDocument dropDoc(long id, String reason, mypack.SecurityManager secman, int role) throws XmlException {
        DropDocDocument dd = DropDocDocument.Factory.newInstance();
        dd.addNewDropDoc().addNewSecurity().setLogonstatus("not important");
        dd.getDropDoc().getSecurity().setSign(secman.getSignature());
        // The timestamp is the current time in milliseconds since the epoch, taken while the
        // request is built.
        dd.getDropDoc().getSecurity().setTimestamp((new java.util.Date()).getTime());
        dd.getDropDoc().getSecurity().setUsername(secman.getCertUser());
        dd.getDropDoc().getSecurity().setCertid(secman.getCertSerial());
        // The long id is narrowed to int, so a value outside the int range reaches the service
        // with its high bits dropped; for example, 4294967297 becomes 1.
        dd.getDropDoc().setId((int) id);
        dd.getDropDoc().setWrkid(role);
        dd.getDropDoc().setReason(reason);
        // resp is always sent as the string "0", whatever the arguments.
        dd.getDropDoc().setResp("0");
        return DropDocDocument.Factory.parse(wst.marshalSendAndReceive(dd,
                new SoapActionCallback("http://www.aisa.ru/edt/dropDocRequest")).toString());
    }   
      
      
 /**
  * The id string is parsed with Integer.valueOf while the request is built, so null or non-numeric
  * text throws NumberFormatException before anything is sent.
  */
 public SaveResponseDocument saveDoc(String id, int newdocid, String name, String num, int last, int predid, int wrkid, String xmldata, String xdata, mypack.SecurityManager secman, ArrayList<String> sigsarr, String pare, int pareid, String datedoc, int toWhere, String cntPred,String cntPers, String opisanie,int fr) throws Exception {
        SaveRequestDocument srd = SaveRequestDocument.Factory.newInstance();
        srd.addNewSaveRequest().addNewSecurity().setLogonstatus("not important");
        srd.getSaveRequest().getSecurity().setSign(secman.getSignature());
        srd.getSaveRequest().getSecurity().setTimestamp((new java.util.Date()).getTime());
        srd.getSaveRequest().getSecurity().setUsername(secman.getCertUser());
        srd.getSaveRequest().getSecurity().setCertid(secman.getCertSerial());
        srd.getSaveRequest().setId(Integer.valueOf(id));
        srd.getSaveRequest().setName(name);
        srd.getSaveRequest().setNewDocId(newdocid);
        srd.getSaveRequest().setNumber(num);
        // The creation time and bldoc get fixed values here rather than values from the
        // parameters.
        srd.getSaveRequest().setCrdatetime(" ");
        srd.getSaveRequest().setXmldata(xmldata);
        srd.getSaveRequest().setDatedoc(datedoc);
        srd.getSaveRequest().setCounterPred(cntPred);
        srd.getSaveRequest().setCounterPers(cntPers);
        srd.getSaveRequest().setBldoc("");
        srd.getSaveRequest().setPareId(pareid);
        srd.getSaveRequest().setIsPare(pare);
        srd.getSaveRequest().setXdata(xdata);
        // The numeric destination id travels as its decimal string; for example, 7 becomes "7".
        srd.getSaveRequest().setWhereId(Integer.toString(toWhere));
        // Each pass appends an empty Signatures element and then fills element i, so the sent
        // order matches sigsarr; an empty list sends no signatures, and a null list throws
        // NullPointerException.
        for (int i = 0; i < sigsarr.size(); i++) {
            srd.getSaveRequest().addNewSignatures();
            srd.getSaveRequest().setSignaturesArray(i, sigsarr.get(i));
        }
        srd.getSaveRequest().setLastsignpersid(last);
        srd.getSaveRequest().setPredid(predid);
        srd.getSaveRequest().setWrkid(wrkid);
        srd.getSaveRequest().setOpisanie(opisanie);
        srd.getSaveRequest().setFr(fr);
        return SaveResponseDocument.Factory.parse(wst.marshalSendAndReceive(srd,
                new SoapActionCallback("http://www.aisa.ru/edtsave/saveRequest")).toString());

    }
 
 
 
 
 /**
  * Sends one image id, the document id and the action string to the image action, with no Security
  * block.
  */
 public ImageDocDocument ImageDoc(int iddoc, int idimage, String action) throws XmlException {
        ImageDocDocument drd = ImageDocDocument.Factory.newInstance();
        drd.addNewImageDoc();
        drd.getImageDoc().addImageId(idimage);
        drd.getImageDoc().setDocId(iddoc);
        drd.getImageDoc().setRequest(action);
        return ImageDocDocument.Factory.parse(wst.marshalSendAndReceive(drd,
                new SoapActionCallback("http://www.aisa.ru/edt/image")).toString());
    }
            
/**
 * Document names, contents, file names and data group refs go out as parallel arrays, together
 * with the ids to delete, under the encloseddocs_enclose action.
 */
public EnclosedDocDocument WorkWithDocuments_save( int docid, int baseid,String[] names,String[]blob, String request, mypack.SecurityManager secman,String idsfordel, String[] filename, String[]datagroupref) throws  XmlException{
      
    EnclosedDocDocument doc = EnclosedDocDocument.Factory.newInstance();
    doc.addNewEnclosedDoc();
    // The whole-array setter that follows replaces this empty element, so the sent names are
    // exactly the names array; the same holds for addNewDocumentBl and blob.
    doc.getEnclosedDoc().addNewDocumentName();
    doc.getEnclosedDoc().setDocumentNameArray(names);
    doc.getEnclosedDoc().setDocId(docid);
    doc.getEnclosedDoc().setIdsForDel(idsfordel);
    doc.getEnclosedDoc().setBaseDocId(baseid);
    doc.getEnclosedDoc().addNewDocumentBl();
    doc.getEnclosedDoc().setDocumentBlArray(blob);
    doc.getEnclosedDoc().setDocumentFnameArray(filename);
    doc.getEnclosedDoc().setDocumentDataGroupArray(datagroupref);
    doc.getEnclosedDoc().addNewSecurity();
    doc.getEnclosedDoc().getSecurity().setCertid(secman.getCertSerial());
    doc.getEnclosedDoc().getSecurity().setSign(secman.getSignature());
    doc.getEnclosedDoc().getSecurity().setUsername(secman.getCertUser());
    doc.getEnclosedDoc().setRequest(request);
    
    return EnclosedDocDocument.Factory.parse(wst.marshalSendAndReceive(
                                               doc, new SoapActionCallback("http://www.aisa.ru/edt/encloseddocs_enclose")).toString());
}




   /**
    * Failures do not reach the caller: the method resends up to three times, a second apart, and
    * returns null when no reply parses.
    */
   public ImageDocDocument WorkWithImage_save(int docid, int baseid,int[]imageid, String[] blob, String request, String fordel, mypack.SecurityManager secman)throws XmlException{
   
    ImageDocDocument doc = ImageDocDocument.Factory.newInstance();
   ImageDocDocument res = null;
      doc.addNewImageDoc();
     // The empty ImageId added here is replaced by setImageIdArray, just as the empty ImageBl is
     // replaced by setImageBlArray.
     doc.getImageDoc().addNewImageId();
     doc.getImageDoc().setImageIdArray(imageid);
     doc.getImageDoc().setDocId(docid);
    doc.getImageDoc().setBaseDocId(baseid);
    doc.getImageDoc().addNewImageBl();
    doc.getImageDoc().setImageBlArray(blob);
    doc.getImageDoc().addNewSecurity();
    doc.getImageDoc().getSecurity().setCertid(secman.getCertSerial());
    doc.getImageDoc().getSecurity().setSign(secman.getSignature());
    doc.getImageDoc().getSecurity().setUsername(secman.getCertUser());
     doc.getImageDoc().setIdsForDel(fordel);
      doc.getImageDoc().setRequest(request);
    
        
    
       // A failure of the first send is only printed; res stays null, which starts the retries
       // below.
       try { 
  res = ImageDocDocument.Factory.parse(wst.marshalSendAndReceive(
                                               doc, new SoapActionCallback("http://www.aisa.ru/edt/image_enclose")).toString());
  }
  catch(Exception e){
      System.out.println("Catch1 "+e.getMessage());
      }

 
   // resend until a response has been parsed, at most three times
   if (res == null){
   // Each attempt waits a second first. The same doc is resent each time.
   int attempts = 0;
   // The test lets attempts through at 0, 1 and 2, so at most three retries follow the first send,
   // four sends in all; the loop stops as soon as one reply parses.
   while (res ==null && attempts++ < 3){
       try {
               System.out.println("RETRY SEND");
               // The sleep runs inside the try, so an interrupt is caught and printed like a send
               // failure, and the loop goes on to the next attempt.
               Thread.sleep(1000);
  res = ImageDocDocument.Factory.parse(wst.marshalSendAndReceive(
                                               doc, new SoapActionCallback("http://www.aisa.ru/edt/image_enclose")).toString());
  }
  catch(Exception e){
      System.out.println("Catch2 "+e.getMessage());
      }
   }
   }
   // A null here means every send or parse failed.
   return res; 
  
  }
   
  
  
           
     /**
      * Returns the field itself, so changes the caller makes show up in this client's map.
      */
     public Map getMapnames() {
        return mapnames;
    }
    
   
    /**
     * Returns the live map that getTypes fills, not a copy.
     */
    public Map getMaptypes() {
        return maptypes;
    }
    
}
