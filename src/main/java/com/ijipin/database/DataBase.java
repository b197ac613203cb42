/*
 * Shared base of the table classes: subclasses run their statements on the DataConn given at
 * construction and record failure text in message, which getMessage reads back.
 */
package com.ijipin.database;

import java.sql.SQLException;

/**
 * Base of the table classes: holds the connection and the message of the last failure.
 */
public abstract class DataBase {

    protected DataConn conn;
    protected String message = "";

    public DataBase(DataConn conn) {
        this.conn = conn;
    }

    // The record with that id, or null
    public abstract Object getInfor(int id) throws SQLException;

    public String getMessage() {
        return message;
    }
}
