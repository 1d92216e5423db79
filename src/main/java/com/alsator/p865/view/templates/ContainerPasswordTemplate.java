/*
 * Builds a password-reset screen on top of ContainerBaseTemplate. loadView stacks a header image,
 * a text block made from a ContainerText, a mail field and a reset button down _viewContent, then
 * sets the content height to end at the button. The ContainerPassword received in initialize holds
 * the state: each edit of the mail field is written into it, and the button runs its reset
 * command. updateState re-derives the enabled and busy states from the loading flag and from
 * whether the command can run. It is called after a mail edit, after an "isLoading" change and
 * after load, and it reads the field and button, so loadView must have run first.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.alsator.p865.R;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerPassword;
import com.alsator.p865.valueObjects.ContainerText;
import com.alsator.p865.view.controls.CustomButton;
import com.alsator.p865.view.controls.CustomTextField;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.selectors.ContainerPreviewTemplateSelector;
import com.alsator.p865.view.styles.Styles;

import java.beans.PropertyChangeEvent;

public class ContainerPasswordTemplate extends ContainerBaseTemplate
{
    /**
     * Set from the initialize parameter; read for the loading flag and the reset command, and
     * written with the typed mail.
     */
    private ContainerPassword _passwordContainer;
    private CustomTextField _textFieldMail;
    private CustomButton _buttonReset;
    private ContainerBaseTemplate _templateText;

    public ContainerPasswordTemplate(ContainerBase container, Context context)
    {
        super(container, context);
    }

    @Override
    protected void initialize(Object parameter)
    {
        super.initialize(parameter);

        // The cast throws ClassCastException unless the parameter is a ContainerPassword, and
        // every later method dereferences this field.
        _passwordContainer = (ContainerPassword) parameter;
    }

    @Override
    protected void updateState()
    {
        super.updateState();

        // While loading, the mail field is disabled and the button shows busy, so the address
        // stays fixed for the running request.
        _textFieldMail.setEnabled(!_passwordContainer.getIsLoading());
        // canExecute gets null, the same argument buttonClicked passes to execute.
        _buttonReset.setEnabled(_passwordContainer.getCommandReset().canExecute(null));
        _buttonReset.setIsBusy(_passwordContainer.getIsLoading());
    }

    @Override
    protected void buttonClicked(View view)
    {
        super.buttonClicked(view);

        // The view is compared by identity, so only the reset button fires the command; the base
        // handling above has already run for every view.
        if (view == _buttonReset)
            _passwordContainer.getCommandReset().execute(null);
    }

    @Override
    public void load()
    {
        super.load();

        // Syncs the controls with the container once at load, before any text or property event
        // arrives.
        updateState();
    }

    @Override
    public boolean baseViewHandlesKeyboard()
    {
        return true;
    }

    @Override
    protected boolean baseTemplateLoadsBarTab()
    {
        return false;
    }

    @Override
    protected void loadView()
    {
        super.loadView();

        Drawable image = getContext().getResources().getDrawable(R.drawable.header_wizard);
        ImageView imageView = new ImageView(getContext());
        _viewContent.addView(imageView);

        // Calculate height
        CustomView.Rect frame = new CustomView.Rect(0, 0, _viewContent.getBounds().width(), 0);

        // Assumes the header resource decodes to a BitmapDrawable; the bitmap supplies the aspect
        // ratio.
        Bitmap bitmap = ((BitmapDrawable) image).getBitmap();

        // Keeps the bitmap's aspect ratio at full content width, e.g. width 720 with a 1440x480
        // bitmap gives 720/1440*480 = 240.
        frame.size.height = (int) ((double) frame.width() / (double) bitmap.getWidth() * (double) bitmap.getHeight());

        imageView.setLayoutParams(frame.toLayoutParams());
        imageView.setImageBitmap(bitmap);

        ContainerText text = new ContainerText();
        text.setText(getContext().getResources().getString(R.string.PasswordText));

        // The selector picks the template that renders the text, which is then moved to one
        // default margin below the image.
        _templateText = ContainerPreviewTemplateSelector.selectTemplateForContainer(text, getContext());

        _templateText.setFrame(_templateText.getFrame().offset(new CustomView.Point(0, frame.bottom() + Styles.marginDefault())));

        _viewContent.addView(_templateText);

        // The override below has already added the new field to _viewContent.
        _textFieldMail = baseTemplateCreateTextField();
        _textFieldMail.setHint(R.string.PasswordMail);
        _textFieldMail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        FrameLayout.LayoutParams layoutParamsMail = (FrameLayout.LayoutParams) _textFieldMail.getLayoutParams();
        // The field is positioned by its top margin, one default margin under the text block's
        // bottom.
        layoutParamsMail.topMargin = _templateText.getFrame().bottom() + Styles.marginDefault();

        _textFieldMail.setLayoutParams(layoutParamsMail);

        _buttonReset = baseViewCreateButtonWithText(R.string.PasswordReset);
        // The button goes one margin below the field, using the field's top margin plus its layout
        // height as pixel values.
        _buttonReset.setFrame(_buttonReset.getFrame().offset(new CustomView.Point(0, layoutParamsMail.topMargin + layoutParamsMail.height + Styles.marginDefault())));

        CustomView.Rect contentFrame = _viewContent.getFrame();
        // Content height ends at the button's bottom, so the stacked views fill the content area
        // exactly.
        contentFrame.size.height = _buttonReset.getFrame().bottom();

        _viewContent.setFrame(contentFrame);
    }

    @Override
    protected CustomTextField baseTemplateCreateTextField()
    {
        CustomTextField textField = super.baseTemplateCreateTextField();
        // Every field from the base factory is attached here, so callers only position it.
        _viewContent.addView(textField);

        return textField;
    }

    @Override
    protected CustomButton baseViewCreateButtonWithText(int textId)
    {
        CustomButton button = super.baseViewCreateButtonWithText(textId);
        _viewContent.addView(button);

        return button;
    }

    @Override
    protected void baseTemplateSetNavigationTitle()
    {
        _barNavigationLabelTitle.setText(R.string.PasswordNavigationTitle);
    }

    @Override
    public void afterTextChanged(Editable s)
    {
        super.afterTextChanged(s);

        // _textFieldCurrent is compared by identity to find which field fired; only mail edits
        // reach the container.
        if (_textFieldCurrent == _textFieldMail)
        {
            _passwordContainer.setMail(s.toString());
            // Re-evaluates the reset command's canExecute after each mail edit.
            updateState();
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent event)
    {
        super.propertyChange(event);

        // Only "isLoading" events from this template's own container refresh the controls; every
        // other event is left to the base.
        if (event.getSource() == _passwordContainer)
        {
            if (event.getPropertyName().equals("isLoading"))
                updateState();
        }
    }
}
