/*
 * Finds the newest saved XFDL form for a session in a fixed local folder and reads it, decoding a
 * Base64 and gzip body when the first line mentions base64. A SaxHandler parses the form to pull
 * out its name, number, route id, signatures and other fields. The document text, rewritten by
 * RDVAfterSignHandler for the "РДВ" form, is re-encoded and sent with its data block to the web
 * service's saveDoc, after a new id is fetched when id is "-1". The service reply becomes a status
 * string for the caller, and any exception becomes "0" after a dialog shows the stack trace.
 */
package webservice;

import etd.applet.ServiceProvider;
import etd.handler.RDVAfterSignHandler;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import javax.swing.JOptionPane;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import mypack.UserBean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import ru.aisa.edt.NextDocIdResponseDocument;
import ru.aisa.edt.SaveResponseDocument;

import sheff.rjd.utils.Base64;
import sheff.rjd.utils.Base64Codec;

/**
 * Сохранение документов.
 */
public class SaverSAX {
	// вывод отладочной информации
	private static Log logger = LogFactory.getLog(SaverSAX.class);
	// фабрика SAX-парсеров
	private SAXParserFactory factory;
	// текущий xml
	private String xml = "";
	
	private ServiceProvider serviceProvider;
	
	/**
	 * The factory is built once, and each save call creates a fresh parser from it.
	 */
	public SaverSAX() {
		factory = SAXParserFactory.newInstance();
	}
	
