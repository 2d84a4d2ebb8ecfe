package site.obvoro.common.oa.workflow;

import cn.cerc.db.core.DataRow;

/**
 * 单据签核流程：check 为 false 时单据送签
 */
public interface WorkflowImpl {

    boolean check(DataRow head);
}
