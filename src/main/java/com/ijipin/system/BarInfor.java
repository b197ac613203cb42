/*
 * Keeps one LM row, copied by column name from the result set's current row when Bar.query builds
 * it, so that query must return all nine columns. The fields are set once and only read
 * afterwards; being only ints and Strings, they serialize as they stand.
 */
package com.ijipin.system;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * One bar: a row of the table LM.
 */
public class BarInfor implements Serializable {

    private int LMID;
    private String LMMC;
    private String LMLJ;
    private String LMTP;
    private int LMGL;
    private int LMSJ;
    private int LMSX;
    private int LMBJ;
    private int LMLX;

    /**
     * Package-private, so only this package builds one; getInt gives 0 for SQL NULL, so a NULL
     * LMSJ reads as a top-level bar.
     */
    BarInfor(ResultSet rs) throws SQLException {
        LMID = rs.getInt("LMID");
        LMMC = rs.getString("LMMC");
        LMLJ = rs.getString("LMLJ");
        LMTP = rs.getString("LMTP");
        LMGL = rs.getInt("LMGL");
        LMSJ = rs.getInt("LMSJ");
        LMSX = rs.getInt("LMSX");
        LMBJ = rs.getInt("LMBJ");
        LMLX = rs.getInt("LMLX");
    }

    public int getLMID() { return LMID; }
    public String getLMMC() { return LMMC; }
    public String getLMLJ() { return LMLJ; }
    public String getLMTP() { return LMTP; }
    public int getLMGL() { return LMGL; }
    public int getLMSJ() { return LMSJ; }
    public int getLMSX() { return LMSX; }
    public int getLMBJ() { return LMBJ; }
    public int getLMLX() { return LMLX; }
}
