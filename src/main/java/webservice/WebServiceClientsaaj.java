/*
 * Holds a second WebServiceTemplate, injected through setWstst, and sends one kind of request with
 * it. saveDoc builds a SaveRequest with a Security block taken from the SecurityManager, the
 * document fields and the signature list. It sends the request under the save SOAP action and
 * parses the string form of the reply as a SaveResponseDocument. Both setDefaultUri and saveDoc
 * dereference the template, so setWstst must be called before either.
 */
package webservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.springframework.ws.client.core.WebServiceTemplate;
import org.springframework.ws.soap.client.core.SoapActionCallback;

import ru.aisa.edt.GetTypesDocument;
import ru.aisa.edt.SaveRequestDocument;
import ru.aisa.edt.SaveResponseDocument;

public class WebServiceClientsaaj {
    Map mapnames = new HashMap();
    Map<String, Integer> maptypes = new HashMap<String, Integer>();
    
    GetTypesDocument gtd = null;
    int delimeter = 0;


    private WebServiceTemplate wstst;
    private mypack.SecurityManager securityManager;

    public void setWstst(WebServiceTemplate wstst) {
         this.wstst = wstst;
     }
    public WebServiceTemplate getWstst(){
        return this.wstst;
    }
    public void setDefaultUri(String defaultUri) {
          wstst.setDefaultUri(defaultUri);
      }
      
         
    
  
    /**
     * Builds the same request as WebServiceClient.saveDoc except that no fr value is set; a null
     * or non-numeric id throws NumberFormatException before anything is sent.
     */
    public SaveResponseDocument saveDoc(String id, int newdocid, String name, String num, int last, int predid, int wrkid, String xmldata, String xdata, mypack.SecurityManager secman, ArrayList<String> sigsarr, String pare, int pareid, String datedoc, int toWhere, String cntPred,String cntPers, String opisanie) throws Exception {
        SaveRequestDocument srd = SaveRequestDocument.Factory.newInstance();
        srd.addNewSaveRequest().addNewSecurity().setLogonstatus("not important");
        srd.getSaveRequest().getSecurity().setSign(secman.getSignature());
        // The timestamp is the current time in milliseconds, taken when the request is built.
        srd.getSaveRequest().getSecurity().setTimestamp((new java.util.Date()).getTime());
        srd.getSaveRequest().getSecurity().setUsername(secman.getCertUser());
        srd.getSaveRequest().getSecurity().setCertid(secman.getCertSerial());
        srd.getSaveRequest().setId(Integer.valueOf(id));
        srd.getSaveRequest().setName(name);
        srd.getSaveRequest().setNewDocId(newdocid);
        srd.getSaveRequest().setNumber(num);
        srd.getSaveRequest().setCrdatetime(" ");
        srd.getSaveRequest().setXmldata(xmldata);
        srd.getSaveRequest().setDatedoc(datedoc);
        srd.getSaveRequest().setCounterPred(cntPred);
        srd.getSaveRequest().setCounterPers(cntPers);
        srd.getSaveRequest().setBldoc("");
        srd.getSaveRequest().setPareId(pareid);
        srd.getSaveRequest().setIsPare(pare);
        srd.getSaveRequest().setXdata(xdata);
        srd.getSaveRequest().setWhereId(Integer.toString(toWhere));
        // Signatures keep the order of sigsarr, because each pass appends an empty element and
        // fills index i.
        for (int i = 0; i < sigsarr.size(); i++) {
            srd.getSaveRequest().addNewSignatures();
            srd.getSaveRequest().setSignaturesArray(i, sigsarr.get(i));
        }
        srd.getSaveRequest().setLastsignpersid(last);
        srd.getSaveRequest().setPredid(predid);
        srd.getSaveRequest().setWrkid(wrkid);
        srd.getSaveRequest().setOpisanie(opisanie);
        // Parsing throws XmlException if the reply text cannot be parsed as a
        // SaveResponseDocument.
        return SaveResponseDocument.Factory.parse(wstst.marshalSendAndReceive(srd,
                new SoapActionCallback("http://www.aisa.ru/edtsave/saveRequest")).toString());

    }
    
}
