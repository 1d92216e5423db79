package com.velsania;

/**
 * The root container of a project file (project.xml).
 */
public class ContentProject extends ContentContainer
{
}
