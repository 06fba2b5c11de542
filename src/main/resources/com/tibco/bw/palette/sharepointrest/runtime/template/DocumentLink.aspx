<%@ Page Language="C#" %>
<%@ Register TagPrefix="SharePoint" Namespace="Microsoft.SharePoint.WebControls" Assembly="Microsoft.SharePoint, Version=16.0.0.0, Culture=neutral, PublicKeyToken=71e9bce111e9429c" %>
<html>
<head>
<meta name="Robots" content="noindex" />
<title>Link to a document</title>
</head>
<body>
<%-- Sends the browser to the URL field of this page's list item. --%>
<SharePoint:UrlRedirector id="Redirector" runat="server" />
</body>
</html>
