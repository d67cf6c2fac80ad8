<%@ include file="/WEB-INF/header.jspf" %><%@ page import="ru.org.dalbemex.oauth.selfcare.data.Application" %>
<% Application app = (Application) request.getAttribute("it"); %>
<title>Статистика: <%= h(app.getName()) %></title></head><body>
<h2>Статистика: <%= h(app.getName()) %></h2>
<table border="1" id="auth"><tr><th>Дата</th><th>Авторизации</th><th>Сессии</th></tr></table>
<table border="1" id="api"><tr><th>Дата</th><th>Вызовы API</th></tr></table>
<script>
function cell(row, text) { row.insertCell().textContent = text; }
fetch("<%= base %>/statistics/<%= h(app.getClient_id()) %>/reports", {headers: {Accept: "application/json"}}).then(r => r.json()).then(report => {
  report.auth.forEach(e => { var row = document.getElementById("auth").insertRow(); cell(row, e.period); cell(row, e.auth_count); cell(row, e.session_count); });
  report.api.forEach(e => { var row = document.getElementById("api").insertRow(); cell(row, e.period); cell(row, e.api_calls_count); });
});
</script>
<p><a href="<%= base %>">К списку приложений</a></p>
</body></html>
