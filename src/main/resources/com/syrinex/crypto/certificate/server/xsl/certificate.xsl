<?xml version="1.0" encoding="UTF-8"?>
<!-- HTML view of a certificate chain, from CertificateChain.exportToXML (XSLT 1.0). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" encoding="UTF-8" indent="yes"/>

	<xsl:template match="/">
		<html>
			<head>
				<title>Certificate: <xsl:apply-templates select="X509CERTIFICATE/SUBJECT/PRINCIPAL" mode="name"/></title>
				<style type="text/css">
					body { font-family: sans-serif; font-size: 10pt; }
					table { border-collapse: collapse; margin-bottom: 1em; }
					th { text-align: left; padding-right: 1em; vertical-align: top; }
					td { padding-right: 1em; }
				</style>
			</head>
			<body>
				<xsl:apply-templates select="X509CERTIFICATE"/>
			</body>
		</html>
	</xsl:template>

	<xsl:template match="X509CERTIFICATE">
		<h2>
			<xsl:choose>
				<xsl:when test="parent::ISSUER">Issuer: </xsl:when>
				<xsl:otherwise>Certificate: </xsl:otherwise>
			</xsl:choose>
			<xsl:apply-templates select="SUBJECT/PRINCIPAL" mode="name"/>
		</h2>
		<table>
			<tr><th>Subject</th><td><table><xsl:apply-templates select="SUBJECT/PRINCIPAL/VALUE"/></table></td></tr>
			<tr><th>Serial number</th><td><xsl:value-of select="SERIAL_NUMBER"/></td></tr>
			<tr><th>Valid from</th><td><xsl:value-of select="FROM_UTC"/> UTC</td></tr>
			<tr><th>Valid to</th><td><xsl:value-of select="TO_UTC"/> UTC</td></tr>
			<tr><th>Public key</th><td><xsl:value-of select="PUBLIC_KEY/TYPE"/> (<xsl:value-of select="PUBLIC_KEY/LENGTH"/> bits)</td></tr>
			<tr><th>Signature algorithm</th><td><xsl:value-of select="SIGNATURE/@ALG"/></td></tr>
		</table>
		<xsl:apply-templates select="ISSUER/X509CERTIFICATE"/>
	</xsl:template>

	<!-- The common name, else the whole principal. -->
	<xsl:template match="PRINCIPAL" mode="name">
		<xsl:choose>
			<xsl:when test="VALUE[@OID='2.5.4.3']"><xsl:value-of select="VALUE[@OID='2.5.4.3']"/></xsl:when>
			<xsl:otherwise>
				<xsl:for-each select="VALUE"><xsl:if test="position() &gt; 1">, </xsl:if><xsl:value-of select="."/></xsl:for-each>
			</xsl:otherwise>
		</xsl:choose>
	</xsl:template>

	<xsl:template match="VALUE">
		<tr>
			<th>
				<xsl:choose>
					<xsl:when test="@OID='2.5.4.3'">Common name</xsl:when>
					<xsl:when test="@OID='2.5.4.4'">Surname</xsl:when>
					<xsl:when test="@OID='2.5.4.42'">Given name</xsl:when>
					<xsl:when test="@OID='2.5.4.5'">Serial number</xsl:when>
					<xsl:when test="@OID='2.5.4.6'">Country</xsl:when>
					<xsl:when test="@OID='2.5.4.7'">Locality</xsl:when>
					<xsl:when test="@OID='2.5.4.8'">Province</xsl:when>
					<xsl:when test="@OID='2.5.4.10'">Organization</xsl:when>
					<xsl:when test="@OID='2.5.4.11'">Organizational unit</xsl:when>
					<xsl:when test="@OID='2.5.4.12'">Title</xsl:when>
					<xsl:when test="@OID='1.2.840.113549.1.9.1'">E-mail</xsl:when>
					<xsl:otherwise><xsl:value-of select="@OID"/></xsl:otherwise>
				</xsl:choose>
			</th>
			<td><xsl:value-of select="."/></td>
		</tr>
	</xsl:template>

</xsl:stylesheet>
