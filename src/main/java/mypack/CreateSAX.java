package mypack;

import etd.applet.AppletHelper;
import etd.applet.SimpleXmlParser;

import java.io.ByteArrayInputStream;
import java.util.UUID;

import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Fills a new form's template with the user's and the counterparties' data.
 */
public class CreateSAX {

	private static Log logger = LogFactory.getLog(CreateSAX.class);

	/**
	 * Finds the template's tags with CreateSaxHandler and fills those it has; a value that is not
	 * given (null) leaves its tag as it is. A packed template is unpacked first and packed again.
	 * arr is not read.
	 */
	public String handle(String tmp, UserBean ub, String name,
			String counterName, String counterPersName, Object arr)
			throws Exception {
		logger.debug("Fill template " + name);
		boolean packed = AppletHelper.isGZip(tmp);
		String xml = packed ? AppletHelper.decodeFromArchive(tmp) : tmp;
		CreateSaxHandler handler = new CreateSaxHandler();
		SAXParserFactory.newInstance().newSAXParser()
				.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")), handler);
		if (handler.isPredId())
			xml = SimpleXmlParser.setValue(xml, "predId", String.valueOf(ub.getPredid()));
		if (handler.isRzdrealpredid())
			xml = SimpleXmlParser.setValue(xml, "rzd_real_pred_id", String.valueOf(ub.getPredid()));
		if (handler.isUserId())
			xml = SimpleXmlParser.setValue(xml, "userId", String.valueOf(ub.getId()));
		if (handler.isRzdpred() && ub.getPredName() != null)
			xml = SimpleXmlParser.setValue(xml, "rzd_pred_name", ub.getPredName());
		if (handler.isRzdpredid())
			xml = SimpleXmlParser.setValue(xml, "rzd_pred_id", String.valueOf(ub.getPredKod()));
		if (handler.isRzddor() && ub.getDorName() != null)
			xml = SimpleXmlParser.setValue(xml, "rzd_dor_name", ub.getDorName());
		if (handler.isRzddorid())
			xml = SimpleXmlParser.setValue(xml, "rzd_dor_id", String.valueOf(ub.getDorid()));
		if (handler.isRzd())
			xml = SimpleXmlParser.setValue(xml, "isRZD", String.valueOf(ub.getPredRZD()));
		if (handler.isCounterpred() && counterName != null)
			xml = SimpleXmlParser.setValue(xml, "cntPred", counterName);
		if (handler.isPole() && counterPersName != null)
			xml = SimpleXmlParser.setValue(xml, "pole", counterPersName);
		if (handler.isGlobalid())
			xml = SimpleXmlParser.setValue(xml, "globalid", UUID.randomUUID().toString());
		return packed ? AppletHelper.encodeToArchive(xml) : xml;
	}
}
