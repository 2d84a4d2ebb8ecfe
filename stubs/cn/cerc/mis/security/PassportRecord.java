// Stand-in for the framework's PassportRecord, written from this module's calls: what the user may
// do with a permission code. Sign-in is not rebuilt: every action is granted.
package cn.cerc.mis.security;

import cn.cerc.db.core.IHandle;

public class PassportRecord {
    private final String code;

    public PassportRecord(IHandle handle, String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public boolean isAppend() {
        return true;
    }

    public boolean isModify() {
        return true;
    }

    public boolean isCancel() {
        return true;
    }

    public boolean isFinish() {
        return true;
    }

    public boolean isRecycle() {
        return true;
    }

    public boolean isExecute() {
        return true;
    }
}
