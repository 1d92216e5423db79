package com.velsania;

/**
 * A container type of a template and the types it may hold.
 */
public class ContentType
{
	private String _name;
	
	private String _title;
	
	private ContentType[] _subTypes;
	
	public String getName() { return _name; }
	public void setName(String name) { _name = name; }
	
	public String getTitle() { return _title; }
	public void setTitle(String title) { _title = title; }
	
	public void setIcon(String icon) { }
	
	public void setDescription(String description) { }
	
	public ContentType[] getSubTypes() { return _subTypes; }
	public void setSubTypes(ContentType[] subTypes) { _subTypes = subTypes; }
	
	public void setProperties(ContentProperty[] properties) { }
}
