package site.obvoro.common.core.other;

import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidateException;

import java.util.ArrayList;
import java.util.List;

/**
 * 帐本更新：先登记帐本（addBook）与异动数据（add），execute 时由各帐本逐笔记帐
 */
public class UpdateManager extends Handle {
    private final List<IBook> books = new ArrayList<>();
    private final List<Object> items = new ArrayList<>();
    private String bookMonth;

    public UpdateManager(IHandle owner) {
        super(owner);
    }

    /** 记帐年月 yyyyMM（异动数据未给日期时使用） */
    public void setBookMonth(String bookMonth) {
        this.bookMonth = bookMonth;
    }

    public String getBookMonth() {
        return bookMonth;
    }

    public UpdateManager addBook(IBook book) {
        books.add(book);
        return this;
    }

    public <T> T add(T data) {
        items.add(data);
        return data;
    }

    public void execute() throws DataValidateException {
        for (Object item : items)
            for (IBook book : books)
                book.update(this, item);
        items.clear();
    }
}
