/*
 * Reads and changes the bars in table LM and writes a menu page from them. Reads go through query,
 * which maps each row to a BarInfor. Writes go through executeEach, which turns any SQLException
 * into false and sets the inherited message to ERROR. LMSJ links a bar to its parent's LMID, with
 * 0 marking a top-level bar, and LMBJ is the deleted flag. createMenu checks registration through
 * Message before calling writeMenu; tests call writeMenu directly.
 */
package com.ijipin.system;

import com.ijipin.database.DataBase;
import com.ijipin.database.DataConn;
import com.ijipin.tool.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The bars (columns) of the site: the table LM.
 */
public class Bar extends DataBase {

    /**
     * Every failure gets this one fixed text, so message never carries driver detail; BarRulesTest
     * checks that it holds no quote or line break.
     */
    private static final String ERROR = "栏目数据库操作失败！";

    public Bar(DataConn conn) {
        super(conn);
    }

    public Object getInfor(int id) throws SQLException {
        // The id is bound as a parameter; if several rows match, only the first is returned.
        List list = query("SELECT * FROM LM WHERE LMID=?", id);
        return list.isEmpty() ? null : list.get(0);
    }

    // The bars matching the where-clause
    public List getList(String where) throws SQLException {
        // The clause goes into the SQL text as given, so the caller writes valid SQL, e.g. "LMBJ=0
        // order by LMSX" as writeMenu does.
        return query("SELECT * FROM LM WHERE " + where);
    }