	/**
	 * id must be an integer string, since Integer.valueOf below throws otherwise and the call
	 * returns "0".
	 */
	public String save(mypack.SecurityManager secman, UserBean ub, 
			String id, String name, String unlock, long sessionId) {
		
		try{
			int toWhere = -1;
			String cntPred = "";
			String cntPers = "";
			String opisanie = "";
						
			// парсер и его обработчик
			SAXParser saxParser = factory.newSAXParser();			
			SaxHandler handler = new SaxHandler();				
	
							
			/* поиск файла xfdl */
			int maxNum = -1;
			File file = null;
			try {
				File dir = new File("C:\\aisa\\xfdl_save_docs");
				String sessionIdStr = Long.toString(sessionId, 10);
				File[] files = dir.listFiles();
				if (files != null && files.length > 0) {
					for (int i = 0; i < files.length; i++) {
						String thisName = files[i].getName();
						// A name matches when it starts with the session id, has one separator
						// character, then an integer, then ".xfdl". For session 12345,
						// "12345_7.xfdl" yields 7, and the highest such number picks the file.
						if (thisName.indexOf(sessionIdStr) == 0) {
						try {
							// Names whose middle part is not an integer, or that lack ".xfdl", are
							// skipped by the catch.
							int thisNum = Integer.parseInt(thisName.substring(sessionIdStr.length() + 1, thisName.indexOf(".xfdl")));
							if (thisNum > maxNum) {
								maxNum = thisNum;
								file = files[i];
								}
							}
						catch (NumberFormatException | StringIndexOutOfBoundsException e) {}
						}
					}
				}						
			}
			catch (SecurityException e) {
					logger.debug("Не хватает прав для работы с каталогом xfdl_save_docs. Обновите инсталлятор.");
					}
				
							
			// When no name matched, file is still null here, so opening it throws and the outer
			// catch returns "0".
			FileInputStream fin = new FileInputStream(file);
			BufferedReader dr = new BufferedReader(new FileReader(file));
			// <----------- file - содержит файл xfdl
			ByteArrayOutputStream stream = null;
			boolean isBASE64 = false;
			// The first line is read only to detect the Base64 form, and the bytes are then read
			// again through fin from the start. An empty file gives a null line and ends in the
			// outer catch.
			String firstLine = dr.readLine();
			dr.close();
			if (firstLine.indexOf("base64") >-1){
			
			stream = new ByteArrayOutputStream();
			int bt = 0;
			
			// Считывание байтов xfdl документа, пропуская первые 52 байта, пока есть что считывать
			int counter=0;
			// Bytes at positions 0 to 51 are dropped, and everything after them is kept as the
			// Base64 payload.
			while((bt=fin.read()) > -1){
				if (counter>51)
					stream.write(bt);
				counter=counter+1;
			}
			
			stream.flush();		
			
			byte[] bt64 = Base64GzipToBinary(stream.toByteArray());
			
			// The decoded bytes are wrapped twice because parsing consumes its stream and the text
			// copy needs its own.
			saxParser.parse(new ByteArrayInputStream(bt64), handler);							
			
			xml=convertStreamToString(
			new ByteArrayInputStream(bt64));
			
			isBASE64 = true;
			fin.close();
			} else {
											
				// Parsing consumes fin, so the file is opened again as fis to get its text.
				saxParser.parse(fin, handler);
										
				FileInputStream fis = new FileInputStream(file);
				xml = convertStreamToString(fis);		
				fin.close();
				fis.close();
			}			
			
			String document = xml;
			
			// обработка формы РДВ
			if (handler.getFormname().equals("РДВ")) {					
				RDVAfterSignHandler handlerdv = new RDVAfterSignHandler();
				document = handlerdv.save(document);
			}
			
			int countfiles = 0;
			double iterations_progress = 0.5;
			File count = new File("C:\\aisa\\temp_save");
			if (count.exists()) countfiles = countfiles + count.listFiles().length;
			if (countfiles > 0) {
				iterations_progress = 1.0 / countfiles;
			}
			String formnumber = "";
			// форма имеет поле "номер"
			if (handler.isISnumber() && (handler.getNumber().length()>=1)) {
				formnumber = handler.getNumber();				
			}			
			try{
			// If the form carries no integer route id, toWhere stays -1 and is still passed to
			// saveDoc.
			toWhere = Integer.parseInt(handler.getWhereID());
			}
			catch (Exception e){				
			    System.out.println("NO_such_map_type");
			}
			
			// блок данных документа
			String docdata = document.substring(
					document.indexOf("<data"),
					document.indexOf("</data>")+7					
					);
			
			// BASE64 со сжатием gzip
			String finalbytes = Base64.encodeBytes(document.getBytes("UTF-8"), Base64.GZIP);
			
			int docid = Integer.valueOf(id);
			
			
			String saveparam = "Ошибка";			
			// For a new document, a reply other than "ok" is returned to the caller as is, and
			// saveDoc is skipped.
			if (id.equals("-1")) {// если новый документ, то получаем следующий id
				NextDocIdResponseDocument nextdocidresp = SpringMain.ws.getNextDocID(secman);
				saveparam = nextdocidresp.getNextDocIdResponse().getResponse();
				if (saveparam.equals("ok")) {					
					docid = nextdocidresp.getNextDocIdResponse().getId();	
				}					
			}
			else
				// сохраняем документ просто как есть, без проверки
				saveparam = "ok";
			
			ArrayList<String> sigs = handler.getSigsarr();
									
			cntPred = handler.getCntPred();
			cntPers = handler.getCntPers();
			
			SaveResponseDocument saverespdoc = SaveResponseDocument.Factory.newInstance();
			SaveResponseDocument.SaveResponse saveresp = saverespdoc.getSaveResponse();
			if (saveparam.equals("ok")) {
				opisanie = handler.getTema();
				
				saveresp = SpringMain.ws.saveDoc(id, docid, 
					handler.getFormname(), formnumber, ub.getId(),
					ub.getPredid(), ub.getWrkid(), finalbytes, docdata, secman, sigs,
					handler.getPare(), -1, handler.getDateDoc(), toWhere, cntPred, cntPers, opisanie,
					ub.getFr()).getSaveResponse();
				
				// The checks run in order and a later match overwrites an earlier one, so a reply
				// holding both "success" and "sign" yields the signature message.
				if (saveresp.getResponse().indexOf("no num")>-1){
					saveparam = "Повторяющийся номер документа.,-2";
				}
				if (saveresp.getResponse().indexOf("success")>-1){
					saveparam = "ok," + docid +"";				
				}
				if (saveresp.getResponse().indexOf("error when")>-1){
					saveparam = "Ошибка базы данных.,-2";				
				}
				if (saveresp.getResponse().indexOf("sign")>-1){
					saveparam = "Неверная подпись.,-2";
				}						
				if (saveresp.getResponse().indexOf("morethan")>-1){
					saveparam = "Не разрешается больше одной подписи за раз.,-2";
				}
				if (saveresp.getResponse().indexOf("doctypeflow")>-1){
					saveparam = "Неверная последовательность подписей.,-2";
				}
				if (saveresp.getResponse().indexOf("wrong document")>-1){
					saveparam = "Попытка сохранить неверный документ.,-2";
				}				
				if (saveresp.getResponse().indexOf("archive document")>-1){
					saveparam = "Документ уже подписан и находится в архиве.,-2";
				}
			}
			
			return  saveparam;	
			
		}
		catch(Exception e){
			// The full stack trace goes into a dialog, and the caller only sees "0".
			StringWriter outError = new StringWriter();
			PrintWriter errorWriter = new PrintWriter(outError);
			e.printStackTrace(errorWriter);
			JOptionPane.showMessageDialog(null, outError.getBuffer(), "save", JOptionPane.INFORMATION_MESSAGE);
			return "0";
		}		
	}
	
	
	/**
	 * Replaces the text between <tag> and </tag> with formnumber. With docdata
	 * "<a><num>1</num></a>", tag "num" and formnumber "5", the cut falls at 3+3+2=8, giving
	 * "<a><num>5</num></a>".
	 */
	private String convertDD(String docdata, String tag, String formnumber) {
		return docdata.substring(0, docdata.indexOf("<" + tag + ">") + tag.length() + 2) +
		formnumber +
		docdata.substring(docdata.indexOf("</" + tag + ">"), docdata.length());
	}
	
