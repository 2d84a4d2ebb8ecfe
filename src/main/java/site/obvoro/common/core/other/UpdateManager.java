package site.obvoro.common.core.other;

import cn.cerc.db.core.IHandle;

import java.util.ArrayList;
import java.util.List;

/**
 * 帐本更新：收集异动资料，execute 时交由各帐本（addBook）记入其帐月（setBookMonth）
 */
public class UpdateManager {
    private final IHandle handle;
    private final List<Book> books = new ArrayList<>();
    private final List<Object> items = new ArrayList<>();
    private String bookMonth;

    /** 帐本：记入其认得的异动资料 */
    public interface Book {
        void update(IHandle handle, String bookMonth, Object data);
    }

    public UpdateManager(IHandle handle) {
        this.handle = handle;
    }

    public void setBookMonth(String bookMonth) {
        this.bookMonth = bookMonth;
    }

    public void addBook(Book book) {
        books.add(book);
    }

    public <T> T add(T data) {
        items.add(data);
        return data;
    }

    public void execute() {
        for (Object data : items)
            for (Book book : books)
                book.update(handle, bookMonth, data);
        items.clear();
    }
}
