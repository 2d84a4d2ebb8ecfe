package site.obvoro.common.oa.workflow;

import cn.cerc.db.core.IHandle;

import site.obvoro.common.ui.parts.UIFooter;

/**
 * 工作流签核设定。签核流程属另一程序（工作流），本程序中未设定任何流程，故不加签核按钮
 */
public class WorkflowConfig {

    /** 单据待签核时加上签核按钮：未设定流程，不加按钮 */
    public static void addWorkflowButton(IHandle handle, String tbNo, String flowIt, UIFooter footer, String param,
            String checkUrl) {
    }
}
