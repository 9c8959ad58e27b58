<?xml version="1.0" encoding="UTF-8"?>
<!--
  Verification report (SignatureServerImpl.doVerifyToHTML): reads <VERIFICATION> with, per
  signer, its certificate, its time stamps and STATUS @INTEGRITY @IDENTITY [@IDENTITY_DATE].
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:output method="html" encoding="UTF-8" indent="yes"/>

  <!-- Passed by SignatureServerImpl; this view needs no outside files. -->
  <xsl:param name="base_path" select="''"/>

  <xsl:template match="/">
    <html>
      <head>
        <title>Signature verification</title>
      </head>
      <body>
        <h1>Signature verification</h1>
        <xsl:apply-templates select="VERIFICATION"/>
      </body>
    </html>
  </xsl:template>

  <xsl:template match="VERIFICATION">
    <p>Signature format: <xsl:value-of select="SIGNATURE_FORMAT"/>,
       envelope format: <xsl:value-of select="ENVELOPE_FORMAT"/></p>
    <h2>Signed content</h2>
    <table border="1" cellpadding="3">
      <tr><th>Name</th><th>Size (bytes)</th></tr>
      <xsl:for-each select="SIGNED_CONTENT/CONTENT">
        <tr><td><xsl:value-of select="DATA_NAME"/></td><td><xsl:value-of select="DATA_SIZE"/></td></tr>
      </xsl:for-each>
    </table>
    <h2>Signers (<xsl:value-of select="count(SIGNERS/SIGNER)"/>)</h2>
    <xsl:apply-templates select="SIGNERS/SIGNER"/>
  </xsl:template>

  <xsl:template match="SIGNER">
    <h3>Signer <xsl:value-of select="position()"/>:
      <xsl:value-of select="X509CERTIFICATE/SUBJECT/PRINCIPAL/VALUE[@OID='2.5.4.3']"/></h3>
    <table border="1" cellpadding="3">
      <tr><th>Integrity</th><td><xsl:apply-templates select="STATUS/@INTEGRITY"/></td></tr>
      <tr><th>Identity</th><td><xsl:apply-templates select="STATUS/@IDENTITY"/>
        <xsl:if test="STATUS/@IDENTITY_DATE">
          (status known at <xsl:value-of select="STATUS/@IDENTITY_DATE"/>)</xsl:if></td></tr>
      <xsl:apply-templates select="X509CERTIFICATE" mode="rows"/>
      <tr><th>Digest algorithm</th><td><xsl:value-of select="SIGNATURE/@DIGEST_ALG"/></td></tr>
      <tr><th>Signature algorithm</th><td><xsl:value-of select="SIGNATURE/@ENCRYPT_ALG"/></td></tr>
      <tr><th>Time stamps</th><td>
        <xsl:choose>
          <xsl:when test="TIMESTAMPS/TIMESTAMP">
            <xsl:for-each select="TIMESTAMPS/TIMESTAMP">
              <p><xsl:value-of select="TIME_UTC"/> UTC
                (<xsl:value-of select="TIME_LOCAL/TIME"/>, <xsl:value-of select="TIME_LOCAL/ZONE"/>),
                token <xsl:value-of select="TOKENSERIAL"/>, by
                <xsl:value-of select="X509CERTIFICATE/SUBJECT/PRINCIPAL/VALUE[@OID='2.5.4.3']"/>:
                integrity <xsl:apply-templates select="STATUS/@INTEGRITY"/>,
                identity <xsl:apply-templates select="STATUS/@IDENTITY"/></p>
            </xsl:for-each>
          </xsl:when>
          <xsl:otherwise>none</xsl:otherwise>
        </xsl:choose>
      </td></tr>
    </table>
  </xsl:template>

  <xsl:template match="@INTEGRITY">
    <xsl:choose>
      <xsl:when test=".='TRUE'">valid (the signed data is unchanged)</xsl:when>
      <xsl:otherwise>NOT VALID (the signed data was altered after signing)</xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <xsl:template match="@IDENTITY">
    <xsl:choose>
      <xsl:when test=".='TRUE'">valid (the certificate was good)</xsl:when>
      <xsl:when test=".='FALSE'">NOT VALID (the certificate was revoked)</xsl:when>
      <xsl:when test=".='EXPIRED'">NOT VALID (the certificate had expired or was not yet valid)</xsl:when>
      <xsl:when test=".='UNKNOWN'">unknown (the certificate is unknown to its status service)</xsl:when>
      <xsl:otherwise>not checked (the certificate status could not be obtained)</xsl:otherwise>
    </xsl:choose>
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
