<%@ include file="/WEB-INF/header.jspf" %>
<title>Новое приложение</title></head><body>
<h2>Новое приложение</h2>
<% if ("error".equals(request.getAttribute("it"))) { %><p class="error">Укажите название приложения</p><% } %>
<form method="post" action="<%= base %>/create/">
<p>Название <input name="name" value="<%= h(request.getParameter("name")) %>"></p>
<p>E-mail <input name="email" value="<%= h(request.getParameter("email") != null ? request.getParameter("email") : request.getAttribute("user_email")) %>"></p>
<p>Категория <input name="category" value="<%= h(request.getParameter("category")) %>"></p>
<p><input type="submit" value="Создать"></p>
</form>
<p><a href="<%= base %>">К списку приложений</a></p>
</body></html>
