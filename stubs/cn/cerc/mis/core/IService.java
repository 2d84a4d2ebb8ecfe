// Stand-in for the framework's IService, written from this module's calls: a service whose methods
// take (IHandle, DataRow) or (IHandle, DataSet) and return a DataSet.
package cn.cerc.mis.core;

public interface IService {
}
