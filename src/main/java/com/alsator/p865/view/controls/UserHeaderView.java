/*
 * Header row for a user: a photo inside a blue overlay frame on the left, with the name, job title
 * and company stacked to its right; the view's height grows to fit. Between show and hide it
 * listens to the ContainerUser for property changes, reloading the photo on a "Photo" change and
 * redoing the text layout on any other change. updateState does that layout from the current
 * bounds and insets, and runs on show, setFrame, setInsets and data changes. Clicks on the header
 * reach the listener only when it implements IUserHeaderViewListener.
 */
package com.alsator.p865.view.controls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alsator.p865.R;
import com.alsator.p865.valueObjects.ContainerUser;
import com.alsator.p865.view.styles.Styles;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

public class UserHeaderView extends CustomView implements PropertyChangeListener, View.OnClickListener
{
    private ContainerUser _user;
    private CustomImageView _imageViewPhoto;
    private ImageView _imageViewOverlay;
    private TextView _labelName;
    private TextView _labelTextJob;
    private TextView _labelTextCompany;
    /**
     * Only rightMargin is read, to keep the text clear of the right edge.
     */
    private ViewGroup.MarginLayoutParams _insets;
    /**
     * An explicitly set photo file; when it is null, the user's own photo path is used instead.
     */
    private File _photo;

    //region Constants
    public interface IUserHeaderViewListener extends ICustomViewListener
    {
        void userHeaderViewSelected(UserHeaderView userHeaderView);
    }
    //endregion

    //region Initialization
    public UserHeaderView(ContainerUser user, Context context)
    {
        super(context, user);
    }

    @Override
    protected void initialize(Object data)
    {
        super.initialize(data);

        _user = (ContainerUser)data;
    }
    //endregion

    //region View lifecycle
    private void updateState()
    {
        // Layout is skipped until the view has bounds.
        if (getBounds() == null)
            return;

        // The overlay's frame is copied and used as a moving cursor. It first moves to start at
        // the overlay's right edge; each visible label then takes it, and its top moves to that
        // label's bottom.
        Rect overlayImageFrame = Rect.fromLayoutParams(_imageViewOverlay.getLayoutParams());
        overlayImageFrame.origin.x = overlayImageFrame.right();
        Size size = overlayImageFrame.size;
        // The text width is what remains of the bounds after the overlay, the right inset and one
        // default margin.
        size.width = getBounds().width() - overlayImageFrame.left() - (_insets != null ? _insets.rightMargin : 0) - Styles.marginDefault();

        _labelName.setText(_user.getTitle());
        // The name's height is measured at that width. The job and company rows keep the one-line
        // heights they got in createLabelWithFont.
        size.height = customViewMeasureViewWithMaxWidth(_labelName, overlayImageFrame.width()).height;
        _labelName.setLayoutParams(overlayImageFrame.toLayoutParams());

        Rect labelFrame = Rect.fromLayoutParams(_labelName.getLayoutParams());

        overlayImageFrame.origin.y = labelFrame.bottom();

        // Metadata 8: job title
        String jobTitle = _user.getValueForMetadata(8);
        _labelTextJob.setText(jobTitle);
        // A missing or empty value hides the row, and a hidden row does not move the cursor down.
        _labelTextJob.setVisibility(jobTitle != null && jobTitle.length() > 0 ? View.VISIBLE : View.GONE);

        if (_labelTextJob.getVisibility() == View.VISIBLE)
        {
            // jobTitleFrame is the same object as overlayImageFrame, so setting its height also
            // sets the cursor's height before the top moves to the row's bottom.
            Rect jobTitleFrame = overlayImageFrame;
            jobTitleFrame.size.height = _labelTextJob.getLayoutParams().height;
            _labelTextJob.setLayoutParams(jobTitleFrame.toLayoutParams());
            overlayImageFrame.origin.y = jobTitleFrame.bottom();
        }

        // Metadata 6: company
        String company = _user.getValueForMetadata(6);
        _labelTextCompany.setText(company);
        _labelTextCompany.setVisibility(company != null && company.length() > 0 ? View.VISIBLE: View.GONE);

        if (_labelTextCompany.getVisibility() == View.VISIBLE)
        {
            // As with the job row, companyFrame is the cursor object itself.
            Rect companyFrame = overlayImageFrame;
            companyFrame.size.height = _labelTextCompany.getLayoutParams().height;
            _labelTextCompany.setLayoutParams(companyFrame.toLayoutParams());
            overlayImageFrame.origin.y = companyFrame.bottom();
        }

        // The union with the overlay frame keeps the view at least as tall as the photo, even with
        // short text; one margin is added below.
        Rect contentFrame = Rect.fromLayoutParams(_imageViewOverlay.getLayoutParams()).union(overlayImageFrame);

        Rect frame = getFrame();
        frame.size.height = contentFrame.bottom();
        frame.size.height += Styles.marginDefault();

        // Calls super.setFrame directly, because the overridden setFrame runs updateState and
        // would recurse.
        super.setFrame(frame);
    }

