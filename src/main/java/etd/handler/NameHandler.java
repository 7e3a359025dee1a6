package etd.handler;
public class NameHandler { public void getName(String name,int fr,int visible,int isSend,String tab,boolean ed,HandleObj o){o.name=name;} }
