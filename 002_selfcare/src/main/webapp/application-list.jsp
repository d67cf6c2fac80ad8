<%@ include file="/WEB-INF/header.jspf" %><%@ page import="java.util.List,ru.org.dalbemex.oauth.selfcare.data.Application" %>
<title>Мои приложения</title></head><body>
<h2>Мои приложения</h2>
<table border="1">
<tr><th>Название</th><th>client_id</th><th>Категория</th><th>Состояние</th><th></th></tr>
<% for (Application app : (List<Application>) request.getAttribute("it")) { String id = base + "/%s/" + h(app.getClient_id()) + "/"; %>
<tr><td><%= h(app.getName()) %></td><td><%= h(app.getClient_id()) %></td><td><%= h(app.getCategory()) %></td>
<td><%= app.isEnabled() ? "включено" : "выключено" %></td>
<td><a href="<%= String.format(id, "edit") %>">изменить</a> <a href="<%= String.format(id, "check") %>">доступ</a>
<a href="<%= String.format(id, "api-description") %>">API</a> <a href="<%= String.format(id, "statistics") %>">статистика</a></td></tr>
<% } %>
</table>
<p><a href="<%= base %>/create/">Создать приложение</a></p>
</body></html>
