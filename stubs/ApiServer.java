// Stand-in for the operator's API server, which can't be had here. It serves the endpoints that
// com.example.mybet.data.ServiceHelper calls, answering from the values it is started with:
//   java stubs/ApiServer.java PORT [NAME PRODUCT VERSION [APK_FILE]]
// Without NAME, PRODUCT and VERSION it knows no site, and /url answers a non-success code.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * start reads the arguments once, and each route's answer depends only on those values, the
 * request's query and whether the APK file exists. main only adds a console line, while the tests
 * call start directly and stop the server it returns.
 */
public final class ApiServer {
  public static void main(String[] args) throws IOException {
    start(args);
    System.out.println("ApiServer listening on http://localhost:" + args[0]);
  }

  public static HttpServer start(String... args) throws IOException {
    int port = Integer.parseInt(args[0]);
    String name = args.length > 3 ? args[1] : null;
    String product = args.length > 3 ? args[2] : null;
    String version = args.length > 3 ? args[3] : null;
    Path apk = args.length > 4 ? Path.of(args[4]) : null;
    String site = "http://localhost:" + port;
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.createContext("/url", exchange -> json(exchange, name == null
        ? "{\"code\":503,\"msg\":\"No site is configured\",\"data\":null}"
        : "{\"code\":200,\"msg\":\"success\",\"data\":{\"domain\":\"" + site + "?app=android\"}}"));
    server.createContext("/system/product", exchange -> json(exchange,
        "{\"product\":\"" + product + "\",\"version\":\"" + version + "\"}"));
    server.createContext("/system/version/android", exchange -> {
      String query = exchange.getRequestURI().getQuery();
      json(exchange, name != null && ("product=" + product).equals(query)
          ? "{\"code\":200,\"msg\":\"success\",\"data\":{\"path\":\"" + name + "-" + product + "-" + version + ".apk\"}}"
          : "{\"code\":404,\"msg\":\"Unknown product\",\"data\":null}");
    });
    server.createContext("/system/download/android", exchange -> {
      if (apk == null || !Files.exists(apk)) {
        send(exchange, 404, "text/plain", "No APK".getBytes(StandardCharsets.UTF_8));
      } else {
        send(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk));
      }
    });
    server.start();
    return server;
  }

  private static void json(HttpExchange exchange, String body) throws IOException {
    send(exchange, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
  }

  private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.getResponseHeaders().set("Cache-Control", "no-store");
    exchange.sendResponseHeaders(status, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }
}
