/*
 * Runs every job of the bar pages end to end. An embedded Tomcat serves src/main/webapp on a free
 * port with files from stubs/webapp laid over it, and plain HttpURLConnection requests carry one
 * session cookie. Before each test, LM, SX and LMGLY are cleared, and a System bar managed by user
 * 7 is created. The user then signs in through logout.jsp?YGID=7 and opens the add form in that
 * bar. Tests post forms to bar_control.jsp and check both the HTML returned and the rows left
 * behind, read through a second JDBC connection.
 */
package org.apache.jsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ijipin.database.DataConn;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.catalina.Context;
import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.DirResourceSet;
import org.apache.catalina.webresources.StandardRoot;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each job of the two bar pages, run through the web application in an embedded Tomcat,
 * signed in through the sign-in stand-in.
 */
public class BarPagesTest {

    /**
     * Shared by all tests: the server starts once per class, and db is a connection separate from
     * the pages' own, used only to set up and inspect rows.
     */
    private static Tomcat tomcat;
    private static Context context;
    private static String base;
    private static Connection db;

    /**
     * Every send overwrites status, location and any new cookie, so assertions always read the
     * last response.
     */
    private int systemBar;
    private String cookie;
    private int status;
    private String location;

    @BeforeClass
    public static void start() throws Exception {
        tomcat = new Tomcat();
        // Port 0 lets the system choose a free port; the real one is read back after start to
        // build base.
        tomcat.setPort(0);
        tomcat.setBaseDir(new File("target/tomcat").getAbsolutePath());
        // getConnector creates the default HTTP connector, which must exist before start for the
        // server to listen.
        tomcat.getConnector();
        context = tomcat.addWebapp("/bar-admin", new File("src/main/webapp").getAbsolutePath());
        WebResourceRoot root = new StandardRoot(context);
        // Pre-resources take precedence over the webapp's own files, so a file in stubs/webapp
        // replaces the one at the same path.
        root.addPreResources(new DirResourceSet(root, "/", new File("stubs/webapp").getAbsolutePath(), "/"));
        context.setResources(root);
        tomcat.start();
        base = "http://localhost:" + tomcat.getConnector().getLocalPort() + "/bar-admin/";
        // Only the Connection is kept, and stop closes it directly.
        db = new DataConn().getConnection();
    }

    @AfterClass
    public static void stop() throws Exception {
        db.close();
        tomcat.stop();
        tomcat.destroy();
    }

    @Before
    public void signIn() throws Exception {
        try (Statement st = db.createStatement()) {
            // SX is cleared too, because aPageWithTheSecondBarStillShowsTheForm adds a row to it.
            st.executeUpdate("DELETE FROM LM; DELETE FROM SX; DELETE FROM LMGLY");
        }
        systemBar = insertBar("System", 0, 0, 0);
        try (Statement st = db.createStatement()) {
            st.executeUpdate("INSERT INTO LMGLY VALUES (7, " + systemBar + ")");
        }
        // Dropping the cookie starts a new session, so the next request signs in this test's user
        // and must answer with a 302.
        cookie = null;
        get("logout.jsp?YGID=7");
        assertEquals(302, status);
        // the user works in the system bar, which he manages
        get("system/bar/bar_update.jsp?ACTION=ADD&second_barid=" + systemBar);
    }

    @Test
    public void signedOutVisitorIsSentToLogout() throws Exception {
        // With no cookie there is no session, so both the form request and the action must
        // redirect to logout.jsp; the Location header is expected as a path.
        cookie = null;
        get("system/bar/bar_update.jsp?ACTION=ADD");
        assertEquals("/bar-admin/logout.jsp", location);
        post("system/bar/bar_control.jsp", "ACTION=GEN");
        assertEquals(302, status);
        assertEquals("/bar-admin/logout.jsp", location);
    }

    @Test
    public void addFormListsTopLevelBarsAndSelectsTheParent() throws Exception {
        // Local is a child and Old is deleted, so only top-level, undeleted bars are offered as
        // parents; Sport's LMSX 1 puts it before News.
        int news = insertBar("News", 0, 2, 0);
        insertBar("Sport", 0, 1, 0);
        insertBar("Local", news, 1, 0);
        insertBar("Old", 0, 3, 1);
        String body = get("system/bar/bar_update.jsp?ACTION=ADD&LMSJ_P=" + news);
        // The double space in ' selected  value=' must match the page output exactly, as must the
        // attribute spacing in editFormShowsTheBar.
        assertTrue(body.contains(" selected  value=\"" + news + "\">News</option>"));
        assertTrue(body.indexOf(">Sport</option>") < body.indexOf(">News</option>"));
        assertFalse(body.contains(">Local<"));
        assertFalse(body.contains(">Old<"));
    }

