/*
 * Builds the lot-number column list for one corp and user. Every field in titles is added,
 * numbered from 1 in declaration order, and marked shown when it is listed in the corp option. A
 * list saved with saveToMongo sits in the static map under "corp.user", and loadLotNoInfo returns
 * it ahead of the defaults. delete removes that saved list.
 */
package site.obvoro.common.pdm.bo;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import site.obvoro.common.admin.options.OptionReader;

/**
 * 批号信息显示的栏位（栏位、标题、是否显示）：默认依帐套参数 LotNoInfoManager 记录要显示的栏位（以逗号分隔），
 * 未设置时显示默认栏位；用户自行保存的设置（生产报工单的批号显示设置）优先。用户设置原存于 MongoDB（另一程序），
 * 此处为简单替身：保存在本程序的内存中（按帐套与用户），程序重启后恢复默认
 */
public class LotNoInfoManager {
    /**
     * Insertion order fixes both the column order and the It numbers, so LotNo_ is always 1 and
     * OldBarcode_ is 16.
     */
    private static final Map<String, String> titles = new LinkedHashMap<>();
    /**
     * LotNo_, Brand_, the three Class fields, WarrantyDay_ and OldBarcode_ are absent, so they
     * start hidden.
     */
    private static final String defaultFields = "PartCode_,Desc_,Spec_,Unit_,Num_,TBNo_,TBDate_,Worker_,Remark_";
    /**
     * Shared by every instance and keyed by corp and user.
     */
    private static final Map<String, List<LotNoInfo>> saved = new ConcurrentHashMap<>();

    static {
        titles.put("LotNo_", "批号");
        titles.put("PartCode_", "商品编号");
        titles.put("Desc_", "品名");
        titles.put("Spec_", "规格");
        titles.put("Unit_", "单位");
        titles.put("Num_", "数量");
        titles.put("TBNo_", "报工单号");
        titles.put("TBDate_", "报工日期");
        titles.put("Worker_", "作业人员");
        titles.put("Remark_", "备注");
        titles.put("Brand_", "品牌");
        titles.put("Class1_", "大类");
        titles.put("Class2_", "中类");
        titles.put("Class3_", "系列");
        titles.put("WarrantyDay_", "保质期（天）");
        titles.put("OldBarcode_", "旧条码");
    }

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

    /** 默认设置：所有可显示的栏位，依帐套参数标记是否显示 */
    public LotNoInfoManager(IHandle handle) {
        // For example, corp C001 and user U01 give the key "C001.U01".
        this.key = handle.getCorpNo() + "." + handle.getUserCode();
        String value = OptionReader.corp(handle, LotNoInfoManager.class, defaultFields);
        // Entries must match field codes exactly. An empty option shows none, and in "PartCode_,
        // Num_" the entry " Num_" with its space does not match Num_.
        List<String> shown = Arrays.asList(Utils.isEmpty(value) ? new String[0] : value.split(","));
        titles.forEach((field, title) -> addItem(field, title, shown.contains(field)));
    }

    public List<LotNoInfo> getDefines() {
        return defines;
    }

    public void addItem(String field, String title, boolean show) {
        // It continues from the list size, so the first addItem after the constructor gets 17.
        defines.add(new LotNoInfo(defines.size() + 1, field, title, show));
    }

    public void delete() {
        saved.remove(key);
    }

    public void saveToMongo() {
        // A new list is stored, so later addItem calls on this instance do not change the saved
        // entry.
        saved.put(key, new ArrayList<>(defines));
    }

    /** 用户保存的设置，未保存时为默认设置 */
    public List<LotNoInfo> loadLotNoInfo() {
        // With nothing saved under the key, this returns this instance's own defines list.
        return saved.getOrDefault(key, defines);
    }
}
