/*
 * Adds a search button to the navigation bar of the folder template and loads a tab bar as well.
 * Initialization keeps a typed reference to the container, so that a click on that button can
 * reach the container's search command.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.view.View;

import com.alsator.p865.R;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerContent;
import com.alsator.p865.view.controls.CustomButton;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.styles.Styles;

public class ContainerContentTemplate extends ContainerFolderTemplate
{
	//Fields ----------------------------------------------------------------------------

	private CustomButton _buttonSearch;
	
	private ContainerContent _contentContainer;

	//Constructor -----------------------------------------------------------------------
	
	public ContainerContentTemplate(ContainerBase container, Context context)
	{
		super(container, context);
	}
	
	//Operators -------------------------------------------------------------------------
	
	@Override
	protected void initialize(Object container)
	{
		super.initialize(container);
		// This cast assumes the template was built for a ContainerContent, because any other
		// container type throws ClassCastException here.
		_contentContainer = (ContainerContent) container;
	}
	
	//Operations ------------------------------------------------------------------------
	
	@Override
	protected void buttonClicked(View sender)
	{
		super.buttonClicked(sender);
		
		// The superclass handles its own buttons first. Search runs only when the command exists
		// and reports that it can execute with a null parameter.
		if (sender == _buttonSearch)
		{
			if (_contentContainer.getCommandSearch() != null
					&& _contentContainer.getCommandSearch().canExecute(null))
			{
				_contentContainer.getCommandSearch().execute(null);
			}
		}
	}

	//Template Overrides ----------------------------------------------------------------

	@Override
	protected void baseTemplateLoadBarNavigation()
	{
		super.baseTemplateLoadBarNavigation();
		
		_buttonSearch = baseViewCreateButtonWithImage(R.drawable.nav_search);
		_barNavigation.addView(_buttonSearch);
		// The button is centered vertically in the bar, and its right edge sits one default margin
		// from the bar's right edge. Its center x is bar width − margin − half the button width.
		_buttonSearch.setCenter(new CustomView.Point(_barNavigation.getBounds().width() - Styles.marginDefault() - _buttonSearch.getFrame().width() / 2, _barNavigation.getBounds().height() / 2));
	}

	@Override
	protected boolean baseTemplateLoadsBarTab()
	{
		return true;
	}
}
