/*
 * Single-method contract that decides from a document header whether sign-off is needed.
 */
package site.obvoro.common.oa.workflow;

import cn.cerc.db.core.DataRow;

/**
 * 单据的签核流程：check 为真时单据可直接生效，为假时单据转为待审核
 */
public interface WorkflowImpl {

    boolean check(DataRow head);
}
