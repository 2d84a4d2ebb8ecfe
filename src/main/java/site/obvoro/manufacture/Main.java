/*
 * Starts the application. It first applies schema.sql to the database, then creates the Spring
 * context from AppConfig and registers it with Application, and finally runs an embedded Jetty
 * server that dispatches form requests. The schema is applied before the context is built, so
 * scheduled tasks enabled by that context find their tables. start returns the running server, and
 * main blocks on it until the server stops.
 */
package site.obvoro.manufacture;

import cn.cerc.db.core.ServerConfig;
import cn.cerc.mis.core.AppSession;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.FormDispatcher;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.servlet.MultipartConfigElement;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * 启动程序：建立数据表（schema.sql），建立 Spring 环境（扫描 site.obvoro，启用定时任务），以 Jetty 提供 /forms/ 下的各表单
 */
public class Main {

    @Configuration
    @EnableScheduling
    @ComponentScan("site.obvoro")
    public static class AppConfig {
    }

    public static void main(String[] args) throws Exception {
        // The port comes from the http.port setting, or 8080 when it is absent; a non-numeric
        // value fails with NumberFormatException before anything starts.
        Server server = start(Integer.parseInt(ServerConfig.getProperty("http.port", "8080")));
        server.join();
    }

    public static Server start(int port) throws Exception {
        applySchema();
        Application.setContext(new AnnotationConfigApplicationContext(AppConfig.class));
        // Binds to http.host, defaulting to the loopback address, so without that setting the
        // server cannot be reached from other hosts.
        Server server = new Server(new InetSocketAddress(ServerConfig.getProperty("http.host", "127.0.0.1"), port));
        ServletContextHandler context = new ServletContextHandler();
        ServletHolder holder = new ServletHolder(new FormDispatcher());
        // Multipart uploads are buffered in the JVM temp directory.
        holder.getRegistration().setMultipartConfig(new MultipartConfigElement(System.getProperty("java.io.tmpdir")));
        context.addServlet(holder, "/forms/*");
        // the QR codes of lot labels and work orders carry <app.external>/<corp>/<form>
        context.addServlet(holder, "/" + ServerConfig.getProperty("session.corpNo") + "/*");
        server.setHandler(context);
        server.start();
        return server;
    }

    public static void applySchema() throws IOException, SQLException {
        String script;
        try (InputStream in = Main.class.getResourceAsStream("/schema.sql")) {
            script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        try (Connection conn = AppSession.openConnection(); Statement st = conn.createStatement()) {
            // Splits on a semicolon that ends a line, so each statement must finish with ';'
            // followed by a newline. A chunk that is empty once '--' comment lines are removed is
            // skipped, but the statements that do run keep their comment lines.
            for (String sql : script.split(";\\s*\n"))
                if (!sql.replaceAll("(?m)^--.*$", "").isBlank())
                    st.execute(sql);
        }
    }
}
