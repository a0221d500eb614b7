<%@ page contentType="text/html; charset=UTF-8" session="true" %>
<!DOCTYPE html>
<html>
<head><title>Interact runtime: sign in</title></head>
<body>
<h1>Interact runtime</h1>
<form method="post" action="<%= request.getContextPath() %>/servlet/LoginServlet">
  <p><label>User name <input type="text" name="username" autofocus></label></p>
  <p><label>Password <input type="password" name="password"></label></p>
  <p><input type="submit" value="Sign in"></p>
</form>
</body>
</html>
