/*
 * The activity's root view mirrors the model's stack of opened containers as templates and
 * overlays the model's current dialog. In loadView it registers for stack events, model property
 * changes and global layouts; every stack event runs updateTemplate, and a change of the model's
 * "dialog" property runs updateDialog. Templates sit at child index 0 and the dialog view at the
 * end, so the dialog draws above. Lifecycle calls go on to the current template and dialog, and
 * layout changes become keyboard calls for the current template.
 */
package com.alsator.p865.view;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.alsator.p865.R;
import com.alsator.p865.commands.ICommand;
import com.alsator.p865.model.Model;
import com.alsator.p865.valueObjects.ContainerAbstract;
import com.alsator.p865.valueObjects.ContainerArchievements;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerContent;
import com.alsator.p865.valueObjects.ContainerDashboard;
import com.alsator.p865.valueObjects.ContainerFolder;
import com.alsator.p865.valueObjects.ContainerLogin;
import com.alsator.p865.valueObjects.ContainerMap;
import com.alsator.p865.valueObjects.ContainerPassword;
import com.alsator.p865.valueObjects.ContainerProfile;
import com.alsator.p865.valueObjects.ContainerSearch;
import com.alsator.p865.valueObjects.ContainerSession;
import com.alsator.p865.valueObjects.ContainerSpeaker;
import com.alsator.p865.valueObjects.ContainerSynchronization;
import com.alsator.p865.valueObjects.ContainerUser;
import com.alsator.p865.valueObjects.ContainerWebsite;
import com.alsator.p865.valueObjects.ContainerWizardBluetooth;
import com.alsator.p865.valueObjects.ContainerWizardPrivacy;
import com.alsator.p865.valueObjects.ContainerWizardPush;
import com.alsator.p865.valueObjects.ContainerWizardStorage;
import com.alsator.p865.valueObjects.ContainerWizardStorageDenied;
import com.alsator.p865.valueObjects.ContainerWizardTerms;
import com.alsator.p865.valueObjects.DialogBadge;
import com.alsator.p865.valueObjects.DialogBase;
import com.alsator.p865.valueObjects.DialogPickerList;
import com.alsator.p865.valueObjects.DialogPickerListItem;
import com.alsator.p865.valueObjects.ObservableStack;
import com.alsator.p865.view.controls.CustomButton;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.controls.GameBadgeView;
import com.alsator.p865.view.styles.Styles;
import com.alsator.p865.view.templates.ContainerAbstractTemplate;
import com.alsator.p865.view.templates.ContainerArchievementsTemplate;
import com.alsator.p865.view.templates.ContainerBaseTemplate;
import com.alsator.p865.view.templates.ContainerContentTemplate;
import com.alsator.p865.view.templates.ContainerDashboardTemplate;
import com.alsator.p865.view.templates.ContainerFolderTemplate;
import com.alsator.p865.view.templates.ContainerLoginTemplate;
import com.alsator.p865.view.templates.ContainerMapTemplate;
import com.alsator.p865.view.templates.ContainerPasswordTemplate;
import com.alsator.p865.view.templates.ContainerProfileTemplate;
import com.alsator.p865.view.templates.ContainerSearchTemplate;
import com.alsator.p865.view.templates.ContainerSessionTemplate;
import com.alsator.p865.view.templates.ContainerSpeakerTemplate;
import com.alsator.p865.view.templates.ContainerSynchronizationTemplate;
import com.alsator.p865.view.templates.ContainerUserTemplate;
import com.alsator.p865.view.templates.ContainerWebsiteTemplate;
import com.alsator.p865.view.templates.ContainerWizardBluetoothTemplate;
import com.alsator.p865.view.templates.ContainerWizardPrivacyTemplate;
import com.alsator.p865.view.templates.ContainerWizardPushTemplate;
import com.alsator.p865.view.templates.ContainerWizardStorageDeniedTemplate;
import com.alsator.p865.view.templates.ContainerWizardStorageTemplate;
import com.alsator.p865.view.templates.ContainerWizardTermsTemplate;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

/**
 * The activity's view. It shows the template of the container on top of the opened containers and
 * keeps the templates of the containers below it for their return, follows every change of that
 * stack, shows the model's dialog over it, and passes the soft keyboard to the shown template.
 */
