// Stand-in for the framework's IForm, written from this module's calls.
package cn.cerc.mis.core;

import cn.cerc.db.core.IHandle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface IForm extends IHandle {

    HttpServletRequest getRequest();

    HttpServletResponse getResponse();

    IPage execute() throws Exception;

    /** The device that asks (see AbstractForm.Client). */
    default AbstractForm.Client getClient() {
        return new AbstractForm.Client();
    }
}
