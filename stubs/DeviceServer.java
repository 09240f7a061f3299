/*
 * Stand-in for the controller's web server (a device), on 127.0.0.1: the language texts, the
 * upload CGI and the update steps that the applet calls. The preinstall script that the applet
 * uploads is run with sh in the upload folder, and its answer decides what is asked for next.
 *
 * Usage: java stubs/DeviceServer.java PORT [FOLDER]   (run from the project's root)
 */
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.stream.Stream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class DeviceServer {
    
    private final Path folder;
    /** The D|name|...|...|size lines of the last f=1 answer, split at |. */
    private final ArrayList<String[]> listed = new ArrayList<String[]>();
    private String installResult = "no install was run";
    
    private DeviceServer(Path folder) {
        this.folder = folder;
    }
    
    /** Serves on 127.0.0.1 at port (0: a free one); uploads go to folder. */
    public static HttpServer start(int port, Path folder) throws IOException {
        DeviceServer device = new DeviceServer(folder);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/cgi-bin/getlang.cgi", ex -> reply(ex, device.texts(body(ex))));
        server.createContext("/cgi-bin/updater-fup.cgi", ex -> reply(ex, device.store(ex.getRequestBody().readAllBytes())));
        server.createContext("/Information/XwebUpdateSup.php", ex -> reply(ex, device.step(body(ex))));
        server.start();
        return server;
    }
    
    public static void main(String[] args) throws IOException {
        Path folder = args.length > 1 ? Files.createDirectories(Paths.get(args[1])) : Files.createTempDirectory("uploads");
        start(Integer.parseInt(args[0]), folder);
        System.out.println("Serving on 127.0.0.1:" + args[0] + ", uploads in " + folder);
    }
    
    private static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
    }
    
    private static void reply(HttpExchange ex, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
    
    /** LANGTEXT=lang|section|KEY|...| gives one line a key, from stubs/lang-lang.properties. */
    private String texts(String request) throws IOException {
        String[] parts = request.split("\\|");
        Path file = Paths.get("stubs", "lang-" + parts[0].substring(parts[0].indexOf('=') + 1) + ".properties");
        Properties texts = new Properties();
        try (Reader in = Files.newBufferedReader(Files.exists(file) ? file : Paths.get("stubs", "lang-en.properties"))) {
            texts.load(in);
        }
        StringBuilder lines = new StringBuilder();
        for(int i = 2; i < parts.length; i++) {
            lines.append(texts.getProperty(parts[i], "")).append('\n');
        }
        return lines.toString();
    }
    
    /** The body is the file name, CR LF, then the file's bytes. */
    private String store(byte[] body) {
        int end = 0;
        while(end + 1 < body.length && !(body[end] == 13 && body[end + 1] == 10)) end++;
        if(end + 2 >= body.length) return "TOTLEN=-1";
        try {
            Files.write(folder.resolve(new String(body, 0, end)), Arrays.copyOfRange(body, end + 2, body.length));
            return "TOTLEN=" + (body.length - end - 2);
        } catch(IOException e) {
            return "TOTLEN=-1";
        }
    }
    
    /** f=N&u=USER&t=MILLIS */
    private String step(String request) throws IOException {
        switch(request.split("&")[0]) {
        case "f=5":
            try (Stream<Path> files = Files.list(folder)) {
                for(Path file : (Iterable<Path>) files::iterator) Files.delete(file);
            }
            return "";
        case "f=1":
            String script = Files.exists(folder.resolve("preinstall.sh")) ? "preinstall.sh" : "preinstallf9.sh";
            Process sh = new ProcessBuilder("sh", script).directory(folder.toFile())
                    .redirectError(ProcessBuilder.Redirect.INHERIT).start();
            String answer = new String(sh.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            listed.clear();
            for(String line : answer.split("\n")) {
                if(line.startsWith("D|")) listed.add(line.split("\\|"));
            }
            return answer;
        case "f=2":
            String text = "These files will be installed:";
            for(String[] file : listed) text += "\\n" + file[1] + " (" + file[4] + " bytes)";
            return text;
        case "f=3":
            installResult = "";
            for(String[] file : listed) {
                long size = new File(folder.toFile(), file[1]).length();
                if(size != Long.parseLong(file[4])) installResult += file[1] + " has " + size + " of " + file[4] + " bytes. ";
            }
            if(installResult.isEmpty()) installResult = "OK";
            return installResult;
        case "f=4":
            return installResult.equals("OK") ? "The update is finished: " + listed.size() + " files installed."
                                              : "The update was not installed: " + installResult;
        default:
            return "";
        }
    }
}
