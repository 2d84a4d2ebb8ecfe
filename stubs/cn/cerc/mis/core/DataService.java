// Stand-in for the framework's DataService, written from this module's calls: a service whose
// methods take (IHandle, DataRow) or (IHandle, DataSet) and return a DataSet (called by LocalService).
package cn.cerc.mis.core;

public abstract class DataService implements IService {
}
