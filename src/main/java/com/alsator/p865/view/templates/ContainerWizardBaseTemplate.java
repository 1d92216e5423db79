/*
 * Lays out a wizard page as a vertical column: items come from
 * wizardBaseTemplateGetContextAtIndex, followed by Next and Skip buttons. The index goes 0, 1, 2
 * and so on until it returns null. A BitmapDrawable becomes an image, a String becomes an HTML
 * label, and any other object adds only spacing. A running y coordinate places each view below the
 * last, and at the end it becomes the content height. Subclasses supply the items and button
 * texts, and they may switch _style to Center after super.initialize, which sets Wide.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alsator.p865.R;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerWizardBase;
import com.alsator.p865.view.controls.CustomButton;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.styles.Styles;

public class ContainerWizardBaseTemplate extends ContainerBaseTemplate {
    protected CustomButton _buttonNext;
    protected CustomButton _buttonSkip;

    /**
     * Wide stretches images to the full content width; Center keeps their natural size and centers
     * images and text horizontally.
     */
    protected WizardStyles _style;
    private ContainerWizardBase _wizardContainer;

    protected enum WizardStyles {
        Wide,
        Center
    }

    public ContainerWizardBaseTemplate(ContainerBase containerBase, Context context) {
        super(containerBase, context);
    }

    protected void initialize(Object object) {
        super.initialize(object);

        _wizardContainer = (ContainerWizardBase)object;
        _style = WizardStyles.Wide;
    }

    protected void buttonClicked(View view) {
        super.buttonClicked(view);
        
        if (view == _buttonNext) {
            // These commands are run only when the matching button exists, and the button exists
            // only if the command could execute during loadView.
            _wizardContainer.getCommandNext().execute(null);
        }
        
        else if (view == _buttonSkip) {
            _wizardContainer.getCommandSkip().execute(null);
        }
    }

    protected void loadView() {
        super.loadView();

        int nViewOriginY = Styles.marginDefault();
        int nCurrentIndex = 0;
        Object contextView;


        // The base returns null at index 0, so without an override only the buttons are laid out.
        while ((contextView = wizardBaseTemplateGetContextAtIndex(nCurrentIndex)) != null) {
            if (contextView instanceof BitmapDrawable) {
                // A wide header image at the top starts flush with the content
                if (nCurrentIndex == 0 && _style == WizardStyles.Wide) {
                    nViewOriginY = 0;
                }

                Bitmap bmImage = ((BitmapDrawable)contextView).getBitmap();

                ImageView imageView = new ImageView(getContext());
                _viewContent.addView(imageView);

                imageView.setImageBitmap(bmImage);

                CustomView.Rect rectFrame = new CustomView.Rect(0, nViewOriginY, 0, 0);

                switch (_style) {
                    case Wide:
                        rectFrame.size.width = _viewContent.getBounds().width();
                        // The height keeps the bitmap's aspect ratio. For example, content 360
                        // wide and a 720x400 bitmap give 360 / 720 * 400 = 200.
                        rectFrame.size.height = (int)((double)rectFrame.width() / (double)bmImage.getWidth() * (double)bmImage.getHeight());
                        break;

                    case Center:
                        rectFrame.size.width = bmImage.getWidth();
                        rectFrame.size.height = bmImage.getHeight();
                        // A centered image keeps its pixel size; a 120-wide image in 360 of
                        // content gets x = (360 - 120) / 2 = 120.
                        rectFrame.origin.x = (_viewContent.getBounds().width() - rectFrame.width()) / 2;
                        break;

                }

                imageView.setLayoutParams(rectFrame.toLayoutParams());

                nViewOriginY = rectFrame.bottom();
            }

            else if (contextView instanceof String) {
                String strHTML = (String)contextView;

                // Text gets one margin before it and two after it, counting the shared margin at
                // the end of the loop.
                nViewOriginY += Styles.marginDefault();

                TextView textLabel = baseTemplateCreateLabelHTML(_viewContent, strHTML, Styles.marginDefault() * 2);
                CustomView.Rect rectFrame = CustomView.Rect.fromLayoutParams(textLabel.getLayoutParams()).offset(0, nViewOriginY);

                switch (_style) {
                    case Center:
                        textLabel.setGravity(Gravity.CENTER);
                        // Center style centers both the text inside the label and the label within
                        // the content.
                        rectFrame.origin.x = (_viewContent.getBounds().width() - rectFrame.width()) / 2;
                        break;
                }

                textLabel.setLayoutParams(rectFrame.toLayoutParams());

                nViewOriginY = rectFrame.bottom();

                nViewOriginY += Styles.marginDefault();
            }

            // Every item, even an unrecognized one, ends with one margin. With margin 10, a
            // 200-tall Wide image at index 0 ends at y 210, and a 50-tall text after it ends at
            // 290.
            nViewOriginY += Styles.marginDefault();
            nCurrentIndex++;
        }

        if (_wizardContainer.getCommandNext() != null && _wizardContainer.getCommandNext().canExecute(null)) {
            _buttonNext = baseViewCreateButtonWithText(wizardBaseTemplateGetButtonTextNext());
            _viewContent.addView(_buttonNext);

            // Each button is shifted down to the current y, and y then moves past it plus one
            // margin.
            _buttonNext.setFrame(_buttonNext.getFrame().offset(0, nViewOriginY));

            nViewOriginY = _buttonNext.getFrame().bottom();
            nViewOriginY += Styles.marginDefault();
        }

        if (_wizardContainer.getCommandSkip() != null && _wizardContainer.getCommandSkip().canExecute(null)) {
            _buttonSkip = baseViewCreateButtonWithText(wizardBaseTemplateGetButtonTextSkip());
            _viewContent.addView(_buttonSkip);

            _buttonSkip.setFrame(_buttonSkip.getFrame().offset(0, nViewOriginY));
            // Skip is styled as a secondary action: transparent background and default text color.
            _buttonSkip.setBackgroundColor(getContext().getResources().getColor(R.color.transparent));
            _buttonSkip.getTextLabel().setTextColor(Styles.colorTextDefault());

            nViewOriginY = _buttonSkip.getFrame().bottom();
            nViewOriginY += Styles.marginDefault();
        }

        CustomView.Rect rectFrame = _viewContent.getFrame();
        // The content height is the final y, which includes the last trailing margin.
        rectFrame.size.height = nViewOriginY;
        _viewContent.setFrame(rectFrame);
    }

    protected void baseTemplateSetNavigationTitle() {
        _barNavigationLabelTitle.setText(R.string.WizardNavigationTitle);
    }

    protected boolean baseTemplateLoadsBarTab() {
        return false;
    }

    protected int wizardBaseTemplateGetButtonTextNext() {
        return R.string.WizardButtonNext;
    }

    protected int wizardBaseTemplateGetButtonTextSkip() {
        return R.string.WizardButtonSkip;
    }

    /**
     * Returns the item shown at nIndex, either a BitmapDrawable or an HTML String; null ends the
     * list.
     */
    protected Object wizardBaseTemplateGetContextAtIndex(int nIndex) {
        return null;
    }
}
