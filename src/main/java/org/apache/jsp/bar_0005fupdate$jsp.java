/*
 * Renders the HTML form used to create or edit a bar record, then posts it to bar_control.jsp. A
 * request first must pass a login check on the session's UserInfor, then may refresh the session's
 * BarInfor from second_barid. It then loads the listed bars into the parent select and, when
 * ACTION is UPDATE, copies the chosen record's fields into the inputs. Text from records and
 * request parameters goes through escapeHtml before it is placed in attributes. Two DataConn
 * instances are used: one is closed right after the session-bar step, and the page-wide one is
 * closed in the final finally block.
 */
package org.apache.jsp;

import com.ijipin.database.DataConn;
import com.ijipin.property.Module;
import com.ijipin.system.Bar;
import com.ijipin.system.BarInfor;
import com.ijipin.system.Right;
import com.ijipin.system.UserInfor;
import com.ijipin.tool.Convert;
import com.ijipin.tool.Message;

import java.io.IOException;
import java.util.Iterator;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

import org.apache.jasper.runtime.HttpJspBase;
import org.apache.jasper.runtime.JspException;

/**
 * Serves one page per request through _jspService; the only state kept across requests is the
 * static init flag.
 */
public class bar_0005fupdate$jsp extends HttpJspBase {

  /**
   * Size in characters of the page output buffer passed to getPageContext (8 * 1024 = 8192).
   * Output stays in this buffer until it fills, so a redirect or error page can still replace it.
   */
  private static final int JSPX_BUFFER = 8*1024;
  
  /**
   * Static, so it is shared by every instance; it guards the one-time call to _jspx_init in
   * _jspService.
   */
  private static boolean _jspx_inited = false;

  /**
   * Has no body, so the one-time init step in _jspService only sets the flag.
   */
  public final void _jspx_init() throws JspException {
  }

  // Escapes a value for output inside an HTML attribute.
  private static String escapeHtml(String value) {
      // Null passes through unchanged, and JspWriter.print then writes the text "null" for it.
      if (value == null) {
          return null;
      }
      // Sized to the input length; the buffer grows when entities make the result longer.
      StringBuffer buffer = new StringBuffer(value.length());
      // Example: Tom & "Jerry" becomes Tom &amp; &quot;Jerry&quot;. All other characters are
      // copied as they are.
      for (int i = 0; i < value.length(); i++) {
          char c = value.charAt(i);
          switch (c) {
              case '&': buffer.append("&amp;"); break;
              case '<': buffer.append("&lt;"); break;
              case '>': buffer.append("&gt;"); break;
              case '"': buffer.append("&quot;"); break;
              case '\'': buffer.append("&#39;"); break;
              default: buffer.append(c);
          }
      }
      return buffer.toString();
  }

