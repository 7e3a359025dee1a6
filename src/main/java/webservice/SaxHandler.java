/*
 * Parses one XML document with SAX and stores the text of certain elements, matched by name
 * without regard to case, in fields that the getters return once the parse is over. startElement
 * sets a flag for each element name it recognises, and characters uses that flag to store the
 * text. Most flags are cleared by the first text chunk, so only that chunk is kept, while
 * filename, datagroupref and todel_docs text builds up until endElement clears its flag. At the
 * same time the handler rebuilds the first <data> element as an escaped XML string, and it maps
 * each data sid to its filename and datagroupref. Because all of this is per-instance state, each
 * instance serves a single document.
 */
package webservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SaxHandler extends DefaultHandler {

	/**
	 * Most flags come in pairs: the Temp flag is set when the element opens, and the first
	 * characters call stores the text, clears Temp and sets the partner, which records that the
	 * element was seen. The partners of nom_akt and simple_number are already set when the element
	 * opens.
	 */
	private boolean ISrzd = false, IsrzdTemp = false;
	private boolean ISvu10num = false, Isvu10numTemp = false;
	private boolean ISformname = false, ISsignature = false, ISsigner = false;
	private boolean ISvunumber = false, IsvunumTemp = false;
	private boolean ISvu26number = false, IsvunumTemp26 = false;
	private boolean IsvunumTemp41 = false, ISvu41number = false;
	private boolean ISnomakt = false, ISdu58 = false, Isdu58Temp = false;
	private boolean Istype_docTemp = false;
	private boolean ISakt_number = false, ISakt_numberTemp = false;
	private boolean ISsimple_number = false, ISsimple_numberTemp = false;
	private boolean ISvu36number = false, IsvunumTemp36 = false;
	private boolean IskodpremTemp = false, IsnomaktTemp = false;
	private boolean ISvu36pnum = false, Isvu36pnumTemp = false;
	private boolean ISnum_uvedoml = false, Isnum_uvedomlTemp = false;
	private boolean IScntPred = false, IscntPers = false;
	/**
	 * The two imgids flags work in order: a label whose first attribute is imgids arms the label
	 * flag, and the value element that follows arms the value flag.
	 */
	boolean IStodel = false, ISimgidsLabel = false, ISimgidsValue = false;

	private String type_doc = "";
	private String kodpriem = "";
	private String vu36num = "";
	private String vu41num = "";
	private String vunumber = "";
	private String formname = "";
	private String vu10num = "";
	private String selfRZD = "";
	private String vu26num = "";
	private String nomakt = "";
	private String du58num = "";
	private String akt_number = "";
	String number = "", WhereID = "", todel = "";
	private boolean IStheme = false; String theme = "";
	boolean ISnumber = false;
	String dat_doc = "", todeldocs = "", pare = "", imgids = "";
	private String cntPred = "";
	private String pole = "";
	private String simple_number = "";
	private String vu36pnum = "";
	private String num_uvedoml = "";
	/**
	 * Holds one trimmed entry for each signer found inside a counted signature, in document order.
	 */
	ArrayList<String> sigsarr = new ArrayList<String>();
	// for extracting INST element to String
	StringBuffer sbINST = new StringBuffer();
	/**
	 * These three flags limit the copy to the first data element, and stop stays true after it
	 * closes, so later data elements are not copied.
	 */
	private boolean FoundDataFirst = false; // <data>  // </data>
	private boolean insideData = false;
	private boolean stop = false; // stop after inst
	/**
	 * startPrefixMapping sets this flag and the next copied start tag clears it, writing the
	 * declaration onto that tag. Only the latest prefix and URI are kept, because each new mapping
	 * overwrites both fields.
	 */
	private boolean namespaceBegin = false;
	private String currentNamespace;
	private String currentNamespaceUri;
	/**
	 * Maps each data sid to a String[] of {filename, datagroupref}, and a repeated sid replaces
	 * the earlier entry.
	 */
	private Map data = new HashMap();
	boolean ISData = false, ISFileName = false, ISdatagroupref = false;
	private String DataSid = "";
	private String FileName = "";
	private String DatagroupRef = "";


	boolean IStodeldocs = false;
	boolean ISnumberTemp = false;



	// for capturing inst
	@Override
	public void startPrefixMapping(String prefix, String uri) {
		// need keep track of the prefix
		namespaceBegin = true;
		currentNamespace = prefix;
		currentNamespaceUri = uri;
	}

	@Override
	public void endPrefixMapping(String prefix) {
	}


	public String getImgIds() {return imgids;}

	@Override
	public void ignorableWhitespace(char ch[], int start, int length) {

		// This whitespace is appended whether or not the handler is inside the data element.
		for (int i = start; i < start + length; i++)
			sbINST.append((ch[i]));

	}

	public void processingInstruction(String target, String data) {

		// Writes the processing instruction back into the copy as <?target data?>.
		if (insideData) sbINST.append("<?" + target + " " + data + "?>");

	}

	@Override
	public void skippedEntity(String name) {

		// Writes an entity the parser did not resolve back into the copy as &name;.
		if (insideData) sbINST.append("&" + name + ";");

	}


	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		//<data sid="data6a4fce55-194d-4220-a5c8-428c8a7b4657" version="2" datagroupref="VZMU\K007">
		if (qName.equalsIgnoreCase("data")) {
			// A data element counts as a block only if its first attribute value contains "data",
			// and that value becomes the map key.
			if (attributes.getLength() > 0){
				if (attributes.getValue(0).contains("data")) {
					ISData = true;
					DataSid = attributes.getValue(0); // datadat5437fe1-c595-4bb4-b75e-95d7a5c58ddf2VZMUN34v3
				}
			}
		}
		// filename and datagroupref are tracked only inside a counted data block.
		if (ISData) {
			if (qName.equalsIgnoreCase("filename")) ISFileName = true;
		}
		if (ISData) {
			if (qName.equalsIgnoreCase("datagroupref")) ISdatagroupref = true;
		}
		if (qName.equalsIgnoreCase("todel_docs")) IStodeldocs = true;

		if (qName.equalsIgnoreCase("number")) ISnumberTemp = true;
		if (qName.equalsIgnoreCase("formname")) ISformname = true;
		// A signature counts only if it has exactly one attribute and that value does not end with
		// SKIP, so signers under any other signature are ignored.
		if (qName.equalsIgnoreCase("signature") && attributes.getLength() == 1 && !attributes.getValue(0).endsWith("SKIP")) ISsignature = true;	//<signature for=
		if (qName.equalsIgnoreCase("signer")) ISsigner = true;
		if (qName.equalsIgnoreCase("cntPred")) IScntPred = true;
		if (qName.equalsIgnoreCase("pole")) IscntPers = true;

		if (qName.equalsIgnoreCase("vu_number")) IsvunumTemp = true;
		if (qName.equalsIgnoreCase("vu10_num")) Isvu10numTemp = true;
		if (qName.equalsIgnoreCase("isRZD")) IsrzdTemp = true;
		if (qName.equalsIgnoreCase("sop_list")) IsvunumTemp26 = true;
		if (qName.equalsIgnoreCase("akt_rekl")) IsvunumTemp41 = true;
		if (qName.equalsIgnoreCase("uvedoml")) IsvunumTemp36 = true;
		if (qName.equalsIgnoreCase("kod_priem")) IskodpremTemp = true;
		if (qName.equalsIgnoreCase("nom_akt")) {ISnomakt = true; IsnomaktTemp = true;}
		if (qName.equalsIgnoreCase("du58num")) Isdu58Temp = true;
		if (qName.equalsIgnoreCase("type_doc")) Istype_docTemp = true;
		if (qName.equalsIgnoreCase("akt_number")) ISakt_numberTemp = true;
		if (qName.equalsIgnoreCase("simple_number")) {ISsimple_number = true; ISsimple_numberTemp = true;}
		if (qName.equalsIgnoreCase("vu36p_num")) Isvu36pnumTemp = true;
		if (qName.equalsIgnoreCase("num_uvedoml")) Isnum_uvedomlTemp = true;
		if (qName.equalsIgnoreCase("tema")) IStheme = true;

		// extracting INST to string
		if (insideData) {
			// Copies nested start tags. In attribute values & is replaced first, so the entities
			// that the later replacements add are not escaped again: a<b&"c" becomes
			// a&lt;b&amp;&quot;c&quot;.
			sbINST.append("<" + qName);
			if (namespaceBegin) {
				sbINST.append(" xmlns:" + currentNamespace + "=\"" + currentNamespaceUri + "\"");
				namespaceBegin = false;
			}
			for (int i = 0; i < attributes.getLength(); i++) {
				sbINST.append(" " + attributes.getQName(i) + "=\"" + attributes.getValue(i).replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;") + "\"");
			}
			sbINST.append(">");
		}
		// This block runs after the one above, so the first data tag is written once: when it
		// opens insideData is still false, and only here does it become true.
		if (qName.equalsIgnoreCase("data") && !FoundDataFirst && !stop) {
			FoundDataFirst = true;
			insideData = true;
			sbINST.append("<" + qName);
			if (namespaceBegin) {
				sbINST.append(" xmlns:" + currentNamespace + "=\"" + currentNamespaceUri + "\"");
				namespaceBegin = false;
			}
			for (int i = 0; i < attributes.getLength(); i++) {
				sbINST.append(" " + attributes.getQName(i) + "=\"" + attributes.getValue(i).replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;") + "\"");
			}
			sbINST.append(">");
		}

		// Only the value element after an imgids label is captured, and that label's flag is
		// cleared once the text is read.
		if (qName.equalsIgnoreCase("label") && (attributes.getLength() > 0)){
			if (attributes.getValue(0).equals("imgids")) {
				ISimgidsLabel = true;
				System.out.println("label found");
			}
		}
		if (qName.equalsIgnoreCase("value") && ISimgidsLabel ) ISimgidsValue = true;

	}


	@Override
	public void characters(char ch[], int start, int length) throws SAXException {
		// Every chunk of the filename or datagroupref text is appended.
		if (ISFileName) FileName += new String(ch, start, length);
		if (ISdatagroupref) DatagroupRef += new String(ch, start, length);

		// Each one-shot block keeps only the first chunk, so text the parser splits across calls
		// is cut short. For an empty element such as <number/>, the flag stays set until the next
		// text, which may be whitespace that trims to "".
		if (ISnumberTemp) {
			number = new String(ch, start, length).trim();
			ISnumberTemp = false;
			ISnumber = true;
		}
		// todeldocs is never reset, so text from every todel_docs element is joined together.
		if (IStodeldocs) todeldocs += new String(ch, start, length); // todel
		if (ISimgidsValue) {
			imgids = new String(ch, start, length); // imgids
			ISimgidsLabel = false;
			ISimgidsValue = false;
		}
		if (IsvunumTemp) {
			vunumber = new String(ch, start, length).trim();
			IsvunumTemp = false;
			ISvunumber = true;
		}
		if (ISformname) {
			formname = new String(ch, start, length).trim();
			ISformname = false;		}
		if (IScntPred) {
			cntPred = new String(ch, start, length).trim();
			IScntPred = false;
		}
		if (IscntPers) {
			pole = new String(ch, start, length).trim();
			IscntPers = false;
		}
		if (IsrzdTemp) {
			selfRZD = new String(ch, start, length).trim();
			IsrzdTemp = false;
			ISrzd = true;
		}
		if (Isvu10numTemp) {
			vu10num = new String(ch, start, length).trim();
			Isvu10numTemp = false;
			ISvu10num = true;
		}
		// Records a signer only while a counted signature is open, and clearing ISsigner gives one
		// entry per signer.
		if (ISsignature && ISsigner) {
			sigsarr.add(new String(ch, start, length).trim());
			ISsigner = false;
		}
		if (IsvunumTemp26) {
			vu26num = new String(ch, start, length).trim();
			IsvunumTemp26 = false;
			ISvu26number = true;
		}
		if (IsvunumTemp41) {
			vu41num = new String(ch, start, length).trim();
			ISvu41number = true;
			IsvunumTemp41 = false;
		}
		if (IsvunumTemp36) {
			IsvunumTemp36 = false;
			ISvu36number = true;
			vu36num = new String(ch, start, length).trim();
		}
		if (Isvu36pnumTemp) {
			vu36pnum = new String(ch, start, length).trim();
			Isvu36pnumTemp = false;
			ISvu36pnum = true;
		}
		if (IskodpremTemp) {
			IskodpremTemp = false;
			kodpriem = new String(ch, start, length).trim();		}
		if (IsnomaktTemp) {
			IsnomaktTemp = false;
			nomakt = new String(ch, start, length).trim();		}
		if (Isdu58Temp) {
			Isdu58Temp = false;
			ISdu58 = true;
			du58num = new String(ch, start, length).trim();		}
		if (Istype_docTemp) {
			Istype_docTemp = false;
			type_doc = new String(ch, start, length).trim();
		}
		if (ISakt_numberTemp) {
			ISakt_numberTemp = false;
			ISakt_number = true;
			akt_number = new String(ch, start, length).trim();
		}
		if (ISsimple_numberTemp) {
			ISsimple_numberTemp = false;
			ISsimple_number = true;
			simple_number = new String(ch, start, length).trim();	}
		if (Isnum_uvedomlTemp) {
			Isnum_uvedomlTemp = false;
			ISnum_uvedoml = true;
			num_uvedoml = new String(ch, start, length).trim();
		}
		if (IStodel) {
			todel += new String(ch, start, length); // todel
		}

		// extracting INST to string
		if (insideData) {
			// Check special xml symbols <, > and &
			for (int i = start; i < start + length; i ++) {
				// Escapes text char by char so the copied data element stays well-formed, for
				// example a<b becomes a&lt;b.
				if (ch[i] == '<') sbINST.append("&lt;");
				else if (ch[i] == '&') sbINST.append("&amp;");
				else if (ch[i] == '>') sbINST.append("&gt;");
				else sbINST.append(ch[i]);
			}
		}
		// Unlike the other values, the theme text is stored without trimming.
		if (IStheme) {
			IStheme = false;
			theme = new String(ch, start, length);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (ISData) {if (qName.equalsIgnoreCase("filename")) ISFileName = false;}
		if (ISData) {if (qName.equalsIgnoreCase("datagroupref")) ISdatagroupref = false;}
		if (qName.equalsIgnoreCase("todel_docs")) IStodeldocs = false;
		// An entry is stored at every closing data tag, even for an element that wasn't counted,
		// and the reset fields start the next block empty.
		if (qName.equalsIgnoreCase("data")){
			ISData = false;
			data.put(DataSid,new String[]{FileName,DatagroupRef});
			FileName = "";
			DatagroupRef = "";
			DataSid = "";
		}
		if (qName.equalsIgnoreCase("signature")) ISsignature = false;
		if (qName.equalsIgnoreCase("signer")) ISsigner = false;

		// extracting INST to string
		if (qName.equalsIgnoreCase("data") && FoundDataFirst && !stop) {
			// Closing the first data element writes its end tag and sets stop, which ends the copy
			// for the rest of the document.
			sbINST.append("</" + qName + ">");
			insideData = false;
			stop = true;
		}
		// This check runs after insideData is cleared above, so the data end tag is not written a
		// second time.
		if (insideData) {
			sbINST.append("</" + qName + ">");
		}
	}

	// returns INST LPC doc
	public String getINST() {return sbINST.toString();}


	/**
	 * Each is-flag reports whether that element's text was read, and each string getter returns ""
	 * if the element never appeared.
	 */
	public boolean isISvunumber() {
		return ISvunumber;
	}

	public String getVunumber() {
		return vunumber;
	}

	public String getTema() {
		return theme;
	}

	public boolean isISvu26number() {
		return ISvu26number;
	}

	public void setISvu26number(boolean svu26number) {
		ISvu26number = svu26number;
	}

	public String getFormname() {
		return formname;
	}

	public ArrayList<String> getSigsarr() {
		return sigsarr;
	}

	public boolean isISrzd() {
		return ISrzd;
	}

	public boolean isISvu10num() {
		return ISvu10num;
	}

	public boolean isISvu36pnum() {
		return ISvu36pnum;
	}

	public boolean isISnum_uvedoml() {
		return ISnum_uvedoml;
	}

	public String getSelfRZD() {
		return selfRZD;
	}

	public String getVu10num() {
		return vu10num;
	}

	public String getVu36pnum() {
		return vu36pnum;
	}

	public String getNum_uvedoml() {
		return num_uvedoml;
	}

	public String getVu26num() {
		return vu26num;
	}

	public void setVu26num(String vu26num) {
		this.vu26num = vu26num;
	}

	public boolean isISvu41number() {
		return ISvu41number;
	}

	public void setISvu41number(boolean svu41number) {
		ISvu41number = svu41number;
	}

	public String getVu41num() {
		return vu41num;
	}

	public void setVu41num(String vu41num) {
		this.vu41num = vu41num;
	}

	public boolean isISvu36number() {
		return ISvu36number;
	}

	public void setISvu36number(boolean svu36number) {
		ISvu36number = svu36number;
	}

	public String getVu36num() {
		return vu36num;
	}

	public void setVu36num(String vu36num) {
		this.vu36num = vu36num;
	}

	public String getKodpriem() {
		return kodpriem;
	}

	public void setKodpriem(String kodpriem) {
		this.kodpriem = kodpriem;
	}

	public boolean isISnomakt() {
		return ISnomakt;
	}

	public void setISnomakt(boolean snomakt) {
		ISnomakt = snomakt;
	}

	public String getNomakt() {
		return nomakt;
	}

	public void setNomakt(String nomakt) {
		this.nomakt = nomakt;
	}

	public boolean isISsimple_number() {
		return ISsimple_number;
	}

	public void setISsimple_number(boolean ssimple_number) {
		ISsimple_number = ssimple_number;
	}

	public String getSimple_number() {
		return simple_number;
	}

	public void setSimple_number(String simple_number) {
		this.simple_number = simple_number;
	}

	public void setISdu58(boolean iSdu58) {
		ISdu58 = iSdu58;
	}

	public boolean isISdu58() {
		return ISdu58;
	}

	public void setISdu58Temp(boolean iSdu58Temp) {
		Isdu58Temp = iSdu58Temp;
	}

	public void setISnum_uvedomlTemp(boolean iSnum_uvedomlTemp) {
		Isnum_uvedomlTemp = iSnum_uvedomlTemp;
	}

	public boolean isISdu58Temp() {
		return Isdu58Temp;
	}

	public void setDu58num(String du58num) {
		this.du58num = du58num;
	}

	public String getDu58num() {
		return du58num;
	}

	public void setType_doc(String type_doc) {
		this.type_doc = type_doc;
	}

	public String getType_doc() {
		return type_doc;
	}

	public void setCntPred(String cntPred) {
		this.cntPred = cntPred;
	}

	public String getCntPred() {
		return cntPred;
	}

	public void setCntPers(String pole) {
		this.pole = pole;
	}

	public String getCntPers() {
		return pole;
	}

	public void setIStype_docTemp(boolean iStype_docTemp) {
		Istype_docTemp = iStype_docTemp;
	}

	public boolean isIStype_docTemp() {
		return Istype_docTemp;
	}

	public void setAkt_number(String akt_number) {
		this.akt_number = akt_number;
	}

	public String getAkt_number() {
		return akt_number;
	}

	public void setISakt_number(boolean iSakt_number) {
		ISakt_number = iSakt_number;
	}

	public boolean isISakt_number() {
		return ISakt_number;
	}

	public void setISakt_numberTemp(boolean iSakt_numberTemp) {
		ISakt_numberTemp = iSakt_numberTemp;
	}

	public boolean isISakt_numberTemp() {
		return ISakt_numberTemp;
	}

	/**
	 * Returns the handler's own map without copying it, so any change made by a caller shows up
	 * here.
	 */
	public Map getDataFnameMap() {return data;}

	public String getIdtodeldocs() {
		// Removes every "data" from the joined text, so data12data34 becomes 1234.
		return todeldocs.replaceAll("data", "");
	}

	public String getNumber() {
		return number;
	}

	public String getIdtodel() {
		return todel;
	}
	public String getWhereID() {return WhereID;}

	public boolean isISnumber() {
		return ISnumber;
	}

	/**
	 * Returns true only between the cntPred start tag and its first text chunk, because characters
	 * clears the flag.
	 */
	public boolean isISCntPred() {
		return IScntPred;
	}

	public String getDateDoc() {
		return dat_doc;
	}

	public String getPare() {
		return pare;
	}
}
