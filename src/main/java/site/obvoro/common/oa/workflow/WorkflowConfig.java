package site.obvoro.common.oa.workflow;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IForm;
import cn.cerc.ui.core.UIComponent;

import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.ui.parts.UIFooter;

/**
 * 签核流程设定。审批流程是另一个程序，本程序没有设定任何流程（空的替身）：没有流程类别，撤回与状态更新不做任何事，
 * 签核按钮不显示
 */
public class WorkflowConfig {

    public static String getFlowClass(IHandle handle, TBType tb) throws WorkingException {
        throw new WorkingException(String.format("单别 %s 没有设定签核流程", tb.name()));
    }

    public static void updateFlowStatus(IHandle handle, String tbNo) {
    }

    public static void updateFlowH_B(IHandle handle, String tbNo) {
    }

    public static void addWorkflowButton(IForm form, String tbNo, String flowIt, UIFooter footer, UIComponent acform,
            String action) {
    }

    /** 单据修改页面（非表单本身）加入签核按钮：没有签核流程，不加入按钮 */
    public static void addWorkflowButton(cn.cerc.db.core.IHandle handle, String tbNo, String flowIt, UIFooter footer,
            UIComponent acform, String action) {
    }
}
