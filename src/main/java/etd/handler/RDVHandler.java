package etd.handler;
public class RDVHandler extends etd.applet.AbstractOpenHandler {
 public String create(String f, mypack.UserBean u){return null;}
 public org.w3c.dom.Document open(org.w3c.dom.Document d, boolean s, boolean b){return d;}
 public org.w3c.dom.Document opensf(org.w3c.dom.Document d, boolean l){return d;}
}