public class MainView extends BaseView implements ObservableStack.IObservableStackListener<ContainerBase>, PropertyChangeListener, ViewTreeObserver.OnGlobalLayoutListener
{
    /**
     * Every template made and not yet disposed, including the shown one; templates of containers
     * below the top stay here hidden and unloaded and are reused when their container is back on
     * top.
     */
    private ArrayList<ContainerBaseTemplate> _templates;
    /**
     * Template of the top container that is currently a child view; null when none is shown.
     */
    private ContainerBaseTemplate _template;
    private DialogView _viewDialog;
    /**
     * Re-entry guard for updateTemplate: stack events raised while it runs return at once, and its
     * loop picks up their changes instead.
     */
    private boolean _isUpdatingTemplate;
    /**
     * Height last reported as shown, or 0 while the keyboard counts as hidden; it keeps
     * onGlobalLayout from reporting the same state twice.
     */
    private int _keyboardHeight;

    //region Initialization
    public MainView(Context context)
    {
        super(context);
    }

    @Override
    protected void loadView()
    {
        super.loadView();

        setBackgroundColor(Styles.colorBackgroundWindow());

        // Created before the listeners are added, since from then on any stack event runs
        // updateTemplate, which uses this list.
        _templates = new ArrayList<ContainerBaseTemplate>();
        Model.getInstance().getOpenedContainers().addListener(this);
        Model.getInstance().addPropertyChangeListener(this);
        getViewTreeObserver().addOnGlobalLayoutListener(this);

        // Catches up with a stack and dialog that may already be set, since the listeners only
        // report later changes.
        updateTemplate();
        updateDialog();
    }

    @Override
    public void dispose()
    {
        // Listeners go first, so no stack or dialog event can run updateTemplate or updateDialog
        // on a view being torn down.
        getViewTreeObserver().removeOnGlobalLayoutListener(this);
        Model.getInstance().getOpenedContainers().removeListener(this);
        Model.getInstance().removePropertyChangeListener(this);

        // The shown template is only dismissed, not disposed, because it is also in _templates and
        // gets disposed once by the loop below.
        _template = (ContainerBaseTemplate) dismissView(_template, false);
        for (ContainerBaseTemplate template : _templates)
            template.dispose();
        _templates.clear();
        // The dialog view is held nowhere else, so it is disposed here, which also runs its
        // dialog's unload command.
        _viewDialog = (DialogView) dismissView(_viewDialog, true);

        super.dispose();
    }
    //endregion

    //region Lifecycle
    @Override
    public void load()
    {
        super.load();

        // presentView loads a child only if this view was loaded then, so loading this view
        // catches such children up; show does the same for visibility.
        if (_template != null)
            _template.load();
        if (_viewDialog != null)
            _viewDialog.load();
    }

    @Override
    public void unload()
    {
        super.unload();

        // Only a child that is currently loaded is unloaded, and below only a visible one is
        // hidden.
        if (_template != null && _template.getIsLoaded())
            _template.unload();
        if (_viewDialog != null && _viewDialog.getIsLoaded())
            _viewDialog.unload();
    }

    @Override
    public void show()
    {
        super.show();

        if (_template != null)
            _template.show();
        if (_viewDialog != null)
            _viewDialog.show();
    }

    @Override
    public void hide()
    {
        super.hide();

        if (_template != null && _template.getIsVisible())
            _template.hide();
        if (_viewDialog != null && _viewDialog.getIsVisible())
            _viewDialog.hide();
    }
    //endregion

