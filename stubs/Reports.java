// Stand-in for Haul's report endpoint, which takes the app's crash and error reports.
// Run: java stubs/Reports.java [port] [key]   (the app's assets/report-config.json names
// http://127.0.0.1:8790 and key haul-dev-reports)
// POST /api/reports with "X-Report-Key: <key>" prints the reports it is sent and answers 200;
// another key gets 401.
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class Reports {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8790;
        String key = args.length > 1 ? args[1] : "haul-dev-reports";
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/reports", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            int code;
            if (!"POST".equals(ex.getRequestMethod())) {
                code = 405;
            } else if (!key.equals(ex.getRequestHeaders().getFirst("X-Report-Key"))) {
                code = 401;
            } else {
                code = 200;
                System.out.println("reports " + body);
            }
            ex.sendResponseHeaders(code, -1);
            ex.close();
        });
        server.start();
        System.out.println("report stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }
}
