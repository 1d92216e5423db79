/*
 * Gives every container its content lookups, social counts and commands, and lets templates and
 * handlers listen for changes. Named values are read from the inherited property list:
 * getPropertyValue returns a property's text, while getFilePath returns it only for resource
 * properties. Setters that change what a view shows call notify with a name, which sends one event
 * with no old or new value to each listener, so listeners re-read the getter. Commands are plain
 * slots that handlers fill and views read, and a slot left unset stays null.
 */
package com.alsator.p865.valueObjects;

import com.alsator.p865.commands.ICommand;
import com.alsator.p865.model.Model;
import com.velsania.ContentContainer;
import com.velsania.ContentProperty;
import com.velsania.ContentResource;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

/**
 * The base of every container of the app: the content read from the project (its properties by
 * name), the commands handlers give it, the social counts, and property-change notifications for
 * the templates and handlers that listen to it.
 */
public class ContainerBase extends ContentContainer {
    //region Listeners
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        // Duplicates are not checked, so a listener added twice is called twice per notify until
        // it is removed twice.
        _listeners.add(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        // Takes out only the first matching entry; removing a listener that was never added does
        // nothing.
        _listeners.remove(listener);
    }

    /**
     * Lets a caller check before registering, since addPropertyChangeListener does not.
     */
    public boolean isListener(PropertyChangeListener listener) {
        return _listeners.contains(listener);
    }

    /** Tells every listener that the named value changed. */
    public void notify(String propertyName) {
        // Old and new values are null, so a listener learns only the name and must call the getter
        // for the value; every call is delivered, even when nothing changed.
        PropertyChangeEvent event = new PropertyChangeEvent(this, propertyName, null, null);
        // Iterates a copy so a listener may add or remove listeners during delivery without a
        // ConcurrentModificationException; a listener added during this call is reached only on
        // the next one.
        for (PropertyChangeListener listener : new ArrayList<>(_listeners)) {
            listener.propertyChange(event);
        }
    }
    //endregion

    //region Content
    /** The value of the property with this name, or null. */
    protected String getPropertyValue(String name) {
        // Looks the name up in the inherited properties; a missing property gives null rather than
        // an exception.
        ContentProperty property = getPropertyWithName(name);
        return property != null ? property.getValue() : null;
    }

    /** The first property holding this value, or null (also for a null value). */
    public ContentProperty getPropertyWithValue(String value) {
        // Guards the equals call below, which would throw on a null value.
        if (value == null) {
            return null;
        }
        for (ContentProperty property : getProperties()) {
            // Calls equals on the argument, so properties whose value is null are skipped instead
            // of throwing; if two properties both hold "x", the earlier one in getProperties order
            // wins.
            if (value.equals(property.getValue())) {
                return property;
            }
        }
        return null;
    }

    /** The path of the resource with this name, or null. */
    protected String getFilePath(String name) {
        ContentProperty property = getPropertyWithName(name);
        // Only resource properties count as files: a plain property named "IconFileHash" still
        // gives null here, while getPropertyValue would return its text.
        return property instanceof ContentResource ? property.getValue() : null;
    }

    public String getFilePathIcon() { return getFilePath("IconFileHash"); }

    public String getFilePathPreviewImage() { return getFilePath("PreviewFileHash"); }

    public String getPreviewSubtitle() { return getPropertyValue("PreviewSubtitle"); }

    public String getPreviewNotes() { return getPropertyValue("PreviewNotes"); }

    public String getLinkName() { return getPropertyValue("LinkName"); }

    public String getCategoriesString() { return getPropertyValue("Categories"); }

    public String getColorPreviewString() { return getPropertyValue("PreviewColor"); }
    //endregion

    //region Properties
    @Override
    public void setTitle(String title) {
        // Notifies after the inherited setter, so listeners that re-read getTitle see the new
        // title.
        super.setTitle(title);
        notify("title");
    }

    @Override
    public void setChildren(ArrayList<ContentContainer> children) {
        // Same order as setTitle: the children are stored first, then "children" is announced.
        super.setChildren(children);
        notify("children");
    }

    /** The app's user (the model's). */
    public ContainerLogin getUser() { return Model.getInstance().getUser(); }

    public int getColorPreview() { return _colorPreview; }
    /**
     * Sends no notification, so listeners are not told of this change.
     */
    public void setColorPreview(int colorPreview) { _colorPreview = colorPreview; }

    public String getSharingTextTwitter() { return _sharingTextTwitter; }
    public void setSharingTextTwitter(String sharingTextTwitter) { _sharingTextTwitter = sharingTextTwitter; }

    public boolean getIsLoading() { return _isLoading; }
    /**
     * Listeners hear "isLoading" on every call, even when the value is unchanged.
     */
    public void setIsLoading(boolean isLoading) { _isLoading = isLoading; notify("isLoading"); }