    //region Template
    /**
     * Brings the templates in line with the stack: the top container's template is shown (made
     * when it has none yet), the others stay hidden and unloaded, and the templates of containers
     * that left the stack are disposed. Changes made meanwhile (a template's load command may push
     * or pop) are caught by the loop, which runs until a pass changes nothing.
     */
    private void updateTemplate()
    {
        if (_isUpdatingTemplate)
            return;
        _isUpdatingTemplate = true;

        // Each pass does one kind of step and sets isChanged again; only a pass that changes
        // nothing ends the loop. Example with stack [A, B] showing B's template, then B popped:
        // pass 1 dismisses B's template, pass 2 disposes it because B is no longer in the stack,
        // pass 3 shows A's kept template, pass 4 changes nothing.
        boolean isChanged = true;
        while (isChanged)
        {
            // Stack and top are read again each pass, since dismissing or presenting a template
            // may have changed them.
            ObservableStack<ContainerBase> stack = Model.getInstance().getOpenedContainers();
            ContainerBase container = stack.peek();
            isChanged = false;

            // The shown template no longer belongs to the top: it is hidden, unloaded and removed
            // but not disposed, as it stays in _templates; continue starts a fresh pass before any
            // cleanup.
            if (_template != null && _template.getContainer() != container)
            {
                _template = (ContainerBaseTemplate) dismissView(_template, false);
                isChanged = true;
                continue;
            }

            // Iterates over a copy because matching templates are removed from _templates inside
            // the loop; membership counts anywhere in the stack, so templates of containers
            // further down are kept.
            for (ContainerBaseTemplate template : new ArrayList<ContainerBaseTemplate>(_templates))
            {
                if (!isInStack(stack, template.getContainer()))
                {
                    _templates.remove(template);
                    template.dispose();
                    isChanged = true;
                }
            }

            // A template is presented only in a pass that disposed nothing, and only when peek
            // gave a container; a null top leaves nothing shown.
            if (!isChanged && _template == null && container != null)
            {
                // A kept template for the container is reused before a new one is made.
                for (ContainerBaseTemplate template : _templates)
                {
                    if (template.getContainer() == container)
                        _template = template;
                }

                if (_template == null)
                {
                    _template = templateForContainer(container);
                    _templates.add(_template);
                }

                // Index 0 keeps the template below the dialog view, which is added at the end of
                // the children.
                presentView(_template, 0);
                // Forces one more pass that checks the stack again after presenting.
                isChanged = true;
            }
        }

        _isUpdatingTemplate = false;
    }

    private static boolean isInStack(ObservableStack<ContainerBase> stack, ContainerBase container)
    {
        // Compares by identity, like the top check in updateTemplate, so two equal but distinct
        // containers count as different.
        for (int i = 0; i < stack.size(); i++)
        {
            if (stack.get(i) == container)
                return true;
        }
        return false;
    }

    /**
     * The more specific container classes come first.
     */
    private ContainerBaseTemplate templateForContainer(ContainerBase container)
    {
        Context context = getContext();

        if (container instanceof ContainerLogin)
            return new ContainerLoginTemplate(container, context);
        if (container instanceof ContainerProfile)
            return new ContainerProfileTemplate(container, context);
        if (container instanceof ContainerSpeaker)
            return new ContainerSpeakerTemplate(container, context);
        if (container instanceof ContainerUser)
            return new ContainerUserTemplate(container, context);
        if (container instanceof ContainerWizardTerms)
            return new ContainerWizardTermsTemplate(container, context);
        if (container instanceof ContainerWizardPrivacy)
            return new ContainerWizardPrivacyTemplate(container, context);
        if (container instanceof ContainerWizardStorageDenied)
            return new ContainerWizardStorageDeniedTemplate(container, context);
        if (container instanceof ContainerWizardStorage)
            return new ContainerWizardStorageTemplate(container, context);
        if (container instanceof ContainerWizardBluetooth)
            return new ContainerWizardBluetoothTemplate(container, context);
        if (container instanceof ContainerWizardPush)
            return new ContainerWizardPushTemplate(container, context);
        if (container instanceof ContainerPassword)
            return new ContainerPasswordTemplate(container, context);
        if (container instanceof ContainerSynchronization)
            return new ContainerSynchronizationTemplate(container, context);
        if (container instanceof ContainerDashboard)
            return new ContainerDashboardTemplate(container, context);
        if (container instanceof ContainerArchievements)
            return new ContainerArchievementsTemplate(container, context);
        if (container instanceof ContainerSession)
            return new ContainerSessionTemplate(container, context);
        if (container instanceof ContainerSearch)
            return new ContainerSearchTemplate(container, context);
        if (container instanceof ContainerWebsite)
            return new ContainerWebsiteTemplate(container, context);
        if (container instanceof ContainerMap)
            return new ContainerMapTemplate(container, context);
        if (container instanceof ContainerAbstract)
            return new ContainerAbstractTemplate(container, context);
        if (container instanceof ContainerContent)
            return new ContainerContentTemplate(container, context);
        if (container instanceof ContainerFolder)
            return new ContainerFolderTemplate(container, context);

        // Any container that matches none of the checks, a plain ContainerBase included, gets the
        // generic template.
        return new ContainerBaseTemplate(container, context);
    }
    //endregion

