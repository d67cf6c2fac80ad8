<%@ include file="/WEB-INF/header.jspf" %><%@ page import="ru.org.dalbemex.oauth.selfcare.data.Application" %>
<% Application app = (Application) request.getAttribute("it"); String server = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + request.getContextPath(); %>
<title>API: <%= h(app.getName()) %></title></head><body>
<h2>Подключение приложения <%= h(app.getName()) %></h2>
<p>1. Отправьте пользователя на страницу авторизации:</p>
<pre><%= h(server) %>/oauth2/authorize?response_type=code&amp;client_id=<%= h(request.getAttribute("app_client_id")) %>&amp;redirect_uri=<%= h(request.getAttribute("app_redirect_uri")) %>&amp;scope=<%= h(String.join("%20", app.getScope())) %></pre>
<p>2. Обменяйте полученный код на токен:</p>
<pre>POST <%= h(server) %>/oauth2/access_token
grant_type=authorization_code&amp;code=КОД&amp;client_id=<%= h(request.getAttribute("app_client_id")) %>&amp;client_secret=<%= h(request.getAttribute("app_client_secret")) %>&amp;redirect_uri=<%= h(request.getAttribute("app_redirect_uri")) %></pre>
<p><a href="<%= base %>">К списку приложений</a></p>
</body></html>
