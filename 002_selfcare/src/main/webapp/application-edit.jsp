<%@ include file="/WEB-INF/header.jspf" %><%@ page import="ru.org.dalbemex.oauth.selfcare.data.Application" %>
<% Application app = (Application) request.getAttribute("it"); String id = base + "/edit/" + h(app.getClient_id()) + "/"; %>
<title><%= h(app.getName()) %></title></head><body>
<h2><%= h(app.getName()) %></h2>
<% if (app.getImage() != null && !app.getImage().isEmpty()) { %><img src="<%= h(app.getImage()) %>" alt="логотип"><% } %>
<p>client_id: <%= h(app.getClient_id()) %>; владелец: <%= h(app.getOwnerName()) %></p>
<form method="post" action="<%= id %>">
<p>Секрет <input name="client_secret" value="<%= h(app.getClient_secret()) %>"></p>
<p>Название <input name="name" value="<%= h(app.getName()) %>"></p>
<p>E-mail <input name="email" value="<%= h(app.getEmail()) %>"></p>
<p>Категория <input name="category" value="<%= h(app.getCategory()) %>"></p>
<p>Домены <input name="domains" value="<%= h(app.getDomains()) %>"></p>
<p>Адрес возврата <input name="redirectURL" value="<%= h(app.getRedirectURL()) %>"></p>
<p>Политика конфиденциальности <input name="policyURL" value="<%= h(app.getPolicyURL()) %>"></p>
<p>Пользовательское соглашение <input name="agreementURL" value="<%= h(app.getAgreementURL()) %>"></p>
<p><input type="submit" value="Сохранить"></p>
</form>
<form method="post" action="<%= id %>imapgeupload" enctype="multipart/form-data">
<p>Логотип (jpg, jpeg, gif, png, bmp) <input type="file" name="file"> <input type="submit" value="Загрузить"></p>
</form>
<p><a href="<%= base %>">К списку приложений</a></p>
</body></html>
