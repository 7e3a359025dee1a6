package etd.handler;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Правка тегов формы для обработчиков открытия. Тег, которого в форме нет, пропускается.
 */
class FormTags {

    /**
     * Записывает текст во все элементы с именем tag
     */
    static void set(Document formdoc, String tag, String value) {
        NodeList list = formdoc.getElementsByTagName(tag);
        for (int i = 0; i < list.getLength(); i++)
            list.item(i).setTextContent(value);
    }

    /**
     * Включает (on) или выключает (off) кнопки подписи: button, у которых type = signature
     */
    static void setSign(Document formdoc, boolean active) {
        NodeList buttons = formdoc.getElementsByTagName("button");
        for (int i = 0; i < buttons.getLength(); i++) {
            Element button = (Element) buttons.item(i);
            NodeList type = button.getElementsByTagName("type");
            if (type.getLength() == 0 || !type.item(0).getTextContent().trim().equals("signature"))
                continue;
            NodeList act = button.getElementsByTagName("active");
            for (int j = 0; j < act.getLength(); j++)
                act.item(j).setTextContent(active ? "on" : "off");
        }
    }
}
