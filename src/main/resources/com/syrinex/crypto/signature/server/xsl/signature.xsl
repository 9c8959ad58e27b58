<?xml version="1.0" encoding="UTF-8"?>
<!--
  Signature details (SignatureServerImpl.doExportToHTML): reads <CMS_SIGNATURE> with the
  SIGNERS, SIGNED_CONTENT, SIGNATURE_FORMAT and ENVELOPE_FORMAT written by exportToXML.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:output method="html" encoding="UTF-8" indent="yes"/>

  <!-- Passed by SignatureServerImpl; this view needs no outside files. -->
  <xsl:param name="base_path" select="''"/>

  <xsl:template match="/">
    <html>
      <head>
        <title>Signature details</title>
      </head>
      <body>
        <h1>Signature details</h1>
        <xsl:apply-templates select="CMS_SIGNATURE"/>
      </body>
    </html>
  </xsl:template>

  <xsl:template match="CMS_SIGNATURE">
    <p>Signature format: <xsl:value-of select="SIGNATURE_FORMAT"/>,
       envelope format: <xsl:value-of select="ENVELOPE_FORMAT"/></p>
    <xsl:apply-templates select="SIGNED_CONTENT"/>
    <h2>Signers (<xsl:value-of select="count(SIGNERS/SIGNER)"/>)</h2>
    <xsl:apply-templates select="SIGNERS/SIGNER"/>
  </xsl:template>

  <xsl:template match="SIGNED_CONTENT">
    <h2>Signed content</h2>
    <table border="1" cellpadding="3">
      <tr><th>Name</th><th>Size (bytes)</th></tr>
      <xsl:for-each select="CONTENT">
        <tr><td><xsl:value-of select="DATA_NAME"/></td><td><xsl:value-of select="DATA_SIZE"/></td></tr>
      </xsl:for-each>
    </table>
  </xsl:template>

  <xsl:template match="SIGNER">
    <h3>Signer <xsl:value-of select="position()"/>:
      <xsl:value-of select="X509CERTIFICATE/SUBJECT/PRINCIPAL/VALUE[@OID='2.5.4.3']"/></h3>
    <table border="1" cellpadding="3">
      <xsl:apply-templates select="X509CERTIFICATE" mode="rows"/>
      <tr><th>Digest algorithm</th><td><xsl:value-of select="SIGNATURE/@DIGEST_ALG"/></td></tr>
      <tr><th>Signature algorithm</th><td><xsl:value-of select="SIGNATURE/@ENCRYPT_ALG"/></td></tr>
      <tr><th>Content digest</th><td><tt><xsl:apply-templates select="SIGNATURE/DIGEST/BINARY_ROW"/></tt></td></tr>
      <xsl:if test="DEVICE_INFO">
        <tr><th>Signing software</th><td><xsl:value-of select="DEVICE_INFO/SOFT_CODE"/>
          (<xsl:value-of select="DEVICE_INFO/SOFT_VENDOR"/>)</td></tr>
        <tr><th>Signature library</th><td><xsl:value-of select="DEVICE_INFO/LIB_NAME"/>
          (<xsl:value-of select="DEVICE_INFO/LIB_VENDOR"/>)</td></tr>
      </xsl:if>
      <tr><th>Time stamps</th><td>
        <xsl:choose>
          <xsl:when test="TIMESTAMPS/TIMESTAMP">
            <xsl:for-each select="TIMESTAMPS/TIMESTAMP">
              <p><xsl:value-of select="TIME_UTC"/> UTC
                (<xsl:value-of select="TIME_LOCAL/TIME"/>, <xsl:value-of select="TIME_LOCAL/ZONE"/>),
                token <xsl:value-of select="TOKENSERIAL"/>, by
                <xsl:value-of select="X509CERTIFICATE/SUBJECT/PRINCIPAL/VALUE[@OID='2.5.4.3']"/></p>
            </xsl:for-each>
          </xsl:when>
          <xsl:otherwise>none</xsl:otherwise>
        </xsl:choose>
      </td></tr>
      <tr><th>Certificate status</th><td>
        <xsl:choose>
          <xsl:when test="STATUS_INFOS/STATUS_INFO">
            <xsl:for-each select="STATUS_INFOS/STATUS_INFO">
              <p>
                <xsl:choose>
                  <xsl:when test="STATUS/GOOD">good</xsl:when>
                  <xsl:when test="STATUS/REVOKED">revoked on <xsl:value-of select="STATUS/REVOKED/TIME"/>
                    (reason <xsl:value-of select="STATUS/REVOKED/REASON"/>)</xsl:when>
                  <xsl:otherwise>unknown</xsl:otherwise>
                </xsl:choose>
                at <xsl:value-of select="TIME"/>
                (<xsl:if test="OCSP">OCSP</xsl:if><xsl:if test="CRL">CRL</xsl:if>, by
                <xsl:value-of select="X509CERTIFICATE/SUBJECT/PRINCIPAL/VALUE[@OID='2.5.4.3']"/>)</p>
            </xsl:for-each>
          </xsl:when>
          <xsl:otherwise>none kept with the signature</xsl:otherwise>
        </xsl:choose>
      </td></tr>
    </table>
  </xsl:template>

  <!-- Rows describing a certificate: its subject values, issuer, serial number and validity. -->
  <xsl:template match="X509CERTIFICATE" mode="rows">
    <xsl:for-each select="SUBJECT/PRINCIPAL/VALUE">
      <tr><th><xsl:call-template name="oid-name"/></th><td><xsl:value-of select="."/></td></tr>
    </xsl:for-each>
    <tr><th>Issued by</th><td><xsl:value-of select="ISSUER/X509CERTIFICATE/SUBJECT/PRINCIPAL/VALUE[@OID='2.5.4.3']"/></td></tr>
    <tr><th>Certificate serial number</th><td><xsl:value-of select="SERIAL_NUMBER"/></td></tr>
    <tr><th>Valid</th><td>from <xsl:value-of select="FROM"/> to <xsl:value-of select="TO"/></td></tr>
  </xsl:template>

  <xsl:template match="BINARY_ROW">
    <xsl:value-of select="."/><br/>
  </xsl:template>

  <xsl:template name="oid-name">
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
  </xsl:template>

</xsl:stylesheet>
