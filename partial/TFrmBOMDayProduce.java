// The plug-in type nested in TFrmBOMDayProduce, which FrmWorkPiece uses while TFrmBOMDayProduce
// itself stays out of the build. Copied as it stands there (src/main/java/.../op/forms/
// TFrmBOMDayProduce.java); delete this file when TFrmBOMDayProduce is brought into the build. It lies
// at the top of partial/ (not under its package path) so that the pom's exclude of
// site/obvoro/manufacture/op/forms/TFrmBOMDayProduce.java, which holds for every source root, passes it.
package site.obvoro.manufacture.op.forms;

import cn.cerc.mis.client.ServiceSign;
import cn.cerc.ui.plugins.PluginsImpl;

public class TFrmBOMDayProduce {

    /**
     * 本类的插件接口
     * 
     */
    public interface TFrmBOMDayProduce_appendToOPImpl extends PluginsImpl {
        public ServiceSign appendToOP_getService(ServiceSign svr);
    }
}