	/**
	 * Drops the same 52 leading bytes as save, Base64-decodes the rest, and returns a stream that
	 * gunzips lazily. The caller owns it and must close it.
	 */
	private static InputStream DecodeAndGetInstanceStream(InputStream s) throws Exception
	{
				
		ByteArrayOutputStream bous = new ByteArrayOutputStream();
		int next;
		int counter=0;
		
		  while ((next = s.read ()) != - 1)
		  {
			if (counter>51)  
			bous.write (next);
			counter=counter+1;
		  }
		  bous.flush ();
		  byte[] in = bous.toByteArray ();

			
		  in = Base64.decode (in, 0, in.length, Base64.NO_OPTIONS);
		  return new GZIPInputStream (new ByteArrayInputStream (in));					
	}	
	
	
	/**
	 * Reads the whole file in 1024-character chunks with FileReader, so the platform default
	 * charset applies.
	 */
	private static String readFileAsString(String filePath) throws Exception {
		StringBuffer fileData = new StringBuffer(1000);
		BufferedReader reader = new BufferedReader(new FileReader(filePath));
		char[] buf = new char[1024];
		int numRead = 0;
		while ((numRead = reader.read(buf)) != -1) {
			String readData = String.valueOf(buf, 0, numRead);
			fileData.append(readData);
			buf = new char[1024];
		}
		reader.close();
		return fileData.toString();
	}
	
	/**
	 * Декодирует base64 и распаковывает gzip.
	 * @param theData
	 * @return
	 */
	private byte[] Base64GzipToBinary(byte[] theData) throws Exception {
		// When gunzipping fails, the catch leaves the plain Base64-decoded bytes to be returned,
		// so the result is not always decompressed.
		byte[] theDecodedBytes = Base64Codec.base64Decode(theData);
		
		try {

			ByteArrayInputStream theStream = new ByteArrayInputStream(theDecodedBytes);

			GZIPInputStream theGzipStream = new GZIPInputStream(theStream);

			ByteArrayOutputStream theOutput = new ByteArrayOutputStream(2048);

			byte[] theBytes = new byte[2048];
			
			// GZIPInputStream reports 1 from available() until it reaches the end of the data, so
			// the loop runs until the whole body is inflated.
			while (theGzipStream.available() == 1) {
				int numBytes = theGzipStream.read(theBytes);

				if (numBytes < 1) {
					break;
				}

				theOutput.write(theBytes, 0, numBytes);
			}

			theGzipStream.close();

			theDecodedBytes = theOutput.toByteArray();
			
			return theDecodedBytes;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return theDecodedBytes;
	}
	
	
	/**
	 * Decodes the stream as UTF-8 line by line and appends "\n" after each line. As a result, CRLF
	 * endings become LF, and a trailing newline is added even when the input lacks one.
	 */
	public String convertStreamToString(InputStream is)
	    throws UnsupportedEncodingException {
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is,"UTF-8"));
	    StringBuilder sb = new StringBuilder();
	    String line = null;

	    try {
	    	while ((line = reader.readLine()) != null) {
	        sb.append(line + "\n");}
	        } catch (IOException e) {
	        	// A read error is only printed, and the text read so far is still returned.
	        	e.printStackTrace();
	        } finally {
	        try {
	        	// The stream is closed here on every path, so callers must not reuse it.
	        	is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	    return sb.toString();}
}
