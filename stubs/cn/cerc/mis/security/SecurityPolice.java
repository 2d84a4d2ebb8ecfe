// Stand-in for the framework's SecurityPolice, written from this module's calls. Sign-in is not
// rebuilt: the signed-in user passes every check.
package cn.cerc.mis.security;

import cn.cerc.db.core.IHandle;

public class SecurityPolice {

    public static boolean check(IHandle handle, String code, String action) {
        return true;
    }
}
