/*
 * Adds a file's details to a property: hash, extension, size, pixel width and height, media type
 * and length, each held in a plain field. Because it extends ContentProperty, its clone copies
 * these fields as well. The media type and length can only be set.
 */
package com.velsania;

/**
 * A file property ("DropZone"): the value is the file name, then the file's path once loaded.
 */
public class ContentResource extends ContentProperty
{
	private String _hash;
	
	private String _extension;
	
	private int _size;
	
	private int _pixelWidth;
	
	private int _pixelHeight;
	
	private String _mediaType;
	
	private int _length;
	
	public String getHash() { return _hash; }
	public void setHash(String hash) { _hash = hash; }
	
	public String getExtension() { return _extension; }
	public void setExtension(String extension) { _extension = extension; }
	
	public void setMediaType(String mediaType) { _mediaType = mediaType; }
	
	public int getSize() { return _size; }
	public void setSize(int size) { _size = size; }
	
	public void setLength(int length) { _length = length; }
	
	public int getPixelWidth() { return _pixelWidth; }
	public void setPixelWidth(int pixelWidth) { _pixelWidth = pixelWidth; }
	
	public int getPixelHeight() { return _pixelHeight; }
	public void setPixelHeight(int pixelHeight) { _pixelHeight = pixelHeight; }
}
