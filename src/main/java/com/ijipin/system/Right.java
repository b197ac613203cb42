/*
 * Answers whether a user manages a bar by looking for a row in LMGLY that pairs the two ids; it
 * only reads, using the shared connection.
 */
package com.ijipin.system;

import com.ijipin.database.DataConn;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The rights of the users on the bars.
 */
public class Right {

    private DataConn conn;

    public Right(DataConn conn) {
        this.conn = conn;
    }

    // Whether the user manages the bar
    public boolean isBarManager(int ygid, int barId) throws SQLException {
        try (PreparedStatement ps = conn.getConnection().prepareStatement(
                "SELECT 1 FROM LMGLY WHERE YGID=? AND LMID=?")) {
            ps.setInt(1, ygid);
            ps.setInt(2, barId);
            try (ResultSet rs = ps.executeQuery()) {
                // Any matching row gives true, so duplicate rows change nothing.
                return rs.next();
            }
        }
    }
}