    private void buttonClicked(View view)
    {
        // Only clicks on the header itself notify, and only a listener implementing
        // IUserHeaderViewListener is told.
        if (view == this)
        {
            if (_listener != null && _listener instanceof IUserHeaderViewListener)
                ((IUserHeaderViewListener)_listener).userHeaderViewSelected(this);
        }
    }

    private void showPhoto()
    {
        // A hidden header skips loading the photo; show calls this again.
        if (getIsVisible() == false)
            return;

        _imageViewPhoto.setImageDrawable(null);

        File photo = _photo;

        if (photo == null && _user.getPhoto() != null && _user.getPhoto().getValue() != null)
            photo = new File(_user.getPhoto().getValue());

        // A file that does not exist, or no path at all, falls back to the default user icon.
        if (photo != null && photo.exists())
        {
            // The photo view's frame size is passed along with the file so the bitmap is produced
            // for that size.
            _imageViewPhoto.setImageBitmap(Styles.getBitmapFromFile(photo, Rect.fromLayoutParams(_imageViewPhoto.getLayoutParams()).size));
        }
        else
        {
            _imageViewPhoto.setImageResource(R.drawable.icon_user_default);
        }
    }

    @Override
    public void show()
    {
        super.show();

        updateState();
        showPhoto();

        // Click and property-change registration happen here and are undone in hide, so each show
        // should be matched by a hide.
        setOnClickListener(this);
        _user.addPropertyChangeListener(this);
    }

    @Override
    public void hide()
    {
        super.hide();

        _imageViewPhoto.setImageResource(android.R.color.transparent);

        setOnClickListener(null);
        _user.removePropertyChangeListener(this);
    }

    @Override
    protected void loadView()
    {
        super.loadView();

        setBackgroundColor(Styles.colorBackgroundWindow());

        BitmapDrawable layer = (BitmapDrawable)getContext().getResources().getDrawable(R.drawable.icon_layer_blue);

        _imageViewOverlay = new ImageView(getContext());
        addView(_imageViewOverlay);

        // The overlay bitmap's size sets the photo frame, shifted down by half a margin. The photo
        // sits inside it, inset by one margin, and the overlay itself starts GONE.
        Rect photoFrame = new Rect(0, Styles.marginDefault() / 2, layer.getBitmap().getWidth(), layer.getBitmap().getHeight());
        _imageViewOverlay.setLayoutParams(photoFrame.toLayoutParams());
        _imageViewOverlay.setImageDrawable(layer);
        _imageViewOverlay.setVisibility(View.GONE);

        _imageViewPhoto = new CustomImageView(getContext());
        // Inserted before the last child, the overlay, so the photo is drawn beneath it.
        addView(_imageViewPhoto, getChildCount() - 1);
        _imageViewPhoto.setLayoutParams(photoFrame.inset(new Size(Styles.marginDefault(), Styles.marginDefault())).toLayoutParams());
        _imageViewPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);

        _labelName = createLabelWithFont(Styles.fontName1());
        _labelTextJob = createLabelWithFont(Styles.fontName1());
        _labelTextJob.setTextColor(Styles.color2());
        _labelTextCompany = createLabelWithFont(Styles.fontName1());
        _labelTextCompany.setTextColor(Styles.colorTextAlternative1());
    }

    private TextView createLabelWithFont(Typeface font)
    {
        TextView textView = new TextView(getContext());
        addView(textView);

        textView.setSingleLine();
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setTextColor(Color.BLACK);
        textView.setTypeface(font);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Styles.fontSizeDefault());
        // Placeholder text is measured at an effectively unbounded width to give each single-line
        // label a one-line height; the text is then cleared.
        textView.setText("MEASURE");

        Rect frame = new Rect();
        frame.size = customViewMeasureViewWithMaxWidth(textView, 999999);
        textView.setLayoutParams(frame.toLayoutParams());

        textView.setText(null);

        return textView;
    }
    //endregion

    //region Callbacks
    @Override
    public void propertyChange(PropertyChangeEvent ev)
    {
        if (ev.getSource() == _user)
        {
            // A "Photo" change reloads only the photo; any other property redoes the text layout.
            if (ev.getPropertyName().equals("Photo") == true)
            {
                showPhoto();
            }
            else
            {
                updateState();
            }
        }
    }

    @Override
    public void onClick(View view)
    {
        buttonClicked(view);
    }
    //endregion

    //region Properties
    public ContainerUser getUser()
    {
        return _user;
    }

    public void setPhoto(File photo)
    {
        // Compares references: passing the same File object does nothing, while a new object with
        // the same path reloads the photo.
        if (photo != _photo)
        {
            _photo = photo;

            showPhoto();
        }
    }

    @Override
    public void setFrame(Rect frame)
    {
        super.setFrame(frame);
        // Every frame change redoes the layout, and updateState then sets the final height through
        // super.setFrame.
        updateState();
    }

    public void setInsets(ViewGroup.MarginLayoutParams insets)
    {
        _insets = insets;
        updateState();
    }
    //endregion
}
