/*
 * Selection form that lists employees with WorkStatus_=1 for the current company, ordered by code.
 * paramName gives CustomSelectForm the parameter name workerCode.
 */
package site.obvoro.common.hr.forms;

import cn.cerc.db.core.DataSet;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.ui.CustomSelectForm;

/**
 * 选择员工（在职）
 */
@Component
@Scope("prototype")
public class SelectStaff extends CustomSelectForm {

    @Override
    protected DataSet records() {
        return ParamQuery.open(this, "select Code_,Name_ from p_hr where CorpNo_=? and WorkStatus_=1 order by Code_",
                getCorpNo());
    }

    @Override
    protected String paramName() {
        return "workerCode";
    }
}