    public int getLikesCount() { return _likesCount; }
    /**
     * Setting both the count and the liked flag sends two separate events, one per setter.
     */
    public void setLikesCount(int likesCount) { _likesCount = likesCount; notify("likesCount"); }

    public boolean getLikesIsLiked() { return _likesIsLiked; }
    public void setLikesIsLiked(boolean likesIsLiked) { _likesIsLiked = likesIsLiked; notify("likesIsLiked"); }

    public int getSharesCount() { return _sharesCount; }
    public void setSharesCount(int sharesCount) { _sharesCount = sharesCount; notify("sharesCount"); }

    public int getCommentsCount() { return 0; }

    public int getMessagesUnread() { return 0; }

    public int getNotificationsUnread() { return 0; }
    //endregion

    //region Commands
    public ICommand getCommandSelect() { return _commandSelect; }
    /**
     * Command slots hold whatever a handler sets and send no notification, so a view reads the
     * slot's value at the moment it asks.
     */
    public void setCommandSelect(ICommand command) { _commandSelect = command; }

    public ICommand getCommandBack() { return _commandBack; }
    public void setCommandBack(ICommand command) { _commandBack = command; }

    public ICommand getCommandHome() { return _commandHome; }
    public void setCommandHome(ICommand command) { _commandHome = command; }

    public ICommand getCommandLoad() { return _commandLoad; }
    public void setCommandLoad(ICommand command) { _commandLoad = command; }

    public ICommand getCommandUnload() { return _commandUnload; }
    public void setCommandUnload(ICommand command) { _commandUnload = command; }

    public ICommand getCommandAction() { return _commandAction; }
    public void setCommandAction(ICommand command) { _commandAction = command; }

    public ICommand getCommandFeed() { return _commandFeed; }
    public void setCommandFeed(ICommand command) { _commandFeed = command; }

    public ICommand getCommandFeedback() { return _commandFeedback; }
    public void setCommandFeedback(ICommand command) { _commandFeedback = command; }

    public ICommand getCommandProfile() { return _commandProfile; }
    public void setCommandProfile(ICommand command) { _commandProfile = command; }

    public ICommand getCommandRegister() { return _commandRegister; }
    public void setCommandRegister(ICommand command) { _commandRegister = command; }

    public ICommand getCommandInbox() { return null; }

    public ICommand getCommandNotifications() { return null; }

    public ICommand getCommandMoments() { return _commandMoments; }
    public void setCommandMoments(ICommand command) { _commandMoments = command; }

    public ICommand getCommandQAndA() { return _commandQAndA; }
    public void setCommandQAndA(ICommand command) { _commandQAndA = command; }

    public ICommand getCommandPolling() { return _commandPolling; }
    public void setCommandPolling(ICommand command) { _commandPolling = command; }

    public ICommand getCommandScan() { return _commandScan; }
    public void setCommandScan(ICommand command) { _commandScan = command; }

    public ICommand getCommandLike() { return _commandLike; }
    public void setCommandLike(ICommand command) { _commandLike = command; }

    public ICommand getCommandShare() { return _commandShare; }
    public void setCommandShare(ICommand command) { _commandShare = command; }

    public ICommand getCommandComment() { return null; }

    public ICommand getCommandReply() { return null; }

    public ICommand getCommandPost() { return null; }

    public ICommand getCommandStartChat() { return null; }

    public ICommand getCommandDialog() { return _commandDialog; }
    public void setCommandDialog(ICommand command) { _commandDialog = command; }
    //endregion

    //region Private Attributes
    private final ArrayList<PropertyChangeListener> _listeners = new ArrayList<>();
    /**
     * Preview colour as an int, kept apart from the "PreviewColor" text that getColorPreviewString
     * reads; setColorPreview is its only writer here.
     */
    private int _colorPreview;
    private String _sharingTextTwitter;
    private boolean _isLoading;
    /**
     * Social counts start at zero and the liked flag at false until a handler sets them.
     */
    private int _likesCount;
    private boolean _likesIsLiked;
    private int _sharesCount;
    /**
     * Each command stays null until its setter is called.
     */
    private ICommand _commandSelect;
    private ICommand _commandBack;
    private ICommand _commandHome;
    private ICommand _commandLoad;
    private ICommand _commandUnload;
    private ICommand _commandAction;
    private ICommand _commandFeed;
    private ICommand _commandFeedback;
    private ICommand _commandProfile;
    private ICommand _commandRegister;
    private ICommand _commandMoments;
    private ICommand _commandQAndA;
    private ICommand _commandPolling;
    private ICommand _commandScan;
    private ICommand _commandLike;
    private ICommand _commandShare;
    private ICommand _commandDialog;
    //endregion
}
