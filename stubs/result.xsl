<?xml version="1.0"?>
<!-- Result stylesheet of the example config: the results as they are, with the number of test cases. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:template match="@*|node()">
		<xsl:copy><xsl:apply-templates select="@*|node()"/></xsl:copy>
	</xsl:template>
	<xsl:template match="results">
		<results testcases="{count(//testcase)}"><xsl:apply-templates/></results>
	</xsl:template>
</xsl:stylesheet>