  /**
   * Checks login, reads the request, loads bar data and writes the whole form in one pass. Any
   * Throwable goes to the catch block, and the finally block always closes the page connection and
   * releases the page context.
   */
  public void _jspService(HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException {

      JspFactory _jspxFactory = null;
      PageContext pageContext = null;
      HttpSession session = null;
      Object page = this;
      JspWriter out = null;
      DataConn conn = null;
      ServletContext application;
      ServletConfig config;

      try {
        // The flag is checked again inside the lock, so two requests arriving together do not both
        // run the init step.
        if (!_jspx_inited) {
          synchronized (this) {
            if (!_jspx_inited) {
              _jspx_init();
              _jspx_inited = true;
            }
          }
        }
        _jspxFactory = JspFactory.getDefaultFactory();
        response.setContentType("text/html;charset=gb2312");
        // Asks for a session (true), an 8192-character buffer and autoflush (true), so session
        // below belongs to this request.
        pageContext = _jspxFactory.getPageContext(this, request, response,
                     		"", true, JSPX_BUFFER, true);
        application = pageContext.getServletContext();
        config = pageContext.getServletConfig();
        session = pageContext.getSession();
        out = pageContext.getOut();

        // These lines only sit in the page buffer and are not yet committed, so the redirect below
        // can still take effect.
        for (int line = 0; line < 14; line++) {
          out.write("\r\n");
        }

        boolean isManager = false;
        // A missing UserInfor or a YGID of 0 counts as not logged in. The return leaves the try
        // block, but the finally block still releases the page context.
        UserInfor userInfor = (UserInfor) session.getAttribute("UserInfor");
        String contextPath = request.getContextPath();
        String serverName = request.getServerName();
        String serverPort = Integer.toString(request.getServerPort());

        if (userInfor == null || userInfor.getYGID() == 0) {
          response.sendRedirect(contextPath + "/logout.jsp");
          return;
        }

        // Integer.parseInt throws NumberFormatException on non-numeric text, and the catch block
        // below hands that to the page's error handling.
        int barId = Integer.parseInt(Convert.toZeroStr(request.getParameter("second_barid")));
        BarInfor sessionBar = (BarInfor) session.getAttribute("BarInfor");
        // Fall back to the bar kept in the session when no bar is requested
        if (barId == 0 && sessionBar != null && sessionBar.getLMID() != 0) {
          // Example: with no second_barid and a session bar whose LMID is 12, barId becomes 12 and
          // that bar is reloaded.
          barId = sessionBar.getLMID();
        }
        if (barId != 0) {
          // Uses its own connection, apart from the page-wide conn. The finally block closes it
          // even when a lookup throws.
          DataConn barConn = new DataConn();
          try {
          Bar currentBar = new Bar(barConn);
          BarInfor barInfor = (BarInfor) currentBar.getInfor(barId);
          if (barInfor != null) {
            // The session attribute changes only when the lookup finds a record. An unknown id
            // leaves the earlier BarInfor in place.
            session.setAttribute("BarInfor", barInfor);
            String parentBarName = currentBar.getParentBarName(barId);
            String barName = barInfor.getLMMC();
          }
          isManager = new Right(barConn).isBarManager(userInfor.getYGID(), barId);
          Iterator moduleIterator = new Module(barConn)
                  .getList("SXLM=" + barId + " order by SXSX").iterator();
          } finally {
            barConn.close();
          }
        }
        out.write("\r\n");
        out.write("\r\n\r\n");

        // These values are only echoed into hidden fields further down, so the posted form carries
        // the list page's paging, search and action state.
        String pageNo = Convert.toZeroStr(request.getParameter("page"));
        String searchField = Convert.toGBK(request.getParameter("searchField"));
        String searchKey = Convert.toGBK(request.getParameter("searchKey"));
        String action = Convert.toGBK(request.getParameter("ACTION"));
        String sortField = Convert.toGBK(request.getParameter("sortField"));
        String sortOrder = Convert.toGBK(request.getParameter("sortOrder"));
        out.write("\r\n");
        out.write("\r\n");

        String parentTypeParam = Convert.toZeroStr(request.getParameter("LMLX_P"));
        String parentBarParam = Convert.toZeroStr(request.getParameter("LMSJ_P"));
        String rootPath = "../../";
        // The stylesheet link becomes "../" + PFLJ + "css.css"; for example, a PFLJ of skin1/
        // gives ../skin1/css.css.
        String cssPath = "../" + userInfor.getPFLJ();
        String thisPage = "bar_update.jsp";
        int labelWidth = 5;
        String actionPage = "bar_control.jsp";

        // Assigned to the outer variable so the finally block closes it even when a later step
        // throws.
        conn = new DataConn();
        Bar bar = new Bar(conn);
        // Lists only records with LMBJ=0 and LMSJ = 0, ordered by LMSX; these become the choices
        // of the parent select.
        Iterator iterator = bar.getList("LMBJ=0 AND LMSJ = 0 order by LMSX").iterator();

        String lmmc = "";
        String lmlj = "";
        String lmtp = "";
        int lmgl = 0;
        int lmsx = 0;
        String lmidParam = Convert.toZeroStr(request.getParameter("LMID"));
        int lmsj;
        // an unknown bar shows the empty form
        Object record = action.equals("UPDATE") ? bar.getInfor(Integer.parseInt(lmidParam)) : null;
        // record is null when ACTION is anything but UPDATE or when getInfor finds nothing. In
        // that case the inputs keep their empty and zero defaults.
        if (record != null) {
          BarInfor infor = (BarInfor) record;
          int lmid = infor.getLMID();
          lmmc = infor.getLMMC();
          lmlj = infor.getLMLJ();
          lmtp = infor.getLMTP();
          lmgl = infor.getLMGL();
          lmsj = infor.getLMSJ();
          lmsx = infor.getLMSX();
          int lmbj = infor.getLMBJ();
          int lmlx = infor.getLMLX();
        } else {
          // For a new record, the parent comes from LMSJ_P. For example, LMSJ_P=7 preselects the
          // listed bar with LMID 7. Non-numeric text throws into the catch block.
          lmsj = Integer.parseInt(parentBarParam);
        }

        out.write("\r\n<html>\r\n<head>\r\n<META HTTP-EQUIV=\"Pragma\" CONTENT=\"no-cache\">\r\n<META HTTP-EQUIV=\"Cache-Control\" CONTENT=\"no-cache\">\r\n<META HTTP-EQUIV=\"Expires\" CONTENT=\"0\">\r\n<meta http-equiv=\"Content-Type\" content=\"text/html; charset=gb2312\">\r\n<title>");
        out.print(Message.COMPANY_NAME);
        out.write("</title>\r\n<link href=\"");
        out.print(cssPath);
        out.write("css.css\" rel=\"stylesheet\" type=\"text/css\">\r\n</head>\r\n<body leftmargin=\"0\" topmargin=\"0\" marginwidth=\"0\" marginheight=\"0\">\r\n<form name=\"form\" method=\"post\" action=\"");
        out.print(actionPage);
        out.write("\" onsubmit=\"javaScript:return check_validate(this);\">\r\n");
        out.write("<table width=\"100%\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\">\r\n  <tr class=\"main_title\">\r\n    <td height=\"23\">&nbsp;&nbsp;<b>\u7cfb\u7edf\u7ba1\u7406</b>--><b>\u680f\u76ee\u7ba1\u7406</b></td>\r\n  </tr>\r\n</table>");
        out.write("\r\n<table class=\"tab_back\">\r\n  <tr>\r\n    <td>\r\n      <table border=0 cellpadding=0 cellspacing=0 height=25>\r\n        <tr align=middle>\r\n          <td width=5>&nbsp;</td>\r\n          <td class=\"tab_left\">&nbsp;</td>\r\n          <td class=\"tab_on\" valign=\"bottom\">\r\n             <span style=\"background-color: #B0CDFC;\">\r\n            <a href=\"bar_list.jsp\">\u680f\u76ee\u5217\u8868</a>\r\n             </span>\r\n          </td>\r\n\r\n          <td class=\"tab_middle\">&nbsp;</td>\r\n          <td class=\"tab_on\" valign=\"bottom\">\r\n           <a href=\"delete_list.jsp\">\u56de\u6536\u7ad9</a>\r\n          </td>\r\n\r\n          <td class=\"tab_right\" valign=\"bottom\">&nbsp;</td>\r\n        </tr>\r\n      </table>\r\n    </td>\r\n  </tr>\r\n</table>\r\n");
        out.write("\r\n<table width=\"100%\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\">\r\n  <tr class=\"toptr2\">\r\n    <td>\r\n      <table width=\"100%\" border=0 cellpadding=3 cellspacing=1 >\r\n          <tr>\r\n            <td width=\"5%\"><input type=\"submit\" name=\"subSave\" value=\"\"  class=\"buttonSave\"></td>\r\n            <td width=\"5%\"><input type=\"reset\" name=\"btnAdd3\" value=\"\" class=\"buttonReset\"  ></td>\r\n            <td width=\"3%\"><input type=\"button\" name=\"btnAdd\" value=\"\" class=\"buttonBack\"  onClick=\"javaScript:history.go(-1);\"></td>\r\n            <td width=\"87%\">&nbsp;</td>\r\n          </tr>\r\n      </table>\r\n    </td>\r\n  </tr>\r\n</table>\r\n<br>\r\n<table border=\"0\" cellspacing=\"0\" cellpadding=\"3\">\r\n  <tr>\r\n    <td width=\"30%\" align=\"right\">\u680f\u76ee\u540d\u79f0</td><td width=\"");
        out.print(labelWidth);
        out.write("\">&nbsp;</td>\r\n    <td><input type=\"text\" name=\"LMMC\"  value=\"");
        out.print(escapeHtml(lmmc));
        // Carries the loaded name next to the editable one, so the post contains both the starting
        // value and the new value.
        out.write("\" class=\"tex1\"  maxlength=\"50\">\r\n        <input type=\"hidden\" name=\"LMMC_old\"  value=\"");
        out.print(escapeHtml(lmmc));
        out.write("\" class=\"tex1\"   maxlength=\"50\">\r\n    </td>\r\n  </tr>\r\n  <tr>\r\n    <td width=\"30%\" align=\"right\">\u4e0a\u7ea7\u680f\u76ee</td><td width=\"");
        out.print(labelWidth);
        out.write("\">&nbsp;</td>\r\n    <td>\r\n        <select size=\"1\" class=\"tex1\" name=\"LMSJ\">\r\n        <option value=\"00\">=\u65e0\u4e0a\u7ea7\u680f\u76ee=</option>\r\n        ");
        // The null check means an empty or absent list leaves only the first option, which has the
        // value 00.
        while (iterator != null && iterator.hasNext()) {
          BarInfor infor = (BarInfor) iterator.next();
          int optionId = infor.getLMID();
          String optionName = infor.getLMMC();
          out.write("\r\n        <option  ");
          // Marks the option whose id equals lmsj. If no listed bar matches, nothing is marked and
          // the browser shows the first option.
          if (optionId == lmsj) {
            out.write(" selected ");
          }
          out.write(" value=\"");
          out.print(optionId);
          out.write("\">");
          out.print(escapeHtml(optionName));
          out.write("</option>\r\n        ");
        }
        out.write("\r\n        </select>\r\n    </td>\r\n  </tr>\r\n  <tr>\r\n    <td width=\"30%\" align=\"right\">\u8bbf\u95ee\u8def\u5f84</td><td width=\"");
        out.print(labelWidth);
        out.write("\">&nbsp;</td>\r\n    <td><input type=\"text\" name=\"LMLJ\"  value=\"");
        out.print(escapeHtml(lmlj));
        out.write("\" class=\"tex1\"  maxlength=\"50\">\r\n    </td>\r\n  </tr>\r\n  <tr>\r\n    <td width=\"30%\" align=\"right\">\u680f\u76ee\u56fe\u7247</td><td width=\"");
        out.print(labelWidth);
        out.write("\">&nbsp;</td>\r\n    <td><input type=\"text\" name=\"LMTP\"  value=\"");
        out.print(escapeHtml(lmtp));
        out.write("\" class=\"tex1\"  maxlength=\"50\">\r\n    </td>\r\n  </tr>\r\n  <tr>\r\n    <td width=\"30%\" align=\"right\">\u987a\u5e8f\u53f7</td><td width=\"");
        out.print(labelWidth);
        out.write("\">&nbsp;</td>\r\n    <td><input type=\"text\" name=\"LMSX\"  value=\"");
        // lmsx is an int, so it is printed without escaping.
        out.print(lmsx);
        out.write("\" class=\"tex1\"  maxlength=\"50\">\r\n    </td>\r\n  </tr>\r\n  <tr>\r\n    <td width=\"30%\" align=\"right\">\u7ba1\u7406\u6743\u9650</td><td width=\"");
        out.print(labelWidth);
        out.write("\">&nbsp;</td>\r\n    <td><input type=\"radio\" name=\"LMGL\" ");
        // Only one of the three radios can be checked for values 0 to 2. Any other lmgl value
        // leaves all three unchecked.
        if (lmgl == 0) {
          out.write(" checked ");
        }
        out.write("  value=\"0\">\u6240\u6709\u4eba\u53ef\u89c1&nbsp;\r\n        <input type=\"radio\" name=\"LMGL\" ");
        if (lmgl == 1) {
          out.write(" checked ");
        }
        out.write("  value=\"1\">\u680f\u76ee\u7ba1\u7406\u5458\u53ef\u89c1&nbsp;\r\n        <input type=\"radio\" name=\"LMGL\" ");
        if (lmgl == 2) {
          out.write(" checked ");
        }
        out.write("  value=\"2\">\u7cfb\u7edf\u7ba1\u7406\u5458\u53ef\u89c1&nbsp;\r\n    </td>\r\n  </tr>\r\n\r\n</table>\r\n\r\n<br>\r\n<table width=\"100%\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\">\r\n  <tr class=\"toptr2\">\r\n    <td>\r\n      <table width=\"100%\" border=0 cellpadding=3 cellspacing=1 >\r\n          <tr>\r\n            <td width=\"5%\"><input type=\"submit\" name=\"subSave\" value=\"\"  class=\"buttonSave\"></td>\r\n            <td width=\"5%\"><input type=\"reset\" name=\"btnAdd3\" value=\"\" class=\"buttonReset\"  ></td>\r\n            <td width=\"3%\"><input type=\"button\" name=\"btnAdd\" value=\"\" class=\"buttonBack\"  onClick=\"javaScript:history.go(-1);\"></td>\r\n            <td width=\"87%\">&nbsp;</td>\r\n          </tr>\r\n       </table>\r\n    </td>\r\n  </tr>\r\n</table>\r\n<input type=\"hidden\" name=\"LMSJ_P\" value=\"");
        // Echoes the incoming LMSJ_P and LMID back unchanged, so the post keeps the same parent
        // context and record id that opened this page.
        out.print(escapeHtml(parentBarParam));
        out.write("\">\r\n<input type=\"hidden\"  name=\"LMID\" value=\"");
        out.print(escapeHtml(lmidParam));
        out.write("\">\r\n");
        out.write("<!--\u67e5\u8be2\u4fe1\u606f-->\r\n<input type=\"hidden\" name=\"searchField\" value=\"");
        out.print(escapeHtml(searchField));
        out.write("\">\r\n<input type=\"hidden\" name=\"searchKey\" value=\"");
        out.print(escapeHtml(searchKey));
        out.write("\">\r\n<!--\u5206\u9875\u4fe1\u606f-->\r\n<input type=\"hidden\" name=\"page\" value=\"");
        out.print(escapeHtml(pageNo));
        out.write("\">\r\n<!--\u52a8\u4f5c\u4fe1\u606f-->\r\n<input type=\"hidden\" name=\"ACTION\" value=\"");
        out.print(escapeHtml(action));
        out.write("\">\r\n\r\n<script language=\"Javascript\">\r\n    function  goUrl(url) {\r\n        document.formPage.action = url;\r\n        document.formPage.submit();\r\n    }\r\n\r\n    function goUrlConfirm(url,msg) {\r\n        if (confirm(msg)) {\r\n            document.formPage.action = url;\r\n            document.formPage.submit();\r\n        } else {\r\n            ////////////\u9700\u8981\u5728\u8fd9\u91cc\u52a0\u5165\u63a7\u5236\u5149\u6807\u5f62\u72b6\u7684\u4ee3\u7801\r\n        }\r\n    }\r\n\r\n    function  goFormUrl(theForm, url) {\r\n        theForm.action = url;\r\n        theForm.submit();\r\n    }\r\n\r\n    function goFormUrlConfirm(theForm, url, msg) {\r\n        if (confirm(msg)) {\r\n            theForm.action = url;\r\n            theForm.submit();\r\n        } else {\r\n            ////////////\u9700\u8981\u5728\u8fd9\u91cc\u52a0\u5165\u63a7\u5236\u5149\u6807\u5f62\u72b6\u7684\u4ee3\u7801\r\n        }\r\n    }\r\n    // \u5168\u9009\r\n    function CheckAll(theForm) {\r\n       for (var i=0;i<theForm.elements.length;i++) {\r\n           var e = theForm.elements[i];\r\n           if (e.name != \"checkall\") {\r\n               e.checked = theForm.checkall.checked;\r\n           }\r\n       }\r\n    }\r\n    //\u6253\u5f00\u65b0\u7a97\u53e3\u7684\u51fd\u6570\r\n    function toUrl(url) {\r\n        if  (window.closed)\r\n                window.open(url,\"\",\"width=600,height=500,top=\"+(screen.availHeight-500)/2+\",left=\"+(screen.availWidth-600)/2,resizable=true,scrollbars=true,menubar=true);\r\n        else\r\n        {\r\n                window.close();\r\n                window.open(url,\"\",\"width=600,height=500,top=\"+(screen.availHeight-500)/2+\",left=\"+(screen.availWidth-600)/2,resizable=true,scrollbars=true,menubar=true);\r\n        }\r\n\r\n    }\r\n</script>\r\n");
        out.write("\r\n</form>\r\n");
        // The script tag is written before the check_validate block, so the functions that block
        // calls are loaded by the time the form is submitted.
        out.write("\r\n<Script Language=\"javaScript\" src=\"");
        out.print(rootPath);
        // The form's onsubmit calls check_validate. It stops the post when the name or order
        // number is blank, or when the order number is not numeric.
        out.write("share/js/util.js\"></Script>\r\n<Script Language=\"javaScript\">\r\n    function  check_validate(theForm) {\r\n        if (isSpace(theForm.LMMC.value)) {\r\n            alert(\"\u8bf7\u8f93\u5165\u680f\u76ee\u540d\u79f0\");\r\n            theForm.LMMC.focus();\r\n            return false;\r\n        }\r\n        if (isSpace(theForm.LMSX.value)) {\r\n            alert(\"\u8bf7\u8f93\u5165\u987a\u5e8f\u53f7\");\r\n            theForm.LMSX.focus();\r\n            return false;\r\n        }\r\n        if (!isNum(theForm.LMSX.value)) {\r\n            alert(\"\u987a\u5e8f\u53f7\u56e0\u6570\u5b57\");\r\n            theForm.LMSX.focus();\r\n            return false;\r\n        }\r\n        DisableAll(theForm);\r\n        return true;\r\n    }\r\n</Script>\r\n</body>\r\n</html>\r\n");
      } catch (Throwable t) {
        // Clears only buffered output, so a partly written form is not sent in front of the error
        // output. With a zero-sized buffer, nothing can be cleared.
        if (out != null && out.getBufferSize() != 0)
          out.clearBuffer();
        // pageContext is null only if the failure happened before it was obtained. In that case
        // nothing more is done with the error.
        if (pageContext != null) pageContext.handlePageException(t);
      } finally {
        // Close failures are ignored, so they cannot hide the page's result or stop the page
        // context from being released.
        if (conn != null) {
          try {
            conn.close();
          } catch (Exception e) {
          }
        }
        // Runs on every path, including the early return after the redirect, so each request gives
        // back its page context.
        if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
      }
    }
}
