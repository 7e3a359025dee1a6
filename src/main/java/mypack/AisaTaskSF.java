package mypack;

import etd.applet.AppletHelper;

import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.ws.client.core.WebServiceTemplate;
import org.springframework.ws.soap.client.core.SoapActionCallback;

import ru.aisa.edt.SFNoticeRequestDocument;
import ru.aisa.edt.Signature;

/**
 * Background task of getDocuments: with autosign, sends a signed receipt notice for each incoming
 * invoice (sf.get(i), whose number is opisanie.get(i)); without autosign it sends nothing.
 */
public class AisaTaskSF implements Runnable {

	private static Log logger = LogFactory.getLog(AisaTaskSF.class);

	private List<Long> sf;
	private List<String> opisanie;
	private int predId;
	private int persId;
	private WebServiceTemplate ws;
	private SecurityManager secman;
	private boolean autosign;

	public AisaTaskSF(List<Long> sf, List<String> opisanie, int predId, int persId,
			WebServiceTemplate ws, SecurityManager secman, boolean autosign) {
		this.sf = sf;
		this.opisanie = opisanie;
		this.predId = predId;
		this.persId = persId;
		this.ws = ws;
		this.secman = secman;
		this.autosign = autosign;
	}

	public void run() {
		if (!autosign) {
			return;
		}
		for (int i = 0; i < sf.size(); i++) {
			send(ws, secman, sf.get(i), persId, "Извещение о получении счета-фактуры № "
					+ opisanie.get(i), "http://www.aisa.ru/edt/sfsign");
		}
	}

	/**
	 * One notice of an invoice: its text signed with getNewSignatureCMS, sent with the given
	 * SOAPAction. A failure is logged, as the task has no caller to report to.
	 */
	static void send(WebServiceTemplate ws, SecurityManager secman, long docid, int persid,
			String text, String action) {
		try {
			SFNoticeRequestDocument requestDocument = SFNoticeRequestDocument.Factory.newInstance();
			SFNoticeRequestDocument.SFNoticeRequest request = requestDocument.addNewSFNoticeRequest();
			request.setId(docid);
			request.setPersid(persid);
			request.setText(text);
			request.setNotice(secman.getNewSignatureCMS(text.getBytes("UTF-8")));
			Signature signature = request.addNewSecurity();
			signature.setLogonstatus("false");
			signature.setSign(secman.getSignature());
			signature.setTimestamp(new Date().getTime());
			signature.setUsername(secman.getCertUser());
			signature.setCertid(secman.getCertSerial());
			ws.marshalSendAndReceive(requestDocument, new SoapActionCallback(action));
		} catch (Exception e) {
			logger.error(AppletHelper.exceptionToString(e));
		}
	}
}
