/*
 * Mutable result holder: messages accumulate in the order they are added, and the flag and count
 * start as false and 0.
 */
package site.obvoro.common.trade.purchase;

import java.util.ArrayList;
import java.util.List;

/**
 * 商品加入单据的结果：消息、是否成功与单据笔数
 */
public class ShoppingHandle {
    private final List<String> messages = new ArrayList<>();
    private boolean result;
    private int num;

    public void addMessage(String message) {
        messages.add(message);
    }

    public String getMessage() {
        // Joined with a full-width semicolon; with no messages the result is an empty string.
        return String.join("；", messages);
    }

    public boolean isResult() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }
}
