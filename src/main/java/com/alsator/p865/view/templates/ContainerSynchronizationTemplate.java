/*
 * Shows the synchronization screen: a looping animation video from the app's raw resources,
 * centered in the content view, with a "please wait" label below it and a hidden progress label.
 * loadView creates the views, and once the media player is prepared the video is sized to 100dp
 * and centered, with the label positioned under it. load restarts the video from the beginning and
 * unload pauses it. Changes to the item counts trigger updateState, and the screen sets its own
 * navigation title and has no tab bar.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.alsator.p865.R;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.styles.Styles;

import java.beans.PropertyChangeEvent;

public class ContainerSynchronizationTemplate extends ContainerBaseTemplate {

    private VideoView _viewVideo;

    private TextView _labelText;
    private TextView _labelProgress;

    public ContainerSynchronizationTemplate(ContainerBase value, Context context) {
        super(value, context);
    }

    @Override
    protected void initialize(Object value) {
        super.initialize(value);
    }

    @Override
    protected void updateState() {
        super.updateState();
    }

    /**
     * Seeks to 0 before start, so each load shows the animation from its first frame.
     */
    @Override
    public void load() {
        super.load();
        _viewVideo.seekTo(0);
        _viewVideo.start();
        updateState();
    }

    @Override
    public void unload() {
        super.unload();
        _viewVideo.pause();
    }

    @Override
    protected void loadView() {
        super.loadView();
        Uri videoUri = Uri.parse("android.resource://" + getContext().getPackageName() + "/" + R.raw.sync_animation_01);

        _viewVideo = new VideoView(getContext());
        _viewContent.addView(_viewVideo);
        // Starts at 1x1 pixel; the real size and position are set only once the video is prepared.
        _viewVideo.setLayoutParams(new FrameLayout.LayoutParams(1, 1));
        _viewVideo.setVideoURI(videoUri);
        // Layout runs here because preparation finishes after loadView, when the content bounds
        // can be used.
        _viewVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.setLooping(true);
                CustomView.Rect videoViewFrame = CustomView.Rect.fromLayoutParams(_viewVideo.getLayoutParams());
                videoViewFrame.size.width = Styles.ConvertDPToPX(100);
                videoViewFrame.size.height = Styles.ConvertDPToPX(100);
                // Centers horizontally; for example, a 360px-wide content and a 300px video (100dp
                // at 3x density) give x = 30.
                videoViewFrame.origin.x = (_viewContent.getBounds().size.width - videoViewFrame.size.width) / 2;
                videoViewFrame.origin.y = (_viewContent.getBounds().size.height - videoViewFrame.size.height) / 2;
                _viewVideo.setLayoutParams(videoViewFrame.toLayoutParams());

                CustomView.Rect labelFrame = CustomView.Rect.fromLayoutParams(_labelText.getLayoutParams());
                labelFrame.origin.x = (_viewContent.getBounds().size.width - labelFrame.size.width) / 2;
                // Places the label's top edge at the video's bottom edge, so the text sits
                // directly under the animation.
                labelFrame.origin.y = videoViewFrame.bottom();
                _labelText.setLayoutParams(labelFrame.toLayoutParams());
            }
        });

        _labelText = createLabelWithText(R.string.SynchronizationPleaseWait);
        // A single space gives the hidden label a measurable line height before any progress text
        // exists.
        _labelProgress = createLabelWithText(" ");
        _labelProgress.setVisibility(View.GONE);
    }

    private TextView createLabelWithText(int value) {
        return createLabelWithText(getContext().getString(value));
    }

    /**
     * Each label is added to the content view, spans its full width and is sized by measuring one
     * line of text at that width.
     */
    private TextView createLabelWithText(String value) {
        TextView label = new TextView(getContext());
        _viewContent.addView(label);
        label.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        label.setTextColor(Styles.color1());
        label.setTypeface(Styles.fontMedium());
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, Styles.fontSize2());
        label.setSingleLine();
        label.setText(value);
        CustomView.Rect frame = new CustomView.Rect(0, 0, _viewContent.getBounds().width(), 0);
        CustomView.Size sizing = customViewMeasureViewWithMaxWidth(label, frame.width());
        frame.size.height = sizing.height;
        label.setLayoutParams(frame.toLayoutParams());

        return label;
    }

    @Override
    protected void baseTemplateSetNavigationTitle() {
        _barNavigationLabelTitle.setText(R.string.SynchronizationNavigationTitle);
    }

    /**
     * Returning false leaves the tab bar off this screen.
     */
    @Override
    protected boolean baseTemplateLoadsBarTab() {
        return false;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        super.propertyChange(evt);
        // Only the two count properties cause a refresh; all other property names fall through to
        // the superclass alone.
        if(evt.getPropertyName().equals("countItemsDone") || evt.getPropertyName().equals("countItemsTotal")) {
            updateState();
        }
    }

}
