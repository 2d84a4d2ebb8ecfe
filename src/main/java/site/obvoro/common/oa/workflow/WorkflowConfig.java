/*
 * Workflow hooks for documents that have no sign-off process: each static hook does nothing,
 * getFlowClass always names DefaultWorkflow, and that flow's check always passes, so a document
 * can become effective directly.
 */
package site.obvoro.common.oa.workflow;

import cn.cerc.db.core.IHandle;
import cn.cerc.ui.core.UIComponent;

import site.obvoro.common.core.TBType;

/**
 * 工作流签核。签核流程是另一个程序（工作流审批）：此处没有配置任何流程，不发出任何签核（plain stand-in）。
 * 只有单据选项启用工作流时才会被调用，而此程序中的单据选项默认不启用。
 */
public class WorkflowConfig {

    /** 单别所配置的流程类；没有配置时为默认流程 DefaultWorkflow（直接通过） */
    public static String getFlowClass(IHandle handle, TBType tb) {
        // Returns the simple class name of DefaultWorkflow, whatever the tb argument is.
        return DefaultWorkflow.class.getSimpleName();
    }

    /** 撤销单据时同步流程状态：没有流程，不做处理 */
    public static void updateFlowStatus(IHandle handle, String tbNo) {
    }

    /** 通知签核人员：没有流程，不发送 */
    public static void notifyUsers(WorkflowImpl flow, String tbNo, String userCode) {
    }

    /** 单据修改后同步流程单头与单身（撤销签核中的流程）：没有流程，不做处理 */
    public static void updateFlowH_B(IHandle handle, String tbNo) {
    }

    /** 待审核单据的签核按钮：没有流程，不加按钮 */
    public static void addWorkflowButton(IHandle handle, String tbNo, String flowIt, UIComponent footer, Object param,
            String checkUrl) {
    }

    /** 默认流程：不需签核 */
    @org.springframework.stereotype.Component("defaultWorkflow")
    public static class DefaultWorkflow implements WorkflowImpl {

        @Override
        public boolean check(cn.cerc.db.core.DataRow head) {
            // Always true, so no document is turned to pending review.
            return true;
        }
    }
}
