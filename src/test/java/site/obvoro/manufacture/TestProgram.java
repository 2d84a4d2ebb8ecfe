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
    /**
     * The port is 0 until start() has run, and start() uses that to run only once.
     */
    private static int port;
    /**
     * Redirects are not followed, so tests can read the Location header themselves.
     */
    private static final HttpClient client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build();

    /** Starts on a new database (manufacture_test, or the db.name given), so the schema is the current one. */
    public static synchronized void start() throws Exception {
        if (port == 0) {
            // Set before any session opens, so that AppSession here and Main both use the same
            // database name.
            System.setProperty("db.name", System.getProperty("db.name", "manufacture_test"));
            try (AppSession session = new AppSession(); java.sql.Statement st = session.getConnection().createStatement()) {
                // The database is dropped so that the program creates it again on start with the
                // current schema.
                st.execute("drop database " + System.getProperty("db.name"));
            }
            // Port 0 has the system pick a free port. The socket is closed again so that Main can
            // bind it.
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
        // A path without "/" is a form; for example, get("") goes to /forms/.
        String address = path.startsWith("/") ? path : "/forms/" + path;
        return client.send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + address)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /** Posts name, value, name, value ... as a form. */
    public static HttpResponse<String> post(String path, String... pairs) throws IOException, InterruptedException {
        List<String> items = new ArrayList<>();
        // A trailing name without a value is dropped.
        for (int i = 0; i + 1 < pairs.length; i += 2)
            items.add(URLEncoder.encode(pairs[i], StandardCharsets.UTF_8) + "="
                    + URLEncoder.encode(pairs[i + 1], StandardCharsets.UTF_8));
        return client.send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/forms/" + path))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(String.join("&", items))).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Clicks the page-script button (or the plain submit button of a form) of the caption on a page, as the
     * browser posts it: the inputs of its form as the page fills them (check boxes only where ticked here),
     * the given fields (name, value ..., each an input of the form that can be typed in), and the button's
     * own name and value (the call it names, _script), to its action (else the form's). Without such a button, it
     * follows the link of the caption.
     */
    public static HttpResponse<String> click(String page, String caption, String... pairs)
            throws IOException, InterruptedException {
        // Groups: 1 is the form id, 2 is a formaction written before formnovalidate, 3 the name, 4
        // the value, and 5 a formaction written after the value. The attributes must appear in
        // exactly this order.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("<button type=\"submit\" form=\"([^\"]*)\"(?: formaction=\"([^\"]*)\""
                + " formnovalidate)? name=\"([^\"]*)\" value=\"([^\"]*)\"(?: formaction=\"([^\"]*)\")?>"
                + java.util.regex.Pattern.quote(caption) + "</button>").matcher(page);
        if (!m.find()) {
            // Links whose href starts with "#" are not followed.
            java.util.regex.Matcher link = java.util.regex.Pattern.compile("<a\\b[^>]*\\bhref=\"([^\"#][^\"]*)\"[^>]*>"
                    + java.util.regex.Pattern.quote(caption) + "</a>").matcher(page);
            if (link.find())
                return get(link.group(1).replace("&amp;", "&"));
            throw new AssertionError("no button " + caption + " on the page");
        }
        String formId = m.group(1);
        java.util.Map<String, String> inputs = new java.util.LinkedHashMap<>();
        java.util.Set<String> readonly = new java.util.HashSet<>();
        // The lazy match ends at the first </form> after the id. Without a match, inForm is empty.
        java.util.regex.Matcher f = java.util.regex.Pattern.compile("(?s)<form\\b[^>]*\\bid=\"" + formId + "\".*?</form>").matcher(page);
        String inForm = f.find() ? f.group() : "";
        // The whole page is scanned, since an input may sit outside its form and join it with
        // form="id".
        java.util.regex.Matcher tag = java.util.regex.Pattern.compile("<(?:input|select|textarea)\\b[^>]*>").matcher(page);
        while (tag.find()) {
            String input = tag.group();
            // An input belongs to the form when it names the form, or when it lies inside the
            // form's text without naming another form.
            boolean own = input.contains("form=\"" + formId + "\"") || inForm.contains(input) && !input.contains(" form=");
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=[\"']([^\"']+)").matcher(input);
            java.util.regex.Matcher value = java.util.regex.Pattern.compile("value=[\"']([^\"']*)").matcher(input);
            if (own && name.find()) {
                // Check boxes are stored as null, so they are sent only when the caller gives them
                // a value.
                inputs.put(name.group(1), input.contains("checkbox") ? null : value.find() ? value.group(1) : "");
                if (input.matches("(?s).*\\sreadonly\\b.*"))
                    readonly.add(name.group(1));
            }
        }
        List<String> all = new ArrayList<>();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            // An unknown or read-only name fails the test, as a user could not type into it.
            if (!inputs.containsKey(pairs[i]) || readonly.contains(pairs[i]))
                throw new AssertionError("no input " + pairs[i] + " to fill in form " + formId);
            // Check box values are appended rather than stored, so one name can be sent more than
            // once.
            if (inputs.get(pairs[i]) == null)
                all.addAll(List.of(pairs[i], pairs[i + 1]));
            else
                inputs.put(pairs[i], pairs[i + 1]);
        }
        inputs.forEach((k, v) -> {
            if (v != null)
                all.addAll(List.of(k, v.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&")));
        });
        all.addAll(List.of(m.group(3), m.group(4).replace("&quot;", "\"").replace("&amp;", "&")));
        java.util.regex.Matcher action = java.util.regex.Pattern.compile("^<form\\b[^>]*\\baction=\"([^\"]*)\"").matcher(inForm);
        // The button's formaction wins over the form's action. With neither, the post goes to
        // /forms/.
        String to = m.group(2) != null ? m.group(2) : m.group(5) != null ? m.group(5) : action.find() ? action.group(1) : "";
        return post(to.replace("&amp;", "&"), all.toArray(new String[0]));
    }

    public static String location(HttpResponse<String> response) {
        // Empty when the response is not a redirect.
        return response.headers().firstValue("Location").orElse("");
    }

    /** The address of a form path of the running program. */
    public static String url(String path) {
        return "http://localhost:" + port + "/forms/" + path;
    }
}