    //region Dialog
    private void updateDialog()
    {
        DialogBase dialog = Model.getInstance().getDialog();

        // The view already renders this same dialog object, so it is kept rather than rebuilt;
        // repeated "dialog" events for it change nothing.
        if (_viewDialog != null && _viewDialog.getDialog() == dialog)
            return;

        // Unlike templates, an old dialog view is disposed rather than kept, so a dialog that
        // returns later gets a new view.
        _viewDialog = (DialogView) dismissView(_viewDialog, true);

        // Added at getChildCount(), so it draws above the template at index 0; a null dialog
        // leaves no dialog view.
        if (dialog != null)
            _viewDialog = (DialogView) presentView(new DialogView(dialog, getContext()), getChildCount());
    }
    //endregion

    //region Subviews
    /**
     * Adds the view at the index, and loads and shows it as far as this view is.
     */
    private CustomView presentView(CustomView view, int index)
    {
        addView(view, index);

        // A child added while this view is not loaded or not visible waits; load and show on this
        // view catch it up.
        if (getIsLoaded())
            view.load();
        if (getIsVisible())
            view.show();

        return view;
    }

    /**
     * Hides, unloads and removes the view, and disposes it if asked; returns null for the field
     * that held it.
     */
    private CustomView dismissView(CustomView view, boolean dispose)
    {
        if (view == null)
            return null;

        if (view.getIsVisible())
            view.hide();
        if (view.getIsLoaded())
            view.unload();
        removeView(view);
        if (dispose)
            view.dispose();

        // Returning null lets callers clear their field in the same statement, as in _template =
        // dismissView(_template, false).
        return null;
    }
    //endregion

    //region Keyboard
    /**
     * The keyboard counts as shown when it covers more than a quarter of the window.
     */
    @Override
    public void onGlobalLayout()
    {
        android.graphics.Rect visibleFrame = new android.graphics.Rect();
        getWindowVisibleDisplayFrame(visibleFrame);

        // The keyboard height is the part of the root view below the visible display frame.
        // Example: root height 1920 and visible bottom 1100 give 820, above 1920 / 4 = 480, so the
        // keyboard is reported shown with 820.
        int rootHeight = getRootView().getHeight();
        int height = rootHeight - visibleFrame.bottom;

        // The _keyboardHeight == 0 check makes a shown keyboard fire once; a size change while it
        // stays shown, such as 820 to 900, reports nothing.
        if (height > rootHeight / 4 && _keyboardHeight == 0)
        {
            _keyboardHeight = height;
            baseViewKeyboardDidShowWithHeight(height);
        }
        else if (height <= rootHeight / 4 && _keyboardHeight > 0)
        {
            // The hide call passes the height recorded at show time, not the current gap; in the
            // example 820 is reported and _keyboardHeight returns to 0.
            height = _keyboardHeight;
            _keyboardHeight = 0;
            baseViewKeyboardDidHideWithHeight(height);
        }
    }

    @Override
    public void baseViewKeyboardDidShowWithHeight(int height)
    {
        super.baseViewKeyboardDidShowWithHeight(height);

        // Only the shown template is told; templates kept hidden in _templates don't learn of the
        // keyboard.
        if (_template != null)
            _template.baseViewKeyboardDidShowWithHeight(height);
    }

    @Override
    public void baseViewKeyboardDidHideWithHeight(int height)
    {
        super.baseViewKeyboardDidHideWithHeight(height);

        if (_template != null)
            _template.baseViewKeyboardDidHideWithHeight(height);
    }
    //endregion

    //region Listener
    @Override
    public void stackDidPushObject(ObservableStack<ContainerBase> stack, ContainerBase currentObject)
    {
        // Every stack event just reruns updateTemplate, which reads the stack itself, so the event
        // arguments are not needed.
        updateTemplate();
    }

    @Override
    public void stackDidPopObject(ObservableStack<ContainerBase> stack, ContainerBase oldObject)
    {
        updateTemplate();
    }

    @Override
    public void stackDidPopToObject(ObservableStack<ContainerBase> stack, ContainerBase object, ArrayList<ContainerBase> oldObject)
    {
        updateTemplate();
    }

