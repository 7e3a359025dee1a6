package etd.handler;
public class RDVAfterSignHandler { public String save(String s){return s;} }
