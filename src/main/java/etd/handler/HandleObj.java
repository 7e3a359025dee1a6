/*
 * Carries NameHandler's choice to its caller: name picks the open handler ("Просмотр" when the
 * form cannot be edited), soglas marks a form on approval, and brak a form opened from the SEND
 * list.
 */
package etd.handler;

/**
 * Результат NameHandler: имя обработчика формы и флаги согласования и брака
 */
public class HandleObj {

    private String name;
    private boolean soglas;
    private boolean brak;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isSoglas() {
        return soglas;
    }

    public void setSoglas(boolean soglas) {
        this.soglas = soglas;
    }

    public boolean isBrak() {
        return brak;
    }

    public void setBrak(boolean brak) {
        this.brak = brak;
    }
}
