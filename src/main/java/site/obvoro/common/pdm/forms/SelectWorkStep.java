/*
 * Selection list of the corp's work steps, returned as stepCode, with each step's process passed
 * as procCode.
 */
package site.obvoro.common.pdm.forms;

import cn.cerc.db.core.DataSet;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.ui.CustomSelectForm;

/**
 * 选择工序
 */
@Component
@Scope("prototype")
public class SelectWorkStep extends CustomSelectForm {

    @Override
    protected DataSet records() {
        // The aliases give the same Code_ and Name_ columns as SelectProcess; unlike it, this
        // query has no Disable_ filter.
        return ParamQuery.open(this, "select StepCode_ as Code_,StepName_ as Name_,ProcCode_ as procCode from WorkStep "
                + "where CorpNo_=? order by StepCode_", getCorpNo());
    }

    @Override
    protected String paramName() {
        return "stepCode";
    }

    /** 工序所属的制程 */
    @Override
    protected String[] otherParams() {
        return new String[]{"procCode"};
    }
}
