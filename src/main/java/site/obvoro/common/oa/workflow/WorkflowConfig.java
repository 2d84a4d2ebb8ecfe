package site.obvoro.common.oa.workflow;

import cn.cerc.db.core.IHandle;
import cn.cerc.ui.vcl.UIForm;

import site.obvoro.common.core.TBType;
import site.obvoro.common.ui.parts.UIFooter;

/**
 * 签核流程的设置。签核流程由另一程序提供，此处为其替身：没有配置任何流程，不发送任何通知。
 */
public class WorkflowConfig {

    /** 单别的签核流程类名：未配置 */
    public static String getFlowClass(IHandle handle, TBType tb) {
        return "";
    }

    /** 通知签核人员：未配置，不发送 */
    public static void notifyUsers(WorkflowImpl flow, String tbNo, String userCode) {
    }

    /** 撤销签核中的流程：未配置，无流程可撤销 */
    public static void updateFlowH_B(IHandle handle, String tbNo) {
    }

    /** 签核按钮：未配置，不显示 */
    public static void addWorkflowButton(IHandle handle, String tbNo, String flowIt, UIFooter footer, UIForm form,
            String checkUrl) {
    }
}
