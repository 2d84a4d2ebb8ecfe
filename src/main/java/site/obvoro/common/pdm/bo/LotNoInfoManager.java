package site.obvoro.common.pdm.bo;

import cn.cerc.db.core.IHandle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 批号扫描显示信息（栏位、标题、是否显示）的用户设置。用户设置原存于 MongoDB（另一程序），此处为
 * 简单替身：设置保存在本程序的内存中（按帐套与用户），程序重启后恢复默认
 */
public class LotNoInfoManager {
    private static final Map<String, List<LotNoInfo>> saved = new ConcurrentHashMap<>();
    private final String key;
    private final List<LotNoInfo> defines = new ArrayList<>();

    public static class LotNoInfo {
        private final int it;
        private final String field;
        private final String title;
        private final boolean show;

        public LotNoInfo(int it, String field, String title, boolean show) {
            this.it = it;
            this.field = field;
            this.title = title;
            this.show = show;
        }

        public int getIt_() {
            return it;
        }

        public String getField_() {
            return field;
        }

        public String getTitle_() {
            return title;
        }

        public boolean isShow_() {
            return show;
        }
    }

    public LotNoInfoManager(IHandle handle) {
        this.key = handle.getCorpNo() + "." + handle.getUserCode();
        addItem("LotNo_", "批号", true);
        addItem("PartCode_", "商品编号", true);
        addItem("Desc_", "品名", true);
        addItem("Spec_", "规格", true);
        addItem("Num_", "数量", true);
    }

    public List<LotNoInfo> getDefines() {
        return defines;
    }

    public void addItem(String field, String title, boolean show) {
        defines.add(new LotNoInfo(defines.size() + 1, field, title, show));
    }

    public void delete() {
        saved.remove(key);
    }

    public void saveToMongo() {
        saved.put(key, new ArrayList<>(defines));
    }

    public List<LotNoInfo> loadLotNoInfo() {
        return saved.getOrDefault(key, defines);
    }
}
