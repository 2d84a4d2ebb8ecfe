// Stand-in for the framework's IService, written from this module's calls: a service whose methods
// take (IHandle, DataRow) or (IHandle, DataSet) and return a DataSet.
package cn.cerc.mis.core;

public interface IService {

    /** The service's one job, for services that have one. */
    default cn.cerc.db.core.DataSet execute(cn.cerc.db.core.IHandle handle, cn.cerc.db.core.DataSet dataIn) throws Exception {
        throw new UnsupportedOperationException(getClass().getSimpleName() + ".execute");
    }
}
