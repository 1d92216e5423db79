package com.alsator.p865.view.templates;

import android.content.Context;

import com.alsator.p865.valueObjects.ContainerBase;

import java.io.File;

/**
 * Base of the templates that take a resource file chosen by the user (the profile takes it as its
 * photo).
 */
public class ContainerBaseResourcesTemplate extends ContainerBaseTemplate
{
	public ContainerBaseResourcesTemplate(ContainerBase container, Context context)
	{
		super(container, context);
	}

	/**
	 * Receives the chosen file. The base does nothing with it.
	 */
	protected void baseResourcesTemplateDidSelectResource(File file)
	{
	}
}
