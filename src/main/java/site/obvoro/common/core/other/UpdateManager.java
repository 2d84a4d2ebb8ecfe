package site.obvoro.common.core.other;

import cn.cerc.db.core.IHandle;

import site.obvoro.common.core.WorkingException;

import java.util.ArrayList;
import java.util.List;

/**
 * 帐本更新管理：收集单据产生的变动数据（如库存变动），execute 时交给每一本帐（如库存总帐、仓别明细帐）写入帐本月份
 */
public class UpdateManager {
    private final IHandle handle;
    private final List<IBook> books = new ArrayList<>();
    private final List<Object> items = new ArrayList<>();
    private String bookMonth;

    public interface IBook {
        /** 写入一笔变动数据，不认得的数据略过 */
        void update(IHandle handle, String bookMonth, Object data) throws Exception;
    }

    public UpdateManager(IHandle handle) {
        this.handle = handle;
    }

    /** 帐本月份（yyyyMM；yyyy-MM 亦可） */
    public void setBookMonth(String bookMonth) {
        this.bookMonth = bookMonth.replace("-", "");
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

    public void execute() throws WorkingException {
        try {
            for (Object data : items)
                for (IBook book : books)
                    book.update(handle, bookMonth, data);
        } catch (WorkingException e) {
            throw e;
        } catch (Exception e) {
            throw new WorkingException(e.getMessage());
        }
        items.clear();
    }
}
