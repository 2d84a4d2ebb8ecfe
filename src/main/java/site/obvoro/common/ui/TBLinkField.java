package site.obvoro.common.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.vcl.UIUrl;

import site.obvoro.common.core.TBType;

/**
 * 单号栏位：单号（与单序）链接到该类单据的修改页面
 */
public class TBLinkField extends AbstractField {
    private final String itField;

    public TBLinkField(UIComponent owner, String name, String field) {
        this(owner, name, field, null);
    }

    public TBLinkField(UIComponent owner, String name, String field, String itField) {
        super(owner, name, field, 5);
        this.itField = itField;
    }

    /** 单据类别的修改页面 */
    public static void buildUrl(UIUrl url, TBType tb) {
        String form;
        switch (tb) {
            case BA:
            case AD:
            case MK:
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
        url.setSite(form + ".modify");
    }

    @Override
    public String getText(DataRow row) {
        String tbNo = row.getString(getField());
        String it = itField == null ? "" : row.getString(itField);
        String text = HtmlWriter.escape(tbNo + ("".equals(it) || "0".equals(it) ? "" : "-" + it));
        String tb = tbNo.length() >= 2 ? tbNo.substring(0, 2) : "";
        for (TBType item : TBType.values()) {
            if (item.name().equals(tb)) {
                UIUrl url = new UIUrl();
                buildUrl(url, item);
                url.putParam("tbNo", tbNo);
                return String.format("<a href=\"%s\">%s</a>", HtmlWriter.escape(url.getHref()), text);
            }
        }
        return text;
    }
}
