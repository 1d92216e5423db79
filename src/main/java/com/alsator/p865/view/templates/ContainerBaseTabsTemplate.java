/*
 * Adds the model's user header and a row of tabs between the navigation bar and the folder's
 * scroll view. loadView creates both views and stacks them; subclasses add tabs with
 * baseTabsTemplateAddTabWithTitle and mark one as selected, and load reports that tab through
 * baseTabsTemplateTabSelected. A click on another tab moves the selection and reports it again,
 * while a tap on the header goes to baseTabsTemplateUserHeaderSelected. The header, tab row and
 * scroll view are stacked again whenever the header's bounds or the base layout change.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.alsator.p865.model.Model;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.controls.UserHeaderView;
import com.alsator.p865.view.styles.Styles;

/**
 * Folder with the own user's header and a row of tabs above the list. Exactly one tab is
 * selected; selecting one (also the one selected when the template loads) calls
 * baseTabsTemplateTabSelected.
 */
public class ContainerBaseTabsTemplate extends ContainerFolderTemplate implements UserHeaderView.IUserHeaderViewListener
{
	protected UserHeaderView _baseTabsViewUserHeader;
	protected CustomView _baseTabsViewBarTab;

	public ContainerBaseTabsTemplate(ContainerBase container, Context context)
	{
		super(container, context);
	}

	@Override
	protected void loadView()
	{
		super.loadView();

		// The header starts right under the navigation bar, or at the top when there is none; its
		// height starts at 0, and a later bounds change of the header triggers a relayout.
		int top = _barNavigation != null ? _barNavigation.getFrame().bottom() : 0;

		_baseTabsViewUserHeader = new UserHeaderView(Model.getInstance().getUser(), getContext());
		addView(_baseTabsViewUserHeader);
		_baseTabsViewUserHeader.setFrame(new CustomView.Rect(0, top, getBounds().width(), 0));
		_baseTabsViewUserHeader.setListener(this);

		_baseTabsViewBarTab = new CustomView(getContext());
		addView(_baseTabsViewBarTab);
		// The y of 0 is only provisional: baseTabsTemplateUpdateLayout moves the row below the
		// header.
		_baseTabsViewBarTab.setFrame(new CustomView.Rect(0, 0, getBounds().width(), Styles.heightDefault1()));
		_baseTabsViewBarTab.setBackgroundColor(Styles.colorBackgroundAlternative1());

		baseTabsTemplateUpdateLayout();
	}

	@Override
	public void load()
	{
		super.load();

		_baseTabsViewUserHeader.show();

		// Reports every tab marked selected; if the subclass selected none, nothing is reported.
		for (View tab : _baseTabsViewBarTab.getSubviews())
		{
			if (tab.isSelected())
				baseTabsTemplateTabSelected((TextView) tab);
		}
	}

	@Override
	public void unload()
	{
		super.unload();

		_baseTabsViewUserHeader.hide();
	}

	/**
	 * Stacks the header, the tab row and the scroll view (down to the tab bar or the bottom).
	 */
	protected void baseTabsTemplateUpdateLayout()
	{
		// Returns early while the tab row does not exist yet, since baseTemplateUpdateLayout also
		// calls this method.
		if (_baseTabsViewBarTab == null)
			return;

		// The offset is header bottom minus row top; for example, a header ending at 120 and a row
		// at 0 shift the row down by 120.
		_baseTabsViewBarTab.setFrame(_baseTabsViewBarTab.getFrame().offset(0, _baseTabsViewUserHeader.getFrame().bottom() - _baseTabsViewBarTab.getFrame().top()));

		CustomView.Rect frame = CustomView.Rect.fromLayoutParams(_viewScroll.getLayoutParams());
		frame.origin.y = _baseTabsViewBarTab.getFrame().bottom();
		// The scroll view fills the space from the tab row down to the tab bar's top, or to the
		// bottom; for example, height 800 and a row ending at 164 give 636.
		frame.size.height = (_barTab != null ? _barTab.getFrame().top() : getBounds().height()) - frame.origin.y;
		_viewScroll.setLayoutParams(frame.toLayoutParams());
	}

	/**
	 * Adds a tab at the end; the tabs share the row's width equally.
	 */
	protected TextView baseTabsTemplateAddTabWithTitle(String title)
	{
		TextView tab = new TextView(getContext());
		_baseTabsViewBarTab.addView(tab);
		tab.setText(title);
		tab.setSingleLine();
		tab.setGravity(Gravity.CENTER);
		tab.setTypeface(Styles.fontName1());
		tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, Styles.fontSize3());
		// Selected tabs draw in color2, all others in the default text color.
		tab.setTextColor(new ColorStateList(new int[][] { new int[] { android.R.attr.state_selected }, new int[0] }, new int[] { Styles.color2(), Styles.colorTextDefault() }));
		// Clicks reach buttonClicked through this template.
		tab.setOnClickListener(this);

		// All tabs are resized on each add; integer division leaves the remainder unused at the
		// right, for example 1000 / 3 gives three tabs of 333 and a free pixel.
		int count = _baseTabsViewBarTab.getChildCount();
		int width = _baseTabsViewBarTab.getBounds().width() / count;
		for (int i = 0; i < count; i++)
			_baseTabsViewBarTab.getChildAt(i).setLayoutParams(new CustomView.Rect(i * width, 0, width, _baseTabsViewBarTab.getBounds().height()).toLayoutParams());

		return tab;
	}

	protected void baseTabsTemplateTabSelected(TextView tab)
	{
	}

	protected void baseTabsTemplateUserHeaderSelected()
	{
	}

	@Override
	protected void buttonClicked(View sender)
	{
		super.buttonClicked(sender);

		// Reacts only to children of the tab row, and a click on the already selected tab does
		// nothing.
		if (sender.getParent() == _baseTabsViewBarTab && !sender.isSelected())
		{
			for (View tab : _baseTabsViewBarTab.getSubviews())
				tab.setSelected(tab == sender);

			baseTabsTemplateTabSelected((TextView) sender);
		}
	}

	@Override
	protected void baseTemplateUpdateLayout()
	{
		super.baseTemplateUpdateLayout();

		baseTabsTemplateUpdateLayout();
	}

	@Override
	public void customViewDidUpdateBounds(CustomView customView)
	{
		super.customViewDidUpdateBounds(customView);

		// The header grows with the lines it shows.
		if (customView == _baseTabsViewUserHeader)
			baseTemplateUpdateLayout();
	}

	@Override
	public void userHeaderViewSelected(UserHeaderView userHeaderView)
	{
		baseTabsTemplateUserHeaderSelected();
	}
}
