package etd.handler;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Обработка формы РДВ перед отправкой: подписанная форма закрывается для правки
 */
public class RDVAfterSignHandler {

    private static final Pattern SIGNER = Pattern.compile("<signer>([^<]*)</signer>");

    /**
     * Если в форме есть непустой signer, все readonly становятся on; иначе текст не меняется
     * @param document текст формы
     * @return текст формы
     */
    public String save(String document) {
        Matcher m = SIGNER.matcher(document);
        while (m.find())
            if (m.group(1).trim().length() > 0)
                return document.replaceAll("<readonly>[^<]*</readonly>|<readonly/>", "<readonly>on</readonly>");
        return document;
    }
}
