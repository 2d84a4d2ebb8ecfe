package site.obvoro.manufacture;

import cn.cerc.db.core.Handle;
import cn.cerc.mis.core.AppSession;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import site.obvoro.common.core.ParamQuery;

/**
 * Starts the program once, as main does, on a free port, and drives its forms over HTTP.
 */
public class TestProgram {
    private static int port;
    private static final HttpClient client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build();

    /** Starts on a new database (manufacture_test, or the db.name given), so the schema is the current one. */
    public static synchronized void start() throws Exception {
        if (port == 0) {
            System.setProperty("db.name", System.getProperty("db.name", "manufacture_test"));
            try (AppSession session = new AppSession(); java.sql.Statement st = session.getConnection().createStatement()) {
                st.execute("drop database " + System.getProperty("db.name"));
            }
            try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            Main.start(port);
        }
    }

    /** Runs SQL with parameters as the signed-in session. */
    public static void sql(String sql, Object... params) {
        try (AppSession session = new AppSession()) {
            ParamQuery.exec(new Handle(session), sql, params);
        }
    }

    /** Gets a form path, or an address of the program's root when the path starts with "/". */
    public static HttpResponse<String> get(String path) throws IOException, InterruptedException {
        String address = path.startsWith("/") ? path : "/forms/" + path;
        return client.send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + address)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /** Posts name, value, name, value ... as a form. */
    public static HttpResponse<String> post(String path, String... pairs) throws IOException, InterruptedException {
        List<String> items = new ArrayList<>();
        for (int i = 0; i + 1 < pairs.length; i += 2)
            items.add(URLEncoder.encode(pairs[i], StandardCharsets.UTF_8) + "="
                    + URLEncoder.encode(pairs[i + 1], StandardCharsets.UTF_8));
        return client.send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/forms/" + path))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(String.join("&", items))).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    public static String location(HttpResponse<String> response) {
        return response.headers().firstValue("Location").orElse("");
    }

    /** The address of a form path of the running program. */
    public static String url(String path) {
        return "http://localhost:" + port + "/forms/" + path;
    }
}
