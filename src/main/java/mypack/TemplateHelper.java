/*
 * Rebuilds a form template for display. The base64 gzip payload after a fixed header is unpacked
 * and parsed into a DOM. The code sets the document id and uri, empties todel and passes the DOM
 * to a registered form handler chosen from the form name and viewing options. The DOM is then
 * serialized back to an XML string. ReadDataFile separately reads a text file into a list of
 * lines.
 */
package mypack;

import etd.applet.AppletHelper;
import etd.applet.OpenHandlerFactory;
import etd.handler.HandleObj;
import etd.handler.NameHandler;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

import sheff.rjd.utils.Base64Codec;

public class TemplateHelper {

	public static String changeTemplateCreated(String tmp, String docid,
			String uri, int isSend, String name, boolean locksign,
			String wrkname, boolean editable, int visible, int fr, String tabname) {
		// Any failure returns null, including a tmp shorter than the header or XML that does not
		// parse.
		try {
			System.out.println("ChangeTemplateCreated");

			// the template payload starts after the base64-gzip header
			byte[] bt64 = TemplateHelper.Base64GzipToBinary(tmp.substring(AppletHelper.HEADER_LENGTH)
					.getBytes("UTF-8"));


			// The factory below turns off external entities and external DTD loading, so parsing
			// uses only the template's own bytes.
			InputStream ins = new ByteArrayInputStream(bt64);
			DocumentBuilderFactory documentFactory = DocumentBuilderFactory
					.newInstance();
			documentFactory.setNamespaceAware(true);
			documentFactory.setValidating(false);
			documentFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			documentFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			documentFactory.setExpandEntityReferences(false);

			DocumentBuilder docBuilder = documentFactory.newDocumentBuilder();
			Document doc = docBuilder.parse(ins);
			try {
				// item(0) is null when the tag is absent, so setTextContent throws and the catch
				// only logs; when several elements match, only the first is changed.
				doc.getElementsByTagName("docid").item(0).setTextContent(docid);
			} catch (Exception e) {
				System.out.println("No docid");
			}
			try {
				System.out.println(uri);
				doc.getElementsByTagName("uri").item(0).setTextContent(uri);
			} catch (Exception e) {
				System.out.println("No uri");
			}
			try {
				doc.getElementsByTagName("todel").item(0).setTextContent("");
			} catch (Exception e) {
				System.out.println("No todel");
			}
			// The replacement comes before name is used, so the handler lookup and the role check
			// below both see the replaced value.
			name= (wrkname.equals("Собственник подвижного состава")?"Просмотр":name);
			NameHandler nh=new NameHandler();
			HandleObj obj=new HandleObj();
			// getName receives obj, and the handler name and the isSoglas and isBrak flags are
			// then read from obj.
			nh.getName(name, fr, visible, isSend, tabname, editable, obj);
			// handleForm runs only for a name the factory reports as registered; otherwise the
			// document keeps only the fields set above.
			if (OpenHandlerFactory.handlerExist(obj.getName())) {
				OpenHandlerFactory.handleForm(obj.getName(), doc, locksign,
						obj.isSoglas(), obj.isBrak());
			}
			if ((name.equals("ТОРГ-12") && wrkname.equals("Кладовщик"))
					|| (name.equals("ГУ-45") && wrkname
							.equals("Представитель владельца п/п (клиента)"))) {
				try {
					doc.getElementsByTagName("user_role").item(0)
							.setTextContent(wrkname);
				} catch (Exception e) {
					System.out.println("No wrkname");
				}
			}
			StringWriter stringWriter = new StringWriter();
			javax.xml.transform.Result result = new javax.xml.transform.stream.StreamResult(
					stringWriter);
			javax.xml.transform.TransformerFactory factory = javax.xml.transform.TransformerFactory
					.newInstance();
			javax.xml.transform.Transformer transformer = factory
					.newTransformer();
			// A transformer made without a stylesheet copies the DOM unchanged into the writer.
			transformer.transform(new javax.xml.transform.dom.DOMSource(doc),
					result);
			return stringWriter.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static ArrayList<String> ReadDataFile(String fin) {
		ArrayList<String> list = new ArrayList<String>();
		try {
			FileReader in1 = new FileReader(fin);
			BufferedReader in = new BufferedReader(in1);
			String line;
			// On a read error the lines collected so far are returned, and a file that cannot be
			// opened gives an empty list.
			while ((line = in.readLine()) != null) {
				list.add(line);
			}
			in.close();
			in1.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	private static byte[] Base64GzipToBinary(byte[] theData) throws Exception {
		byte[] theDecodedBytes = Base64Codec.base64Decode(theData);

		try {
			ByteArrayInputStream theStream = new ByteArrayInputStream(
					theDecodedBytes);
			GZIPInputStream theGzipStream = new GZIPInputStream(theStream);

			ByteArrayOutputStream theOutput = new ByteArrayOutputStream(2048);

			byte[] theBytes = new byte[2048];
			// GZIPInputStream.available() returns 1 until the end of the compressed data and 0
			// after, so the loop reads 2048-byte blocks until then; a read of zero or less also
			// ends it.
			while (theGzipStream.available() == 1) {
				int numBytes = theGzipStream.read(theBytes);
				if (numBytes < 1) {
					break;
				}

				theOutput.write(theBytes, 0, numBytes);
			}

			theGzipStream.close();

			// The result replaces the decoded bytes only when decompression finishes; if the data
			// is not gzip or breaks midway, the base64-decoded bytes are returned unchanged.
			theDecodedBytes = theOutput.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return theDecodedBytes;
	}
}
