/*
 * Reads rows of table SX that match a where-clause built by the caller, and returns them as
 * untyped Object arrays. The statement and result set are closed before returning, so the list
 * holds plain values only.
 */
package com.ijipin.property;

import com.ijipin.database.DataConn;

import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The modules of the bars: the table SX.
 */
public class Module {

    private DataConn conn;

    public Module(DataConn conn) {
        this.conn = conn;
    }

    // The rows matching the where-clause, each as an array of its column values
    public List getList(String where) throws SQLException {
        List list = new ArrayList();
        try (Statement st = conn.getConnection().createStatement();
             ResultSet rs = st.executeQuery("SELECT SXID, SXMC, SXLM, SXSX FROM SX WHERE " + where)) {
            while (rs.next()) {
                // Index order is SXID, SXMC, SXLM, SXSX; the ints come back as Integer, and a SQL
                // NULL int reads as 0.
                list.add(new Object[] {rs.getInt(1), rs.getString(2), rs.getInt(3), rs.getInt(4)});
            }
        }
        return list;
    }
}
