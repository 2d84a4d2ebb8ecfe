// Stand-in for the framework's CustomService, written from this module's calls: a service whose
// boolean methods read dataIn() and fill dataOut().
package cn.cerc.mis.core;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;

public abstract class CustomService extends Handle implements IService {
    private DataSet dataIn = new DataSet();
    private DataSet dataOut = new DataSet();

    public DataSet dataIn() {
        return dataIn;
    }

    public void setDataIn(DataSet dataIn) {
        this.dataIn = dataIn;
    }

    public DataSet dataOut() {
        return dataOut;
    }

    public void setDataOut(DataSet dataOut) {
        this.dataOut = dataOut;
    }

    public boolean fail(String message) {
        dataOut.setMessage(message);
        return false;
    }

    public String message() {
        return dataOut.message();
    }

    public void setMessage(String message) {
        dataOut.setMessage(message);
    }

    /** Works for the owner: shares its session and, with refData, its dataIn and dataOut. */
    public void init(CustomService owner, boolean refData) {
        setSession(owner.getSession());
        if (refData) {
            this.dataIn = owner.dataIn();
            this.dataOut = owner.dataOut();
        }
    }
}
