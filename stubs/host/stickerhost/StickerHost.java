// Stand-in for the sticker host, which can't be had here: serves a folder of files over HTTP on
// 127.0.0.1 with the JDK's com.sun.net.httpserver, each with its Content-Length; a missing file
// is a 404.
package stickerhost;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class StickerHost {

    public static final Path FOLDER = Paths.get("stubs/sticker-host").toAbsolutePath();

    private final HttpServer server;

    /**
     * Serves FOLDER on the given port, or on a free one when it is 0.
     */
    public StickerHost(int port) throws IOException {
        this(port, FOLDER);
    }

    public StickerHost(int port, Path folder) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            // The raw path, with repeated slashes collapsed: the app asks for "//id_small/...",
            // which URI.getPath() would read as a host name.
            String path = exchange.getRequestURI().toString().split("\\?")[0].replaceAll("/+", "/");
            Path file = folder.resolve(path.substring(1)).normalize();
            if (file.startsWith(folder) && Files.isRegularFile(file)) {
                byte[] body = Files.readAllBytes(file);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
    }

    /**
     * The address to point Constants.baseUrl at, ending in "/".
     */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }
}
