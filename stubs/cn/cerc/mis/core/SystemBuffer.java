// Stand-in for the framework's SystemBuffer, written from this module's calls: the kinds of
// buffers the framework keeps; User.ExportKey holds, per user and export key, the "data" (DataSet
// JSON) that an export repeats.
package cn.cerc.mis.core;

public class SystemBuffer {

    public enum User {
        /** The service input of a search, saved under its export key, to repeat the search. */
        ExportKey
    }
}
