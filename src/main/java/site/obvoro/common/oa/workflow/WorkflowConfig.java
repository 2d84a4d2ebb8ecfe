package site.obvoro.common.oa.workflow;

import cn.cerc.db.core.IHandle;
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

    /** 通知签核人员：未配置，不发送 */
    public static void notifyUsers(WorkflowImpl flow, String tbNo, String userCode) {
    }

    /** 撤销签核中的流程：未配置，无流程可撤销 */
    public static void updateFlowH_B(IHandle handle, String tbNo) {
    }

    /** 签核按钮：未配置，不显示 */
    public static void addWorkflowButton(IHandle handle, String tbNo, String flowIt, UIFooter footer, UIComponent form,
            String checkUrl) {
    }
}
