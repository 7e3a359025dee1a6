/*
 * Handles invoice forms through opensf: open returns the form untouched, and opensf turns
 * signature buttons off when signing is locked and on otherwise.
 */
package etd.handler;

import etd.applet.AbstractOpenHandler;

import mypack.UserBean;

import org.w3c.dom.Document;

/**
 * Счет-фактура: кнопки подписи выключены, когда подпись заблокирована (locksign)
 */
public class SFHandler extends AbstractOpenHandler {

    @Override
    public String create(String formName, UserBean user) {
        return null;
    }

    @Override
    public Document open(Document formdoc, boolean soglas, boolean brak) {
        return formdoc;
    }

    @Override
    public Document opensf(Document formdoc, boolean locksign) {
        // Negated because setSign takes the active state: locksign true writes off, locksign false
        // writes on.
        FormTags.setSign(formdoc, !locksign);
        return formdoc;
    }
}
