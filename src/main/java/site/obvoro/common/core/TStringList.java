/*
 * An ArrayList of strings under its own name, adding no behaviour.
 */
package site.obvoro.common.core;

import java.util.ArrayList;

/**
 * 字符串列表
 */
public class TStringList extends ArrayList<String> {
    private static final long serialVersionUID = 1L;
}
