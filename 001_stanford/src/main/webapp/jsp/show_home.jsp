<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title><c:out value="${app_name}"/></title></head>
<body>
<h1><c:out value="${app_name}"/></h1>
<p>User: <c:out value="${sessionScope.user_id}"/> (<c:out value="${sessionScope.user_name}"/>)</p>
</body>
</html>
