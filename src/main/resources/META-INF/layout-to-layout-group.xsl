<?xml version="1.0" encoding="UTF-8"?>
<!--
  Turns the layouts resource of a publication (/drasatia/layout, the templateDef of layouts.xml
  that neo.xredsys.content.PublicationManager and the TemplateManager read) into the layout-group
  resource (/drasatia/layout-group) that neo.xredsys.content.layout.LayoutGroupDefinitionParser
  reads. DefaultLayoutGroupDefinitionManager applies it to a publication without a layout-group
  resource.

  A page layout becomes a root group, a layout of an index page: a section layout gives a group
  with the one area "main", a grid layout a group with an area for each of its grid elements.
  Every area takes every content type. Labels and descriptions become ui:label and
  ui:description. Article and element layouts are templates of an article and of an element on
  the page, not of a page, and give no group.
-->
<xsl:stylesheet version="1.0"
                xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns="http://xmlns.drasatia.com/2008/layout-group"
                xmlns:ui="http://xmlns.drasatia.com/2008/ui">

  <xsl:output method="xml" encoding="UTF-8"/>

  <xsl:template match="/">
    <layout-groups>
      <xsl:apply-templates select="*/sectionLayout | */gridLayout"/>
    </layout-groups>
  </xsl:template>

  <xsl:template match="sectionLayout">
    <group name="{@name}" root="true">
      <xsl:call-template name="ui"/>
      <area name="main"/>
    </group>
  </xsl:template>

  <xsl:template match="gridLayout">
    <group name="{@name}" root="true">
      <xsl:call-template name="ui"/>
      <xsl:for-each select="gridElement">
        <area name="{@name}">
          <xsl:call-template name="ui"/>
        </area>
      </xsl:for-each>
    </group>
  </xsl:template>

  <xsl:template name="ui">
    <xsl:if test="@label">
      <ui:label><xsl:value-of select="@label"/></ui:label>
    </xsl:if>
    <xsl:if test="desc">
      <ui:description><xsl:value-of select="desc"/></ui:description>
    </xsl:if>
  </xsl:template>
</xsl:stylesheet>