    @Test
    public void editFormShowsTheBar() throws Exception {
        int id = insertBar("News", 0, 4, 0);
        String body = get("system/bar/bar_update.jsp?ACTION=UPDATE&LMID=" + id);
        assertTrue(body.contains("name=\"LMMC\"  value=\"News\""));
        // insertBar sets LMLJ to the name plus .jsp, hence News.jsp.
        assertTrue(body.contains("name=\"LMLJ\"  value=\"News.jsp\""));
        assertTrue(body.contains("name=\"LMSX\"  value=\"4\""));
        assertTrue(body.contains("name=\"LMID\" value=\"" + id + "\""));
    }

    @Test
    public void addStoresTheChineseNameAndGoesOnToTheList() throws Exception {
        // The session count is compared again after the post, showing the page closed every
        // connection it opened.
        String sessions = row("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS");
        // LMMC is percent-encoded from GBK bytes, the encoding the page decodes; LMSJ=00 must be
        // stored as parent 0.
        String body = post("system/bar/bar_control.jsp", "ACTION=ADD&LMID=0&LMMC="
                + URLEncoder.encode("新闻中心", "GBK") + "&LMSJ=00&LMLJ=news.jsp&LMTP=&LMSX=3&LMGL=1");
        assertTrue(body.contains("formPage.action='bar_list.jsp'"));
        // LMID<>systemBar picks out the one new bar.
        assertEquals("新闻中心|news.jsp|3|1|0", row("SELECT LMMC, LMLJ, LMSX, LMGL, LMSJ FROM LM WHERE LMID<>" + systemBar));
        assertEquals(sessions, row("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS"));
        // in a bar that the user does not manage nothing is added
        int news = Integer.parseInt(row("SELECT MAX(LMID) FROM LM"));
        body = post("system/bar/bar_control.jsp", "ACTION=ADD&LMID=0&LMMC=Sport&LMSJ=00&LMSX=4&LMGL=0&second_barid=" + news);
        assertTrue(body.contains("alert('操作出现异常！');"));
        assertEquals("2", row("SELECT COUNT(*) FROM LM"));
    }

    @Test
    public void updateChangesTheBar() throws Exception {
        int parent = insertBar("News", 0, 1, 0);
        int id = insertBar("Sport", 0, 2, 0);
        // Every editable column changes at once, parent included, and the row is read back to
        // check each one.
        String body = post("system/bar/bar_control.jsp", "ACTION=UPDATE&LMID=" + id
                + "&LMMC=Games&LMSJ=" + parent + "&LMLJ=games.jsp&LMTP=g.gif&LMSX=9&LMGL=2");
        assertTrue(body.contains("formPage.action='bar_list.jsp'"));
        assertEquals("Games|games.jsp|g.gif|2|" + parent + "|9",
                row("SELECT LMMC, LMLJ, LMTP, LMGL, LMSJ, LMSX FROM LM WHERE LMID=" + id));
    }

    @Test
    public void deleteMovesToTheRecycleBinAndRestoreBringsBack() throws Exception {
        int id = insertBar("News", 0, 1, 0);
        // DELETE takes LMID and only flags the row with LMBJ 1; RESTORE takes C_ID and sends the
        // form on to delete_list.jsp.
        post("system/bar/bar_control.jsp", "ACTION=DELETE&LMID=" + id);
        assertEquals("1", row("SELECT LMBJ FROM LM WHERE LMID=" + id));
        String body = post("system/bar/bar_control.jsp", "ACTION=RESTORE&C_ID=" + id);
        assertTrue(body.contains("formPage.action='delete_list.jsp'"));
        assertEquals("0", row("SELECT LMBJ FROM LM WHERE LMID=" + id));
    }

    @Test
    public void destroyRemovesTheBars() throws Exception {
        int first = insertBar("News", 0, 1, 1);
        int second = insertBar("Sport", 0, 2, 1);
        insertBar("Kept", 0, 3, 1);
        // C_ID is repeated to pass two ids; LISTAGG over the flagged rows shows that only Kept
        // remains.
        String body = post("system/bar/bar_control.jsp", "ACTION=DESTROY&C_ID=" + first + "&C_ID=" + second);
        assertTrue(body.contains("formPage.action='delete_list.jsp'"));
        assertEquals("Kept", row("SELECT LISTAGG(LMMC) FROM LM WHERE LMBJ=1"));
    }

