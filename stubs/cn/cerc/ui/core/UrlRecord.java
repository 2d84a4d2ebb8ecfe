// Stand-in for the framework's UrlRecord, written from this module's calls: a link's target form
// (site), caption and parameters.
package cn.cerc.ui.core;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class UrlRecord {
    private String site;
    private String name;
    private String title;
    private String target;
    private String id;
    private final Map<String, String> params = new LinkedHashMap<>();

    public UrlRecord() {
    }

    public UrlRecord(String site, String name) {
        this.site = site;
        this.name = name;
    }

    public String getSite() {
        return site;
    }

    public UrlRecord setSite(String site) {
        this.site = site;
        return this;
    }

    public UrlRecord setSite(String format, Object... args) {
        return setSite(String.format(format, args));
    }

    public String getName() {
        return name;
    }

    public UrlRecord setName(String name) {
        this.name = name;
        return this;
    }

    public UrlRecord setName(String format, Object... args) {
        return setName(String.format(format, args));
    }

    public String getTitle() {
        return title;
    }

    public UrlRecord setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getTarget() {
        return target;
    }

    public UrlRecord setTarget(String target) {
        this.target = target;
        return this;
    }

    public String getId() {
        return id;
    }

    public UrlRecord setId(String id) {
        this.id = id;
        return this;
    }

    public UrlRecord putParam(String key, Object value) {
        params.put(key, value == null ? "" : value.toString());
        return this;
    }

    public Map<String, String> getParams() {
        return params;
    }

    /** The site with its parameters, e.g. FrmX.modify?tbNo=SD001. */
    public String getUrl() {
        if (site == null)
            return "";
        StringBuilder sb = new StringBuilder(site);
        for (Map.Entry<String, String> item : params.entrySet()) {
            sb.append(sb.indexOf("?") < 0 ? '?' : '&');
            sb.append(URLEncoder.encode(item.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(item.getValue(), StandardCharsets.UTF_8));
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return getUrl();
    }

    private String cssStyle;

    /** The style of the link (kept for the product's pages; plain links need none). */
    public UrlRecord setCssStyle(String cssStyle) {
        this.cssStyle = cssStyle;
        return this;
    }

    private String onclick;

    /** A script to run on click; the product's scripts are not served, so it is only kept. */
    public UrlRecord setOnclick(String onclick) {
        this.onclick = onclick;
        return this;
    }

    public String getOnclick() {
        return onclick;
    }
}
