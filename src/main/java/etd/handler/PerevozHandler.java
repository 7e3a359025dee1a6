package etd.handler;

/**
 * Перечень первичных документов, сопроводительное письмо, реестр счетов-фактур: как
 * расшифровка, записывают в форму признак согласования
 */
public class PerevozHandler extends RashifrHandler {
}
