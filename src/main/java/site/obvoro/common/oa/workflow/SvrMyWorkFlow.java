package site.obvoro.common.oa.workflow;

import cn.cerc.mis.core.CustomService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 工作流签核服务。签核流程属另一程序（工作流），本程序中未设定任何流程：没有待签核的单据，也没有签核记录
 */
@Component
@Scope("prototype")
public class SvrMyWorkFlow extends CustomService {

    /** 签核单据：未设定流程，无可签核 */
    public boolean check() {
        return fail(String.format("单据 %s 没有待签核的流程！", dataIn().getString("TBNo_")));
    }

    /** 签核记录：未设定流程，没有记录 */
    public boolean download() {
        return true;
    }
}
