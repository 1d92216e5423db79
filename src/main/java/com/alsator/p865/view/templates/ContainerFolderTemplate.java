/*
 * Lays out a folder's children vertically inside a scroll view and creates views only for children
 * that overlap the visible scroll area, releasing them again as they scroll away. _children holds
 * the model objects, and _childrenVisible is a parallel list whose slots hold null, a live View,
 * or the CustomView.Rect frame of a released view. folderTemplateUpdateLayout resets both lists
 * and calls folderTemplateUpdateChildrenViews, which scrollChanged then calls again on every
 * scroll. Subclasses change what is shown by overriding folderTemplateGetSortedChilren, the two
 * margin hooks and folderTemplateViewForChild.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.velsania.ContentContainer;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerFolder;
import com.alsator.p865.valueObjects.ContainerSearchInput;
import com.alsator.p865.valueObjects.ContainerText;
import com.alsator.p865.valueObjects.ContainerTimeline;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.controls.IObservableScrollView;
import com.alsator.p865.view.selectors.ContainerPreviewTemplateSelector;
import com.alsator.p865.view.selectors.ContainerTimelineTemplateSelector;
import com.alsator.p865.view.styles.Styles;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;

public class ContainerFolderTemplate extends ContainerBaseResourcesTemplate
{
	//Fields ----------------------------------------------------------------------------

	protected ArrayList<Object> _children;
	/**
	 * After each layout this list has the same length as _children, and slot i always describes
	 * child i.
	 */
	protected ArrayList<Object> _childrenVisible;
	protected ContainerFolder _folderContainer;

	/**
	 * This field is set to true in loadView.
	 */
	protected boolean _isBarsVisible;

	//Constructor -----------------------------------------------------------------------
	
	public ContainerFolderTemplate(ContainerBase container, Context context)
	{
		super(container, context);
	}

	//Operators -------------------------------------------------------------------------
	
	@Override
	protected void initialize(Object container)
	{
		super.initialize(container);
		
		_folderContainer = (ContainerFolder) container;
		_childrenVisible = new ArrayList<Object>();
	}

	//Operations ------------------------------------------------------------------------

	private boolean isFrameVisible(CustomView.Rect frame)
	{
		// The visible area is in content coordinates. For example, a scroll offset of 500 and a
		// height of 800 covers y from 500 to 1300.
		CustomView.Rect visibleArea = new CustomView.Rect(0,
										_viewScroll.getScrollY(),
										_viewScroll.getLayoutParams().width,
										_viewScroll.getLayoutParams().height);
		
		return visibleArea.intersects(frame);
	}

	//Template Overrides ----------------------------------------------------------------
	
	@Override
	public void load()
	{
		super.load();
		
		// With the listener attached, scrolling reaches scrollChanged and lays out children
		// lazily.
		_viewScroll.setListener(this);
		
		folderTemplateUpdateLayout();
		updateState();
	}
	
	@Override
	public void show()
	{
		super.show();
		
		folderTemplateUpdateChildrenVisibility();
	}

	@Override
	public void hide()
	{
		super.hide();
		
		folderTemplateShowBarsAnimated(false);
		folderTemplateUpdateChildrenVisibility();
	}

	@Override
	public void unload()
	{
		super.unload();

		// If getIsLoaded reports false here, every CustomView child is hidden and unloaded.
		folderTemplateUpdateChildrenVisibility();
		_viewScroll.setListener(null);
	}

	@Override
	protected void loadView()
	{
		super.loadView();

		folderTemplateHideBarsWhenScrolling();
		_isBarsVisible = true;
	}

	protected void folderTemplateUpdateLayout()
	{
		// The offset is saved first, because the content is resized below and then restored to
		// this position.
		int positionY = _viewScroll.getScrollY();
		
		// Every live view is released and the slots are refilled with one null per child, so each
		// child is laid out afresh.
		for (Object childVisible : _childrenVisible)
		{
			hideVisibleChild(childVisible);
		}
		_childrenVisible.clear();
		
		_children = folderTemplateGetSortedChilren();
		if (_children != null)
		{
			for (int index = 0; index < _children.size(); index++)
			{
				_childrenVisible.add(null);
			}
		}
		
		CustomView.Rect frame = _viewContent.getFrame();
		// The content is made very tall so that restoring the old scroll offset is not clamped.
		// folderTemplateUpdateChildrenViews later sets the real height.
		frame.size.height = 9999999;
		_viewContent.setFrame(frame);
		
		// The listener is detached so that this setScrollY does not start a nested layout pass.
		_viewScroll.setListener(null);
		_viewScroll.setScrollY(positionY);
		_viewScroll.setListener(this);
		
		folderTemplateUpdateChildrenViews();
	}

	protected ArrayList<Object> folderTemplateGetSortedChilren()
	{
		// The folder's list is copied, so removing hidden entries leaves the folder untouched.
		// After a removal, index-- revisits the shifted element. For example, [A, hidden B, C]
		// removes B at index 1 and then checks C at index 1.
		ArrayList<Object> children = _folderContainer.getChildren() != null ? new ArrayList<Object>(_folderContainer.getChildren()) : new ArrayList<Object>();
		
		for (int index = 0; index < children.size(); index++)
		{
			if (((ContainerBase) children.get(index)).getIsHidden())
			{
				children.remove(index);
				index--;
			}
		}
		
		// An opened text shows its own text first, through its preview, then its children.
		if (_folderContainer instanceof ContainerText)
		{
			children.add(0, _folderContainer);
		}
		
		return children;
	}
	
	protected int folderTemplateMarginBeforeChild(Object child)
	{
		// The first child, compared by reference, gets no space before it. Otherwise a
		// vertical-margin value of 2 selects the default margin, and any other value selects the
		// separator margin.
		if (child == _children.get(0))
		{
			return 0;
		}
		
		if (_folderContainer.getMarginVertical().intValue() == 2)
		{
			return Styles.marginDefault();
		}
		
		return Styles.marginSeparator();
	}

	protected int folderTemplateMarginAfterChild(Object child)
	{
		return 0;
	}

	private Object hideVisibleChild(Object childVisible)
	{
		// A stored rect is kept as it is. A View is detached from its parent; a CustomView is also
		// hidden, unloaded and disposed, and in either case the returned frame keeps its slot.
		// Anything else yields null.
		if (childVisible instanceof CustomView.Rect)
		{
			return childVisible;
		}
		else if (childVisible instanceof View)
		{
			View viewChildVisible = (View) childVisible;
			
			((ViewGroup) viewChildVisible.getParent()).removeView(viewChildVisible);
			CustomView.Rect frame = null;
			
			if (childVisible instanceof CustomView)
			{
				CustomView viewCustomChildVisible = (CustomView) childVisible;
				if (viewCustomChildVisible.getIsVisible())
				{
					viewCustomChildVisible.hide();
				}
				if (viewCustomChildVisible.getIsLoaded())
				{
					viewCustomChildVisible.unload();
				}
				frame = viewCustomChildVisible.getFrame();
				viewCustomChildVisible.dispose();
			}
			else
			{
				FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) viewChildVisible.getLayoutParams();
				frame = new CustomView.Rect(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.width, layoutParams.height);
			}
			
			return frame;
		}
		
		return null;
	}

	protected void folderTemplateUpdateChildrenViews()
	{
		// Without children the content height collapses to 0.
		if (_children == null)
		{
			CustomView.Rect frame = _viewContent.getFrame();
			frame.size.height = 0;
			_viewContent.setFrame(frame);

			return;
		}
		
		int nextTop = 0;
		boolean visibleChildFound = false;
		int index = 0;
		
		for (; index < _children.size(); index++)
		{
			Object child = _children.get(index);
			Object childVisible = _childrenVisible.get(index);
			CustomView.Rect frame = null;

			// A remembered frame that scrolls back into view is dropped, so that a new view is
			// built for its child.
			if (childVisible instanceof CustomView.Rect)
			{
				frame = (CustomView.Rect) childVisible;
				if(isFrameVisible(frame))
				{
					childVisible = null;
				}
			}

			if (childVisible == null)
			{
				// Children that are already Views are shown directly, and others get a template
				// from folderTemplateViewForChild.
				if (child instanceof View)
				{
					childVisible = child;
				}
				else
				{
					childVisible = folderTemplateViewForChild(child);
				}
			}
			
			if (childVisible instanceof View)
			{
				View viewChildVisible = (View) childVisible;

				// Only a newly obtained view is stored and added, and views already placed are
				// just repositioned.
				if(_childrenVisible.get(index) != childVisible)
				{
					_childrenVisible.set(index, childVisible);
					_viewContent.addView(viewChildVisible);
				}
				
				boolean isCustomView = (viewChildVisible instanceof CustomView);
				
				if (isCustomView)
				{
					frame = ((CustomView) viewChildVisible).getFrame();
				}
				else
				{
					FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) viewChildVisible.getLayoutParams();
					frame = new CustomView.Rect(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.width, layoutParams.height);
				}
				
				// Zero-height views get no spacing. Otherwise the gap is the larger of the
				// previous child's after margin and this child's before margin, so an after margin
				// of 8 and a before margin of 4 gives 8.
				if (frame.height() > 0)
				{
					int marginAfterPrevious = (index == 0) ? 0 : folderTemplateMarginAfterChild(_children.get(index - 1));
					int marginBefore = folderTemplateMarginBeforeChild(child);
					
					if (marginAfterPrevious >= marginBefore)
					{
						marginBefore = marginAfterPrevious;
					}
					nextTop += marginBefore;
				}
				frame.origin.y = nextTop;
				
				if (isCustomView)
				{
					((CustomView) viewChildVisible).setFrame(frame);
				}
				else
				{
					FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) viewChildVisible.getLayoutParams();
					layoutParams.topMargin = nextTop;
				}
			}
			
			// Children that are off-screen before the first visible one are released into rects.
			// The first off-screen child after a visible one ends the pass.
			nextTop = frame.bottom();
			if (!isFrameVisible(frame))
			{
				if (!visibleChildFound)
				{
					_childrenVisible.set(index, hideVisibleChild(childVisible));
				}
				else
				{
					// past the visible area: release the remaining shown children and stop
					for (int childVisibleIndex = index; childVisibleIndex < _childrenVisible.size(); childVisibleIndex++)
					{
						childVisible = _childrenVisible.get(childVisibleIndex);
						// The release stops at the first null slot, because slots from there on
						// were never laid out.
						if (childVisible == null) break;

						_childrenVisible.set(childVisibleIndex, hideVisibleChild(childVisible));
					}
					break;
				}
			}
			else
			{
				visibleChildFound = true;
			}
		}
		
		// If the loop stopped early, one scroll-view height is added so the user can keep
		// scrolling and trigger more layout. For example, 1200 plus 800 gives 2000.
		if (index < _children.size() - 1)
		{
			nextTop += _viewScroll.getLayoutParams().height;
		}
		
		CustomView.Rect frame = _viewContent.getFrame();
		// The height only grows while the end is not reached, and it is set exactly once the last
		// child has been laid out.
		if (frame.height() < nextTop
				|| (index >= _children.size() - 1
						&& frame.height() != nextTop))
		{
			frame.size.height = nextTop;
			_viewContent.setFrame(frame);
		}
		
		folderTemplateUpdateChildrenVisibility();
	}

	protected void folderTemplateUpdateChildrenVisibility()
	{
		for (Object childVisible : _childrenVisible)
		{
			// Only CustomViews take part in the load and show lifecycle.
			if (!(childVisible instanceof CustomView)) continue;
			
			CustomView viewCustomChildVisible = (CustomView) childVisible;
			
			// An off-screen child is hidden but stays loaded, and children are unloaded only when
			// the template itself is not loaded.
			if (!getIsLoaded() || !isFrameVisible(viewCustomChildVisible.getFrame()))
			{
				if (viewCustomChildVisible.getIsVisible())
				{
					viewCustomChildVisible.hide();
				}

				if (!getIsLoaded())
				{
					if (viewCustomChildVisible.getIsLoaded())
					{
						viewCustomChildVisible.unload();
					}
				}
			}
			else
			{
				if (!viewCustomChildVisible.getIsLoaded())
				{
					viewCustomChildVisible.load();
				}
				if (!viewCustomChildVisible.getIsVisible())
				{
					// After showing, the child's direct CustomView subviews are shown as well.
					viewCustomChildVisible.show();
					
					if (viewCustomChildVisible instanceof CustomView)
					{
						for (View viewSubview : viewCustomChildVisible.getSubviews())
						{
							if (viewSubview instanceof CustomView)
							{
								((CustomView) viewSubview).show();
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * These bar hooks do nothing here, and loadView ignores the result of
	 * folderTemplateHideBarsWhenScrolling.
	 */
	protected void folderTemplateHideBarsAnimated(boolean animated)
	{
		
	}

	protected void folderTemplateShowBarsAnimated(boolean animated)
	{
		
	}

	protected boolean folderTemplateHideBarsWhenScrolling()
	{
		return false;
	}

	protected Object folderTemplateViewForChild(Object child)
	{
		// A timeline folder uses timeline templates, other ContainerBase children use preview
		// templates, and anything else gets null.
		if (child instanceof ContainerBase && _folderContainer instanceof ContainerTimeline)
		{
			return ContainerTimelineTemplateSelector.selectTemplateForContainer((ContainerBase) child, getContext());
		}
		if (child instanceof ContainerBase)
		{
			return ContainerPreviewTemplateSelector.selectTemplateForContainer((ContainerBase) child, getContext());
		}
		
		return null;
	}
	
	//Events ----------------------------------------------------------------------------

	@Override
	public boolean baseViewHandlesKeyboard()
	{
		// The keyboard is reported as handled when any direct child is a ContainerSearchInput.
		if (_folderContainer.getChildren() != null)
		{
			for (ContentContainer containerContent : _folderContainer.getChildren())
			{
				if (containerContent instanceof ContainerSearchInput)
				{
					return true;
				}
			}
		}
		
		return false;
	}

	@Override
	public void scrollChanged(IObservableScrollView sender, int positionX, int positionY)
	{
		super.scrollChanged(sender, positionX, positionY);
		
		if (sender == _viewScroll)
		{
			folderTemplateUpdateChildrenViews();
		}
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt)
	{
		super.propertyChange(evt);
		
		if (evt.getSource() == _folderContainer)
		{
			// A change to "children" rebuilds the whole layout and then refreshes the state.
			if (evt.getPropertyName().equals("children"))
			{
				folderTemplateUpdateLayout();
				updateState();
			}
		}
	}
}
