// Stand-in for the framework's RedirectPage, written from this module's calls: sends the browser
// to another form (or URL).
package cn.cerc.mis.core;

public class RedirectPage implements IPage {
    private String url;

    public RedirectPage(Object owner, String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String execute() {
        return "redirect:" + url;
    }

    /** Adds a parameter to the URL. */
    public RedirectPage put(String key, Object value) {
        url += (url.contains("?") ? "&" : "?") + java.net.URLEncoder.encode(key, java.nio.charset.StandardCharsets.UTF_8)
                + "=" + java.net.URLEncoder.encode(value == null ? "" : value.toString(), java.nio.charset.StandardCharsets.UTF_8);
        return this;
    }

    /** Adds a parameter to the url. */
    public RedirectPage put(String key, String value) {
        String sep = url.contains("?") ? "&" : "?";
        url = url + sep + java.net.URLEncoder.encode(key, java.nio.charset.StandardCharsets.UTF_8) + "="
                + java.net.URLEncoder.encode(value == null ? "" : value, java.nio.charset.StandardCharsets.UTF_8);
        return this;
    }
}
