// Stand-in for the framework's RedirectPage, written from this module's calls: sends the browser
// to another form (or URL).
package cn.cerc.mis.core;

public class RedirectPage implements IPage {
    private final String url;

    public RedirectPage(Object owner, String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String execute() {
        return "redirect:" + url + params;
    }

    private String params = "";

    /** Adds a parameter to the url it redirects to. */
    public RedirectPage put(String key, Object value) {
        params += (params.isEmpty() && !url.contains("?") ? "?" : "&") + key + "="
                + java.net.URLEncoder.encode(String.valueOf(value), java.nio.charset.StandardCharsets.UTF_8);
        return this;
    }
}
