package com.velsania;

/**
 * The template of a project (system.xml): its property definitions and container types.
 */
public class ContentTemplate
{
	private ContentProperty[] _properties = new ContentProperty[0];
	
	private ContentType[] _types = new ContentType[0];
	
	public ContentProperty[] getProperties() { return _properties; }
	public void setProperties(ContentProperty[] properties) { _properties = properties; }
	
	public ContentType[] getTypes() { return _types; }
	public void setTypes(ContentType[] types) { _types = types; }
}
