<%@ include file="/WEB-INF/header.jspf" %><%@ page import="java.util.Collection,java.util.Map,ru.org.dalbemex.oauth.selfcare.data.Application,ru.org.dalbemex.oauth.selfcare.data.Scope" %>
<% Application app = (Application) request.getAttribute("it"); Map<String, Scope> scopes = (Map<String, Scope>) request.getAttribute("scopeList"); %>
<title>Доступ: <%= h(app.getName()) %></title></head><body>
<h2>Доступ: <%= h(app.getName()) %></h2>
<form method="post" action="<%= base %>/check/<%= h(app.getClient_id()) %>/">
<input type="hidden" name="action" value="enableapp"><input type="hidden" name="enabled" value="<%= !app.isEnabled() %>">
<p>Приложение <%= app.isEnabled() ? "включено" : "выключено" %> <input type="submit" value="<%= app.isEnabled() ? "Выключить" : "Включить" %>"></p>
</form>
<h3>Разрешенные области доступа</h3>
<ul><% for (String scope : app.getScope()) { %><li><%= h(scope) %>: <%= scopes != null && scopes.get(scope) != null ? h(scopes.get(scope).getName() + " - " + scopes.get(scope).getDescription()) : "" %></li><% } %></ul>
<h3>Запросить доступ</h3>
<form method="post" action="<%= base %>/check/<%= h(app.getClient_id()) %>/">
<input type="hidden" name="action" value="requestscopes">
<p>Области через запятую <input name="requestscopes" value="<%= h(String.join(",", (Collection<String>) request.getAttribute("scopeToRequestList"))) %>"> <input type="submit" value="Запросить"></p>
</form>
<p><a href="<%= base %>">К списку приложений</a></p>
</body></html>
