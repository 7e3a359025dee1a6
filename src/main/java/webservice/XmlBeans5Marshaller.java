package webservice;

import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.springframework.oxm.XmlMappingException;
import org.springframework.oxm.xmlbeans.XmlBeansMarshaller;
import org.w3c.dom.Node;

/**
 * The marshaller of beans.xml. Spring OXM's XmlBeansMarshaller unmarshals through the nested
 * XmlObject.Factory class of XMLBeans 2, which XMLBeans 5 no longer has; this parses the reply
 * (a DOM node from the SAAJ message) through the XMLBeans 5 factory instead.
 */
public class XmlBeans5Marshaller extends XmlBeansMarshaller {

    @Override
    protected Object unmarshalDomNode(Node node) throws XmlMappingException {
        try {
            return XmlObject.Factory.parse(node, getXmlOptions());
        } catch (XmlException ex) {
            throw convertXmlBeansException(ex, false);
        }
    }
}
