package etd.applet;

import mypack.UserBean;

import org.w3c.dom.Document;

/**
 * handleForm calls opensf only for the type "Счет-фактура" and calls open for every other
 * registered type.
 */
public interface OpenHandler {
    /**
     * Открытие формы
     * @param formdoc Открываемая форма в виде Document
     * @return Документ обработанной формы
     */
    public Document open(Document formdoc, boolean soglas,boolean brak);

    /**
     * Создание формы
     * @param formName Имя формы
     */
    public String create(String formName,UserBean user);

    /**
     * Открытие формы счета-фактуры
     * @param formdoc Документ открываемой формы
     * @return Документ обработанной формы
     */
    public Document opensf(Document formdoc,boolean locksign);
}
