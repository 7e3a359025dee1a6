/*
 * Builds the Spring context from beans.xml and puts the web-service clients, security manager and
 * task executor in static fields that the rest of the program uses. init must run before any of
 * these fields is read. If it fails, the stack trace is shown in a dialog, and the fields not yet
 * assigned stay null.
 */
package webservice;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JOptionPane;

import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

public class SpringMain {

	protected static AbstractApplicationContext ctx11;
	public static WebServiceClient ws;
	public static WebServiceClientsaaj wsss;
	public static mypack.SecurityManager securityManager;
	public static ThreadPoolTaskExecutor taskExecutor;

	/**
	 * Loads beans.xml from the classpath and sets the clients' default URIs from uri and urisave.
	 */
	public static void init(String uri, String urisave) {
		try {
			ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext("beans.xml");
			ws = (WebServiceClient) ctx.getBean("webServiceClient");
			securityManager = (mypack.SecurityManager) ctx.getBean("securityManager");
			taskExecutor = (ThreadPoolTaskExecutor) ctx.getBean("taskExecutor");
			// Beans are fetched and set up one after another, so an exception here leaves wsss
			// unassigned.
			ws.setDefaultUri(uri);
			wsss = (WebServiceClientsaaj) ctx.getBean("webServiceClientsaaj");
			wsss.setDefaultUri(urisave);
		} catch (Exception e) {
			e.printStackTrace();
			// The stack trace is written into a string so it can be shown in the dialog.
			StringWriter outError = new StringWriter();
			PrintWriter errorWriter = new PrintWriter(outError);
			e.printStackTrace(errorWriter);
			JOptionPane.showMessageDialog(null, outError.getBuffer(), "SpringMain",JOptionPane.INFORMATION_MESSAGE);
		}

	}

}
