package site.obvoro.common.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.vcl.UIUrl;

import site.obvoro.common.core.TBType;

/**
 * 单号栏位：显示单号，有单序栏位（且单序不为 0）时显示为“单号-单序”；链接到该单别的修改页面（单号前两码为
 * 单别，见 buildUrl，如 AD 单号链接 TFrmTranAD.modify；不是已知单别时为 TFrmTran单别.modify）
 */
public class TBLinkField extends AbstractField {
    private final String itField;

    public TBLinkField(UIComponent owner, String name, String field) {
        this(owner, name, field, null);
    }

    public TBLinkField(UIComponent owner, String name, String field, String itField) {
        super(owner, name, field, 5);
        this.itField = itField;
        createUrl((record, url) -> {
            String tbNo = record.getString(field);
            if (tbNo.length() < 2)
                return;
            String tb = tbNo.substring(0, 2);
            TBType type = null;
            for (TBType item : TBType.values())
                if (item.name().equals(tb))
                    type = item;
            if (type != null)
                url.setSite(modifySite(type));
            else
                url.setSite(String.format("TFrmTran%s.modify", tb));
            url.putParam("tbNo", tbNo);
        });
    }

    /** 链接到单据类别 tb 的修改页面 */
    public static UIUrl buildUrl(UIUrl url, TBType tb) {
        return url.setSite(modifySite(tb));
    }

    private static String modifySite(TBType tb) {
        String form;
        switch (tb) {
            case BA:
            case AD:
            case MK:
            case MR:
                form = "TFrmTran" + tb.name();
                break;
            case OP:
                form = "TFrmBOMDayProduce";
                break;
            case WK:
                form = "TFrmWorkPlan";
                break;
            case WP:
                form = "FrmNewWorkPiece";
                break;
            case SD:
                form = "FrmStepDepute";
                break;
            default:
                form = "FrmTran" + tb.name();
        }
        return form + ".modify";
    }

    @Override
    public String getText(DataRow row) {
        if (row == null)
            return "";
        String tbNo = row.getString(getField());
        String it = itField == null ? "" : row.getString(itField);
        if ("".equals(tbNo) || "".equals(it) || "0".equals(it))
            return HtmlWriter.escape(tbNo);
        return HtmlWriter.escape(tbNo + "-" + it);
    }
}
