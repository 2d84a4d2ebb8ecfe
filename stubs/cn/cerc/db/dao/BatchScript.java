// Stand-in for the framework's BatchScript, written from this module's calls: SQL commands,
// each ended by addSemicolon(), run in turn on the handle's connection.
package cn.cerc.db.dao;

import cn.cerc.db.core.IHandle;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class BatchScript {
    private final IHandle handle;
    private final List<String> items = new ArrayList<>();
    private final StringBuilder current = new StringBuilder();

    public BatchScript(IHandle handle) {
        this.handle = handle;
    }

    public BatchScript add(String format, Object... args) {
        current.append(args.length == 0 ? format : String.format(format, args)).append(' ');
        return this;
    }

    public BatchScript addSemicolon() {
        if (current.toString().trim().length() > 0)
            items.add(current.toString().trim());
        current.setLength(0);
        return this;
    }

    public int size() {
        return items.size();
    }

    public BatchScript exec() {
        addSemicolon();
        try (Statement st = handle.getSession().getConnection().createStatement()) {
            for (String sql : items)
                st.executeUpdate(sql);
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        items.clear();
        return this;
    }

    /** Drops the commands not yet run. */
    public BatchScript clean() {
        items.clear();
        current.setLength(0);
        return this;
    }
}
