// Stand-in for the framework's IPage, written from this module's calls: what a form method
// returns; execute() writes it to the response (or returns "redirect:" and a URL).
package cn.cerc.mis.core;

public interface IPage {

    String execute() throws Exception;
}
