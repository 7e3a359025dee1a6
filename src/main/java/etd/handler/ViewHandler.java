/*
 * Opens a form for viewing only: every readonly tag becomes on and every signature button
 * inactive, whatever soglas and brak are. opensf changes nothing.
 */
package etd.handler;

import etd.applet.AbstractOpenHandler;

import mypack.UserBean;

import org.w3c.dom.Document;

/**
 * Просмотр: все поля только для чтения, кнопки подписи выключены
 */
public class ViewHandler extends AbstractOpenHandler {

    @Override
    public String create(String formName, UserBean user) {
        return null;
    }

    @Override
    public Document open(Document formdoc, boolean soglas, boolean brak) {
        // Every readonly tag in the document is matched, at any depth, so all fields close at
        // once.
        FormTags.set(formdoc, "readonly", "on");
        FormTags.setSign(formdoc, false);
        return formdoc;
    }

    @Override
    public Document opensf(Document formdoc, boolean locksign) {
        return formdoc;
    }
}
