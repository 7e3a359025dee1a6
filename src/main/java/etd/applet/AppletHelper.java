package etd.applet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import sheff.rjd.utils.Base64;

public class AppletHelper {

    private static Log logger = LogFactory.getLog(AppletHelper.class);
    /**
     * A form whose text contains this header anywhere is treated as packed. It is all ASCII, so
     * its 52 characters are also 52 UTF-8 bytes.
     */
    private static final String GZIP_HEADER = "application/vnd.xfdl;content-encoding=\"base64-gzip\"\n";
    private static final String ENCODING = "UTF-8";
    public static final int HEADER_LENGTH = GZIP_HEADER.length();
    /**
     * The header's bytes, HEADER_LENGTH of them. Arrays.equals needs equal lengths, and
     * addGZipHeader copies that many.
     */
    private static final byte[] GZIP_BYTES = GZIP_HEADER.getBytes(StandardCharsets.UTF_8);

    /**
     * Проверка формы на признак zip
     * @param form проверяемая форма
     * @return true если поток находится в BASE64 zip
     */
    public static boolean isGZip(String form){
        logger.debug("Checking form format...");
        // The header may appear anywhere in the text, not only at the start.
        if (form.contains(GZIP_HEADER)){
            logger.debug("Form in BASE64 GZIP");
            return true;
        } else {
            logger.debug("From in XML");
            return false;
        }
    }

    /**
     * Проверка формы на признак zip
     * @param form проверяемая форма в байтах
     * @return true если поток находится в BASE64 zip
     */
    public static boolean isGZip(byte[] form){
        logger.debug("Checking form format...");
        // form must be at least HEADER_LENGTH bytes long or arraycopy throws. Only the leading
        // bytes are compared.
        byte[] temp = new byte[HEADER_LENGTH];
        System.arraycopy(form,0,temp,0,HEADER_LENGTH);
        if (Arrays.equals(temp,GZIP_BYTES)){
            logger.debug("Form in BASE64 GZIP");
            return true;
        } else {
            logger.debug("From in XML");
            return false;
        }
    }

    /**
     * Удаление BASE64 GZip заголовка из байтового массива
     * @param form - массив байтов
     * @return массив без заголовк
     */
    private static byte[] deleteGZipHeader(byte[] form){
        logger.debug("Delete GZip header...");
        // Drops the first HEADER_LENGTH bytes whatever they are, so the header must lead. Shorter
        // input throws.
        byte[] bytes = new byte[form.length - HEADER_LENGTH];
        System.arraycopy(form, HEADER_LENGTH, bytes, 0, bytes.length);
        logger.debug("Done");
        return bytes;
    }

    /**
     * Удаление BASE64 GZip заголовка из строки
     * @param form - строка
     * @return - строка без заголовка
     */
    public static String deleteGZipHeader(String form){
        logger.debug("Delete GZip header...");
        // Cuts the first HEADER_LENGTH characters whatever they are, so the header must lead.
        // Shorter text throws.
        String str = form.substring(HEADER_LENGTH,form.length());
        logger.debug("Done");
        return str;
    }

    /**
     * Декодирование из BASE64 Zip формата
     * @return массив байтов в XML
     */
    private static byte[] decodeGzip(byte[] form) throws UnsupportedEncodingException {
        logger.debug("Decode from BASE64 ZGip...");
        // The bytes are read as UTF-8 text before the Base64 decoding.
        byte[] decoded = Base64.decode(new String(form,ENCODING),Base64.GZIP);
        logger.debug("Done");
        return decoded;
    }

    /**
     * Декодирование из BASE64 Zip формата
     */
    private static String decodeGzip(String form) throws UnsupportedEncodingException {
        logger.debug("Decode from BASE64 ZGip...");
        byte[] decoded = Base64.decode(form,Base64.GZIP);
        logger.debug("Done");
        return new String(decoded,ENCODING);
    }

    /**
     * Декодирование BASE64 Zip формата в XML формат
     * И перекодировка в байты
     */
    public static byte[] decodeFromArchive(byte[] form) throws UnsupportedEncodingException {
        // Reverses encodeToArchive: the leading header is stripped first, then the body is
        // decoded.
        return decodeGzip(deleteGZipHeader(form));
    }

    /**
     * Декодирование BASE64 Zip формата в XML формат
     */
    public static String decodeFromArchive(String form) throws UnsupportedEncodingException {
        return decodeGzip(deleteGZipHeader(form));
    }

    /**
     * Добавление BASE64 Zip заголовка
     * @param form - массив байтов BASE64 формата
     * @return - массив байтов с вставленным заголовком
     */
    public static byte[] addGZipHeader(byte[] form){
        logger.debug("Adding BASE64 GZip header...");
        byte[] bytes = new byte[form.length + HEADER_LENGTH];
        System.arraycopy(GZIP_BYTES,0,bytes,0,HEADER_LENGTH);
        System.arraycopy(form,0,bytes,HEADER_LENGTH,form.length);
        logger.debug("Done");
        return bytes;
    }

