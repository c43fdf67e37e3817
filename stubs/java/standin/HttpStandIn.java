// Stand-in for the two ad servers and the gallery's picture server, which this machine cannot
// reach. The program reaches it as the JVM's HTTP proxy (-Dhttp.proxyHost=127.0.0.1
// -Dhttp.proxyPort=<port>), so the addresses in the code and the document stay as they are. A
// request is answered with the file of its path under the first of the folders that has it (host
// and query play no part; a path ending in '/' takes the file "index" there), or 404. Each request
// line and body is logged.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class HttpStandIn implements HttpHandler {
    private final File[] folders;

    private HttpStandIn(File[] folders) {
        this.folders = folders;
    }

    /** Serves the folders on port of this machine; port 0 takes a free one. */
    public static HttpServer start(int port, File[] folders) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpStandIn(folders));
        server.start();
        return server;
    }

    /** Arguments: port, then the folders. */
    public static void main(String[] args) throws IOException {
        File[] folders = new File[args.length - 1];
        for (int i = 0; i < folders.length; i++) {
            folders[i] = new File(args[i + 1]);
        }
        start(Integer.parseInt(args[0]), folders);
        System.out.println("HTTP stand-in on 127.0.0.1:" + args[0]);
    }

    public void handle(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        for (int b; (b = in.read()) != -1;) {
            body.write(b);
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                + exchange.getProtocol() + (body.size() > 0 ? "\n" + body.toString("UTF-8") : ""));
        String path = exchange.getRequestURI().getPath();
        File file = null;
        for (int i = 0; i < folders.length && (file == null || !file.isFile()); i++) {
            file = new File(folders[i], path.endsWith("/") ? path + "index" : path);
        }
        if (file.isFile()) {
            byte[] data = Files.readAllBytes(file.toPath());
            exchange.sendResponseHeaders(200, data.length);
            OutputStream out = exchange.getResponseBody();
            out.write(data);
            out.close();
        } else {
            exchange.sendResponseHeaders(404, -1);
        }
        exchange.close();
    }
}
