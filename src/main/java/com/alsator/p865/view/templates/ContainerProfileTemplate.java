/*
 * Builds and keeps in sync a profile screen: a user header, text fields for four metadata entries,
 * one view per question with checkboxes or text fields as answers, and a save button plus an
 * optional logout button. loadView creates the header, metadata fields, question relations and
 * buttons. load then lays out the question views through updateQuestions and copies model values
 * into the views through updateState. User edits go back into the container through
 * afterTextChanged and buttonClicked, and the container's property changes call updateState or
 * updateQuestions again. Checkboxes match answers by list index, and multi-select answers are
 * stored as identifiers joined with "###".
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alsator.p865.R;
import com.alsator.p865.globals.Questions.inputTypes;
import com.alsator.p865.globals.Questions.selectTypes;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerProfile;
import com.alsator.p865.valueObjects.ContainerUser.Metadata;
import com.alsator.p865.valueObjects.ContainerUser.QuestionAnswer;
import com.alsator.p865.valueObjects.ContainerUser.QuestionBase;
import com.alsator.p865.valueObjects.ContainerUser.QuestionDateTime;
import com.alsator.p865.valueObjects.ContainerUser.QuestionInput;
import com.alsator.p865.valueObjects.ContainerUser.QuestionSelect;
import com.alsator.p865.valueObjects.ContainerUser.QuestionText;
import com.alsator.p865.view.controls.CustomButton;
import com.alsator.p865.view.controls.CustomCheckbox;
import com.alsator.p865.view.controls.CustomTextField;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.controls.CustomView.Point;
import com.alsator.p865.view.controls.CustomView.Rect;
import com.alsator.p865.view.controls.UserHeaderView;

import java.beans.PropertyChangeEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.alsator.p865.view.styles.Styles.heightDefault1;
import static com.alsator.p865.view.styles.Styles.marginDefault;
import static com.alsator.p865.view.styles.Styles.marginSeparator;

public class ContainerProfileTemplate extends ContainerBaseResourcesTemplate {
  private ContainerProfile _profileContainer;
  private UserHeaderView _viewUserHeader;
  /**
   * Each field carries its metadata id as its tag, which updateState and afterTextChanged use to
   * read and write the matching container value.
   */
  private ArrayList<CustomTextField> _metadataTextFields;
  /**
   * One entry per container question, in the container's order; the question view and answer views
   * stay null until addQuestion builds them.
   */
  private ArrayList<QuestionAnswerRelation> _questionAnswerRelations;
  private CustomButton _buttonLogout;
  private CustomButton _buttonSave;
  
  public ContainerProfileTemplate(ContainerBase base, Context context) {
    super(base, context);
  }
  
  @Override
  protected void initialize(Object container) {
    super.initialize(container);

    _profileContainer = (ContainerProfile)container;
    // Both lists are filled by loadView and read by updateState and afterTextChanged, so they must
    // exist before any of those run.
    _metadataTextFields = new ArrayList<CustomTextField>();
    _questionAnswerRelations = new ArrayList<QuestionAnswerRelation>();
  }
  
  @Override
  protected void updateState() {
    super.updateState();
    
    _viewUserHeader.setPhoto(_profileContainer.getPhotoImage());
    
    for ( CustomTextField textField : _metadataTextFields ) {
      String text = textField.getText().toString();
      String metadata = _profileContainer.getValueForMetadata((Integer)textField.getTag());
      
      // Empty strings become null on both sides, so an empty field and a missing value count as
      // equal and the field is not rewritten.
      if ( text != null && text.equals("") )
        text = null;
      
      if ( metadata != null && metadata.equals("") )
        metadata = null;
      
      if ( TextUtils.equals(text, metadata) == false ) {
        // The listener is detached while the text is set, so afterTextChanged does not write the
        // same value straight back into the container.
        textField.removeTextChangedListener(this);
        textField.setText(metadata);
        textField.addTextChangedListener(this);
      }
      
      textField.setEnabled(_profileContainer.getIsLoading() == false);
    }
    
    for ( QuestionAnswerRelation relation : _questionAnswerRelations ) {
      // Skips relations whose views were never built, and those built with an empty list, such as
      // date or text questions.
      if ( relation.getViewsAnswers() == null || relation.getViewsAnswers().size() == 0 )
        continue;
      
      String answer = _profileContainer.getAnswerForQuestion(relation.getQuestion().getIdentifier());
      
      if ( relation.getQuestion() instanceof QuestionSelect ) {
        List<String> answers = null;
        
        // A stored answer "a###c" becomes ["a", "c"], so the checkboxes whose answer identifiers
        // are a or c are selected; a null answer clears all of them.
        if ( answer != null )
          answers = Arrays.asList(answer.split("###"));
        else
          answers = new ArrayList<String>();
        
        for ( int index = 0 ; index < relation.getViewsAnswers().size() ; index++ ) {
          // Checkbox i belongs to answer i because addQuestion adds them in the same order.
          CustomCheckbox check = (CustomCheckbox)relation.getViewsAnswers().get(index);
          QuestionAnswer questionAnswer = ((QuestionSelect)relation.getQuestion()).getAnswers().get(index);
          
          check.setSelected(answers != null &&
              answers.contains(questionAnswer.getIdentifier()));
        }
      }
      else if ( relation.getQuestion() instanceof QuestionDateTime ) {
        // Date questions have no answer views to update
      }
      else if ( relation.getQuestion() instanceof QuestionInput ) {
        QuestionInput questionInput = (QuestionInput)relation.getQuestion();
        
        if ( questionInput.getType() == inputTypes.Single || questionInput.getType() == inputTypes.Multi ) {
          // Single and Multi questions each hold exactly one text field, at index 0.
          CustomTextField textFieldText = (CustomTextField)relation.getViewsAnswers().get(0);
          
          customViewSetTextToTextField(textFieldText, answer);
        }
      }
    }
    
    // Save is enabled from the command's canExecute and shows busy while the container is loading;
    // logout does the same only when it exists.
    _buttonSave.setEnabled(_profileContainer.getCommandSave().canExecute(null));
    _buttonSave.setIsBusy(_profileContainer.getIsLoading());
    
    if ( _buttonLogout != null ) {
      _buttonLogout.setEnabled(_profileContainer.getCommandLogout().canExecute(null));
      _buttonLogout.setIsBusy(_profileContainer.getIsLoading());
    }
  }
  
  @Override
  protected void buttonClicked(View sender) {
    super.buttonClicked(sender);
    
    if ( sender == _buttonSave ) {
      _profileContainer.getCommandSave().execute(null);
    }
    else if ( sender == _buttonLogout ) {
      _profileContainer.getCommandLogout().execute(null);
    }
    else {
      // Any other sender is treated as a possible answer checkbox; only the relation that owns it,
      // and only a select question, is handled.
      for ( QuestionAnswerRelation relation : _questionAnswerRelations ) {
        if ( relation.getViewsAnswers() == null || relation.getViewsAnswers().contains(sender) == false )
          continue;
        
        if ( (relation.getQuestion() instanceof QuestionSelect) == false )
          continue;
        
        QuestionSelect questionSelect = (QuestionSelect)relation.getQuestion();
        CustomCheckbox customCheckbox = (CustomCheckbox)sender;
        
        // The clicked box is toggled first and the others are cleared afterwards for single
        // select, so at most one stays selected; clicking the selected one leaves none.
        customCheckbox.setSelected(customCheckbox.isSelected() == false);
        
        String answer = null;
        ArrayList<String> answers = new ArrayList<String>();
        
        for ( int index = 0 ; index < relation.getViewsAnswers().size() ; index++ ) {
          CustomCheckbox answerCheckbox = (CustomCheckbox)relation.getViewsAnswers().get(index);
          
          if ( questionSelect.getType() == selectTypes.Single && answerCheckbox != customCheckbox ) {
            answerCheckbox.setSelected(false);
          }
        
          if ( answerCheckbox.isSelected() ) {
            answers.add(questionSelect.getAnswers().get(index).getIdentifier());
          }
        }
        
        // If boxes 0 and 2 are selected with identifiers "x" and "z", the answer becomes "x###z";
        // with none selected, null is stored.
        if ( answers.size() != 0 ) {
          answer = TextUtils.join("###", answers);
        }
        
        _profileContainer.setAnswerForQuestion(answer, questionSelect.getIdentifier());
            
        // A checkbox belongs to one relation, so the search stops at the first match.
        break;
      }
    }
  }
  
  /**
   * The buttons are removed and added again at the end so they stay the last children and sit
   * below the question views. Layout starts below the last child before the question views, which
   * follow all other children.
   */
  private void updateQuestions() {
    _buttonSave.removeFromSuperview();
    if ( _buttonLogout != null ) {
      _buttonLogout.removeFromSuperview();
    }
    
    // Question views are the last children once the buttons are removed; with 10 children and 3
    // question views, the child at index 6 is the last view before them.
    int questionViews = 0;
    for ( QuestionAnswerRelation relation : _questionAnswerRelations )
      if ( relation.getViewQuestion() != null )
        questionViews++;
    
    View lastViewBeforeQuestions = _viewContent.getChildAt(_viewContent.getChildCount() - 1 - questionViews);
    Rect lastViewBeforeQuestionsFrame = Rect.fromLayoutParams(lastViewBeforeQuestions.getLayoutParams());
    
    int y = lastViewBeforeQuestionsFrame.bottom();
    y += marginDefault();
    
    for ( QuestionAnswerRelation relation : _questionAnswerRelations ) {
      // Hidden questions keep their view but are set to GONE and take no space; a visible question
      // without a view is built here and appended to _viewContent.
      if ( relation.getViewQuestion() != null )
        relation.getViewQuestion().setVisibility(relation.getQuestion().getIsVisible() ? View.VISIBLE : View.GONE);
      
      if ( relation.getQuestion().getIsVisible() == false )
        continue;
      
      if ( relation.getViewQuestion() == null )
        addQuestion(relation);
      
      // Only the vertical position changes: the left edge is kept and each view starts one default
      // margin below the previous bottom.
      relation.getViewQuestion().setFrame(relation.getViewQuestion().getBounds().offset(
          relation.getViewQuestion().getFrame().left(),
          y));
      
      y = relation.getViewQuestion().getFrame().bottom();
      y += marginDefault();
    }
    
    _viewContent.addView(_buttonSave);
    _buttonSave.setFrame(_buttonSave.getBounds().offset(
        _buttonSave.getFrame().left(),
        y));
    
    y = _buttonSave.getFrame().bottom();
    
    if ( _buttonLogout != null ) {
      y += marginDefault();
      
      _viewContent.addView(_buttonLogout);
      _buttonLogout.setFrame(_buttonLogout.getBounds().offset(
          _buttonLogout.getFrame().left(),
          y));
      
      y = _buttonLogout.getFrame().bottom();
    }
    
    Rect contentFrame = _viewContent.getFrame();
    // The content height is set to the last button's bottom plus one margin, so it grows or
    // shrinks with the number of visible questions.
    contentFrame.size.height = y;
    contentFrame.size.height += marginDefault();
    
    _viewContent.setFrame(contentFrame);
  }
  
  @Override
  public void load() {
    super.load();
    
    _viewUserHeader.show();

    // This template listens to the save command only between load and unload.
    _profileContainer.getCommandSave().setListener(this);
    
    // updateQuestions runs first so that answer views exist when updateState fills them.
    updateQuestions();
    updateState();
  }
  
  @Override
  public void unload() {
    super.unload();
    
    _viewUserHeader.hide();

    _profileContainer.getCommandSave().setListener(null);
  }
  
  @Override
  protected void loadView() {
    super.loadView();
    
    _viewUserHeader = new UserHeaderView(_profileContainer, getContext());
    _viewContent.addView(_viewUserHeader);
    // The header starts at the top of the content at full width and zero height.
    _viewUserHeader.setFrame(new Rect(0, 0, _viewContent.getBounds().width(), 0));
    
    // Metadata fields are created in the fixed id order 1, 2, 8, 6 rather than the container's
    // order; ids that are missing get no field, and repeated ids get one field each.
    for ( Integer identifier : new Integer[]{ 1, 2, 8, 6 } ) {
      for ( Metadata metadata : _profileContainer.getMetadatas() ) {
        if ( metadata.getId().intValue() == identifier ) {
          createTextFieldWithMetadata(metadata);
        }
      }
    }
    
    // Only the question is stored here; its views are created later by updateQuestions.
    for ( QuestionBase question : _profileContainer.getQuestions() ) {
      QuestionAnswerRelation relation = new QuestionAnswerRelation();
      
      _questionAnswerRelations.add(relation);
      relation.setQuestion(question);
    }
    
    // Each button is placed below the current last child by baseViewCreateButtonWithText;
    // updateQuestions later moves both buttons below the questions.
    _buttonSave = baseViewCreateButtonWithText(R.string.ProfileSave);
    
    // The logout button exists only when the container has a logout command, which is why every
    // other use checks it for null.
    if ( _profileContainer.getCommandLogout() != null )
      _buttonLogout = baseViewCreateButtonWithText(R.string.ProfileLogout);
  }

  private TextView createLabelWithText(int stringId) {
    return createLabelWithText(getContext().getString(stringId));
  }
  
  private TextView createLabelWithText(String text) {
    // The label is positioned below the most recently added child of _viewContent, so _viewContent
    // needs at least one child before this runs.
    View lastView = _viewContent.getChildAt(_viewContent.getChildCount() - 1);
    Rect lastViewFrame = Rect.fromLayoutParams(lastView.getLayoutParams());
    
    int y = lastViewFrame.bottom();
    y += marginDefault();
    
    TextView label = baseTemplateCreateLabelHTML(_viewContent, text);
    Rect labelFrame = Rect.fromLayoutParams(label.getLayoutParams());
    labelFrame = labelFrame.offset(0, y);
    // The height is measured for the label's current width so that wrapped text gets enough room.
    labelFrame.size = customViewMeasureViewWithMaxWidth(label, labelFrame.width());
    label.setLayoutParams(labelFrame.toLayoutParams());
    
    return label;
  }
  
  private CustomTextField createTextFieldWithMetadata(Metadata metadata) {
    TextView label = createLabelWithText(metadata.getName());
    CustomTextField textField = super.baseTemplateCreateTextField();
    
    _viewContent.addView(textField);
    
    FrameLayout.LayoutParams labelLayoutParams = (FrameLayout.LayoutParams)label.getLayoutParams();
    FrameLayout.LayoutParams textFieldLayoutParams = (FrameLayout.LayoutParams)textField.getLayoutParams();
    
    // With a label top of 100, a label height of 20 and a default margin of 16, the field's top is
    // 100 + 20 + 8 = 128.
    textFieldLayoutParams.topMargin = labelLayoutParams.topMargin +
        labelLayoutParams.height +
        marginDefault() / 2;
    
    textField.setLayoutParams(textFieldLayoutParams);
    textField.setTag(metadata.getId());
    textField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
    
    _metadataTextFields.add(textField);
    
    return textField;
  }
  
  private void addQuestion(QuestionAnswerRelation relation) {
    CustomView viewQuestion = new CustomView(getContext());
    _viewContent.addView(viewQuestion);
    relation.setViewQuestion(viewQuestion);
    
    viewQuestion.setFrame(new Rect(0, 0, _viewContent.getBounds().width(), 0));

    ArrayList<View> answerViews = new ArrayList<View>();
    relation.setViewsAnswers(answerViews);

    TextView labelQuestion = createLabelWithText(relation.getQuestion().getText());
    
    ((ViewGroup)labelQuestion.getParent()).removeView(labelQuestion);
    viewQuestion.addView(labelQuestion);

    Rect labelQuestionFrame = Rect.fromLayoutParams(labelQuestion.getLayoutParams());
    labelQuestionFrame.origin.y = 0;
    labelQuestion.setLayoutParams(labelQuestionFrame.toLayoutParams());
  
    // The answer views start half a margin below the label's bottom.
    int y = labelQuestionFrame.bottom() + marginDefault() / 2;
    
    if ( (relation.getQuestion() instanceof QuestionSelect) ) {
      QuestionSelect questionSelect = (QuestionSelect)relation.getQuestion();
      
      for ( int index = 0 ; index < questionSelect.getAnswers().size() ; index++ ) {
        QuestionAnswer answer = questionSelect.getAnswers().get(index);
        
        // Because a separator is also added after each checkbox, two separators lie between
        // neighbouring checkboxes and one trails the last.
        if ( index > 0 )
          y += marginSeparator();
        
        CustomCheckbox checkbox = new CustomCheckbox(getContext());
        viewQuestion.addView(checkbox);
        answerViews.add(checkbox);
        
        checkbox.setText(answer.getText());
        checkbox.setOnClickListener(this);
        
        // The width is taken from this template's bounds, not from _viewContent's; the height of 0
        // is replaced by sizeToFit.
        checkbox.setFrame(new Rect(
            marginDefault(),
            y,
            getBounds().width() - marginDefault() * 2,
            0));
        
        checkbox.sizeToFit();
        
        y = checkbox.getFrame().bottom();
        y += marginSeparator();
      }
    }
    else if ( relation.getQuestion() instanceof QuestionDateTime ) {
      // Date questions get no answer views
    }
    else if ( relation.getQuestion() instanceof QuestionInput ) {
      QuestionInput questionInput = (QuestionInput)relation.getQuestion();
      
      if ( questionInput.getType() == inputTypes.Single ) {
        CustomTextField textField = baseTemplateCreateTextField();
        viewQuestion.addView(textField);
        answerViews.add(textField);
        
        Rect textFieldFrame = Rect.fromLayoutParams(textField.getLayoutParams());
        textFieldFrame = textFieldFrame.offset(0, y);
        textField.setLayoutParams(textFieldFrame.toLayoutParams());
        textField.setInputType(getKeyboardType(questionInput));
        
        y = textFieldFrame.bottom();
      }
      else {
        // Every input type other than Single gets this multi-line field at twice the default
        // height, top-aligned.
        CustomTextField textField = baseTemplateCreateTextField();
        viewQuestion.addView(textField);
        answerViews.add(textField);
        
        textField.setSingleLine(false);
        textField.setGravity(Gravity.TOP);

        Rect textFieldFrame = Rect.fromLayoutParams(textField.getLayoutParams());
        textFieldFrame = textFieldFrame.offset(0, y);
        textFieldFrame.size.height = heightDefault1() * 2;
        
        textField.setLayoutParams(textFieldFrame.toLayoutParams());
        textField.setInputType(getKeyboardType(questionInput) |
            InputType.TYPE_TEXT_FLAG_MULTI_LINE);

        y = textFieldFrame.bottom();
      }
    }
    else if ( relation.getQuestion() instanceof QuestionText ) {
      // A text question has only its label, so the view ends at the label's bottom.
      y = labelQuestionFrame.bottom();
    }
    
    Rect viewQuestionFrame = viewQuestion.getFrame();
    // The question view's height is the final y, which for select questions includes the trailing
    // separator.
    viewQuestionFrame.size.height = y;
    viewQuestion.setFrame(viewQuestionFrame);
  }
  
  private int getKeyboardType(QuestionInput questionInput) {
    // Numbers, Mail and Phone each map to a specific keyboard class; any other type falls back to
    // normal text.
    switch ( questionInput.getKeyboardType() ) {
      case Numbers:
        return InputType.TYPE_CLASS_NUMBER;
        
      case Mail:
        return InputType.TYPE_CLASS_TEXT |
            InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
        
      case Phone:
        return InputType.TYPE_CLASS_PHONE;
        
      default:
        return InputType.TYPE_CLASS_TEXT |
            InputType.TYPE_TEXT_VARIATION_NORMAL;
    }
  }
  
  @Override
  protected void baseResourcesTemplateDidSelectResource(File file) {
    _profileContainer.setPhotoImage(null);
    _profileContainer.setPhotoImage(file);
  }

  @Override
  protected boolean baseTemplateLoadsBarTab() {
    // The bar tab is loaded only when a logout command exists.
    return _profileContainer.getCommandLogout() != null;
  }
  
  @Override
  protected void baseTemplateSetNavigationTitle() {
    super.baseTemplateSetNavigationTitle();
    
    _barNavigationLabelTitle.setText(R.string.ProfileNavigationTitle);
  }
  
  @Override
  protected CustomButton baseViewCreateButtonWithText(String title) {
    CustomButton button = super.baseViewCreateButtonWithText(title);
    
    // A last child with top 300, height 40 and a default margin of 16 gives the button y 356; the
    // button is added after this, so the next button goes below it.
    FrameLayout.LayoutParams viewLastLayoutParams = (FrameLayout.LayoutParams)_viewContent.getChildAt(_viewContent.getChildCount() - 1).getLayoutParams();
    button.setFrame(button.getFrame().offset(
        new Point(0, viewLastLayoutParams.topMargin +
            viewLastLayoutParams.height +
            marginDefault())));
    
    _viewContent.addView(button);
    
    return button;
  }
  
  @Override
  public void afterTextChanged(Editable s) {
    super.afterTextChanged(s);
    
    // Only the field currently being edited is written back to the container.
    if ( _textFieldCurrent == null )
      return;
    
    // A metadata field writes by its id tag; any other field writes its text as the answer of
    // every relation that contains it.
    if ( _metadataTextFields.contains(_textFieldCurrent) ) {
      _profileContainer.setValueForMetadata(s.toString(), (Integer)_textFieldCurrent.getTag());
    }
    else {
      for ( QuestionAnswerRelation relation : _questionAnswerRelations ) {
        if ( relation.getViewsAnswers() == null ||
            relation.getViewsAnswers().contains(_textFieldCurrent) == false ) {
          continue;
        }
        
        _profileContainer.setAnswerForQuestion(_textFieldCurrent.getText().toString(), relation.getQuestion().getIdentifier());
      }
    }
  }
  
  @Override
  public void propertyChange(final PropertyChangeEvent evt) {
    super.propertyChange(evt);
    
    if ( evt.getSource() == _profileContainer ) {
      // Property names are compared case-sensitively as they stand; only "Questions" changes the
      // layout, and the other listed names refresh view contents.
      if ( evt.getPropertyName().equals("metadatas") ||
          evt.getPropertyName().equals("answers") ) {
        updateState();
      }
      else if ( evt.getPropertyName().equals("Questions") )
        updateQuestions();
      else if ( evt.getPropertyName().equals("PhotoImage") )
        updateState();
      else if ( evt.getPropertyName().equals("isConfirmed") )
        updateState();
    }
  }

  @Override
  public boolean baseViewHandlesKeyboard() {
    return true;
  }

  /**
   * Pairs a question with its container view and answer views; the views are null until
   * addQuestion runs, and the answer views are in the same order as the question's answers.
   */
  private class QuestionAnswerRelation {
    private QuestionBase _question;
    private CustomView _viewQuestion;
    private ArrayList<View> _viewsAnswers;
    
    public QuestionBase getQuestion() {
      return _question;
    }
    
    public void setQuestion(QuestionBase question) {
      this._question = question;
    }
    
    public CustomView getViewQuestion() {
      return _viewQuestion;
    }
    
    public void setViewQuestion(CustomView viewQuestion) {
      this._viewQuestion = viewQuestion;
    }
    
    public ArrayList<View> getViewsAnswers() {
      return _viewsAnswers;
    }
    
    public void setViewsAnswers(ArrayList<View> viewAnswers) {
      this._viewsAnswers = viewAnswers;
    }
  }
}
