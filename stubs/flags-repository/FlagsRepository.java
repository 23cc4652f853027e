/*
 * Stand-in for the remote VM flags repository that gcla.zvmoptions.VMFlags reads (stubs/ only, not
 * part of the program). It serves over HTTP on 127.0.0.1 the files of one folder by name, so
 * GET /<name> returns the file <dir>/<name> and anything else gets 404. The default folder,
 * stubs/flags-repository/flags, holds one file per VM release name with lines
 * name|type|kind|documentation; its descriptions are written for this stand-in.
 *
 * Run from the project root: java stubs/flags-repository/FlagsRepository.java [port] [dir]
 * (port 0 picks a free one), then set ZVM_FLAGS_URL=http://127.0.0.1:<port>/ in ~/.gcla2/gcla.properties.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class FlagsRepository {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        Path dir = Paths.get(args.length > 1 ? args[1] : "stubs/flags-repository/flags").toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            Path file = dir.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            // Only plain file names directly inside the folder are served.
            byte[] body = dir.equals(file.getParent()) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                if (body != null) {
                    os.write(body);
                }
            }
        });
        server.start();
        System.out.println("Flags repository stand-in serving " + dir + " at http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }
}
