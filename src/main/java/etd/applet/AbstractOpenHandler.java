package etd.applet;

import mypack.UserBean;

import org.w3c.dom.Document;

/**
 * Adds no behaviour to OpenHandler; a concrete handler still has to implement all three methods.
 */
public abstract class AbstractOpenHandler implements OpenHandler {

    /**
     * Создание новой формы
     * @param formName имя формы
     */
    @Override
    abstract public String create(String formName, UserBean user);

    /**
     * Открытие формы
     */
    @Override
    abstract public Document open(Document formdoc, boolean soglas,boolean brak);
    /**
     * Открытие СчетФактуры
     */
    @Override
    abstract public Document opensf(Document formdoc,boolean locksign);
}
