// Stand-in for the framework's UIUrl, written from this module's calls: a link to a form method
// with its parameters; getHref gives its address, e.g. FrmX.detail?code=A1.
package cn.cerc.ui.vcl;

import cn.cerc.ui.core.UrlRecord;

public class UIUrl {
    private final UrlRecord url = new UrlRecord();

    public UIUrl setSite(String site) {
        url.setSite(site);
        return this;
    }

    public UIUrl putParam(String key, String value) {
        url.putParam(key, value);
        return this;
    }

    public String getHref() {
        return url.getUrl();
    }
}
