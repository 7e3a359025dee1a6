/*
 * Unchecked exception that carries a fault code and fault string, both replaceable through setters
 * after it is built and printed together by toString.
 */
package aisa.security;

public class FaultException extends RuntimeException {
    private String faultCode;
    private String faultString;
    /**
     * Package-private, so only code in aisa.security can construct it; either argument may be null
     * and is stored as given.
     */
    FaultException(String faultCode, String faultString) {
        this.faultCode = faultCode;
        this.faultString = faultString;
    }

    public String getFaultCode() {
        return faultCode;
    }

    public void setFaultCode(String faultCode) {
        this.faultCode = faultCode;
    }

    public String getFaultString() {
        return faultString;
    }

    public void setFaultString(String faultString) {
        this.faultString = faultString;
    }

    @Override
    public String toString() {
        // Replaces the Throwable format; getMessage stays null because no message reaches the
        // superclass.
        return "FAULTcode=" + this.faultCode +
                "  FAULTstring=" + this.faultString;
    }
}
