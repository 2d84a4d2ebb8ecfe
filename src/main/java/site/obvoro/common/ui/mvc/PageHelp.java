/*
 * Builds a toolbar help block from page-help.properties on the classpath, read as UTF-8 on every
 * call. The value for pageId is split on | into lines, and a page without an entry gets one
 * generic line naming its id.
 */
package site.obvoro.common.ui.mvc;

import cn.cerc.ui.core.UIComponent;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import site.obvoro.common.ui.parts.UISheetHelp;

/**
 * 页面说明：取 page-help.properties 中该页面（表单.方法）的说明，多行以 | 分隔；未编写时显示通用说明
 */
public class PageHelp {

    public static UISheetHelp get(UIComponent toolbar, String pageId) {
        UISheetHelp help = new UISheetHelp(toolbar);
        Properties props = new Properties();
        try (InputStream in = PageHelp.class.getResourceAsStream("/page-help.properties")) {
            // A missing resource leaves the properties empty, so every page then gets the generic
            // line.
            if (in != null)
                props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            // Read failures surface as an unchecked exception wrapping the IOException.
            throw new RuntimeException(e);
        }
        String text = props.getProperty(pageId);
        if (text == null)
            help.addLine("操作说明：%s", pageId);
        else
            for (String line : text.split("\\|"))
                help.addLine(line);
        return help;
    }
}
