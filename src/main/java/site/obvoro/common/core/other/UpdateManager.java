package site.obvoro.common.core.other;

import cn.cerc.db.core.IHandle;

import java.util.ArrayList;
import java.util.List;

/**
 * 帐本更新：登记帐本（addBook）与资料（add），execute 时将每笔资料记入每个帐本
 */
public class UpdateManager {
    private final IHandle handle;
    private final List<UpdateBook> books = new ArrayList<>();
    private final List<Object> items = new ArrayList<>();
    private String bookMonth;

    public UpdateManager(IHandle handle) {
        this.handle = handle;
    }

    public void setBookMonth(String bookMonth) {
        this.bookMonth = bookMonth;
    }

    public UpdateManager addBook(UpdateBook book) {
        books.add(book);
        return this;
    }

    public <T> T add(T data) {
        items.add(data);
        return data;
    }

    public void execute() {
        for (Object data : items)
            for (UpdateBook book : books)
                book.update(handle, bookMonth, data);
        items.clear();
    }
}
