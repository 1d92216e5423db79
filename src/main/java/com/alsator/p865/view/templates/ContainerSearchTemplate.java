/*
 * Extends the folder screen into a search screen that keeps the navigation search field and the
 * container's term in sync. It shows a centred "no results" label and renders message children
 * with timeline templates. Typing sets the term through afterTextChanged, and the resulting "term"
 * change scrolls the list back to the top.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.text.Editable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.alsator.p865.R;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerMessage;
import com.alsator.p865.valueObjects.ContainerSearch;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.selectors.ContainerTimelineTemplateSelector;
import com.alsator.p865.view.styles.Styles;

import java.beans.PropertyChangeEvent;

public class ContainerSearchTemplate extends ContainerFolderTemplate {
  private ContainerSearch _searchContainer;
  private TextView _labelNoResults;
  
  public ContainerSearchTemplate(ContainerBase base, Context context) {
    super(base, context);
  }
  
  @Override
  protected void initialize(Object container) {
    super.initialize(container);
    
    _searchContainer = (ContainerSearch)container;
  }
  
  @Override
  public void load() {
    super.load();
    
    // The stored term is copied into the search field on each load.
    customViewSetTextToTextField(_barNavigationTextFieldSearch, _searchContainer.getTerm());
  }
  
  @Override
  public void show() {
    super.show();
    
    // With no results yet, the keyboard opens so the user can start typing straight away.
    if ( _searchContainer.getChildren().size() == 0 )
      baseTemplateKeyboardShow(_barNavigationTextFieldSearch);
  }
  
  @Override
  protected void loadView() {
    super.loadView();
    
    _labelNoResults = new TextView(getContext());
    addView(_labelNoResults);
    
    _labelNoResults.setSingleLine(false);
    _labelNoResults.setTypeface(Styles.fontDefault());
    _labelNoResults.setTextSize(TypedValue.COMPLEX_UNIT_PX, Styles.fontSizeDefault());
    _labelNoResults.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
    _labelNoResults.setTextColor(Styles.colorTextDefault());
    _labelNoResults.setText(R.string.SearchNoResults);
  }
  
  @Override
  protected void folderTemplateUpdateLayout() {
    super.folderTemplateUpdateLayout();
    
    // The label is visible only when there are no visible children and the term has at least 3
    // characters; for example, the term "ab" with no results keeps it hidden.
    _labelNoResults.setVisibility(_childrenVisible == null || _childrenVisible.size() <= 0 ? View.VISIBLE : View.GONE);
    _labelNoResults.setVisibility(_labelNoResults.getVisibility() == View.GONE || _searchContainer.getTerm() == null || _searchContainer.getTerm().length() < 3 ? View.GONE : View.VISIBLE);
    
    if ( _labelNoResults.getVisibility() == View.VISIBLE ) {
      // The label fills the scroll view's frame, inset by twice the default margin.
      CustomView.Rect rect = CustomView.Rect.fromLayoutParams(_viewScroll.getLayoutParams());
      rect = rect.inset(new CustomView.Size(Styles.marginDefault() * 2, Styles.marginDefault() * 2));
      _labelNoResults.setLayoutParams(rect.toLayoutParams());
    }
  }
  
  @Override
  protected Object folderTemplateViewForChild(Object child) {
    if ( child instanceof ContainerMessage ) {
      // Message children get a timeline template; all other children use the folder's default
      // view.
      return ContainerTimelineTemplateSelector.selectTemplateForContainer((ContainerBase) child, getContext());
    }

    return super.folderTemplateViewForChild(child);
  }
  
  @Override
  public void afterTextChanged(Editable s) {
    super.afterTextChanged(s);
    
    if ( _textFieldCurrent == _barNavigationTextFieldSearch )
      _searchContainer.setTerm(s.toString());
  }
  
  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    super.propertyChange(evt);
    
    if ( evt.getSource() == _searchContainer ) {
      // A new term resets the scroll position to the top.
      if ( evt.getPropertyName().equals("term") )
        _viewScroll.setScrollY(0);
    }
  }
  
  @Override
  protected boolean baseTemplateLoadsBarNavigationSearch() {
    return true;
  }

  @Override
  public boolean baseViewHandlesKeyboard() {
    return true;
  }
}
