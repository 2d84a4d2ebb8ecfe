// Stand-in for the framework's SystemBuffer, written from this module's calls: the kinds of
// per-user buffers the framework keeps (see MemoryBuffer).
package cn.cerc.mis.core;

public class SystemBuffer {

    public enum User {
        /** The service input of a search, saved under its export key, to repeat the search. */
        ExportKey
    }
}
