/*
 * A Runnable that sends one signed invoice notice through AisaTaskSF.send with the clarification
 * SOAPAction; send logs exceptions, so they do not leave run.
 */
package mypack;

import org.springframework.ws.client.core.WebServiceTemplate;

/**
 * Background task of dropSF: sends the signed clarification text for an invoice.
 */
public class AisaTaskSFUved implements Runnable {

	private long docid;
	private int persid;
	private String text;
	private WebServiceTemplate ws;
	private SecurityManager secman;

	public AisaTaskSFUved(long docid, int persid, String text, WebServiceTemplate ws,
			SecurityManager secman) {
		this.docid = docid;
		this.persid = persid;
		this.text = text;
		this.ws = ws;
		this.secman = secman;
	}

	public void run() {
		// The shared send builds, signs and sends the notice; only the SOAPAction differs from the
		// receipt notice.
		AisaTaskSF.send(ws, secman, docid, persid, text, "http://www.aisa.ru/edt/sfuved");
	}
}
