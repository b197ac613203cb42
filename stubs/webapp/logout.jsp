<%-- Stand-in for the larger system's sign-in, not its real one: it ends the session, and given YGID
     it signs that user in with a default skin and opens the bar form. --%>
<%@ page contentType="text/html; charset=gb2312" import="com.ijipin.system.UserInfor" %>
<%
session.invalidate();
String ygid = request.getParameter("YGID");
if (ygid != null && ygid.length() > 0) {
    request.getSession(true).setAttribute("UserInfor", new UserInfor(Integer.parseInt(ygid), "skin/"));
    response.sendRedirect("system/bar/bar_update.jsp?ACTION=ADD");
    return;
}
%>
<html>
<body>
<form method="get" action="logout.jsp">User id (YGID): <input type="text" name="YGID"> <input type="submit" value="Sign in"></form>
</body>
</html>
