package site.obvoro.common.oa.workflow;

import cn.cerc.db.core.DataRow;

/**
 * 签核流程：check 为真表示单据不需送签，可直接生效
 */
public interface WorkflowImpl {

    boolean check(DataRow head);
}
