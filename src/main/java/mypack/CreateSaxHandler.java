/*
 * Pulls the text of a fixed set of elements out of an XML document streamed through SAX, keeping
 * one string and one found flag per element for callers to read after parsing. startElement raises
 * a pending flag when a tracked element opens. The next characters call stores that text trimmed
 * and lowers the flag, and endElement flushes any flag still pending. The three callbacks share
 * the pending flags, so they rely on the parser's order of calls. For an element that never
 * appeared, its getter returns null and its found flag stays false.
 */
package mypack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/** This SAX handler
 * parses XML and selects globalId and the related document fields
 *
 */
public class CreateSaxHandler extends DefaultHandler {
  /**
   * Each value has a found flag, set once text is stored, and a Temp flag that is pending between
   * the element's start and its first text; the pairs below follow the same pattern.
   */
  private boolean globalid = false;
  private boolean globalidTemp = false;

  private String globalId;

  private String isRzd;
  private boolean rzd = false;
  private boolean isRzdTemp = false;

  private String rzd_pred_name;
  private boolean rzdpred = false;

  private String counterPred;
  private boolean iscounterPred = false;

  private String pole;
  private boolean isPole = false;

  private String predId;
  private boolean isPredID = false;


  private String userId;
  private boolean isUserID = false;

  private boolean rzdpredTemp = false;
  private boolean counterPredTemp = false;
  private boolean poleTemp = false;
  private boolean predIdTemp = false;
  private boolean userIdTemp = false;

  private String rzd_pred_id;
  private boolean rzdpredid = false;
  private boolean rzdpredidTemp = false;

  private String rzd_dor_name;
  private boolean rzddor = false;
  private boolean rzddorTemp = false;

  private String rzd_dor_id;
  private boolean rzddorid = false;
  private boolean rzddoridTemp= false;

  private String rzd_real_pred_id;
  private boolean rzdrealpredid = false;
  private boolean rzdrealpredidTemp = false;

  /** If the element is one of the tracked ones then set its pending flag to true
   *
   * @throws SAXException
   */
  public void startElement(String uri, String localName, String qName,
      Attributes attributes) throws SAXException {

     // Only globalid and isRZD match regardless of case; every other name must match exactly, so
     // RZD_PRED_NAME is not tracked. Matching is on the qualified name, so a prefixed name such as
     // x:pole does not match either.
     if (qName.equalsIgnoreCase("globalid"))
         globalidTemp = true;

     if (qName.equalsIgnoreCase("isRZD"))
         isRzdTemp = true;

     if (qName.equals("rzd_pred_name"))
         rzdpredTemp = true;

     if (qName.equals("cntPred"))
         counterPredTemp = true;

     if (qName.equals("pole"))
         poleTemp = true;

     if (qName.equals("predId"))
         predIdTemp = true;

     if (qName.equals("userId"))
         userIdTemp = true;

     if (qName.equals("rzd_pred_id"))
         rzdpredidTemp = true;

     if (qName.equals("rzd_dor_name"))
         rzddorTemp = true;

     if (qName.equals("rzd_dor_id"))
         rzddoridTemp = true;

     // An element seen again raises its flag again, and its later text overwrites the earlier
     // value, so the last occurrence wins.
     if (qName.equals("rzd_real_pred_id"))
         rzdrealpredidTemp = true;


  }

