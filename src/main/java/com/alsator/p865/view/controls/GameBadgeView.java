/*
 * Badge tile for one game: a square image with a two-line caption beneath it. The game arrives as
 * the construction data, and the badge level is set later. setBadge builds a drawable name from a
 * per-game prefix plus a level suffix, resolves it by name at runtime, and writes the caption as
 * the game name plus, for earned levels, the level name. loadView fixes the width at 140 dp and
 * derives the height from the image plus a measured two-line label. A scale factor is stored and
 * reapplied on every show.
 */
package com.alsator.p865.view.controls;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.alsator.p865.R;
import com.alsator.p865.globals.Games;
import com.alsator.p865.view.styles.Styles;

public class GameBadgeView extends CustomView
{
    private ImageView _viewImage;
    private TextView _labelText;
    private Games.games _game;
    private Games.badges _badge;
    private float _scale;

    //region Initialization
    public GameBadgeView(Context context)
    {
        super(context);

        // Starts at a neutral scale until scaleWithFactor is called.
        _scale = 1.0f;
    }

    public GameBadgeView(Context context, Object data)
    {
        super(context, data);

        _scale = 1.0f;
    }

    @Override
    protected void initialize(Object data)
    {
        super.initialize(data);

        // The data object must be a Games.games value; anything else throws ClassCastException
        // here.
        _game = (Games.games)data;
        // Starts with no badge, so the caption stays empty until setBadge is called.
        _badge = Games.badges.BadgeNone;
    }
    //endregion

    //region View lifecycle
    private void updateState()
    {
        // Only imageName gets a value on every path; gameName and text stay null unless a case
        // sets them.
        String imageName, gameName = null, text = null;

        switch (_game)
        {
            case GameWhitePaperReader:
                imageName = "badge_bookworm";
                gameName = getContext().getString(R.string.GamesNameWhitePaperReader);
                break;

            case GameAttentInPolls:
                imageName = "badge_pollattender";
                gameName = getContext().getString(R.string.GamesNameAttendInPolls);
                break;

            case GameDiscoverBeacons:
                imageName = "badge_beacondiscoverer";
                gameName = getContext().getString(R.string.GamesNameDiscoverBeacons);
                break;

            case GameShareContent:
                imageName = "badge_socialsharer";
                gameName = getContext().getString(R.string.GamesNameShareContent);
                break;

            case GameCodebreaker:
                imageName = "badge_qrcode";
                gameName = getContext().getString(R.string.GamesNameCodebreaker);
                break;

            default:
                imageName = null;
                break;
        }

        // The _0 to _3 suffix encodes the level. For example, GameCodebreaker with BadgeSilver
        // resolves the drawable badge_qrcode_2, with the game name and the silver label on
        // separate lines. BadgeNone sets an image but no caption.
        switch (_badge)
        {
            case BadgeNone:
                imageName += "_0";
                break;

            case BadgeBronze:
                imageName += "_1";
                text = gameName + String.format("\n%s", getContext().getString(R.string.GamesBadgeBronze));
                break;

            case BadgeSilver:
                imageName += "_2";
                text = gameName + String.format("\n%s", getContext().getString(R.string.GamesBadgeSilver));
                break;

            case BadgeGold:
                imageName += "_3";
                text = gameName + String.format("\n%s", getContext().getString(R.string.GamesBadgeGold));
                break;

            default:
                text = gameName;
                break;
        }

        // The drawable is looked up by name at runtime; getIdentifier returns 0 when no drawable
        // with that name exists.
        int imageResId = getResources().getIdentifier(imageName, "drawable", getContext().getPackageName());
        _viewImage.setImageResource(imageResId);

        _labelText.setText(text);
    }

    public void scaleWithFactor(float scale)
    {
        _scale = scale;

        // Scales from 1 to the factor with the pivot at the top-left, so the badge grows right and
        // down. Zero duration plus fill-after applies the final scale at once and keeps it. Only
        // drawing is scaled; the layout frame does not change.
        ScaleAnimation scaleAnimation = new ScaleAnimation(1, scale, 1, scale, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
        scaleAnimation.setFillAfter(true);
        scaleAnimation.setDuration(0);
        startAnimation(scaleAnimation);
    }

    @Override
    public void show()
    {
        super.show();

        // Reapplies the stored factor each time the view is shown.
        scaleWithFactor(_scale);
    }

    @Override
    protected void loadView()
    {
        super.loadView();

        // The height starts at 0 and is filled in once the label has been measured.
        Rect frame = new Rect(0, 0, Styles.ConvertDPToPX(140), 0);

        setClickable(false);

        // The image is a square as wide as the tile, e.g. 140 dp by 140 dp.
        Rect imageFrame = new Rect(0, 0, frame.size.width, frame.size.width);

        _viewImage = new ImageView(getContext());
        addView(_viewImage);
        _viewImage.setLayoutParams(imageFrame.toLayoutParams());

        _labelText = new TextView(getContext());
        addView(_labelText);
        _labelText.setLines(2);
        _labelText.setTextColor(Color.BLACK);
        _labelText.setTypeface(Styles.fontName1());
        _labelText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Styles.fontSizeDefault());
        _labelText.setGravity(Gravity.CENTER);
        // Two lines of placeholder text are measured so the label's height always fits two lines,
        // whatever the real caption; the text is cleared right after.
        _labelText.setText("Measure\nMeasure");
        int height = customViewMeasureViewWithMaxWidth(_labelText, frame.size.width).height;
        _labelText.setText(null);

        // The label sits one default margin below the image and spans the full tile width.
        Rect textFrame = new Rect(0, imageFrame.bottom() + Styles.marginDefault(), frame.size.width, height);
        _labelText.setLayoutParams(textFrame.toLayoutParams());

        frame.size.height = textFrame.bottom();

        setFrame(frame);
    }
    //endregion

    //region Properties
    public void setBadge(Games.badges badge)
    {
        _badge = badge;

        updateState();
    }

    public ImageView getViewImage()
    {
        return _viewImage;
    }

    public TextView getLabelText()
    {
        return _labelText;
    }
    //endregion
}
