<?xml version="1.0" encoding="UTF-8"?>
<!--
  HTML signed document (SignatureServerImpl.exportToHTMLDoc): the signed data, saved whole, goes
  as hex into the meta element named by SignedDataHTMLSMIME.OIDSLC; the body describes it.
  US-ASCII output (other characters become references), so the report's bytes are the same in
  any platform charset: the report is signed as text and checked as bytes.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="US-ASCII" indent="no"
              doctype-public="-//W3C//DTD HTML 4.01//EN"/>
  <xsl:param name="base_path"/>

  <xsl:template match="/CMS_SIGNATURE">
    <html>
      <head>
        <title>Documento firmado electr&#243;nicamente</title>
        <!-- the name is SignedDataHTMLSMIME.OIDSLC -->
        <meta name="1.3.6.1.4.1.18332.8.1">
          <xsl:attribute name="content">
            <xsl:for-each select="BINARY_DATA/BINARY_ROW"><xsl:value-of select="normalize-space(.)"/></xsl:for-each>
          </xsl:attribute>
        </meta>
        <style type="text/css">
          body { font-family: sans-serif; font-size: 10pt; }
          th { text-align: left; background: #dde4ee; }
          td, th { padding: 2px 6px; }
        </style>
      </head>
      <body>
        <h1>Documento firmado electr&#243;nicamente</h1>
        <h2>Contenido firmado</h2>
        <table>
          <tr><th>Nombre</th><th>Tama&#241;o (bytes)</th></tr>
          <xsl:for-each select="SIGNED_CONTENT/CONTENT">
            <tr><td><xsl:value-of select="DATA_NAME"/></td><td><xsl:value-of select="DATA_SIZE"/></td></tr>
          </xsl:for-each>
        </table>
        <p>Formato de firma: <xsl:value-of select="SIGNATURE_FORMAT"/>.
          Formato de sobre: <xsl:value-of select="ENVELOPE_FORMAT"/>.</p>
        <h2>Firmantes</h2>
        <xsl:for-each select="SIGNERS/SIGNER">
          <xsl:variable name="cert" select="X509CERTIFICATE"/>
          <table class="signer">
            <tr><th colspan="2">Firmante <xsl:value-of select="position()"/></th></tr>
            <tr><td>Nombre</td><td class="cn"><xsl:call-template name="cn"><xsl:with-param name="cert" select="$cert"/></xsl:call-template></td></tr>
            <tr><td>Sujeto</td><td><xsl:call-template name="principal"><xsl:with-param name="cert" select="$cert"/></xsl:call-template></td></tr>
            <tr><td>Emisor</td><td><xsl:call-template name="cn"><xsl:with-param name="cert" select="$cert/ISSUER/X509CERTIFICATE"/></xsl:call-template></td></tr>
            <tr><td>N&#250;mero de serie</td><td><xsl:value-of select="$cert/SERIAL_NUMBER"/></td></tr>
            <tr><td>V&#225;lido (UTC)</td><td><xsl:value-of select="$cert/FROM_UTC"/> - <xsl:value-of select="$cert/TO_UTC"/></td></tr>
            <tr><td>Resumen</td><td><tt><xsl:for-each select="SIGNATURE/DIGEST/BINARY_ROW"><xsl:value-of select="."/></xsl:for-each></tt></td></tr>
            <xsl:if test="DEVICE_INFO">
              <tr><td>Aplicaci&#243;n</td><td><xsl:value-of select="DEVICE_INFO/SOFT_VENDOR"/>, <xsl:value-of select="DEVICE_INFO/SOFT_CODE"/>
                (<xsl:value-of select="DEVICE_INFO/LIB_VENDOR"/>, <xsl:value-of select="DEVICE_INFO/LIB_NAME"/>)</td></tr>
            </xsl:if>
            <xsl:for-each select="TIMESTAMPS/TIMESTAMP">
              <tr><td>Sello de tiempo</td><td><xsl:value-of select="TIME_UTC"/> UTC,
                <xsl:call-template name="cn"><xsl:with-param name="cert" select="X509CERTIFICATE"/></xsl:call-template>
                (n&#186; <xsl:value-of select="TOKENSERIAL"/>)</td></tr>
            </xsl:for-each>
          </table>
        </xsl:for-each>
      </body>
    </html>
  </xsl:template>

  <xsl:template name="cn">
    <xsl:param name="cert"/>
    <xsl:value-of select="$cert/SUBJECT/PRINCIPAL/VALUE[@OID='2.5.4.3']"/>
  </xsl:template>

  <xsl:template name="principal">
    <xsl:param name="cert"/>
    <xsl:for-each select="$cert/SUBJECT/PRINCIPAL/VALUE">
      <xsl:if test="position() &gt; 1">, </xsl:if>
      <xsl:choose>
        <xsl:when test="@OID='2.5.4.3'">CN</xsl:when>
        <xsl:when test="@OID='2.5.4.5'">SERIALNUMBER</xsl:when>
        <xsl:when test="@OID='2.5.4.6'">C</xsl:when>
        <xsl:when test="@OID='2.5.4.10'">O</xsl:when>
        <xsl:when test="@OID='2.5.4.11'">OU</xsl:when>
        <xsl:otherwise><xsl:value-of select="@OID"/></xsl:otherwise>
      </xsl:choose>=<xsl:value-of select="."/>
    </xsl:for-each>
  </xsl:template>

</xsl:stylesheet>
