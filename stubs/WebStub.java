// Stand-in web server for the two hosts that the draravik programs read from and this machine cannot
// reach (colortools.example and photos.example). It serves the files under a folder, by host and path
// (web/<host>/<path>), and 404 for anything else. Port 0 takes a free port; the first line printed names it.
// The programs reach it as their HTTP proxy (run.sh does this):
//     java stubs/WebStub.java PORT stubs/web
//     java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT ... draravik.ZBScrollPane
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;

public class WebStub {
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path root = Path.of(args[1]).toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ex -> serve(ex, root));
        server.start();
        System.out.println("WebStub serving " + root + " on port " + server.getAddress().getPort());
    }

    static void serve(HttpExchange ex, Path root) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host");
        host = (host == null) ? "" : host.replaceFirst(":\\d+$", "");
        Path file = root.resolve(host + ex.getRequestURI().getPath()).normalize();
        byte[] body = (file.startsWith(root) && Files.isRegularFile(file)) ? Files.readAllBytes(file) : null;
        System.err.println("WebStub " + ex.getRequestMethod() + " " + host + ex.getRequestURI().getPath()
                + (body == null ? " 404" : " 200"));
        if (body == null) {
            ex.sendResponseHeaders(404, -1);
        } else {
            String type = URLConnection.guessContentTypeFromName(file.toString());
            if (type != null) ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(body); }
        }
        ex.close();
    }
}
