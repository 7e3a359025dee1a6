package etd.handler;

/**
 * Счет: как расшифровка, записывает в форму признак согласования
 */
public class ASRHandler extends RashifrHandler {
}
