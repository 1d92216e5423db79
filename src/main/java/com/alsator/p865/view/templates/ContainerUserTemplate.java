/*
 * Builds a user's profile page on top of the folder template: a header view, an optional chat
 * button and an achievements panel, placed around the folder's own children.
 * folderTemplateGetSortedChilren puts the header first, and for confirmed users it adds the chat
 * button and the panel (_viewQuestions) at the end. It uses the header and button that loadView
 * created. Inside the panel every label, badge and separator is stacked by reading the bottom of
 * the panel's last subview, so the order in which they are added is the order they appear from top
 * to bottom. The margin overrides space the header, chat button and panel apart.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alsator.p865.R;
import com.alsator.p865.globals.Games;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerUser;
import com.alsator.p865.valueObjects.GameResult;
import com.alsator.p865.view.controls.CustomButton;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.controls.GameBadgeView;
import com.alsator.p865.view.controls.UserHeaderView;
import com.alsator.p865.view.styles.Styles;

import java.util.ArrayList;

public class ContainerUserTemplate extends ContainerFolderTemplate {
    /**
     * Typed view of the container, set in initialize and read by every later step.
     */
    private ContainerUser _userContainer;

    protected UserHeaderView _viewUserHeader;
    protected CustomView _viewQuestions;
    protected CustomButton _buttonChat;

    public ContainerUserTemplate(ContainerBase containerBase, Context context) {
        super(containerBase, context);
    }

    protected void initialize(Object object) {
        super.initialize(object);

        // userTemplateGetUser is an override point, so subclasses can show a user other than the
        // container itself.
        _userContainer = userTemplateGetUser(object);
    }

    /**
     * The user whose header and achievements are shown: the container itself.
     */
    protected ContainerUser userTemplateGetUser(Object object) {
        return (ContainerUser)object;
    }

    protected void buttonClicked(View view) {
        super.buttonClicked(view);

        if (view == _buttonChat) {
            _userContainer.getCommandChat().execute(null);
        }
    }

    public void load() {
        super.load();

        // The header is shown and hidden together with the template's own load and unload.
        _viewUserHeader.show();
    }

    public void unload() {
        super.unload();

        _viewUserHeader.hide();
    }

    protected void loadView() {
        super.loadView();

        _viewUserHeader = new UserHeaderView(_userContainer, getContext());
        // The header spans the full content width; a height of zero is passed and left to the
        // header view.
        _viewUserHeader.setFrame(new CustomView.Rect(0, 0, _viewContent.getBounds().width(), 0));

        _buttonChat = baseViewCreateButtonWithText(R.string.UserChat);
    }

    private void loadViewsArchievements() {
        CustomView.Rect rectFrame;

        // The header is added at once and removed again at the end if no value or badge follows
        // it.
        TextView textViewHeader = createHeaderWithText(getContext().getString(R.string.UserArchievements));

        boolean bAddedContent = false;

        if (_userContainer.getGameRanking() != null && _userContainer.getGameNumberOfUsers() != null) {
           // Ranking and total are joined as "rank/total", for example ranking 3 of 120 users
           // gives "3/120"; both must be non-null.
           String strRanking = String.format("%d/%d", _userContainer.getGameRanking(), _userContainer.getGameNumberOfUsers());

            TextView textViewRanking = addValue(strRanking, getContext().getString(R.string.UserGameRanking), false);
            // addValue returns null for an empty string, so only an added row counts as content.
            bAddedContent |= textViewRanking != null;
        }

        if (_userContainer.getGamePoints() != null) {
            String strPoints = String.format("%d", _userContainer.getGamePoints());
            TextView textViewPoints = addValue(strPoints, getContext().getString(R.string.UserGamePoints), false);
            bAddedContent |= textViewPoints != null;
        }

        if (_userContainer.getGameResults() != null && _userContainer.getGameResults().size() > 0) {
            TextView textLabelBadges = createLabelWithText(getContext().getString(R.string.UserBadges), Styles.fontMedium(), Styles.fontSizeDefault(), false);
            // The badges label is moved down one margin below the previous row.
            rectFrame = CustomView.Rect.fromLayoutParams(textLabelBadges.getLayoutParams()).offset(0, Styles.marginDefault());
            textLabelBadges.setLayoutParams(rectFrame.toLayoutParams());

            boolean bAddedBadges = false;
            int nViewOriginX = Styles.marginDefault();
            // Every badge is placed at this same top, the bottom of the badges label just added,
            // so the badges form one horizontal row.
            int nLastViewTop = _viewQuestions.getSubviews().size() == 0 ? 0 : CustomView.Rect.fromLayoutParams(_viewQuestions.getSubviews().get(_viewQuestions.getSubviews().size() - 1).getLayoutParams()).bottom();
            // The panel width is split into equal slots with a margin on both sides of each. For
            // example, width 300, margin 10 and 2 results give (300 - 10 * 3) / 2 = 135 per badge.
            int nBadgeWidth = (_viewQuestions.getBounds().size.width - Styles.marginDefault() * (_userContainer.getGameResults().size() + 1)) / _userContainer.getGameResults().size();

            for (GameResult result : _userContainer.getGameResults()) {
                // Results without a badge leave no view and no gap, but they still count in the
                // slot width above.
                if (result.getBadge() == Games.badges.BadgeNone) {
                    continue;
                }

                GameBadgeView viewBadge = new GameBadgeView(getContext(), result.getGame());
                _viewQuestions.addView(viewBadge);
                viewBadge.setBadge(result.getBadge());

                // The scale fits the badge's natural width into its slot and is capped at 1, so
                // badges shrink but never grow. A 200-wide badge in a 135 slot scales to 0.675,
                // and a 100-wide badge stays at 1.0.
                float flScale = (float)nBadgeWidth / (float)viewBadge.getFrame().size.width;

                if (flScale > 1.0f) {
                    flScale = 1.0f;
                }

                viewBadge.setFrame(viewBadge.getFrame().offset(nViewOriginX, nLastViewTop));
                viewBadge.scaleWithFactor(flScale);

                // With the numbers above, badges start at x 10, then 155, and so on.
                nViewOriginX += nBadgeWidth + Styles.marginDefault();
                bAddedBadges = true;
            }

            // If every result was BadgeNone, the now empty "badges" label is removed again.
            if (!bAddedBadges) {
                ((ViewGroup) textLabelBadges.getParent()).removeView(textLabelBadges);
            }

            bAddedContent |= bAddedBadges;
        }

        if (bAddedContent) {
            // The separator closes the achievements section only when the section has content;
            // otherwise its header is taken out.
            createSeparator();
        }
        else {
            ((ViewGroup) textViewHeader.getParent()).removeView(textViewHeader);
        }
    }

    /**
     * Adds a title label and the value label below it, then grows the panel to fit the value. An
     * empty or null value adds nothing and returns null. bBold is passed on as the label's HTML
     * flag.
     */
    private TextView addValue(String strValue, String strTitle, Boolean bBold) {
        if (strValue == null || strValue.length() == 0) {
            return null;
        }

        View viewLastBottomView = _viewQuestions.getChildCount() > 0 ? _viewQuestions.getChildAt(_viewQuestions.getChildCount() - 1) : null;
        FrameLayout.LayoutParams lpLast = viewLastBottomView != null ? (FrameLayout.LayoutParams) viewLastBottomView.getLayoutParams() : null;

        int nTopLast = lpLast != null ? lpLast.topMargin : 0;
        nTopLast += lpLast != null ? lpLast.height : 0;
        nTopLast += Styles.marginDefault();

        TextView textTitle = createLabelWithText(strTitle, Styles.fontMedium(), Styles.fontSizeDefault(), false);
        FrameLayout.LayoutParams lpTitle = (FrameLayout.LayoutParams)textTitle.getLayoutParams();
        // The title sits one margin below the previous row; createLabelWithText already places it
        // at that row's bottom.
        lpTitle.topMargin += Styles.marginDefault();
        textTitle.setLayoutParams(lpTitle);

        // The value is placed right under the title, with the small separator margin between them.
        nTopLast = lpTitle.topMargin + lpTitle.height + Styles.marginSeparator();

        TextView textValue = createLabelWithText(strValue, Styles.fontDefault(), Styles.fontSizeDefault(), bBold);
        FrameLayout.LayoutParams lpValue = (FrameLayout.LayoutParams)textValue.getLayoutParams();
        lpValue.topMargin = nTopLast;
        textValue.setLayoutParams(lpValue);

        CustomView.Rect rectFrame = _viewQuestions.getFrame();
        // The panel's height becomes the value's bottom plus one margin, so the panel grows with
        // each row.
        rectFrame.size.height = lpValue.topMargin + lpValue.height;
        rectFrame.size.height += Styles.marginDefault();
        _viewQuestions.setFrame(rectFrame);

        return textValue;
    }

    private TextView createHeaderWithText(String strText) {
        // A header is a label in the heading font, shifted down one margin from the previous row.
        TextView textHeader = createLabelWithText(strText, Styles.fontName1(), Styles.fontSizeDefault(), false);
        CustomView.Rect rectFrame = CustomView.Rect.fromLayoutParams(textHeader.getLayoutParams()).offset(0, Styles.marginDefault());
        textHeader.setLayoutParams(rectFrame.toLayoutParams());

        return textHeader;
    }

    /**
     * Creates a label at the panel's left margin, directly below the panel's last subview, and as
     * wide as the panel minus two margins. Its height is measured for that width. bHTML picks
     * between parsing the text as HTML and showing it as plain text.
     */
    private TextView createLabelWithText(String strText, Typeface font, float nFontSize, boolean bHTML) {
        int nLastViewTop = _viewQuestions.getSubviews().size() == 0 ? 0 : CustomView.Rect.fromLayoutParams(_viewQuestions.getSubviews().get(_viewQuestions.getSubviews().size() - 1).getLayoutParams()).bottom();

        TextView textLabel = new TextView(getContext());
        // The label must be added before the frame is set; nLastViewTop was read earlier, so the
        // label does not measure against itself.
        _viewQuestions.addView(textLabel);

        textLabel.setTypeface(font);
        textLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, nFontSize);
        textLabel.setTextColor(Styles.colorTextDefault());
        textLabel.setText(bHTML ? Html.fromHtml(strText) : strText);

        // LinkMovementMethod makes links inside HTML text clickable.
        textLabel.setMovementMethod(LinkMovementMethod.getInstance());

        CustomView.Rect rectFrame = new CustomView.Rect(Styles.marginDefault(), nLastViewTop, _viewQuestions.getBounds().width() - Styles.marginDefault() * 2, 0);
        rectFrame.size.height = customViewMeasureViewWithMaxWidth(textLabel, rectFrame.width()).height;
        textLabel.setLayoutParams(rectFrame.toLayoutParams());

        return textLabel;
    }

    private CustomView createSeparator() {
        // The separator is a line of marginSeparator height, placed one margin below the panel's
        // last subview and inset one margin on each side.
        int nLastViewTop = _viewQuestions.getSubviews().size() == 0 ? 0 : CustomView.Rect.fromLayoutParams(_viewQuestions.getSubviews().get(_viewQuestions.getSubviews().size() - 1).getLayoutParams()).bottom();
        nLastViewTop += Styles.marginDefault();
        CustomView viewSeparator = new CustomView(getContext());
        _viewQuestions.addView(viewSeparator);
        viewSeparator.setFrame(new CustomView.Rect(Styles.marginDefault(), nLastViewTop, _viewQuestions.getBounds().size.width - Styles.marginDefault() * 2, Styles.marginSeparator()));
        viewSeparator.setBackgroundColor(Styles.colorSeparator());

        return viewSeparator;
    }

    protected ArrayList<Object> folderTemplateGetSortedChilren() {
        ArrayList<Object> result = super.folderTemplateGetSortedChilren();
        // This is recorded before the header is inserted, so it reflects only the folder's own
        // children.
        boolean bHasChildren = result.size() > 0;

        result.add(0, _viewUserHeader);

        // Unconfirmed users get only the header: no chat button and no panel, and _viewQuestions
        // is not rebuilt.
        if (!_userContainer.getIsConfirmed()) {
            return result;
        }

        if (_userContainer.getCommandChat() != null && _userContainer.getCommandChat().canExecute(null)) {
            // Index 1 puts the chat button right after the header and before the folder's
            // children.
            result.add(1, _buttonChat);
        }

        // A fresh panel is built each time this method runs.
        _viewQuestions = new CustomView(getContext());
        _viewQuestions.setFrame(new CustomView.Rect(Styles.marginDefault(), 0, _viewContent.getBounds().width() - Styles.marginDefault() * 2, 0));
        _viewQuestions.setBackgroundColor(Styles.colorBackgroundDefault());

        if (bHasChildren) {
            CustomView viewSeparator = createSeparator();
            // The leading separator is moved back up to y 0, cancelling the margin createSeparator
            // added, so it sits flush with the top of the panel.
            viewSeparator.setFrame(viewSeparator.getFrame().offset(0, -viewSeparator.getFrame().origin.y));
        }

        loadViewsArchievements();

        // The leading separator alone does not make a panel.
        if (_viewQuestions.getChildCount() > (bHasChildren ? 1 : 0)) {
            // The panel's final height is the bottom of its last subview plus one margin.
            CustomView.Rect rectFrame = _viewQuestions.getFrame();
            rectFrame.size.height = CustomView.Rect.fromLayoutParams(_viewQuestions.getSubviews().get(_viewQuestions.getSubviews().size() - 1).getLayoutParams()).bottom();
            rectFrame.size.height += Styles.marginDefault();
            _viewQuestions.setFrame(rectFrame);

            result.add(_viewQuestions);
        }

        return result;
    }

    protected int folderTemplateMarginBeforeChild(Object object) {
        // The header sits flush at the top, with one margin after it; the panel gets one margin
        // before it.
        if (object == _viewUserHeader) {
            return 0;
        }

        if (object == _viewQuestions) {
            return Styles.marginDefault();
        }

        return super.folderTemplateMarginBeforeChild(object);
    }

    protected int folderTemplateMarginAfterChild(Object object) {
        if (object == _viewUserHeader) {
            return Styles.marginDefault();
        }

        if (object == _buttonChat) {
            return Styles.marginDefault();
        }

        return super.folderTemplateMarginAfterChild(object);
    }

    protected void baseTemplateSetNavigationTitle() {
        _barNavigationLabelTitle.setText(R.string.UserNavigationTitle);
    }
}