    @Test
    public void menuGenerationIsRestrictedInAnUnregisteredCopy() throws Exception {
        insertBar("News", 0, 1, 0);
        // With no matching license in the settings, the page must answer with the restriction
        // alert, and no menu file may appear in the deployed directory.
        String body = post("system/bar/bar_control.jsp", "ACTION=GEN");
        assertTrue(body.contains("alert('菜单生成功能已被限制！');"));
        assertFalse(new File(context.getServletContext().getRealPath("/"), "main/menu.jsp").exists());
    }

    @Test
    public void anOrderThatIsNoNumberIsRefused() throws Exception {
        // LMSX=abc is no number, so the page must answer with the error alert, then history.go(-1)
        // on the next line using the platform line separator. It must store nothing beyond
        // systemBar.
        String body = post("system/bar/bar_control.jsp", "ACTION=ADD&LMID=0&LMMC=News&LMSJ=00&LMSX=abc&LMGL=0");
        assertTrue(body.contains("alert('操作出现异常！');" + System.lineSeparator() + "history.go(-1);"));
        assertEquals("1", row("SELECT COUNT(*) FROM LM"));
    }

    @Test
    public void aPageWithTheSecondBarStillShowsTheForm() throws Exception {
        int parent = insertBar("News", 0, 1, 0);
        int id = insertBar("Local", parent, 1, 0);
        try (Statement st = db.createStatement()) {
            // The child bar, which user 7 now manages, gets an SX row whose SXLM is its id, so the
            // add form is opened in a bar that has one; it must still return 200 with the form.
            st.executeUpdate("INSERT INTO LMGLY VALUES (7, " + id + "); INSERT INTO SX (SXMC, SXLM) VALUES ('List', " + id + ")");
        }
        String body = get("system/bar/bar_update.jsp?ACTION=ADD&second_barid=" + id);
        assertEquals(200, status);
        assertTrue(body.contains("name=\"LMMC\""));
    }

    /**
     * Leaves LMTP, LMGL and LMLX to the table defaults and returns the generated LMID, which the
     * tests use instead of fixed ids.
     */
    private int insertBar(String name, int parent, int order, int deleted) throws Exception {
        try (PreparedStatement ps = db.prepareStatement(
                "INSERT INTO LM (LMMC, LMLJ, LMSJ, LMSX, LMBJ) VALUES (?, ?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, name);
            ps.setString(2, name + ".jsp");
            ps.setInt(3, parent);
            ps.setInt(4, order);
            ps.setInt(5, deleted);
            ps.executeUpdate();
            // The keys result set closes together with its statement.
            ResultSet keys = ps.getGeneratedKeys();
            keys.next();
            return keys.getInt(1);
        }
    }

    // The first row of the query, its columns joined by '|'
    private String row(String sql) throws Exception {
        try (Statement st = db.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            // A query with no rows fails the test here instead of returning null.
            assertTrue(rs.next());
            StringBuilder text = new StringBuilder(rs.getString(1));
            for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++) {
                // A NULL in any column after the first is appended as the text null.
                text.append('|').append(rs.getString(i));
            }
            return text.toString();
        }
    }

    private String get(String path) throws Exception {
        return send(path, null);
    }

    private String post(String path, String form) throws Exception {
        return send(path, form);
    }

    // Sends the request in this test's session and gives the body, decoded with the charset of the response
    private String send(String path, String form) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(base + path).openConnection();
        // Redirects are not followed, so status and location reflect the page's own 302.
        http.setInstanceFollowRedirects(false);
        if (cookie != null) {
            http.setRequestProperty("Cookie", cookie);
        }
        if (form != null) {
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = http.getOutputStream()) {
                // The form must already be percent-encoded; it is sent as ISO-8859-1 bytes.
                out.write(form.getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        status = http.getResponseCode();
        location = http.getHeaderField("Location");
        String setCookie = http.getHeaderField("Set-Cookie");
        if (setCookie != null) {
            // Only the name=value part before the first ';' is kept; a response without Set-Cookie
            // leaves the current cookie in place.
            cookie = setCookie.substring(0, setCookie.indexOf(';'));
        }
        String type = http.getContentType();
        // The charset is everything after "charset=" up to the end of the header; with none given,
        // the body is read as ISO-8859-1.
        String charset = type != null && type.contains("charset=") ? type.substring(type.indexOf("charset=") + 8) : "ISO-8859-1";
        // getInputStream throws for an error status, so a 4xx or 5xx response fails the test here.
        return new String(http.getInputStream().readAllBytes(), charset);
    }
}
