/*
 * Selection list of the corp's processes, without disabled ones, returned under the request
 * parameter procCode.
 */
package site.obvoro.common.pdm.forms;

import cn.cerc.db.core.DataSet;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.ui.CustomSelectForm;

/**
 * 选择制程
 */
@Component
@Scope("prototype")
public class SelectProcess extends CustomSelectForm {

    @Override
    protected DataSet records() {
        // Disabled processes are left out, and rows are sorted by It_ and then by Code_.
        return ParamQuery.open(this, "select Code_,Name_ from BOMProcess where CorpNo_=? and Disable_=0 order by It_,Code_",
                getCorpNo());
    }

    @Override
    protected String paramName() {
        return "procCode";
    }
}
