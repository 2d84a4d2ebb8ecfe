// Part of the framework's replacement (stubs/): the signed-in session. Sign-in is not rebuilt: the
// corp, user code and user name come from the settings. Its JDBC connection to MariaDB is opened
// on first use and closed with the session.
package cn.cerc.mis.core;

import cn.cerc.db.core.ISession;
import cn.cerc.db.core.ServerConfig;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

public class AppSession implements ISession {
    private final String corpNo;
    private final String userCode;
    private final String userName;
    private Connection connection;

    public AppSession() {
        this(ServerConfig.getProperty("session.corpNo"), ServerConfig.getProperty("session.userCode"),
                ServerConfig.getProperty("session.userName"));
    }

    public AppSession(String corpNo, String userCode, String userName) {
        this.corpNo = corpNo;
        this.userCode = userCode;
        this.userName = userName;
    }

    public static String jdbcUrl() {
        return String.format("jdbc:mariadb://%s:%s/%s?createDatabaseIfNotExist=true", ServerConfig.getProperty("db.host", "127.0.0.1"),
                ServerConfig.getProperty("db.port", "3306"), ServerConfig.getProperty("db.name"));
    }

    public static Connection openConnection() throws SQLException {
        Connection conn = DriverManager.getConnection(jdbcUrl(), ServerConfig.getProperty("db.user"),
                ServerConfig.getProperty("db.password"));
        try (Statement st = conn.createStatement()) {
            st.execute("set session sql_mode='NO_ENGINE_SUBSTITUTION'");
        }
        return conn;
    }

    @Override
    public String getCorpNo() {
        return corpNo;
    }

    @Override
    public String getUserCode() {
        return userCode;
    }

    @Override
    public String getUserName() {
        return userName;
    }

    @Override
    public synchronized Connection getConnection() {
        try {
            if (connection == null || connection.isClosed())
                connection = openConnection();
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        return connection;
    }

    @Override
    public synchronized void close() {
        try {
            if (connection != null)
                connection.close();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        connection = null;
    }
}