  /**
   * If a pending flag is set then store the element text in the matching field
   * @throws SAXException
   */
  public void characters(char ch[], int start, int length)
       throws SAXException {
// Only the first chunk after the start is kept, because the flag is lowered here; text the parser
// delivers in several pieces is cut to its first piece. Whitespace before a child element also
// counts as that chunk, so a tracked element that wraps children stores "" after trimming.
if (globalidTemp) {
      globalid = true;
      // trim() drops surrounding whitespace, so text "  42 " is stored as "42" and all-blank text
      // as "".
      globalId = new String(ch, start, length).trim();
      globalidTemp = false;
    }

if (isRzdTemp) {
      rzd = true;
      isRzd = new String(ch, start, length).trim();
      isRzdTemp = false;
    }

if (rzdpredTemp) {
      rzdpred = true;
      rzd_pred_name = new String(ch, start, length).trim();
      rzdpredTemp = false;

    }

if (counterPredTemp) {
      iscounterPred = true;
      counterPred = new String(ch, start, length).trim();
      counterPredTemp = false;
    }

if (poleTemp) {
      isPole = true;
      pole = new String(ch, start, length).trim();
      poleTemp = false;
    }

if (predIdTemp) {
      isPredID = true;
      predId = new String(ch, start, length).trim();
      predIdTemp = false;
    }

if (userIdTemp) {
      isUserID = true;
      userId = new String(ch, start, length).trim();
      userIdTemp = false;
    }

if (rzdpredidTemp) {
      rzdpredid = true;
      rzd_pred_id = new String(ch, start, length).trim();
      rzdpredidTemp = false;
    }

if (rzddorTemp) {
      rzddor = true;
      rzd_dor_name = new String(ch, start, length).trim();
      rzddorTemp = false;
    }


if (rzddoridTemp) {
      rzddorid = true;
      rzd_dor_id = new String(ch, start, length).trim();
      rzddoridTemp = false;
    }


if (rzdrealpredidTemp) {
      rzdrealpredid = true;
      rzd_real_pred_id = new String(ch, start, length).trim();
      rzdrealpredidTemp = false;
    }


  }

  /**
   * A flag still pending here belongs to an empty element such as <pole/>: it is stored as found
   * with an empty value, so later text is not taken for it.
   */
  public void endElement(String namespaceURI,
                         String sName,
                         String qName
                         ) throws SAXException {
    // This runs for every closing element, tracked or not; fields whose flag was already lowered
    // by real text are not touched by the zero-length call.
    characters(new char[0], 0, 0);
  }

  /**
   *
   * @return globalId flag
   */
  public boolean isGlobalid() {
    // The found flags tell an absent element (false, value null) from an empty one (true, value
    // "").
    return globalid;
  }

  public boolean isPredId() {
    return isPredID;
  }

  public boolean isUserId() {
    return isUserID;
  }


  /**
   *
   * @return globalID field
   */
  public String getGlobalId() {
    return globalId;
  }

  /**
   * Set globalId to String value
   */
  public void setGlobalId(String globalId) {
    // The setters change only the value and leave the found flag as the parse left it.
    this.globalId = globalId;
  }

  public String getIsRzd() {
    return isRzd;
  }

  public void setIsRzd(String isRzd) {
    this.isRzd = isRzd;
  }

  public boolean isRzd() {
    return rzd;
  }

  public void setRzd(boolean rzd) {
    this.rzd = rzd;
  }


  public String getRzd_dor_id() {
    return rzd_dor_id;

  }

  public String getRzd_dor_name() {
    return rzd_dor_name;
  }


  public String getRzd_pred_id() {
    return rzd_pred_id;
  }

  public String getRzd_pred_name() {
    return rzd_pred_name;
  }

  public String getCounterPred() {
    return counterPred;
  }

  public String getPole() {
    return pole;
  }

  public String getPredId() {
    return predId;
  }

  public String getUserId() {
    return userId;
  }

  public String getRzd_real_pred_id() {
    return rzd_real_pred_id;
  }


  public boolean isRzddor () {
    return rzddor;
  }

  public boolean isRzddorid () {
    return rzddorid;
  }

  public boolean isRzdpred () {
    return rzdpred;
  }

  public boolean isCounterpred () {
    return iscounterPred;
  }

  public boolean isPole () {
    return isPole;
  }

  public boolean isRzdpredid () {
    return rzdpredid;
  }

  public boolean isRzdrealpredid () {
    return rzdrealpredid;
  }



}
