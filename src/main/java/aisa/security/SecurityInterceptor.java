package aisa.security;

import org.springframework.ws.client.WebServiceClientException;
import org.springframework.ws.client.support.interceptor.ClientInterceptor;
import org.springframework.ws.context.MessageContext;
import org.springframework.ws.soap.SoapFault;
import org.springframework.ws.soap.SoapMessage;

/**
 * Set on the web service template in beans.xml: a SOAP fault from the service reaches the caller
 * as a FaultException with the fault's code and string. Other messages pass on unchanged.
 */
public class SecurityInterceptor implements ClientInterceptor {

    public boolean handleRequest(MessageContext messageContext) throws WebServiceClientException {
        return true;
    }

    public boolean handleResponse(MessageContext messageContext) throws WebServiceClientException {
        return true;
    }

    public boolean handleFault(MessageContext messageContext) throws WebServiceClientException {
        SoapFault fault = ((SoapMessage) messageContext.getResponse()).getSoapBody().getFault();
        throw new FaultException(fault.getFaultCode().getLocalPart(), fault.getFaultStringOrReason());
    }

    public void afterCompletion(MessageContext messageContext, Exception ex) throws WebServiceClientException {
    }
}
