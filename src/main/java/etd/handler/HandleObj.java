package etd.handler;
public class HandleObj { String name; boolean soglas, brak; public String getName(){return name;} public boolean isSoglas(){return soglas;} public boolean isBrak(){return brak;} }
