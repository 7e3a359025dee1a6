package etd.handler;

import etd.applet.AbstractOpenHandler;

import mypack.UserBean;

import org.w3c.dom.Document;

/**
 * Перечни, сопроводительные письма и реестры счетов-фактур: записывает в форму признак согласования
 */
public class PerevozHandler extends AbstractOpenHandler {

    @Override
    public String create(String formName, UserBean user) {
        return null;
    }

    @Override
    public Document open(Document formdoc, boolean soglas, boolean brak) {
        FormTags.set(formdoc, "soglas", String.valueOf(soglas));
        return formdoc;
    }

    @Override
    public Document opensf(Document formdoc, boolean locksign) {
        return formdoc;
    }
}
