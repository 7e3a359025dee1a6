/*
 * Opens an approval form: the soglas tags receive the flag, and signature buttons are active only
 * when the form is on approval. opensf changes nothing.
 */
package etd.handler;

import etd.applet.AbstractOpenHandler;

import mypack.UserBean;

import org.w3c.dom.Document;

/**
 * Согласование: записывает признак согласования; подписать можно только форму на согласовании
 */
public class SoglasHandler extends AbstractOpenHandler {

    @Override
    public String create(String formName, UserBean user) {
        return null;
    }

    @Override
    public Document open(Document formdoc, boolean soglas, boolean brak) {
        FormTags.set(formdoc, "soglas", String.valueOf(soglas));
        // With soglas false every signature button's active becomes off, so a form that is not on
        // approval cannot be signed; with true they all become on.
        FormTags.setSign(formdoc, soglas);
        return formdoc;
    }

    @Override
    public Document opensf(Document formdoc, boolean locksign) {
        return formdoc;
    }
}
