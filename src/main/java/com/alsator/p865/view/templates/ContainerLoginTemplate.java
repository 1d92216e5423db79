/*
 * Builds a login screen over a ContainerLogin, stacking a header image, intro text, a login form,
 * a register label and form, a forgot-password label and a guest button, where each view's top is
 * computed from the bottom of the view above it. Keystrokes pass through afterTextChanged into the
 * container's name and password setters. updateState then re-reads the authenticating flag and
 * each command's canExecute to enable or disable fields and buttons. Clicks are matched by view
 * identity and sent to the container's commands. load registers this template as the login
 * command's listener and unload clears it, and both rely on loadView having created the controls.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.text.InputType;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alsator.p865.R;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerLogin;
import com.alsator.p865.valueObjects.ContainerText;
import com.alsator.p865.view.controls.CustomButton;
import com.alsator.p865.view.controls.CustomTextField;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.selectors.ContainerPreviewTemplateSelector;
import com.alsator.p865.view.styles.Styles;

import java.beans.PropertyChangeEvent;

public class ContainerLoginTemplate extends ContainerBaseTemplate
{
    // Private Instance Variables
    private ContainerLogin _loginContainer;
    
	/**
	 * Created in loadView; buttonClicked compares the clicked view against these by reference to
	 * pick which container command to execute.
	 */
	private CustomButton _buttonLogin;
	private CustomButton _buttonLoginRegister;
	private CustomButton _buttonGuest;
	/**
	 * The forgot-password label is the one label kept as a field, so that buttonClicked can match
	 * a click on it.
	 */
	private TextView _textViewPasswordForgot;
	
	/**
	 * Template chosen by the preview selector for a plain text container; the bottom of its frame
	 * anchors the first login field.
	 */
	private ContainerBaseTemplate _templateTextIntro;
	
    /**
     * Login form fields; afterTextChanged compares _textFieldCurrent against these references to
     * choose which container setter receives the text.
     */
    private CustomTextField _textFieldToken;
    private CustomTextField _textFieldPassword;

	/**
	 * Registration form fields, matched the same way as the login fields but sent to the register
	 * setters.
	 */
	private CustomTextField _textFieldRegisterToken;
	private CustomTextField _textFieldRegisterPassword;
    
    // Public Define Methods
    public ContainerLoginTemplate(ContainerBase containerBase, Context context)
    {
        super(containerBase, context);
    }
    
    // Protected Instance Methods
    @Override
    protected void initialize(Object object)
    {
        // The object is cast to ContainerLogin after super, so building this template over any
        // other container type throws ClassCastException here.
        super.initialize(object);
        
        // Initialize the login container
        _loginContainer = (ContainerLogin)object;
    }
    
    // Protected Instance Methods
    @Override
    protected void updateState()
    {
        // Call super
        super.updateState();
        
        // All four fields are disabled while the container reports authentication in progress, so
        // input can't change during a request.
        _textFieldToken.setEnabled(!_loginContainer.getIsAuthenticating());
        _textFieldPassword.setEnabled(!_loginContainer.getIsAuthenticating());

		_textFieldRegisterToken.setEnabled(!_loginContainer.getIsAuthenticating());
		_textFieldRegisterPassword.setEnabled(!_loginContainer.getIsAuthenticating());
		
		// Update Buttons
		_buttonLogin.setEnabled(_loginContainer.getCommandLogin().canExecute(null));
		// Enabled comes from the command's canExecute while busy mirrors the authenticating flag,
		// so the two can differ for the same button.
		_buttonLogin.setIsBusy(_loginContainer.getIsAuthenticating());
		
		_buttonLoginRegister.setEnabled(_loginContainer.getCommandRegister().canExecute(null));
		_buttonLoginRegister.setIsBusy(_loginContainer.getIsAuthenticating());

		_buttonGuest.setEnabled(_loginContainer.getCommandGuest().canExecute(null));
		_buttonGuest.setIsBusy(_loginContainer.getIsAuthenticating());
    }
    
    // Override Methods
    @Override
    protected void buttonClicked(View view)
    {
        // Super
        super.buttonClicked(view);
        
        // Commands - login, register, guest
        if(view == _buttonLogin)
        	_loginContainer.getCommandLogin().execute(null);
        if(view == _buttonLoginRegister)
			_loginContainer.getCommandRegister().execute(null);
        else if(view == _buttonGuest)
        	_loginContainer.getCommandGuest().execute(null);
        else if(view == _textViewPasswordForgot)
        	executeCommand(_loginContainer.getCommandPassword(), null);
	}
    
    /**
     * updateState runs after the listener is set so buttons reflect the container as soon as the
     * view loads; the fields must already exist from loadView or updateState will fail.
     */
    @Override
    public void load()
    {
        // Super
        super.load();
        
        // Set self as login command listerner
        _loginContainer.getCommandLogin().setListener(this);
        
        // Update state
        updateState();
    }
    
    /**
     * Clearing the listener stops the login command calling back into a template that is no longer
     * loaded.
     */
    @Override
    public void unload()
    {
    	// Super
    	super.unload();
    	
        // Remove self as login command listerner
        _loginContainer.getCommandLogin().setListener(null);
    }
    
    /**
     * Lays out controls top to bottom: each one's vertical position is the previous control's
     * bottom plus a margin, so reordering these steps changes every position below.
     */
    @Override
    protected void loadView()
    {
        // Super
        super.loadView();
        
        // Bitmap
        Bitmap bitmap = ((BitmapDrawable)getContext().getResources().getDrawable(R.drawable.header_wizard)).getBitmap();
        
        // Image view - header
        ImageView imageView = new ImageView(getContext());
        // The image is added before its size is known; its layout params are set once the scaled
        // height is computed.
        _viewContent.addView(imageView);
        
        // Layout parameters
        CustomView.Rect rect = new CustomView.Rect(0, 0, _viewContent.getBounds().width(), 0);
        // Height is scaled to keep the bitmap's aspect ratio at full content width, e.g. width 320
        // with a 640x200 bitmap gives 320/640*200 = 100.
        rect.size.height = (int)(((double)rect.width() / bitmap.getWidth()) * bitmap.getHeight());
        imageView.setLayoutParams(rect.toLayoutParams());
        imageView.setImageBitmap(bitmap);
        
        // Container - intro text
        ContainerText containerText = new ContainerText();
		// The intro text is wrapped in a ContainerText so the selector can choose a template for
		// it like any other container.
		containerText.setText(getContext().getResources().getString((R.string.LoginIntroText)));

        // Template text intro
        _templateTextIntro = ContainerPreviewTemplateSelector.selectTemplateForContainer(containerText, getContext());
        // Moves the intro template down to start one default margin below the header image.
        _templateTextIntro.setFrame(_templateTextIntro.getFrame().offset(new CustomView.Point(0, rect.bottom() + Styles.marginDefault())));
        _viewContent.addView(_templateTextIntro);
        
        // Text field - token
        _textFieldToken = baseTemplateCreateTextField();
        _textFieldToken.setHint(R.string.LoginLoginToken);
        
        // The base text field carries FrameLayout params, so topMargin alone sets its vertical
        // position inside the content view.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)_textFieldToken.getLayoutParams();
        layoutParams.topMargin = _templateTextIntro.getFrame().bottom() + Styles.marginDefault();
        _textFieldToken.setLayoutParams(layoutParams);

        // Text field - password
        _textFieldPassword = baseTemplateCreateTextField();
        _textFieldPassword.setHint(R.string.LoginLoginPassword);
        _textFieldPassword.setInputType(InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_VARIATION_PASSWORD);
        
        layoutParams = (FrameLayout.LayoutParams)_textFieldPassword.getLayoutParams();
        // Placed one margin below the token field, e.g. token top 300 with height 40 and margin 10
        // gives 350.
        layoutParams.topMargin = ((FrameLayout.LayoutParams)_textFieldToken.getLayoutParams()).topMargin + ((FrameLayout.LayoutParams)_textFieldToken.getLayoutParams()).height + Styles.marginDefault();
        _textFieldPassword.setLayoutParams(layoutParams);
        
        // Button - login
		_buttonLogin = baseViewCreateButtonWithText(R.string.LoginLogin);
		// The login button's frame is offset to start one margin below the password field's bottom
		// edge.
		_buttonLogin.setFrame(_buttonLogin.getFrame().offset(new CustomView.Point(0, ((FrameLayout.LayoutParams)_textFieldPassword.getLayoutParams()).topMargin + ((FrameLayout.LayoutParams)_textFieldPassword.getLayoutParams()).height + Styles.marginDefault())));

		// Text - register
		TextView textViewRegister = baseTemplateCreateLabelHTML(_viewContent, getContext().getResources().getString(R.string.LoginRegisterText), Styles.marginDefault() * 2);
		// The register label is moved to sit twice the default margin below the login button.
		textViewRegister.setLayoutParams(CustomView.Rect.fromLayoutParams(textViewRegister.getLayoutParams()).offset(0, _buttonLogin.getFrame().bottom() + Styles.marginDefault() * 2).toLayoutParams());
		
		// Text field - token
		_textFieldRegisterToken = baseTemplateCreateTextField();
		_textFieldRegisterToken.setHint(R.string.LoginRegisterToken);
		_textFieldRegisterToken.setInputType(InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		
		layoutParams = (FrameLayout.LayoutParams)_textFieldRegisterToken.getLayoutParams();
		// The register token field starts two margins below the register label's bottom.
		layoutParams.topMargin = CustomView.Rect.fromLayoutParams(textViewRegister.getLayoutParams()).bottom() + Styles.marginDefault() * 2;
		_textFieldRegisterToken.setLayoutParams(layoutParams);

		// Text field - password
		_textFieldRegisterPassword = baseTemplateCreateTextField();
		_textFieldRegisterPassword.setHint(R.string.LoginRegisterPassword);
		_textFieldRegisterPassword.setInputType(InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_VARIATION_PASSWORD);
		
		layoutParams = (FrameLayout.LayoutParams)_textFieldRegisterPassword.getLayoutParams();
		layoutParams.topMargin = ((FrameLayout.LayoutParams)_textFieldRegisterToken.getLayoutParams()).topMargin + ((FrameLayout.LayoutParams)_textFieldRegisterToken.getLayoutParams()).height + Styles.marginDefault();
		_textFieldRegisterPassword.setLayoutParams(layoutParams);
		
		// Button - register
		_buttonLoginRegister = baseViewCreateButtonWithText(R.string.LoginRegister);
		_buttonLoginRegister.setFrame(_buttonLoginRegister.getFrame().offset(new CustomView.Point(0, ((FrameLayout.LayoutParams)_textFieldRegisterPassword.getLayoutParams()).topMargin + ((FrameLayout.LayoutParams)_textFieldPassword.getLayoutParams()).height + Styles.marginDefault())));
		
		// Text - password forgot
		TextView textViewPasswordForgot = baseTemplateCreateLabelHTML(_viewContent, getContext().getResources().getString(R.string.LoginPasswordForgot), Styles.marginDefault() * 2);
		textViewPasswordForgot.setLayoutParams(CustomView.Rect.fromLayoutParams(textViewPasswordForgot.getLayoutParams()).offset(0, _buttonLoginRegister.getFrame().bottom() + Styles.marginDefault() * 2).toLayoutParams());
		// Kept in the field so click handling can match this label.
		_textViewPasswordForgot = textViewPasswordForgot;

		// Button - guest
		_buttonGuest = baseViewCreateButtonWithText(R.string.LoginGuest);
		// The guest button is placed last, two margins below the forgot-password label, and its
		// bottom becomes the content height.
		_buttonGuest.setFrame(_buttonGuest.getFrame().offset(new CustomView.Point(0, CustomView.Rect.fromLayoutParams(textViewPasswordForgot.getLayoutParams()).bottom() + Styles.marginDefault() * 2)));

        // Size the content view
        CustomView.Rect rectBounds = _viewContent.getFrame();
        // Setting the content height to the guest button's bottom makes the content view end
        // exactly at the last control.
        rectBounds.size.height = _buttonGuest.getFrame().bottom();
        _viewContent.setFrame(rectBounds);
    }
    
    /**
     * Each created field is added to _viewContent here, so loadView only needs to position it.
     */
    @Override
    protected CustomTextField baseTemplateCreateTextField()
    {
        // Super
        CustomTextField textField = super.baseTemplateCreateTextField();
        
        // Add to content view
        _viewContent.addView(textField);
        
        // Return text field
        return textField;
    }
    
    /**
     * Buttons are added to _viewContent at creation in the same way, so callers only offset their
     * frames.
     */
    @Override
    protected CustomButton baseViewCreateButtonWithText(int resourceId)
    {
        // Super
        CustomButton button = super.baseViewCreateButtonWithText(resourceId);
        
        // Add to content view
        _viewContent.addView(button);
        
        // Return button
        return button;
    }
    
    // Protected Instance Methods
    @Override
    protected void baseTemplateSetNavigationTitle()
    {
        // Navigation bar - title - text
    	_barNavigationLabelTitle.setText(R.string.LoginNavigationTitle);
    }
    
    /**
     * The login screen is built without a tab bar.
     */
    @Override
    protected boolean baseTemplateLoadsBarTab()
    {
        return false;
    }
    
    @Override
    protected boolean baseTemplateSupportsRegistration()
    {
        // The register command here is this screen's own form, so no start view replaces it.
        return false;
    }
    
    @Override
    public boolean baseViewHandlesKeyboard()
    {
        return true;
    }
    
    // Override Methods
	@Override
	public void afterTextChanged(Editable s)
	{
        // Super
        super.afterTextChanged(s);
        
        // Set the appropriate property
        if(_textFieldCurrent == _textFieldToken)
            _loginContainer.setLoginName(s.toString());
        else if(_textFieldCurrent == _textFieldPassword)
            _loginContainer.setLoginPassword(s.toString());
		else if(_textFieldCurrent == _textFieldRegisterToken)
			_loginContainer.setRegisterName(s.toString());
		else if(_textFieldCurrent == _textFieldRegisterPassword)
			_loginContainer.setRegisterPassword(s.toString());
        
        // Called after every keystroke so button enablement follows canExecute as the entered
        // values change.
        updateState();
	}
    
    @Override
    public void propertyChange(PropertyChangeEvent event)
    {
        // Super
        super.propertyChange(event);
        
        // Authentication state
        if(event.getSource() == _loginContainer)
        {
            // Only the two authentication properties trigger a refresh; other changes from the
            // container are left to super.
            if(event.getPropertyName().equals("isAuthenticating") || event.getPropertyName().equals("isAuthenticated"))
                updateState();
        }
    }
}
