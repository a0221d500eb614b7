<%@ page contentType="text/html; charset=UTF-8" session="true" %>
<% session.removeAttribute("error"); %>
<!DOCTYPE html>
<html>
<head><title>Interact runtime: sign-in failed</title></head>
<body>
<h1>Sign-in failed</h1>
<p>The user name or password is wrong, or the user does not have the role interact_admin.</p>
<p><a href="<%= request.getContextPath() %>/jsp/interactLogin.jsp">Sign in again</a></p>
</body>
</html>
