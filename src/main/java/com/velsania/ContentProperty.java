/*
 * Describes either a value of a container (name and value) or a definition in a template, with
 * title, description, type, default value, metadata and target, most of which can only be set.
 * clone makes a shallow copy through Object.clone, so the copy shares the metadata map with the
 * original while its fields can be reassigned on their own.
 */
package com.velsania;

import java.util.Map;

/**
 * A named value of a container, or a property definition of a template.
 */
public class ContentProperty implements Cloneable
{
	public enum ContentPropertyTypes
	{
		String, DropZone, Boolean, Integer, Color, Text, Target, Information, SingleSelection, Password
	}
	
	private int _propertyId;
	
	private String _name;
	
	private String _value;
	
	private String _title;
	
	private String _description;
	
	private ContentPropertyTypes _type;
	
	private String _defaultValue;
	
	private Map<String, String> _metadata;
	
	private String _target;
	
	public int getPropertyId() { return _propertyId; }
	public void setPropertyId(int propertyId) { _propertyId = propertyId; }
	
	public String getName() { return _name; }
	public void setName(String name) { _name = name; }
	
	public void setTitle(String title) { _title = title; }
	
	public void setDescription(String description) { _description = description; }
	
	public void setType(ContentPropertyTypes type) { _type = type; }
	
	public void setDefaultValue(String defaultValue) { _defaultValue = defaultValue; }
	
	public void setMetadata(Map<String, String> metadata) { _metadata = metadata; }
	
	public void setTarget(String target) { _target = target; }
	
	public String getValue() { return _value; }
	public void setValue(String value) { _value = value; }
	
	/** A copy of this property (of the same class, with the same values). */
	@Override
	public ContentProperty clone()
	{
		try
		{
			// Object.clone keeps the runtime class, so cloning a ContentResource gives a
			// ContentResource; since this class is Cloneable, the catch can only be reached in
			// theory.
			return (ContentProperty)super.clone();
		}
		catch(CloneNotSupportedException ex)
		{
			throw new AssertionError(ex);
		}
	}
}
