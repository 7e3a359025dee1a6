package etd.applet;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SimpleXmlParser {

    private static Log logger = LogFactory.getLog(SimpleXmlParser.class);

    /**
     * Получение значения по тегу
     * @param xml стринговое представление xml - документа
     * @param tagName Наименование тега без угловых скобок
     * @return значение переданного тега
     */
    public static String getValue(String xml, String tagName) {
        try {
            // Skips the "<" and ">" around the name, so for "num" the value starts 5 characters
            // after the tag's index. Only the first attribute-free occurrence matches. A missing
            // opening or closing tag returns "".
            int i = xml.indexOf("<" + tagName + ">");
            if (i < 0)
                return "";
            i += tagName.length() + 2;
            String value = xml.substring(i, xml.indexOf("</" + tagName + ">"));
            logger.debug("Value :" + value);
            return value;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Вставка значение в тег
     * @param document стринговое представление xml - документа
     * @param tag Наименование тега без угловых скобок. В документе тег может быть в формате <имя тега> или <имя тега/>
     * @param data Данные для вставки
     * @return Возвращает стринговое представление xml документа
     */
    public static String setValue(String document, String tag, String data) {
        String str = "";
        tag = tag.trim();
        if(document.indexOf("<"+tag+">")>-1) {
            logger.error("Put value <"+data+"> in tag <"+tag+">");
            // Keeps everything up to the opening tag and from the first closing tag on, replacing
            // only what lies between.
            str = document.substring(0,document.indexOf("<"+tag+">")+ tag.length() +2) +
                    data +
                    document.substring(document.indexOf("</"+tag+">"),document.length());
            return str;
        }
        else if(document.indexOf("<"+tag+"/>")>-1) {
            // Both pattern and replacement are quoted, so regex characters in tag or data stay
            // literal. Only the first self-closing tag is expanded.
            str =  document.replaceFirst(Pattern.quote("<"+tag+"/>"),
                    Matcher.quoteReplacement("<"+tag+">" + data + "</"+ tag+ ">"));
            return str;
        }
        else {
            logger.error("Tag <"+tag+"> dosn't exist in form");
            return document;
        }
    }

}
