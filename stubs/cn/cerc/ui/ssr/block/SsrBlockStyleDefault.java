// Stand-in for the framework's SsrBlockStyleDefault, written from this module's calls: the blocks of a
// phone chunk, each one a record's value with its title.
package cn.cerc.ui.ssr.block;

import cn.cerc.ui.ssr.core.SsrBlock;

import java.util.function.Supplier;

public class SsrBlockStyleDefault {

    public SsrBlock getIt() {
        return new SsrBlock("序", "text", "It_");
    }

    public SsrBlock getCheckboxIt(String name, Supplier<String> value) {
        return new SsrBlock("序", "text", "It_");
    }

    public SsrBlock getString2(String title, String field) {
        return new SsrBlock(title, "text", field);
    }

    public SsrBlock getRowString2(String title, String field) {
        return new SsrBlock(title, "text", field);
    }

    public SsrBlock getNumber(String title, String field) {
        return new SsrBlock(title, "text", field);
    }

    public SsrBlock getRowBoolean(String title, String field) {
        return new SsrBlock(title, "checkbox", field);
    }

    public SsrBlock getOpera(Supplier<String> url) {
        return new SsrBlock("操作", "text");
    }
}