    @Override
    public void stackDidClear(ObservableStack<ContainerBase> stack)
    {
        updateTemplate();
    }

    @Override
    public void propertyChange(PropertyChangeEvent event)
    {
        // Only the model's "dialog" property matters; other properties and other event sources are
        // ignored.
        if (event.getSource() == Model.getInstance() && "dialog".equals(event.getPropertyName()))
            updateDialog();
    }
    //endregion

    /**
     * The dialog over the dimmed screen. A picker lists its items under its title; a tap on one
     * sets it as the chosen item and then the state selected, Cancel or a tap beside the panel the
     * state cancelled. A badge dialog shows the game badge with its achievements button; OK or a
     * tap beside closes it.
     */
    private static class DialogView extends BaseView
    {
        /**
         * Dialog rendered by this view, taken from the data context; updateDialog compares it to
         * the model's dialog through getDialog.
         */
        private DialogBase _dialog;
        private CustomView _viewPanel;
        /**
         * Set in each branch of loadView, so the panel height can be taken from its bottom.
         */
        private CustomButton _buttonCancel;
        /**
         * Made only for a badge dialog whose achievements command can execute while loading; null
         * otherwise.
         */
        private CustomButton _buttonArchievements;

        DialogView(DialogBase dialog, Context context)
        {
            super(context, dialog);
        }

        @Override
        protected void initialize(Object dataContext)
        {
            super.initialize(dataContext);

            // The dialog's load command runs when the view is initialized, and its unload command
            // in dispose.
            _dialog = (DialogBase) dataContext;

            executeCommand(_dialog.getCommandLoad());
        }

        @Override
        public void dispose()
        {
            executeCommand(_dialog.getCommandUnload());

            super.dispose();
        }

        /**
         * Runs a command only when it is non-null and canExecute(null) allows it; otherwise does
         * nothing.
         */
        private static void executeCommand(ICommand command)
        {
            if (command != null && command.canExecute(null))
                command.execute(null);
        }

        @Override
        protected void loadView()
        {
            super.loadView();

            // Semi-transparent backdrop; with this view as its own listener, a tap on it arrives
            // in buttonClicked with sender == this.
            setBackgroundColor(Color.argb(178, 0, 0, 0));
            setOnClickListener(this);

            _viewPanel = new CustomView(getContext());
            addView(_viewPanel);
            // The panel is inset two margins from each side, with height 0 until the content is
            // laid out. Example: width 1080 and margin 20 give x 40 and width 1000.
            _viewPanel.setFrame(new Rect(Styles.marginDefault() * 2, 0, getBounds().width() - Styles.marginDefault() * 4, 0));
            _viewPanel.setBackgroundColor(Styles.colorBackgroundDefault());
            // Taps on the panel stay in it.
            _viewPanel.setClickable(true);

            int y = Styles.marginDefault();

            if (_dialog instanceof DialogPickerList)
            {
                // The title appears only when non-null and non-empty; its height is measured at
                // the panel's inner width.
                if (_dialog.getTitle() != null && _dialog.getTitle().length() > 0)
                {
                    TextView labelTitle = new TextView(getContext());
                    _viewPanel.addView(labelTitle);
                    labelTitle.setTypeface(Styles.fontName1());
                    labelTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, Styles.fontSize2());
                    labelTitle.setTextColor(Styles.colorTextDefault());
                    labelTitle.setText(_dialog.getTitle());
                    Rect frameTitle = new Rect(Styles.marginDefault(), y, _viewPanel.getBounds().width() - Styles.marginDefault() * 2, 0);
                    frameTitle.size.height = customViewMeasureViewWithMaxWidth(labelTitle, frameTitle.width()).height;
                    labelTitle.setLayoutParams(frameTitle.toLayoutParams());
                    y = frameTitle.bottom() + Styles.marginDefault();
                }

                for (DialogPickerListItem item : ((DialogPickerList) _dialog).getItems())
                {
                    CustomButton button = addButton(item.getTitle(), y);
                    // The tag lets buttonClicked recognise item buttons and find the item.
                    button.setTag(item);
                    button.setBackgroundColor(Styles.colorBackgroundDefault());
                    button.getTextLabel().setTextColor(Styles.colorTextDefault());
                    button.getTextLabel().setGravity(Gravity.CENTER_VERTICAL);

                    // An icon id of 0 or less means no icon; the icon is a square as tall as the
                    // button at its left, and the label's left padding of that height plus one
                    // margin keeps the text beside it.
                    if (item.getImageResIdIcon() > 0)
                    {
                        ImageView imageView = new ImageView(getContext());
                        button.addView(imageView);
                        imageView.setImageResource(item.getImageResIdIcon());
                        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        imageView.setLayoutParams(new Rect(0, 0, button.getFrame().height(), button.getFrame().height()).toLayoutParams());
                        button.getTextLabel().setPadding(button.getFrame().height() + Styles.marginDefault(), 0, Styles.marginDefault(), 0);
                    }

                    y = button.getFrame().bottom() + Styles.marginSeparator();
                }

                // Cancel sits one default margin further down than a next item would.
                _buttonCancel = addButton(getContext().getString(R.string.Cancel), y + Styles.marginDefault());
            }
            else if (_dialog instanceof DialogBadge)
            {
                DialogBadge dialogBadge = (DialogBadge) _dialog;

                GameBadgeView viewBadge = new GameBadgeView(getContext(), dialogBadge.getResult().getGame());
                _viewPanel.addView(viewBadge);
                viewBadge.setBadge(dialogBadge.getResult().getBadge());
                // Offsets the badge by half the free panel width at the current y; a panel of 1000
                // and a badge of 300 give 350.
                viewBadge.setFrame(viewBadge.getFrame().offset((_viewPanel.getBounds().width() - viewBadge.getFrame().width()) / 2, y));
                y = viewBadge.getFrame().bottom() + Styles.marginDefault();

                // The button appears only when the command exists and can execute at this moment.
                if (dialogBadge.getCommandArchievements() != null && dialogBadge.getCommandArchievements().canExecute(null))
                {
                    _buttonArchievements = addButton(getContext().getString(R.string.UserArchievements), y);
                    y = _buttonArchievements.getFrame().bottom() + Styles.marginDefault();
                }

                _buttonCancel = addButton(getContext().getString(R.string.DialogDismiss), y);
            }
            else
            {
                _buttonCancel = addButton(getContext().getString(R.string.DialogDismiss), y);
            }

