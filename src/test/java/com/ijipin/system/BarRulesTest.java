/*
 * Tests Bar, Right and Convert directly against the database named in db.properties, without a web
 * container. Before each test, LM and LMGLY are refilled with five bars and one manager row. Two
 * bars are top level, two are children of bar 2, and bars 4 and 5 are deleted. The connection is
 * closed after each test. writeMenu is called directly to bypass the registration check.
 */
package com.ijipin.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ijipin.database.DataConn;
import com.ijipin.tool.Convert;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Statement;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules the bar jobs rest on: the menu writer behind the registration check, the bar managers,
 * the parent bar's name, the failure message, and the GBK conversion of the parameters.
 */
public class BarRulesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private DataConn conn;
    private Bar bar;

    @Before
    public void open() throws Exception {
        conn = new DataConn();
        bar = new Bar(conn);
        try (Statement st = conn.getConnection().createStatement()) {
            // Each string holds two statements, so the driver must accept several at once; the
            // explicit LMIDs keep the ids in the assertions fixed.
            st.executeUpdate("DELETE FROM LM; DELETE FROM LMGLY");
            st.executeUpdate("INSERT INTO LM (LMID, LMMC, LMLJ, LMSJ, LMSX, LMBJ) VALUES "
                    + "(1, 'Sport', 'sport.jsp', 0, 2, 0), (2, 'A<&\"B', 'a.jsp?x=1&y=2', 0, 1, 0), "
                    + "(3, '国内', 'cn.jsp', 2, 1, 0), (4, 'Gone', 'gone.jsp', 2, 2, 1), (5, 'Old', 'old.jsp', 0, 3, 1)");
            st.executeUpdate("INSERT INTO LMGLY VALUES (7, 3)");
        }
    }

    @After
    public void close() throws Exception {
        conn.close();
    }

    @Test
    public void menuListsTheUndeletedBarsInOrderUnderTheirParents() throws Exception {
        assertTrue(bar.writeMenu(folder.getRoot().getPath()));
        String menu = new String(Files.readAllBytes(new File(folder.getRoot(), "main/menu.jsp").toPath()), "GB2312");
        // The expected strings show the escaping of & " < in the name and & in the link. Ordering
        // by LMSX puts bar 2 and its child 3 before bar 1, and the deleted bars 4 and 5 must not
        // appear.
        int first = menu.indexOf("<a href=\"a.jsp?x=1&amp;y=2\">A&lt;&amp;&quot;B</a>");
        int child = menu.indexOf("<a href=\"cn.jsp\">国内</a>");
        int second = menu.indexOf("<a href=\"sport.jsp\">Sport</a>");
        assertTrue(first >= 0 && first < child && child < second);
        assertFalse(menu.contains("Gone") || menu.contains("Old"));
    }

    @Test
    public void managersAndParentNames() throws Exception {
        Right right = new Right(conn);
        assertTrue(right.isBarManager(7, 3));
        assertFalse(right.isBarManager(8, 3));
        assertFalse(right.isBarManager(7, 2));
        // Bar 3's parent is bar 2, whose name comes back unescaped; bar 2's LMSJ is 0, which
        // matches no bar, giving "".
        assertEquals("A<&\"B", bar.getParentBarName(3));
        assertEquals("", bar.getParentBarName(2));
    }

    @Test
    public void aFailedChangeGivesAMessageSafeInAnAlert() {
        // An empty LMID leaves the UPDATE's WHERE clause incomplete, so the statement must fail.
        assertFalse(bar.update(new String[] {"", "'x'", "''", "''", "0", "0", "0", "0", "0"}));
        assertTrue(bar.getMessage().length() > 0);
        // The message must hold no apostrophe, quote or line break, because the pages show
        // messages inside alert('...').
        assertFalse(bar.getMessage().matches("(?s).*['\"\\r\\n].*"));
    }

    @Test
    public void parametersAreReadAsGbk() {
        // Does what the container does: GBK bytes read as ISO-8859-1 characters, which toGBK must
        // turn back into the original text.
        String sent = new String("新闻".getBytes(java.nio.charset.Charset.forName("GBK")), StandardCharsets.ISO_8859_1);
        assertEquals("新闻", Convert.toGBK(sent));
        assertEquals("", Convert.toGBK(null));
    }
}
