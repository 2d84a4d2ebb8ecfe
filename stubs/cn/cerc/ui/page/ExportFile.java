// Stand-in for the framework's ExportFile, written from this module's calls: the service and the
// saved query (export key) that an export or print link repeats.
package cn.cerc.ui.page;

public class ExportFile {
    private final String service;
    private final String key;

    public ExportFile(String service, String key) {
        this.service = service;
        this.key = key;
    }

    public String getService() {
        return service;
    }

    public String getKey() {
        return key;
    }
}
