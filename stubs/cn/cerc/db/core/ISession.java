// Stand-in for the framework's ISession, written from this module's calls: the signed-in
// session (corp, user) and the database connection its handles share.
package cn.cerc.db.core;

import java.sql.Connection;

public interface ISession extends AutoCloseable {

    String getCorpNo();

    String getUserCode();

    String getUserName();

    Connection getConnection();

    @Override
    void close();
}
