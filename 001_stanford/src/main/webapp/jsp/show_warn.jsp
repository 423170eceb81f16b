<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>Warning</title></head>
<body>
<h1>Warning</h1>
<p><c:out value="${error}"/></p>
</body>
</html>
