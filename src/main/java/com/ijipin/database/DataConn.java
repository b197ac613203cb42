/*
 * Opens one JDBC connection at construction from the driver, url, user and password in
 * db.properties. The static settings reader also serves Message's license check. Callers share the
 * one Connection and must call close when done.
 */
package com.ijipin.database;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * One JDBC connection, opened from the settings file db.properties on the class path.
 */
public class DataConn {

    private Connection conn;

    public DataConn() throws IOException, SQLException, ClassNotFoundException {
        Properties settings = getSettings();
        // Loading the driver class registers it with DriverManager; a missing driver makes the
        // constructor throw ClassNotFoundException.
        Class.forName(settings.getProperty("driver"));
        conn = DriverManager.getConnection(settings.getProperty("url"),
                settings.getProperty("user"), settings.getProperty("password"));
    }

    // Reads the settings file db.properties from the class path
    public static Properties getSettings() throws IOException {
        Properties settings = new Properties();
        // The file is read again on every call; if it is absent, getResourceAsStream gives null
        // and load then throws.
        try (InputStream in = DataConn.class.getResourceAsStream("/db.properties")) {
            settings.load(in);
        }
        return settings;
    }

    public Connection getConnection() {
        return conn;
    }

    public void close() throws SQLException {
        conn.close();
    }
}
