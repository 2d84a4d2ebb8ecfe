package site.obvoro.common.core;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 商品图片网址（PartInfo.ImgUrl_），一次读取所列商品
 */
public class PartInfoImage {
    private final Map<String, String> images = new HashMap<>();

    public PartInfoImage(IHandle handle, List<String> partCodes) {
        for (String partCode : partCodes) {
            DataSet ds = ParamQuery.open(handle, "select ImgUrl_ from PartInfo where CorpNo_=? and Code_=?",
                    handle.getCorpNo(), partCode);
            images.put(partCode, ds.eof() ? "" : ds.getString("ImgUrl_"));
        }
    }

    public String getPartImage(String partCode) {
        return images.getOrDefault(partCode, "");
    }
}