    /**
     * Добавление BASE64 Zip заголовка
     * @param form - строка с BASE64 Zip
     * @return - строка с вставленным заголовком
     */
    public static String addGZipHeader(String form){
        logger.debug("Adding BASE64 GZip header...");
        String str = GZIP_HEADER + form;
        logger.debug("Done");
        return str;
    }

    /**
     * Кодирование и упаковка
     * @param form форма в виде массива байтов
     * @return форма в BASE64 Zip
     */
    public static byte[] encodeGZip(byte[] form) throws UnsupportedEncodingException {
        logger.debug("Encoding to  BASE64 GZip format...");
        String encoded = Base64.encodeBytes(form, Base64.GZIP);
        logger.debug("Done");
        return encoded.getBytes(ENCODING);
    }

    /**
     * Кодирование и упаковка
     * @param form форма в  XML
     * @return форма в BASE64 zip
     */
    public static String encodeGZip(String form) throws UnsupportedEncodingException {
        logger.debug("Encoding to  BASE64 GZip format...");
        String encoded = Base64.encodeBytes(form.getBytes(ENCODING), Base64.GZIP);
        logger.debug("Done");
        return encoded;
    }

    /**
     * Кодирование, упаковка и добавление заголовка к массиву байтов
     */
    public static byte[] encodeToArchive(byte[] form) throws UnsupportedEncodingException {
        // The header goes in front of the encoded text, the layout that isGZip(byte[]) and
        // decodeFromArchive expect.
        return addGZipHeader((encodeGZip(form)));
    }

    /**
     * Кодирование, упаковка и добавление заголовка к XML форме
     * @param form форма в xml
     * @return форма в виде BASE64 GZip
     */
    public static String encodeToArchive(String form) throws UnsupportedEncodingException {
        return addGZipHeader(encodeGZip(form));
    }

    /**
     * Загрузка xml формы с файла
     * @param name имя файла
     * @return данные формы в виде массива байтов
     */
    public static byte[] loadFile(String name) throws IOException {
        logger.debug("Loading file : " + name);
        InputStream in = null;
        byte[] data = null;
        try {
            in = new FileInputStream(name);
            // available() is taken as the file size and the file is read once. The log shows ld
            // against av, so a short read is visible there.
            int av = in.available();
            data = new byte[av];
            int ld = in.read(data);
            logger.debug("Loaded bytes : " + ld + " from " + av);
        } catch (IOException e) {
            logger.error(exceptionToString(e));
            throw e;
        } finally {
            if (in != null)
                in.close();
        }
        return data;
    }

    /**
     * Сохранение xml формы на файл
     * @param data форма в виде массива байтов
     * @param name имя файла
     */
    public static void saveFile(byte[] data, String name) throws IOException {
        OutputStream out = null;
        try {
            File file = new File(name);
            out = new FileOutputStream(file);
            out.write(data);
        } catch (FileNotFoundException e) {
            logger.error(exceptionToString(e));
            throw e;
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Преобразование эксепшна в строку
     * @return - текст эксепшн
     */
    public static String exceptionToString(Exception e) {
        StringWriter outError = new StringWriter();
        PrintWriter errorWriter = new PrintWriter(outError);
        e.printStackTrace(errorWriter);
        return outError.toString();
    }

    /**
     * Лог использованой памяти (диагностика)
     *
     * @param text - текст, который добавляется перед информацией о памяти
     */
    public static void logMemory(String text) {
        Runtime runtime = Runtime.getRuntime();
        // This is heap in use now, not the limit. For example, totalMemory 256 MB with 100 MB free
        // logs 156 MB.
        long usedMemory = runtime.totalMemory() - runtime.freeMemory();
        logger.debug(text + " memory in use : " + usedMemory);
    }

    /**
     * Присутствует ли заголовок base64-gzip в стрингу/
     */
    public static boolean isContainHeader(String data) {
        if (data.contains(GZIP_HEADER)) {
            return true;
        }
        return false;
    }

    /**
     * Есть ли в форме 2 заголовка base64-gzip
     */
    public static boolean isContainTwoHeader(String data) {
        // The first and last matches differ only when the header occurs at least twice. No header
        // or a single header gives false.
        int pos1 = data.indexOf(GZIP_HEADER);
        int pos2 = data.lastIndexOf(GZIP_HEADER);
        if (pos1 != pos2) {
            return true;
        }
        return false;
    }

    /**
     * Проверяет правильность формы
     */
    public static String checkError(String data) {
        logger.debug("Checking error..");
        System.out.println("1");
        // Text without a header gets one prepended. Text with two or more loses its first
        // HEADER_LENGTH characters, which assumes the first header leads. Any other text is
        // returned as is.
        if(!isContainHeader(data)) {
            System.out.println("2");
            logger.debug("Hasn't header. Checking error");
            return addGZipHeader(data);
        }
        if(isContainTwoHeader(data)) {
            System.out.println("3");
            logger.debug("Has 2 headers. Checking error");
            return deleteGZipHeader(data);
        }
        return data;
    }


}
