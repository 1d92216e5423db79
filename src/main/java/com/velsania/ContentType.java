/*
 * Describes one container type: its name, title, icon, description, property definitions and the
 * subtypes allowed beneath it. Subtypes are ContentType objects themselves, so the allowed types
 * can nest to any depth. The icon, description and properties can only be set.
 */
package com.velsania;

/**
 * A container type of a template and the types it may hold.
 */
public class ContentType
{
	private String _name;
	
	private String _title;
	
	private ContentType[] _subTypes;
	
	private String _icon;
	
	private String _description;
	
	private ContentProperty[] _properties;
	
	public String getName() { return _name; }
	public void setName(String name) { _name = name; }
	
	public String getTitle() { return _title; }
	public void setTitle(String title) { _title = title; }
	
	public void setIcon(String icon) { _icon = icon; }
	
	public void setDescription(String description) { _description = description; }
	
	public ContentType[] getSubTypes() { return _subTypes; }
	public void setSubTypes(ContentType[] subTypes) { _subTypes = subTypes; }
	
	public void setProperties(ContentProperty[] properties) { _properties = properties; }
}
