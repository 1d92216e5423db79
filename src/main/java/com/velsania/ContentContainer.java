/*
 * Holds one node of a content tree: its attributes, a parent link, a list of children and a list
 * of properties, each with a getter and a setter. Parent and children are set separately, and
 * setting one does not update the other.
 */
package com.velsania;

import java.util.ArrayList;

/**
 * A node of a project's content tree: its attributes, its properties and its children.
 */
public class ContentContainer
{
	private String _identifier;
	
	private boolean _isHidden;
	
	private String _title;
	
	private ContentType _contentType;
	
	private ContentContainer _parent;
	
	/**
	 * The lists start empty rather than null; the getters return the lists themselves, so adding
	 * to them changes the node.
	 */
	private ArrayList<ContentContainer> _children = new ArrayList<ContentContainer>();
	
	private ArrayList<ContentProperty> _properties = new ArrayList<ContentProperty>();
	
	/**
	 * The container id and the version can only be set here.
	 */
	private int _containerId;
	
	private double _version;
	
	public String getIdentifier() { return _identifier; }
	public void setIdentifier(String identifier) { _identifier = identifier; }
	
	public void setContainerId(int containerId) { _containerId = containerId; }
	
	public void setVersion(double version) { _version = version; }
	
	public boolean getIsHidden() { return _isHidden; }
	public void setIsHidden(boolean isHidden) { _isHidden = isHidden; }
	
	public String getTitle() { return _title; }
	public void setTitle(String title) { _title = title; }
	
	public ContentType getContentType() { return _contentType; }
	public void setContentType(ContentType contentType) { _contentType = contentType; }
	
	public ContentContainer getParent() { return _parent; }
	public void setParent(ContentContainer parent) { _parent = parent; }
	
	public ArrayList<ContentContainer> getChildren() { return _children; }
	public void setChildren(ArrayList<ContentContainer> children) { _children = children; }
	
	public ArrayList<ContentProperty> getProperties() { return _properties; }
	public void setProperties(ArrayList<ContentProperty> properties) { _properties = properties; }
	
	/** The first property with the given name, or null. */
	public ContentProperty getPropertyWithName(String name)
	{
		// Linear search in list order; a null name throws a NullPointerException, and properties
		// without a name never match.
		for(ContentProperty property : _properties)
		{
			if(name.equals(property.getName()))
			{
				return property;
			}
		}
		
		return null;
	}
}
