// Stand-in for the framework's Transaction, written from this module's calls: a JDBC transaction
// on the handle's connection; closing it without commit() rolls back. An inner one joins the outer.
package cn.cerc.db.mysql;

import cn.cerc.db.core.IHandle;

import java.sql.Connection;
import java.sql.SQLException;

public class Transaction implements AutoCloseable {
    private final Connection connection;
    private final boolean owner;
    private boolean committed;

    public Transaction(IHandle handle) {
        this.connection = handle.getSession().getConnection();
        try {
            this.owner = connection.getAutoCommit();
            if (owner)
                connection.setAutoCommit(false);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public boolean commit() {
        if (owner) {
            try {
                connection.commit();
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }
        committed = true;
        return true;
    }

    @Override
    public void close() {
        if (!owner)
            return;
        try {
            if (!committed)
                connection.rollback();
            connection.setAutoCommit(true);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
}
