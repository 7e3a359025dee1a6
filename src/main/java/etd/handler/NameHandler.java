package etd.handler;

/**
 * Выбор обработчика открываемой формы
 */
public class NameHandler {

    /**
     * Заполняет obj: форма без права правки (editable false или visible 0) открывается
     * обработчиком "Просмотр", иначе обработчиком своего типа name; soglas - форма на
     * согласовании (isSend 1), brak - форма открыта из списка отклоненных (tabname SEND).
     * fr не используется.
     */
    public void getName(String name, int fr, int visible, int isSend, String tabname,
            boolean editable, HandleObj obj) {
        obj.setName(!editable || visible == 0 ? "Просмотр" : name);
        obj.setSoglas(isSend == 1);
        obj.setBrak("SEND".equals(tabname));
    }
}
