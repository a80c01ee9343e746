/* A stand-in for the study's upload server, which is not available here.
 * It saves each POSTed multipart/form-data part "uploaded_file" under its own file name in a folder and
 * answers 200; a request without that part gets 400.
 * Run it with: java stubs/UploadServer.java [port] [folder]   (defaults 8080 and uploads)
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UploadServer {

    private static final Pattern FILE_PART = Pattern.compile("name=\"uploaded_file\".*?filename=\"([^\"]+)\"");

    /** Starts the server on the given port (0 for a free one), saving uploads into the folder. */
    public static HttpServer start(final int port, final File folder) throws IOException {
        folder.mkdirs();
        final HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/upload", exchange -> {
            // ISO-8859-1 keeps every byte of the body as one char
            final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            final String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            int status = 400;
            final int boundaryStart = type.indexOf("boundary=");
            if (boundaryStart >= 0) {
                final String boundary = "--" + type.substring(boundaryStart + "boundary=".length());
                for (final String part : body.split(Pattern.quote(boundary))) {
                    final int headerEnd = part.indexOf("\r\n\r\n");
                    if (headerEnd < 0 || !part.endsWith("\r\n")) {
                        continue;
                    }
                    final Matcher matcher = FILE_PART.matcher(part.substring(0, headerEnd));
                    if (matcher.find()) {
                        final String content = part.substring(headerEnd + 4, part.length() - 2);
                        Files.write(new File(folder, new File(matcher.group(1)).getName()).toPath(),
                                content.getBytes(StandardCharsets.ISO_8859_1));
                        status = 200;
                    }
                }
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(final String[] args) throws IOException {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        final File folder = new File(args.length > 1 ? args[1] : "uploads");
        start(port, folder);
        System.out.println("Upload server on http://localhost:" + port + "/upload, saving into " + folder);
    }
}