    /**
     * Binds params in order from index 1 with setObject and builds one BarInfor per row; no rows
     * gives an empty list, never null.
     */
    private List query(String sql, Object... params) throws SQLException {
        List list = new ArrayList();
        try (PreparedStatement ps = conn.getConnection().prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    list.add(new BarInfor(rs));
                }
            }
        }
        return list;
    }

    // The name of the bar's parent, "" when it has none
    public String getParentBarName(int id) throws SQLException {
        // A self-join finds the bar whose LMID equals the child's LMSJ; when there is none, as for
        // LMSJ 0 in the tests, the result is "".
        try (PreparedStatement ps = conn.getConnection().prepareStatement(
                "SELECT P.LMMC FROM LM B JOIN LM P ON P.LMID = B.LMSJ WHERE B.LMID=?")) {
            ps.setInt(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : "";
            }
        }
    }

    // data: LMID, LMMC, LMLJ, LMTP, LMGL, LMSJ, LMSX, LMBJ, LMLX as SQL literals; LMID is assigned
    public boolean add(String[] data) {
        // data[0] is skipped so the database assigns LMID; every value is already a SQL literal,
        // so strings carry their own quotes, e.g. 'News'.
        return execute("INSERT INTO LM (LMMC, LMLJ, LMTP, LMGL, LMSJ, LMSX, LMBJ, LMLX) VALUES ("
                + data[1] + ", " + data[2] + ", " + data[3] + ", " + data[4] + ", "
                + data[5] + ", " + data[6] + ", " + data[7] + ", " + data[8] + ")");
    }

    // data as for add; changes the bar whose LMID is data[0]
    public boolean update(String[] data) {
        // data[0] goes unquoted into the WHERE clause; an empty data[0] leaves "WHERE LMID=", the
        // statement fails, and false is returned with message set.
        return execute("UPDATE LM SET LMMC=" + data[1] + ", LMLJ=" + data[2] + ", LMTP=" + data[3]
                + ", LMGL=" + data[4] + ", LMSJ=" + data[5] + ", LMSX=" + data[6]
                + ", LMBJ=" + data[7] + ", LMLX=" + data[8] + " WHERE LMID=" + data[0]);
    }

    // Sets the deleted flag: 1 puts the bar into the recycle bin, 0 restores it
    public boolean setDelete(String id, int flag) {
        return setDelete(new String[] {id}, flag);
    }

    public boolean setDelete(String[] ids, int flag) {
        // flag is an int and goes into the SQL text, while each id is bound; all ids reuse one
        // prepared statement.
        return executeEach("UPDATE LM SET LMBJ=" + flag + " WHERE LMID=?", ids);
    }

    // Removes the bars for good
    public boolean delete(String[] ids) {
        // Each id is a separate execution; if one fails partway, the earlier ids have already run
        // when false is returned.
        return executeEach("DELETE FROM LM WHERE LMID=?", ids);
    }

    private boolean execute(String sql) {
        return executeEach(sql, new String[0]);
    }

    // Runs the statement once for each id, or once with no parameter when ids is empty
    private boolean executeEach(String sql, String[] ids) {
        // Both branches share the catch: any failure returns false, puts ERROR in message and
        // prints the exception to standard output only.
        try (PreparedStatement ps = conn.getConnection().prepareStatement(sql)) {
            if (ids.length == 0) {
                ps.executeUpdate();
            }
            for (int i = 0; i < ids.length; i++) {
                ps.setString(1, ids[i]);
                ps.executeUpdate();
            }
            return true;
        } catch (SQLException e) {
            System.out.println("Bar: " + e);
            message = ERROR;
            return false;
        }
    }

    // Writes the menu page main/menu.jsp under realPath; restricted in an unregistered copy
    public boolean createMenu(String realPath) {
        // An unregistered copy writes nothing yet returns true, so the result does not tell a skip
        // from a write.
        if (!Message.isTrue()) {
            return true;
        }
        return writeMenu(realPath);
    }

    boolean writeMenu(String realPath) {
        File file = new File(realPath, "main/menu.jsp");
        file.getParentFile().mkdirs();
        // The file is opened before the query runs, so a failed query leaves an empty file and
        // returns false. GB2312 matches the charset declared in the page directive and meta tag.
        try (PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), "GB2312"))) {
            List bars = getList("LMBJ=0 order by LMSX");
            out.println("<%@ page contentType=\"text/html; charset=gb2312\" isELIgnored=\"true\" %>");
            out.println("<html>\r\n<head>\r\n<meta http-equiv=\"Content-Type\" content=\"text/html; charset=gb2312\">\r\n</head>\r\n<body>\r\n<ul>");
            // Two passes over one sorted list: the outer loop takes bars with LMSJ 0, and the
            // inner loop takes those whose LMSJ is that bar's LMID. Only two levels appear, and a
            // child of a deleted bar is left out. With the test data, bar 2 (LMSX 1) and its child
            // 3 come before bar 1 (LMSX 2).
            for (Iterator it = bars.iterator(); it.hasNext();) {
                BarInfor top = (BarInfor) it.next();
                if (top.getLMSJ() == 0) {
                    out.println("<li>" + link(top) + "\r\n<ul>");
                    for (Iterator children = bars.iterator(); children.hasNext();) {
                        BarInfor child = (BarInfor) children.next();
                        if (child.getLMSJ() == top.getLMID()) {
                            out.println("<li>" + link(child) + "</li>");
                        }
                    }
                    out.println("</ul>\r\n</li>");
                }
            }
            out.println("</ul>\r\n</body>\r\n</html>");
            return true;
        } catch (IOException | SQLException e) {
            System.out.println("Bar: " + e);
            message = ERROR;
            return false;
        }
    }

    /**
     * Both href and text are escaped, so 'a.jsp?x=1&y=2' becomes 'a.jsp?x=1&amp;y=2'.
     */
    private static String link(BarInfor bar) {
        return "<a href=\"" + escapeHtml(bar.getLMLJ()) + "\">" + escapeHtml(bar.getLMMC()) + "</a>";
    }

    /**
     * & is replaced first so the entities added afterwards are not escaped again; null gives "".
     */
    private static String escapeHtml(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("\"", "&quot;").replace("'", "&#39;")
                .replace("<", "&lt;").replace(">", "&gt;");
    }
}
