package etd.handler;

/**
 * Форма РДВ: как формы ВУ, записывает в форму признаки согласования и брака
 */
public class RDVHandler extends VUHandler {
}
