package site.obvoro.common.pdm.bo;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import site.obvoro.common.admin.options.OptionReader;

/**
 * 批号信息显示的栏位：帐套参数 LotNoInfoManager 记录要显示的栏位（以逗号分隔），未设置时显示默认栏位
 */
public class LotNoInfoManager {
    private static final Map<String, String> titles = new LinkedHashMap<>();
    private static final String defaultFields = "PartCode_,Desc_,Spec_,Unit_,Num_,TBNo_,TBDate_,Worker_,Remark_";

    static {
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

    private final IHandle handle;

    public LotNoInfoManager(IHandle handle) {
        this.handle = handle;
    }

    /** 所有可显示的栏位，依帐套参数标记是否显示 */
    public List<LotNoInfoItem> loadLotNoInfo() {
        String value = OptionReader.corp(handle, LotNoInfoManager.class, defaultFields);
        List<String> shown = Arrays.asList(Utils.isEmpty(value) ? new String[0] : value.split(","));
        List<LotNoInfoItem> items = new ArrayList<>();
        titles.forEach((field, title) -> items.add(new LotNoInfoItem(field, title, shown.contains(field))));
        return items;
    }

    public static class LotNoInfoItem {
        private final String field_;
        private final String title_;
        private final boolean show_;

        public LotNoInfoItem(String field, String title, boolean show) {
            this.field_ = field;
            this.title_ = title;
            this.show_ = show;
        }

        public String getField_() {
            return field_;
        }

        public String getTitle_() {
            return title_;
        }

        public boolean isShow_() {
            return show_;
        }
    }
}
