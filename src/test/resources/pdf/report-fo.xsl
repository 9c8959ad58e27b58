<?xml version="1.0" encoding="UTF-8"?>
<!-- XSLT 1.0 to XSL-FO: one A4 page naming the signer and the nPages parameter. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:fo="http://www.w3.org/1999/XSL/Format">
  <xsl:param name="nPages" select="0"/>
  <xsl:param name="versionParam" select="'1.0'"/>
  <xsl:template match="/report">
    <fo:root>
      <fo:layout-master-set>
        <fo:simple-page-master master-name="A4" page-width="210mm" page-height="297mm" margin="20mm">
          <fo:region-body/>
        </fo:simple-page-master>
      </fo:layout-master-set>
      <fo:page-sequence master-reference="A4">
        <fo:flow flow-name="xsl-region-body">
          <fo:block font-size="16pt"><xsl:value-of select="title"/></fo:block>
          <fo:block>Signer: <xsl:value-of select="signer"/></fo:block>
          <fo:block>Pages before: <xsl:value-of select="$nPages"/>, version <xsl:value-of select="$versionParam"/></fo:block>
        </fo:flow>
      </fo:page-sequence>
    </fo:root>
  </xsl:template>
</xsl:stylesheet>
