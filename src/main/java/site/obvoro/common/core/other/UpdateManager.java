/*
 * Queues change records and posts them to registered books. add and addBook only collect; nothing
 * is written until execute passes every item to every book, item by item.
 */
package site.obvoro.common.core.other;

import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidateException;

import java.util.ArrayList;
import java.util.List;

/**
 * 帐本更新管理：先登记帐本（addBook，如库存总帐、仓别月帐、应付帐款月帐）与单据产生的异动数据（add，如库存变动），
 * execute 时由各帐本逐笔记帐，写入异动数据的月份（未给日期时为帐本月份）
 */
public class UpdateManager extends Handle {
    private final List<IBook> books = new ArrayList<>();
    private final List<Object> items = new ArrayList<>();
    private String bookMonth;

    public UpdateManager(IHandle owner) {
        super(owner);
    }

    /** 记帐年月 yyyyMM（yyyy-MM 亦可；异动数据未给日期时使用） */
    public void setBookMonth(String bookMonth) {
        // Hyphens are stripped, so yyyy-MM becomes yyyyMM, and null stays null.
        this.bookMonth = bookMonth == null ? null : bookMonth.replace("-", "");
    }

    public String getBookMonth() {
        return bookMonth;
    }

    public UpdateManager addBook(IBook book) {
        books.add(book);
        return this;
    }

    /** 加入一笔变动数据，返回它以便填写 */
    public <T> T add(T data) {
        items.add(data);
        return data;
    }

    public void execute() throws DataValidateException {
        for (Object item : items)
            for (IBook book : books)
                book.update(this, item);
        // Clearing after the loop stops a second execute from posting the same items again. If a
        // book throws, this line is skipped and the items stay queued.
        items.clear();
    }
}
