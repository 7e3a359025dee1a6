package etd.applet;

import etd.handler.ASRHandler;
import etd.handler.PerevozHandler;
import etd.handler.RDVHandler;
import etd.handler.RashifrHandler;
import etd.handler.SFHandler;
import etd.handler.SoglasHandler;
import etd.handler.VUHandler;
import etd.handler.ViewHandler;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

/**
 * Класс, который представляет возможность по имени типа
 * формы получить класс-обработчик этой формы
 * Если в Map не находится класс по имени типа формы - вернуть null
 */
public class OpenHandlerFactory {

    private static Log logger = LogFactory.getLog(OpenHandlerFactory.class);
    // Список типов форм
    private static final Map<String, Class<? extends OpenHandler>> handlerMap = new HashMap<String, Class<? extends OpenHandler>>();

    static {
        handlerMap.put("ВУ-36М_О", VUHandler.class);
        handlerMap.put("ВУ-23_О", VUHandler.class);
        handlerMap.put("Акт ЗУД", VUHandler.class);
        handlerMap.put("Акт браковки", VUHandler.class);
        handlerMap.put("Карточка документ", VUHandler.class);
        handlerMap.put("Справка 2612", VUHandler.class);
        handlerMap.put("ВУ-22", VUHandler.class);
        handlerMap.put("Счет-фактура",SFHandler.class);
        handlerMap.put("Расшифровка",RashifrHandler.class);
        handlerMap.put("Счет",ASRHandler.class);
        handlerMap.put("Перечень первичных документов",PerevozHandler.class);
        handlerMap.put("Сопроводительное письмо",PerevozHandler.class);
        handlerMap.put("Реестр счетов-фактур",PerevozHandler.class);
        handlerMap.put("Просмотр",ViewHandler.class);
        handlerMap.put("Согласование",SoglasHandler.class);
        handlerMap.put("РДВ",RDVHandler.class);
    }

    /**
     * Возвращает обработчик формы
     * @param type тип формы
     * @return - новый класс обработчика или null, если обработчика не существует
     */
    private static OpenHandler getHandler(String type){
        // A null type throws here, whereas handlerExist accepts null.
        type = type.trim();
        OpenHandler handlerObject = null;
        logger.debug("Get handler for type: <"+type+">");
        if (handlerMap.containsKey(type))
            try {
                // Each call builds a new instance, so handler classes need an accessible
                // no-argument constructor. If construction fails, it is logged and null is
                // returned.
                handlerObject = handlerMap.get(type).newInstance();
                logger.debug("Resived handler: <" + handlerMap.get(type).getName() + ">");
            } catch (InstantiationException e) {
                logger.error(AppletHelper.exceptionToString(e));
            } catch (IllegalAccessException e) {
                logger.error(AppletHelper.exceptionToString(e));
            }else {
            logger.debug("Handler didn't set");
        }
        return handlerObject;
    }

    public static boolean handlerExist(String handler){
        handler = handler!=null?handler.trim():"";
        return handlerMap.containsKey(handler);
    }

    public static Document handleForm(String type,Document formdoc, boolean locksign, boolean soglas,boolean brak){
        OpenHandler handler = getHandler(type);
        Document doc = null;
        if (handler!=null){
            logger.debug("Processing form");
            try {
                // Only the type "Счет-фактура", trimmed as getHandler trims it, goes to opensf with
                // locksign. Every other type goes to open with soglas and brak.
                if(type.trim().equals("Счет-фактура"))
                    doc = handler.opensf(formdoc,locksign);
                else
                    doc = handler.open(formdoc,soglas,brak);

            } catch (Exception e) {
                // A failing handler is logged and null is returned. An unknown type instead gets
                // its form back unchanged.
                logger.error(AppletHelper.exceptionToString(e));
            }
        }else {
            doc = formdoc;
        }
        return doc;
    }
}
