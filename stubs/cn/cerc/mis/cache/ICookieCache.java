// Stand-in for the framework's ICookieCache, written from this module's calls: a cache of values
// per corp that can be flushed.
package cn.cerc.mis.cache;

import cn.cerc.db.core.IHandle;

public interface ICookieCache {

    void flush(IHandle handle);
}
