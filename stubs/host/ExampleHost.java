package host;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import mypack.zzz;

/**
 * Example host: stands in for the browser with its Java plug-in, the page's JavaScript and the
 * form viewer, none of which run here. It starts the applet the way the plug-in does (an
 * AppletStub whose code base is the document service's base URL and whose document base is a
 * page URL carrying the id= values given on the command line), then reads one JavaScript call
 * per line from standard input: `method arg arg ...`, an argument with spaces (such as JSON) as
 * one word in single or double quotes. It prints what the call returns, or the exception.
 * `viewer-save [FILE]` plays the viewer: it writes FILE, or the applet's current form, as the
 * viewer's next saved file and as its temporary file. showDocument prints the URL, and the
 * native callJS comes from the JNI library built from callJS.c.
 *
 * Settings: host.codebase (default http://127.0.0.1:8080/), host.jni (the library's path,
 * default target/libzzzjs.so).
 */
public class ExampleHost {

    static final String SAVE_DIR = "C:\\aisa\\xfdl_save_docs";
    static final String TEMP_FILE = "C:\\aisa\\form_temp.xfdl";

    static {
        URL.setURLStreamHandlerFactory(protocol -> !"javascript".equals(protocol) ? null : new URLStreamHandler() {
            protected URLConnection openConnection(URL url) throws IOException {
                throw new IOException("javascript: URLs are run by the page");
            }
        });
    }

    /** Creates the applet with its stub and context and calls init(), as the plug-in does. */
    public static zzz start(String codeBase, String... ids) throws Exception {
        StringBuilder query = new StringBuilder();
        for (String id : ids) {
            query.append(query.length() == 0 ? "?" : "&").append("id=").append(id);
        }
        URL code = new URL(codeBase);
        URL page = new URL(code, "index.html" + query);
        AppletContext context = (AppletContext) Proxy.newProxyInstance(ExampleHost.class.getClassLoader(),
                new Class<?>[] {AppletContext.class}, (proxy, method, args) -> {
                    if (method.getName().equals("showDocument")) {
                        System.out.println("showDocument: " + args[0]);
                    }
                    return null;
                });
        AppletStub stub = (AppletStub) Proxy.newProxyInstance(ExampleHost.class.getClassLoader(),
                new Class<?>[] {AppletStub.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "isActive": return true;
                        case "getCodeBase": return code;
                        case "getDocumentBase": return page;
                        case "getAppletContext": return context;
                        default: return null;
                    }
                });
        zzz applet = new zzz();
        applet.setStub(stub);
        applet.init();
        return applet;
    }

    /** The viewer's save: the form goes to the next session file and to the temporary file. */
    public static void viewerSave(zzz applet, String form) throws IOException {
        File dir = new File(SAVE_DIR);
        dir.mkdirs();
        String prefix = applet.getSessionId() + "_";
        int n = 1;
        while (new File(dir, prefix + n + ".xfdl").exists()) {
            n++;
        }
        Files.write(new File(dir, prefix + n + ".xfdl").toPath(), form.getBytes(StandardCharsets.UTF_8));
        Files.write(new File(TEMP_FILE).toPath(), form.getBytes(StandardCharsets.UTF_8));
    }

    /** Calls the applet's public method of that name and number of arguments. */
    public static Object call(zzz applet, List<String> words) throws Exception {
        String name = words.get(0);
        List<String> args = words.subList(1, words.size());
        if (name.equals("viewer-save")) {
            viewerSave(applet, args.isEmpty() ? applet.getXmldata()
                    : new String(Files.readAllBytes(new File(args.get(0)).toPath()), StandardCharsets.UTF_8));
            return "saved";
        }
        for (Method method : zzz.class.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.size()) {
                Object[] values = new Object[args.size()];
                Class<?>[] types = method.getParameterTypes();
                for (int i = 0; i < values.length; i++) {
                    String arg = args.get(i);
                    values[i] = types[i] == int.class ? (Object) Integer.valueOf(arg)
                            : types[i] == long.class ? (Object) Long.valueOf(arg)
                            : types[i] == boolean.class ? (Object) Boolean.valueOf(arg) : arg;
                }
                return method.invoke(applet, values);
            }
        }
        throw new NoSuchMethodException(name + " with " + args.size() + " arguments");
    }

    /** Splits a line into words; a word in single or double quotes may hold spaces. */
    static List<String> words(String line) {
        List<String> words = new ArrayList<String>();
        int i = 0;
        while (i < line.length()) {
            char c = line.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'' || c == '"') {
                int end = line.indexOf(c, i + 1);
                end = end < 0 ? line.length() : end;
                words.add(line.substring(i + 1, end));
                i = end + 1;
            } else {
                int end = i;
                while (end < line.length() && !Character.isWhitespace(line.charAt(end))) {
                    end++;
                }
                words.add(line.substring(i, end));
                i = end;
            }
        }
        return words;
    }

    public static void main(String[] ids) throws Exception {
        System.load(new File(System.getProperty("host.jni", "target/libzzzjs.so")).getAbsolutePath());
        zzz applet = start(System.getProperty("host.codebase", "http://127.0.0.1:8080/"), ids);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            List<String> words = words(line);
            if (words.isEmpty()) {
                continue;
            }
            System.out.println("> " + line);
            try {
                System.out.println(call(applet, words));
            } catch (InvocationTargetException e) {
                System.out.println("exception: " + e.getCause());
            } catch (Exception e) {
                System.out.println("exception: " + e);
            }
            System.out.flush();
        }
        applet.destroy();
        System.exit(0);
    }
}
