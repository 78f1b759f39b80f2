// Stand-in for an ntfy push server, for trying Haul's push alerts on this machine.
// Run: java stubs/Ntfy.java [port] [token]   (port 0 picks a free one; it prints its address)
// POST /<topic> takes a message (Title, Tags, Click, Authorization headers) and prints it.
// With a token given, a request without one gets 401 and one with another token 403.
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Unlike real ntfy, this only prints POSTed messages: nothing is stored or delivered, and
 * publishing by PUT or subscribing by GET gets 404.
 */
public class Ntfy {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8447;
        String token = args.length > 1 ? args[1] : "";
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            String topic = ex.getRequestURI().getPath().substring(1);
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            int code;
            String reply = "";
            if (!"POST".equals(ex.getRequestMethod()) || !topic.matches("[-_A-Za-z0-9]{1,64}")) {
                code = 404;
            } else if (!token.isEmpty() && auth == null) {
                code = 401;
            } else if (!token.isEmpty() && !auth.equals("Bearer " + token)) {
                code = 403;
            } else {
                code = 200;
                System.out.println("message topic=" + topic
                        + " title=" + ex.getRequestHeaders().getFirst("Title")
                        + " tags=" + ex.getRequestHeaders().getFirst("Tags")
                        + " click=" + ex.getRequestHeaders().getFirst("Click")
                        + " body=" + body);
                // Real ntfy's reply also has id and message fields.
                reply = "{\"event\":\"message\",\"topic\":\"" + topic + "\",\"time\":"
                        + System.currentTimeMillis() / 1000 + "}";
            }
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        System.out.println("ntfy stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }
}
