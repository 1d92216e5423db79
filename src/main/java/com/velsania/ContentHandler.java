/*
 * Builds a content model from XML files with a SAX parser, using this object as the parser's own
 * content handler. A single instance parses project and data files as trees of containers, and a
 * system file as a template of types and properties. The flags _isLoadingTemplate and
 * _isLoadingContainer pick which branches of the callbacks run. While containers are parsed, a
 * loaded template decides which content type each container gets and which properties are kept, so
 * loadProjectFromDirectory loads the template before the data file. Containers are created through
 * a data source, which is this object when none is given.
 */
package com.velsania;

import android.util.Log;

import com.velsania.ContentProperty.ContentPropertyTypes;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class ContentHandler extends DefaultHandler implements IContentHandlerDataSource
{
	/**
	 * Stack of open Container elements; its top is the container that receives the next child
	 * containers and properties.
	 */
	private Stack<ContentContainer> _parents;
	
	private ContentProject _project;
	
	private ContentTemplate _template;
	
	/**
	 * The first Container of the document, returned by loadContainerFromFile; it stays null when
	 * parsing reaches no Container.
	 */
	private ContentContainer _rootContainer;
	
	private ContentContainer _currentContainer;
	
	/**
	 * Non-null while the parser is inside a top-level Type element of a template; a Type nested
	 * inside it becomes _currentSubType.
	 */
	private ContentType _currentType;
	
	private ContentType _currentSubType;
	
	private ArrayList<ContentProperty> _currentTypeProperties;
	
	private ArrayList<ContentProperty> _templateProperties;
	
	/**
	 * Subtypes gathered for _currentType. Each holds only a name until endDocument replaces it
	 * with the matching top-level type.
	 */
	private ArrayList<ContentType> _currentTypeSubTypes;
	
	private ArrayList<ContentType> _templateTypes;
	
	/**
	 * Asked first to create each container; this class's own createContainerForType is the
	 * fallback when it returns null.
	 */
	private IContentHandlerDataSource _dataSource;
	
	private boolean _isLoadingTemplate;
	
	private boolean _isLoadingContainer;
	
	public ContentHandler()
	{
		_dataSource = this;
	}
	
	public ContentHandler(IContentHandlerDataSource dataSource)
	{
		_dataSource = dataSource;
	}
	
	public ContentContainer loadProjectFromDirectory(File directory)
	{
		_project = loadProjectFromFile(new File(directory, "project.xml"));
		
		_template = loadTemplateFromFile(new File(directory, "system.xml"));
		
		return loadContainerFromFile(new File(directory, "data.xml"));
	}
	
	public ContentProject loadProjectFromFile(File file)
	{
		if(!file.exists())
		{
			return null;
		}
		
		// The custom data source is swapped out during this parse, so the project file is built by
		// the built-in factory, and it is restored afterwards. The cast relies on the root
		// Container having Type "Project".
		IContentHandlerDataSource dataSource = _dataSource;
		
		_dataSource = this;
		
		ContentProject project = (ContentProject)loadContainerFromFile(file);
		
		_dataSource = dataSource;
		
		return project;
	}
	
	public ContentTemplate loadTemplateFromFile(File file)
	{	
		if(!file.exists())
		{
			return null;
		}
		
		// Sets the flags that the SAX callbacks read, and replaces _template with an empty one
		// first. A failed parse therefore still returns a new template, possibly filled only in
		// part, instead of the previous one.
		_isLoadingTemplate = true;
		
		_isLoadingContainer = false;
		
		_template = new ContentTemplate();
		
		try 
		{
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XMLReader xmlReader = factory.newSAXParser().getXMLReader();
			
			disableExternalEntities(xmlReader);
		            
			xmlReader.setContentHandler(this);
			
			xmlReader.parse(new InputSource(new FileInputStream(file)));
		}
		catch(ParserConfigurationException ex)
		{
			// Parse failures are only logged; the caller gets whatever the handler had built
			// before the error.
			Log.e("SAX XML", "sax parse error", ex);
		}
		catch(SAXException ex)
		{	  
			Log.e("SAX XML", "sax error", ex);
		}
		catch(IOException ex)
		{
			Log.e("SAX XML", "sax parse io error", ex);
		}
		
		return _template;
	}
	
	public ContentContainer loadContainerFromFile(File file)
	{	
		if(!file.exists())
		{
			return null;
		}
		
		_isLoadingTemplate = false;
		
		_isLoadingContainer = true;
		
		// Cleared first, so a file with no Container, or one that fails before the first
		// Container, gives null instead of the previous root.
		_rootContainer = null;
		
		try 
		{
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XMLReader xmlReader = factory.newSAXParser().getXMLReader();
			
			disableExternalEntities(xmlReader);
		            
			xmlReader.setContentHandler(this);
			
			xmlReader.parse(new InputSource(new FileInputStream(file)));
		}
		catch(ParserConfigurationException ex)
		{
			Log.e("SAX XML", "sax parse error", ex);
		}
		catch(SAXException ex)
		{	  
			Log.e("SAX XML", "sax error", ex);
		}
		catch(IOException ex)
		{
			Log.e("SAX XML", "sax parse io error", ex);
		}
		
		return _rootContainer;
	}
	
	/**
	 * Turns off loading of external general and parameter entities. A parser that rejects a
	 * feature keeps its defaults and parsing goes on; if the first feature is rejected, the second
	 * is not tried.
	 */
	private static void disableExternalEntities(XMLReader xmlReader)
	{
		try
		{
			xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			
			xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch(SAXNotRecognizedException | SAXNotSupportedException ex)
		{
			// the parser does not offer these features
		}
	}
	
	/**
	 * Builds one template property from a Property element's attributes. A Type of DropZone gives
	 * a ContentResource instead. MinLength, MaxLength, Regex, Filter and Text go into a metadata
	 * map, which is set only when at least one of them is present; any other attribute is ignored.
	 */
	private ContentProperty getPropertyFromAttributes(Attributes attributes)
	{
		ContentProperty property;
		
		Map<String, String> metadata = new HashMap<String,String>();
		
		String attributeType = attributes.getValue("Type");
		
		if(attributeType != null && attributeType.equals("DropZone"))
		{
			property = new ContentResource();
		}
		else
		{
			property = new ContentProperty();
		}
		
		for(int i = 0; i < attributes.getLength(); i++)
		{
			String localName = attributes.getLocalName(i);
			
			String localValue = attributes.getValue(i);
			
			if(localName.equals("Name"))
			{
				property.setName(localValue);
			}
			else if (localName.equals("Title"))
			{
				property.setTitle(localValue);
			}
			else if (localName.equals("Description"))
			{
				property.setDescription(localValue);
			}
			else if (localName.equals("Type"))
			{
				property.setType(getPropertyTypeFromString(localValue));
			}
			else if (localName.equals("DefaultValue"))
			{
				property.setDefaultValue(localValue);
			}
			else if (localName.equals("MinLength")||localName.equals("MaxLength")||localName.equals("Regex")||localName.equals("Filter")||localName.equals("Text"))
			{
				metadata.put(localName, localValue);
			}
			else if(localName.equals("Target"))
			{
				property.setTarget(localValue);
			}
		}
		if(metadata.size()>0)
		{
			property.setMetadata(metadata);
		}
		
		return property;
	}
	
	/**
	 * Maps the exact, case-sensitive names of the ten property types to the enum; any other
	 * string, for example "string", gives null.
	 */
	private ContentPropertyTypes getPropertyTypeFromString(String type)
	{		
		if(type.equals("String"))
		{
			return ContentPropertyTypes.String;
		}
		else if(type.equals("DropZone"))
		{	
			return ContentPropertyTypes.DropZone;
		}
		else if (type.equals("Boolean"))
		{
			return ContentPropertyTypes.Boolean;
		}
		else if (type.equals("Integer"))
		{
			return ContentPropertyTypes.Integer;
		}
		else if (type.equals("Color"))
		{
			return ContentPropertyTypes.Color;
		}
		else if (type.equals("Text"))
		{
			return ContentPropertyTypes.Text;
		}
		else if(type.equals("Target"))
		{
			return ContentPropertyTypes.Target;
		}
		else if (type.equals("Information"))
		{	
			return ContentPropertyTypes.Information;
		}
		else if (type.equals("SingleSelection"))
		{
			return ContentPropertyTypes.SingleSelection;
		}
		else if (type.equals("Password"))
		{
			return ContentPropertyTypes.Password;
		}
		
		return null;
	}
	
	/**
	 * Collects every container in the subtree, the parent included, that is an instance of the
	 * given class, in depth-first pre-order. A null parent gives an empty list.
	 */
	public static <T extends ContentContainer> ArrayList<T> getAllContainerFromParent(ContentContainer parent, Class<T> classType)
	{
		ArrayList<T> resources = new ArrayList<T>();

		addAllContainerFromParentToList(parent, resources, classType);

		return resources;
	}
	
	private static <T> void addAllContainerFromParentToList(ContentContainer parent, ArrayList<T> container, Class<T> classType)
	{
		if(parent == null || container == null)
		{
			return;
		}
		if(classType.isInstance(parent))
		{
			container.add(classType.cast(parent));
		}
		if(parent.getChildren() != null && parent.getChildren().size() > 0)
		{
			for(ContentContainer child : parent.getChildren())
			{
				addAllContainerFromParentToList(child, container, classType);
			}
		}
	}
	
	public ContentProject getProject()
	{
		return _project;
	}
	
	public ContentTemplate getTemplate()
	{
		return _template;
	}
	
	/**
	 * Resets the per-parse state for the mode chosen by the load method; in container mode the
	 * stack has to exist before the first Container is pushed.
	 */
	public void startDocument()
	{
		if(_isLoadingContainer == true)
		{
			_parents = new Stack<ContentContainer>();
			
			_currentContainer = null;
		}
		else if(_isLoadingTemplate == true)
		{
			_templateProperties = new ArrayList<ContentProperty>();
			
			_templateTypes = new ArrayList<ContentType>();
		}
	}
	
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{	
		if(localName.equals("Container"))
		{
			String containerTypeString = attributes.getValue("Type");
			
			// The container's kind comes from its Type attribute; the data source is tried first,
			// then the built-in factory.
			ContentContainer container = _dataSource.createContainerForType(containerTypeString);
			
			if(container == null)
			{
				container = createContainerForType(containerTypeString);
			}
			
			// When a template is loaded, the container gets the first template type whose name
			// equals its Type attribute. Otherwise it gets a bare type named after that attribute,
			// so every container ends up with a content type.
			if(_template != null)
			{
				// try to get type from template
				for(ContentType type : _template.getTypes())
				{
					if(type.getName().equals(containerTypeString))
					{
						container.setContentType(type);
						
						break;
					}
				}
			}
			
			if(container.getContentType() == null)
			{
				// create temporary type
				
				ContentType temporaryType = new ContentType();
				
				temporaryType.setName(containerTypeString);
				
				container.setContentType(temporaryType);
			}
			
			// Type was handled above. IdDB is parsed as an int and Version as a double, so a
			// non-numeric value throws NumberFormatException, which the load methods' catch blocks
			// do not handle. IsHidden is true only for "1".
			for(int i = 0; i <  attributes.getLength(); i++)
			{
				String attributeName = attributes.getLocalName(i);
				
				String attributeValue = attributes.getValue(i);
				
				if(attributeName.equals("Type"))
				{
					// do nothing
				}
				else if(attributeName.equals("Id"))
				{
					container.setIdentifier(attributeValue);
				}
				else if(attributeName.equals("IdDB"))
				{				
					container.setContainerId(Integer.parseInt(attributeValue));
				}
				else if(attributeName.equals("Version"))
				{
					container.setVersion(Double.parseDouble(attributeValue));
				}
				else if(attributeName.equals("IsHidden"))
				{
					container.setIsHidden(attributeValue != null && attributeValue.equals("1"));
				}
				else if(attributeName.equals("Title"))
				{
					container.setTitle(attributeValue);
				}
			}
			
			// The first Container becomes the root. Later containers with IsHidden="1" are not
			// linked to their parent, but they are still pushed, so anything nested inside them
			// attaches to the hidden container and stays out of the visible tree.
			if(_currentContainer == null)
			{
				_rootContainer = container;
			}
			else if(container.getIsHidden() == false)
			{
				_currentContainer.getChildren().add(container);
				
				container.setParent(_currentContainer);
			}
			
			_parents.push(container);
			
			_currentContainer = container;
		}
		else if(localName.equals("Property"))
		{
			// In template mode, a Property goes to the type that is currently open, or to the
			// template-wide list when it appears outside any Type.
			if(_isLoadingTemplate == true)
			{
				if(_currentType != null)
				{
					_currentTypeProperties.add(getPropertyFromAttributes(attributes));
				}
				else
				{
					_templateProperties.add(getPropertyFromAttributes(attributes));
				}
			}
			else if(_isLoadingContainer == true)
			{
				String uid = attributes.getValue("Name");
				
				String value = attributes.getValue("Value");

				// Without a template, every Property is kept as a plain name/value pair. With a
				// template, only names that match a template property are kept, one copy for each
				// match, and each copy takes that template property's id and class.
				if(_template == null)
				{
					ContentProperty property = new ContentProperty();
					
					property.setName(uid);
					
					property.setValue(value);
					
					_currentContainer.getProperties().add(property);
				}
				else
				{
					for(ContentProperty property : _template.getProperties())
					{
						if(property.getName().equals(uid))
						{
							ContentProperty theProperty;
							
							if(property instanceof ContentResource)
							{
								theProperty = new ContentResource();
							}
							else {
								theProperty = new ContentProperty();
							}
							
							theProperty.setPropertyId(property.getPropertyId());
							
							theProperty.setName(uid);
							
							theProperty.setValue(value);
							
							if(theProperty instanceof ContentResource)
							{
								// Resource values are lowercased with a fixed locale and split at
								// the last dot. For example, "AB12.PNG" gives hash "ab12" and
								// extension "png"; a value with no dot becomes the whole hash,
								// with an empty extension.
								ContentResource resource = (ContentResource)theProperty;
								
								// Unique Identifier \\
								
								resource.setValue(value.toLowerCase(Locale.GERMANY));
								
								int dot = resource.getValue().lastIndexOf('.');
								
								resource.setHash(dot < 0 ? resource.getValue() : resource.getValue().substring(0, dot));
								
								resource.setExtension(dot < 0 ? "" : resource.getValue().substring(dot + 1));
								
								// Other Attributes \\
								
								resource.setMediaType(attributes.getValue("MediaType"));
								
								// Size, Length, Width and Height are optional, and each is parsed
								// as an int only when present.
								String size = attributes.getValue("Size");
								if(size != null)
								resource.setSize(Integer.parseInt(size));
								
								String length = attributes.getValue("Length");
								if(length != null)
								resource.setLength(Integer.parseInt(length));
								
								String width = attributes.getValue("Width");
								if(width != null)
								resource.setPixelWidth(Integer.parseInt(width));
								
								String height = attributes.getValue("Height");
								if(height != null)
								resource.setPixelHeight(Integer.parseInt(height));
							}
							
							_currentContainer.getProperties().add(theProperty);
						}
					}
				}
			}
		}
		else if(localName.equals("Type"))
		{
			// A Type with no type open starts a new top-level type, and a Type nested inside one
			// only records a subtype name. Top-level types are added to _templateTypes as they
			// start, so their order follows the file.
			if(_currentType == null)
			{
				_currentTypeSubTypes = new ArrayList<ContentType>();
				
				_currentTypeProperties = new ArrayList<ContentProperty>();
				
				_currentType = new ContentType();
				
				_templateTypes.add(_currentType);
				
				_currentType.setName(attributes.getValue("Name"));
				_currentType.setTitle(attributes.getValue("Title"));
				_currentType.setIcon(attributes.getValue("Icon"));
				_currentType.setDescription(attributes.getValue("Description"));
			}
			else
			{
				_currentSubType = new ContentType();
				
				_currentTypeSubTypes.add(_currentSubType);
				
				_currentSubType.setName(attributes.getValue("Name"));
			}
		}
	}
		
	public void endElement(String uri, String localName, String name)
	{
		if(localName.equals("Container"))
		{
			_parents.pop();
			
			// Closing a Container makes the enclosing one current again, or null after the root
			// closes.
			_currentContainer = !_parents.empty() ? _parents.peek() : null;
		}
		else if(localName.equals("Type"))
		{
			// Closing a subtype only clears _currentSubType. Closing a top-level type copies its
			// gathered subtypes and properties into arrays, leaving them unset when empty, and
			// clears the working state for the next Type.
			if(_currentSubType == null)
			{
				if(_currentTypeSubTypes.size() > 0)
				{
					_currentType.setSubTypes(_currentTypeSubTypes.toArray(new ContentType [0]));
				}
				
				if(_currentTypeProperties.size() > 0)
				{
					_currentType.setProperties(_currentTypeProperties.toArray(new ContentProperty [0]));
				}
				
				_currentTypeSubTypes = null;
				
				_currentTypeProperties = null;
				
				_currentType = null;
			}
			else 
			{
				_currentSubType = null;	
			}
		}
	}
	
	public void endDocument()
	{
		if(_isLoadingContainer == true)
		{
			_currentContainer = null;
			
			_parents = null;
		}
		else if(_isLoadingTemplate == true)
		{
			// Subtype placeholders are resolved by name to full top-level types, taking the first
			// match; names with no top-level type are dropped. For example, subtypes A and Missing
			// become only A's full type.
			for(ContentType type : _templateTypes)
			{
				if(type.getSubTypes() != null)
				{
					ArrayList<ContentType> subTypes = new ArrayList<ContentType>();
									
					for(ContentType subType : type.getSubTypes())
					{
						for(ContentType temporarySubType : _templateTypes)
						{
							if(subType.getName().equals(temporarySubType.getName()))
							{
								subTypes.add(temporarySubType);
								
								break;
							}
						}
					}
					
					type.setSubTypes(subTypes.toArray(new ContentType[0]));
				}
			}
			
			// The template-wide arrays are set only when they are non-empty, so a file with no
			// properties or types leaves those parts of the new template unset.
			if(_templateProperties.size() > 0)
			{
				_template.setProperties(_templateProperties.toArray(new ContentProperty[0]));
			}
			
			if(_templateTypes.size() > 0)
			{
				_template.setTypes(_templateTypes.toArray(new ContentType[0]));
			}
			
			_templateProperties = null;
			
			_templateTypes = null;
		}
	}

	/**
	 * Built-in factory: the Type value "Project" gives a ContentProject, and any other value gives
	 * a plain ContentContainer.
	 */
	@Override
	public ContentContainer createContainerForType(String type) 
	{	
		if(type.equals("Project"))
		{
			return new ContentProject();
		}
		
		return new ContentContainer();
	}
}
