package com.fennovio.db;

import com.fennovio.log.Debugger;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Key/value settings kept in a SQLite file in the working directory, beside the "logs" folder
 * that Debugger writes.
 */
public class DatabaseManager {

    /**
     * This is a relative name, resolved against the working directory. Starting from another
     * folder opens a different, new database.
     */
    private static final String DB_FILE = "dtf_desktop.db";

    private static DatabaseManager instance;

    private final Connection connection;

    private DatabaseManager() {
        try {
            connection = DriverManager.getConnection("jdbc:sqlite:" + DB_FILE);
            try (Statement st = connection.createStatement()) {
                st.execute("CREATE TABLE IF NOT EXISTS settings (key TEXT PRIMARY KEY, value TEXT)");
            }
        } catch (SQLException e) {
            // The failure reaches the caller of getInstance unchecked. Since instance stays null,
            // the next call tries again.
            throw new IllegalStateException("Cannot open " + DB_FILE + ": " + e.getMessage(), e);
        }
    }

    /**
     * One instance and one connection serve all threads. Every method is synchronized so
     * statements on it never interleave.
     */
    public static synchronized DatabaseManager getInstance() {
        if (instance == null) {
            instance = new DatabaseManager();
        }
        return instance;
    }

    /**
     * Returns the stored value, or null when the key is not stored.
     */
    public synchronized String getSetting(String key) {
        try (PreparedStatement ps = connection.prepareStatement("SELECT value FROM settings WHERE key = ?")) {
            ps.setString(1, key);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (SQLException e) {
            // A read error is logged and then treated like an unstored key.
            Debugger.error("DatabaseManager.getSetting", e.getMessage());
            return null;
        }
    }

    /**
     * Inserts the value, or replaces the one stored under the same key.
     */
    public synchronized void setSetting(String key, String value) {
        // On a key that already exists, the old row is replaced.
        try (PreparedStatement ps = connection.prepareStatement(
                "INSERT OR REPLACE INTO settings (key, value) VALUES (?, ?)")) {
            ps.setString(1, key);
            ps.setString(2, value);
            ps.executeUpdate();
        } catch (SQLException e) {
            Debugger.error("DatabaseManager.setSetting", e.getMessage());
        }
    }
}
