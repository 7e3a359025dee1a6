package aisa.security;

/**
 * Thrown without a message, so getMessage() returns null and the fields carry the detail. The
 * constructor is package-private, so only aisa.security can create it.
 */
public class FaultException extends RuntimeException {
    private String fuultCode;
    private String faultString;
    FaultException(String fuultCode, String faultString) {
        this.fuultCode = fuultCode;
        this.faultString = faultString;
    }

    public String getFuultCode() {
        return fuultCode;
    }

    public void setFuultCode(String fuultCode) {
        this.fuultCode = fuultCode;
    }

    public String getFaultString() {
        return faultString;
    }

    public void setFaultString(String faultString) {
        this.faultString = faultString;
    }

    @Override
    public String toString() {
        return "FAULTcode=" + this.fuultCode +
                "  FAULTstring=" + this.faultString;
    }
}