            // The panel ends one margin below the last button and sits in the middle.
            Rect frame = _viewPanel.getFrame();
            // Example: a Cancel bottom of 600 and margin 20 give a panel height of 620, and on a
            // screen 1920 tall the panel top is (1920 - 620) / 2 = 650.
            frame.size.height = _buttonCancel.getFrame().bottom() + Styles.marginDefault();
            frame.origin.y = (getBounds().height() - frame.size.height) / 2;
            _viewPanel.setFrame(frame);
        }

        private CustomButton addButton(String title, int y)
        {
            // The button comes as wide as this view and wired to this view's listener; it is then
            // narrowed to the panel's inner width at y, keeping its height.
            CustomButton button = baseViewCreateButtonWithText(title);
            _viewPanel.addView(button);
            button.setFrame(new Rect(Styles.marginDefault(), y, _viewPanel.getBounds().width() - Styles.marginDefault() * 2, button.getFrame().height()));
            return button;
        }

        @Override
        protected void buttonClicked(View sender)
        {
            super.buttonClicked(sender);

            // Item buttons are checked first by their tag, then the achievements button; Cancel
            // and the backdrop share the cancel path.
            if (sender.getTag() instanceof DialogPickerListItem)
            {
                DialogPickerList dialogPickerList = (DialogPickerList) _dialog;
                // The chosen item is set before the state, so it is in place when the state
                // becomes selected.
                dialogPickerList.setSelectedItem((DialogPickerListItem) sender.getTag());
                dialogPickerList.setState(DialogPickerList.StateSelected);
            }
            else if (sender == _buttonArchievements)
            {
                ((DialogBadge) _dialog).getCommandArchievements().execute(null);
            }
            else if (sender == _buttonCancel || sender == this)
            {
                // A picker reports cancellation through its state; any other dialog runs its close
                // command, which does nothing when null or not executable.
                if (_dialog instanceof DialogPickerList)
                    ((DialogPickerList) _dialog).setState(DialogPickerList.StateCancelled);
                else
                    executeCommand(_dialog.getCommandClose());
            }
        }

        public DialogBase getDialog()
        {
            return _dialog;
        }
    }
}
