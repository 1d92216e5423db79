/*
 * Shows a search form: a label with the container's text, falling back to its title, then a text
 * field and a button side by side. The button is enabled only when the container has a search
 * command whose canExecute accepts the current term. Typing in the field re-checks this, and
 * clicking runs the command with the term.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.text.Editable;
import android.view.View;
import android.widget.TextView;

import com.alsator.p865.R;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerSearchInput;
import com.alsator.p865.view.controls.CustomButton;
import com.alsator.p865.view.controls.CustomTextField;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.styles.Styles;

public class ContainerPreviewSearchInputTemplate extends ContainerPreviewBaseTemplate
{
	CustomButton		_buttonSearch;
	CustomTextField		_textFieldTerm;
	private ContainerSearchInput _searchContainer;

	// #########################################
	// Constructor
	// #########################################

	public ContainerPreviewSearchInputTemplate(ContainerBase container, Context context)
	{
		super(container, context);
	}

	// #########################################
	// Mark: Base Template
	// #########################################

	@Override
	protected void initialize(Object container)
	{
		super.initialize(container);

		_searchContainer = (ContainerSearchInput)container;
	}

	@Override
	protected void updateState()
	{
		super.updateState();

		// Reads the field's current text each time, so the enabled state follows every edit routed
		// here by afterTextChanged.
		_buttonSearch.setEnabled(_searchContainer.getCommandSearch() != null && _searchContainer.getCommandSearch().canExecute(_textFieldTerm.getText().toString()));
	}

	@Override
	protected void buttonClicked(View wiget)
	{
		super.buttonClicked(wiget);

		if (wiget == _buttonSearch)
		{
			// Runs the command with the term as it is at the moment of the click.
			_searchContainer.getCommandSearch().execute(_textFieldTerm.getText().toString());
		}
	}

	// #########################################
	// Mark: Behaviour
	// #########################################

	@Override
	public void load()
	{
		super.load();

		updateState();
	}

	// #########################################
	// Mark: View
	// #########################################

	protected void loadView()
	{
		super.loadView();

		String labelText = null;

		// The title is used when the text is null or empty.
		if (_searchContainer.getText() != null && _searchContainer.getText().length() > 0)
		{
			labelText = _searchContainer.getText();
		}
		else
		{
			labelText = _searchContainer.getTitle();
		}

		TextView view = baseTemplateCreateLabelHTML(_viewContent, labelText);

		// Adjust Top Margin...
		CustomView.Rect rect = CustomView.Rect.fromLayoutParams(view.getLayoutParams());
		// Moves the label down by one margin.
		view.setLayoutParams(rect.offset(0, Styles.marginDefault()).toLayoutParams());

		// Leaves three margins: left, between field and button, and right. A width of 300 gives a
		// 200-pixel field and a 100-pixel button.
		int width = _viewContent.getBounds().width() - Styles.marginDefault() * 3;
		int widthInput = (int)(width * (2.0 / 3.0));

		// Term

		_textFieldTerm = baseTemplateCreateTextField();
		_viewContent.addView(_textFieldTerm);
		// The field starts one margin from the left, at the label's bottom.
		_textFieldTerm.setLayoutParams(new Rect(Styles.marginDefault(), CustomView.Rect.fromLayoutParams(view.getLayoutParams()).bottom(), widthInput, _textFieldTerm.getLayoutParams().height).toLayoutParams());

		// Button

		_buttonSearch = baseViewCreateButtonWithText(R.string.SearchInputButton);
		_viewContent.addView(_buttonSearch);
		// The button sits one margin right of the field, at the same top, and takes the remaining
		// third of the width.
		_buttonSearch.setFrame(new Rect(Rect.fromLayoutParams(_textFieldTerm.getLayoutParams()).right() + Styles.marginDefault(), Rect.fromLayoutParams(_textFieldTerm.getLayoutParams()).top(), width - widthInput, _buttonSearch.getFrame().size.height));

		// Calculate

		Rect frame = _viewContent.getFrame();
		// The content ends at the lower bottom edge of field and button.
		frame.size.height = Math.max(Rect.fromLayoutParams(_textFieldTerm.getLayoutParams()).bottom(), _buttonSearch.getFrame().bottom());
		_viewContent.setFrame(frame);

		frame = getFrame();
		// The template's height is the content's bottom edge, which includes any content offset.
		frame.size.height = _viewContent.getFrame().bottom();
		setFrame(frame);
	}

	// #########################################
	// TextWatcher
	// #########################################

	@Override
	public void afterTextChanged(Editable editable)
	{
		super.afterTextChanged(editable);

		// Only edits in the term field update the button state.
		if (_textFieldCurrent == _textFieldTerm)
		{
			updateState();
		}
	}

	@Override
	protected boolean previewBaseTemplateHasColoredBar()
	{
		return false;
	}
}
