/*
 * Stand-in for the owner's upload server, which can't be had here: a small receiver on the JDK's
 * com.sun.net.httpserver. Each POST to /upload?name=… is saved under that name in a folder and
 * answered 200. Run: java stubs/UploadServer.java [port] [folder] (8765 and uploads/ by default);
 * tests call start(port, folder) and stop the server they get.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class UploadServer {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        Path folder = Paths.get(args.length > 1 ? args[1] : "uploads");
        start(port, folder);
        System.out.println("UploadServer: http://127.0.0.1:" + port + "/upload → " + folder.toAbsolutePath());
    }

    public static HttpServer start(int port, Path folder) throws IOException {
        Files.createDirectories(folder);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/upload", x -> {
            String query = x.getRequestURI().getRawQuery();
            int at = query == null ? -1 : query.indexOf("name=");
            if (!"POST".equals(x.getRequestMethod()) || at < 0) {
                x.sendResponseHeaders(400, -1);
            } else {
                String name = URLDecoder.decode(query.substring(at + 5).split("&")[0], StandardCharsets.UTF_8);
                try (InputStream body = x.getRequestBody()) {
                    Files.write(folder.resolve(Paths.get(name).getFileName()), body.readAllBytes());
                }
                x.sendResponseHeaders(200, -1);
            }
            x.close();
        });
        server.start();
        return server;
    }
}
