package com.alsator.p865.valueObjects;

/**
 * The root of the project's data; its children are the languages.
 */
public class ContainerRoot extends ContainerFolder {
}
