package etd.handler;

import etd.applet.AbstractOpenHandler;

import mypack.UserBean;

import org.w3c.dom.Document;

/**
 * Форма РДВ: записывает в форму признаки согласования и брака
 */
public class RDVHandler extends AbstractOpenHandler {

    @Override
    public String create(String formName, UserBean user) {
        return null;
    }

    @Override
    public Document open(Document formdoc, boolean soglas, boolean brak) {
        FormTags.set(formdoc, "soglas", String.valueOf(soglas));
        FormTags.set(formdoc, "brak", String.valueOf(brak));
        return formdoc;
    }

    @Override
    public Document opensf(Document formdoc, boolean locksign) {
        return formdoc;
    }
}
