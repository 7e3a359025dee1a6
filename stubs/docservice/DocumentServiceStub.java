// Stands in for the railway document service, which cannot be had here.
package docservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * The document service's front: a JDK HTTP server on 127.0.0.1 takes SOAP 1.1 envelopes on
 * /ws/services and /wsss/services, hands the body's first element and the SOAPAction to
 * ServiceState and wraps its answer in an envelope. A request that cannot be answered gets a SOAP
 * fault (faultcode Client or Server, faultstring why) with HTTP status 500.
 */
public class DocumentServiceStub {

	private static Log logger = LogFactory.getLog(DocumentServiceStub.class);

	/**
	 * Binds 127.0.0.1:port (0 takes a free port) with a state seeded afresh from data.json.
	 */
	public static HttpServer start(int port) throws IOException {
		ServiceState state = new ServiceState();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		HttpHandler handler = exchange -> answer(state, exchange);
		server.createContext("/ws/services", handler);
		server.createContext("/wsss/services", handler);
		server.start();
		return server;
	}

	/**
	 * Port from args[0], else the system property docservice.port, else 8080.
	 */
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("docservice.port", 8080);
		HttpServer server = start(port);
		System.out.println("document service on http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	private static void answer(ServiceState state, HttpExchange exchange) throws IOException {
		int status = 200;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		String action = String.valueOf(exchange.getRequestHeaders().getFirst("SOAPAction")).replace("\"", "");
		try {
			MessageFactory factory = MessageFactory.newInstance(SOAPConstants.SOAP_1_1_PROTOCOL);
			SOAPMessage reply = factory.createMessage();
			try {
				MimeHeaders headers = new MimeHeaders();
				headers.addHeader("Content-Type", exchange.getRequestHeaders().getFirst("Content-Type"));
				SOAPMessage request = factory.createMessage(headers, exchange.getRequestBody());
				Node body = request.getSOAPBody().getFirstChild();
				while (body != null && body.getNodeType() != Node.ELEMENT_NODE) {
					body = body.getNextSibling();
				}
				if (body == null) throw new IllegalArgumentException("empty SOAP body");
				// The server's default executor runs one exchange at a time, so the state needs no lock.
				reply.getSOAPBody().addDocument((Document) state.answer(action, body).newDomNode());
			} catch (Exception e) {
				// A request the service does not take is the client's fault; anything else is ours.
				logger.info(action + ": " + e);
				status = 500;
				boolean client = e instanceof IllegalArgumentException || e instanceof XmlException || e instanceof SOAPException;
				reply.getSOAPBody().addFault(new QName(SOAPConstants.URI_NS_SOAP_1_1_ENVELOPE, client ? "Client" : "Server"),
						String.valueOf(e.getMessage()));
			}
			reply.writeTo(out);
		} catch (SOAPException e) {
			throw new IOException(e);
		}
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, out.size());
		exchange.getResponseBody().write(out.toByteArray());
		exchange.close();
	}
}
