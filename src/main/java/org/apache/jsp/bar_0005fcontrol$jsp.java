/*
 * Applies a posted bar action (ADD, UPDATE, DELETE, GEN, RESTORE, DESTROY) for a logged-in user
 * and answers with a small script. The script either alerts an error and goes back, or resubmits a
 * hidden form to a list page. The session's UserInfor gates everything. The bar ID comes from
 * second_barid or from the session's BarInfor, and is looked up through Bar and Right on one
 * DataConn to decide isBM. Request fields are then normalized with the quoting helpers into the
 * LMData row handed to Bar on a second connection.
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

public class bar_0005fcontrol$jsp extends HttpJspBase {

    
  public bar_0005fcontrol$jsp() {
  }

  /**
   * Shared by all requests to this class; the first request sets it so _jspx_init runs once, and
   * it is checked again inside the lock so two concurrent first requests don't both initialize.
   */
  private static boolean _jspx_inited = false;

  /**
   * Empty, so the one-time initialization step does nothing.
   */
  public final void _jspx_init() throws JspException {
  }

  // Escapes text written into an HTML attribute value
  private static String escapeHtml(String text) {
    // A null passes through unchanged, and out.print then writes the text null into the attribute.
    if (text == null) {
      return null;
    }
    // The ampersand is replaced first so the entities added by later replacements are not escaped
    // again, e.g. a"b becomes a&quot;b rather than a&amp;quot;b; single quotes are left as is
    // because the attributes here are double-quoted.
    return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
  }

  // Quotes text as an SQL string literal
  private static String sqlString(String text) {
    // Doubles embedded quotes and wraps the result, e.g. It's becomes 'It''s', and null becomes
    // the empty literal ''.
    return "'" + (text == null ? "" : text.replace("'", "''")) + "'";
  }

  // Normalizes an SQL numeric value; an empty value stays empty
  private static String sqlNumber(String value) {
    // Null or empty values are returned as they are, so the matching slot in the SQL data stays
    // empty.
    if (value == null || value.length() == 0) {
      return value;
    }
    // Round-trips through Long, e.g. " 007 " becomes "7"; a non-numeric value throws
    // NumberFormatException, which the surrounding try turns into a failed action with the default
    // alert.
    return String.valueOf(Long.parseLong(value.trim()));
  }

  public void _jspService(HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException
  {

    JspFactory _jspxFactory = null;
    PageContext pageContext = null;
    HttpSession session = null;
    ServletContext application = null;
    ServletConfig config = null;
    JspWriter out = null;
    Object page = this;


    try {
      if (!_jspx_inited) {
        synchronized (this) {
          if (!_jspx_inited) {
            _jspx_init();
            _jspx_inited = true;
          }
        }
      }
      _jspxFactory = JspFactory.getDefaultFactory();
      // Set before the page context is created so the writer obtained from it uses the gb2312
      // charset.
      response.setContentType("text/html;charset=gb2312");
      // Requests a session, an 8192-character buffer with autoflush, and no error page URL.
      pageContext = _jspxFactory.getPageContext(this, request, response, "", true, 8192, true);
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();

      out.write("\r\n");
      out.write("\r\n");
      out.write("\r\n");
      out.write("\r\n");
      out.write("\r\n");
      out.write("\r\n");
      out.write("\r\n");
      out.write("\r\n");
      out.write("\r\n");
      out.write("\r\n");
      out.write("\r\n");
      out.write("\r\n");
      out.write("\r\n");
      out.write("\r\n");

         UserInfor currentUser = null;
         String strRealName = "";

         String strCurrentUserList = "";
    boolean isBM = false;

    BarInfor mySessionBarInfor = null;

    currentUser = (UserInfor) session.getAttribute("UserInfor");
   String contextPath = request.getContextPath();
   String serverName = request.getServerName();
   String serverPort = Integer.toString(request.getServerPort());

    // A user object whose YGID is 0 counts as not logged in and is sent to the logout page.
    if (currentUser != null && currentUser.getYGID() != 0) {
        // A second_barid that does not parse as an int throws here, and the outer catch hands the
        // error to the page context.
        int mySecondBarID = Integer.parseInt(Convert.toZeroStr(request.getParameter("second_barid")));
        if (mySecondBarID == 0) {
            // no bar given: fall back to the bar kept in the session
            mySessionBarInfor = (BarInfor)session.getAttribute("BarInfor");
            if (mySessionBarInfor != null && mySessionBarInfor.getLMID() != 0) {
                mySecondBarID = mySessionBarInfor.getLMID();
            }
        } 
        // When neither the request nor the session supplies a bar, no lookup runs and isBM stays
        // false, so every later action fails with the default message.
        if (mySecondBarID != 0) {                    
            DataConn conn = new DataConn();
            try {
                 Bar mybar = new Bar(conn);
                           BarInfor myInfor = (BarInfor) mybar.getInfor(mySecondBarID);

                 if (myInfor != null) {
                      // Replacing the session bar lets the next request that omits second_barid
                      // fall back to this one.
                      session.setAttribute("BarInfor", myInfor);
                      strRealName = mybar.getParentBarName(mySecondBarID);
                      strCurrentUserList = myInfor.getLMMC();
                  }

                Right myRight = new Right(conn);

                // This flag is the only permission check made before any change is applied.
                isBM = myRight.isBarManager(currentUser.getYGID(), mySecondBarID);                

            Module myModule = new Module(conn);
            Iterator it = myModule.getList("SXLM=" + mySecondBarID 
                                            + " order by SXSX").iterator();
            } finally {
                // Closed in finally so the lookup connection is released even if Bar, Right or
                // Module throws.
                conn.close();
            }
        }

        

      out.write("\r\n");
      out.write("\r\n");

    String strRealPath = "../../";

      out.write("\r\n");

    // These request values are echoed into formPage so the list page receives the same search,
    // paging and action state when the form is resubmitted.
    String strCurrentPage = Convert.toZeroStr(request.getParameter("page"));
    String searchField = Convert.toGBK(request.getParameter("searchField"));
    String searchKey = Convert.toGBK(request.getParameter("searchKey"));
    String doAction = Convert.toGBK(request.getParameter("ACTION"));     // 当前欲进行的操作
    String orderField = Convert.toGBK(request.getParameter("sortField"));
    String orderType = Convert.toGBK(request.getParameter("sortOrder"));

      out.write("\r\n");
      out.write("\r\n<form name=\"formPage\" method=\"post\">\r\n");
      out.write("<!--查询信息-->\r\n<input type=\"hidden\" name=\"searchField\" value=\"");
      out.print(escapeHtml(searchField));
      out.write("\">\r\n<input type=\"hidden\" name=\"searchKey\" value=\"");
      out.print(escapeHtml(searchKey));
      out.write("\">\r\n<!--分页信息-->\r\n<input type=\"hidden\" name=\"page\" value=\"");
      out.print(escapeHtml(strCurrentPage));
      out.write("\">\r\n<!--动作信息-->\r\n<input type=\"hidden\" name=\"ACTION\" value=\"");
      out.print(escapeHtml(doAction));
      out.write("\">\r\n\r\n<script language=\"Javascript\">\r\n    function  goUrl(url) {\r\n        document.formPage.action = url;\r\n        document.formPage.submit();\r\n    }\r\n\r\n    function goUrlConfirm(url,msg) {\r\n        if (confirm(msg)) {\r\n            document.formPage.action = url;\r\n            document.formPage.submit();\r\n        } else {\r\n            ////////////需要在这里加入控制光标形状的代码\r\n        }\r\n    }\r\n\r\n    function  goFormUrl(theForm, url) {\r\n        theForm.action = url;\r\n        theForm.submit();\r\n    }\r\n\r\n    function goFormUrlConfirm(theForm, url, msg) {\r\n        if (confirm(msg)) {\r\n            theForm.action = url;\r\n            theForm.submit();\r\n        } else {\r\n            ////////////需要在这里加入控制光标形状的代码\r\n        }\r\n    }\r\n    // 全选\r\n    function CheckAll(theForm) {\r\n       for (var i=0;i<theForm.elements.length;i++) {\r\n           var e = theForm.elements[i];\r\n           if (e.name != \"checkall\") {\r\n               e.checked = theForm.checkall.checked;\r\n           }\r\n       }\r\n    }\r\n    //打开新窗口的函数\r\n    function toUrl(url) {\r\n        if  (window.closed)\r\n                window.open(url,\"\",\"width=600,height=500,top=\"+(screen.availHeight-500)/2+\",left=\"+(screen.availWidth-600)/2,resizable=true,scrollbars=true,menubar=true);\r\n        else\r\n        {\r\n                window.close();\r\n                window.open(url,\"\",\"width=600,height=500,top=\"+(screen.availHeight-500)/2+\",left=\"+(screen.availWidth-600)/2,resizable=true,scrollbars=true,menubar=true);\r\n        }\r\n\r\n    }\r\n</script>\r\n");
      out.write("\r\n<input type=\"hidden\" name=\"LMSJ_P\" value=\"");
      // LMSJ_P is carried through unchanged so the target list page keeps its parent-bar filter.
      out.print(escapeHtml(Convert.toZeroStr(request.getParameter("LMSJ_P"))));
      out.write("\">\r\n</form>\r\n");

      String strForwardPage = "";

      // Stays the alert text whenever an exception skips the getMessage call below.
      String strErrorMessage = "操作出现异常！";

      // 标志添删改是否成功的标志
      boolean success = false;

      // 对修改字符串的保存进行GB2312转换
      try {
        
        // C_ID may carry several values; only RESTORE and DESTROY use this array.
        String[] strIDs = request.getParameterValues("C_ID");
        if (strIDs != null) {
            for (int i = 0; i < strIDs.length; i++) {
                strIDs[i] = sqlNumber(strIDs[i]);
            }
        }
        // The single LMID is what UPDATE and DELETE act on.
        String strID = sqlNumber(Convert.toGBK(request.getParameter("LMID")).trim());
        String strTitle = Convert.toGBK(request.getParameter("LMMC")).trim();
        String strOldTitle = Convert.toGBK(request.getParameter("LMMC_old")).trim();
        String strBriefName = Convert.toGBK(request.getParameter("LMLJ")).trim();
        String strLMTupian = Convert.toGBK(request.getParameter("LMTP")).trim();
        String strClassID = sqlNumber(Convert.toZeroStr(request.getParameter("LMGL")).trim());
        String strLM_P = sqlNumber(Convert.toZeroStr(request.getParameter("LMSJ")).trim());
        String strOrderID = sqlNumber(Convert.toZeroStr(request.getParameter("LMSX")).trim());

        strForwardPage = "bar_list.jsp";

        // Text fields go through sqlString and numeric ones through sqlNumber, e.g. a title It's
        // is stored in the row as 'It''s'; the same array is passed to both add and update.
        String LMData[] = {strID, sqlString(strTitle), sqlString(strBriefName), sqlString(strLMTupian),
                               strClassID, strLM_P,
                               strOrderID, "0",
                               "0"};

        DataConn conn = new DataConn();
        Bar myBar = new Bar(conn);

        try {
              // only a manager of the current bar may change the bars
              if (!isBM) {
                  // This exception is caught below before getMessage runs, so success stays false
                  // and the default message is shown.
                  throw new Exception("user " + currentUser.getYGID() + " does not manage bar " + mySecondBarID);
              }
              if (doAction.equals("ADD")) {
                  success = myBar.add(LMData);
              }
              else if (doAction.equals("UPDATE")) {
                  success = myBar.update(LMData);
              }
              else if (doAction.equals("DELETE")) {
                  success = myBar.setDelete(strID, 1);
              }
              else if (doAction.equals("GEN")) {
                  // Passes the web root's real path to createMenu; when Message.isTrue is false an
                  // extra alert is written, yet success can still be true.
                  success = myBar.createMenu(request.getRealPath("/"));
                  if (!Message.isTrue()) {
                      out.println("<Script Language='javaScript'>");
                      out.println("alert('菜单生成功能已被限制！');");
                      out.println("</Script>");
                  }
              }
              else if (doAction.equals("RESTORE")) {
                  // RESTORE and DESTROY send the user to the deleted list instead; RESTORE clears
                  // the delete mark with 0, while DELETE sets it with 1.
                  strForwardPage = "delete_list.jsp";
                  success = myBar.setDelete(strIDs, 0);
              }
              else if (doAction.equals("DESTROY")) {
                  strForwardPage = "delete_list.jsp";
                  success = myBar.delete(strIDs);
              }

              // Also reached for an unknown action, where no branch ran and success stays false.
              strErrorMessage = myBar.getMessage();
        } catch(Exception e) {
            // Failures are only printed to standard output; the user sees whatever strErrorMessage
            // holds at this point.
            System.out.println("Error1=" + e);
            
        } finally {
            conn.close();
        }

      } catch (Exception e) {
          System.out.println("错误信息:" + e.getMessage());
          
      }

      // 输出一个点击对话框，单击“确定”后转向指定页面

      if (!success) {    // 添删改不成功
          // On failure the alert is shown and the browser goes back one page, leaving the form as
          // the user filled it.
          out.println("<Script Language='javaScript'>");
          out.println("alert('" + strErrorMessage + "');");
          out.println("history.go(-1);");
          out.println("</Script>");
      } else {  // 成功了
          out.println("<Script Language='javaScript'>");
          // On success formPage, with its hidden state, is posted to the chosen list page.
          out.println("formPage.action='" + strForwardPage + "'");
          out.println("formPage.submit();");
          if (doAction.equals("GEN")) {
              // A menu regeneration also reloads the menu frame so the new menu shows up at once.
              out.println("parent.frames('menuFrame').document.location='../../main/menu.jsp';");
          }
          out.println("</Script>");
      }

      out.write("\r\n\r\n");
    }
    else{
      // Reached when there is no UserInfor in the session or its YGID is 0.
      response.sendRedirect(contextPath + "/logout.jsp");
    }

    } catch (Throwable t) {
       // Discards buffered partial output before the page context handles the error; a buffer size
       // of 0 means nothing is held to clear.
       if (out != null && out.getBufferSize() != 0)
         out.clearBuffer();
       if (pageContext != null) pageContext.handlePageException(t);
    } finally {
       // Always returns the page context to the factory, whether the request succeeded, redirected
       // or failed.
       if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
    }
  }
}
