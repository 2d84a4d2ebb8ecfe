/*
 * Loads the image URLs for a list of part codes up front, one query per code within the current
 * account set, and serves later lookups from a map.
 */
package site.obvoro.common.core;

import cn.cerc.db.core.IHandle;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 商品图片地址（PartInfo.ImgUrl_）
 */
public class PartInfoImage {
    private final Map<String, String> items = new HashMap<>();

    public PartInfoImage(IHandle handle, List<String> partCodes) {
        for (String code : partCodes) {
            var ds = ParamQuery.open(handle, "select ImgUrl_ from PartInfo where CorpNo_=? and Code_=?", handle.getCorpNo(), code);
            // A code with no PartInfo row maps to an empty string; duplicate codes just overwrite
            // the same entry.
            items.put(code, ds.eof() ? "" : ds.getString("ImgUrl_"));
        }
    }

    public String getPartImage(String partCode) {
        // Codes not passed to the constructor also give an empty string.
        return items.getOrDefault(partCode, "");
    }
}
