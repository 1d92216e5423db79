package com.velsania;

/**
 * Creates the container object for a type name read from a project file.
 */
public interface IContentHandlerDataSource
{
	ContentContainer createContainerForType(String type);
}
