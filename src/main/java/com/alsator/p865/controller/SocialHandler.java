/*
 * Shares containers to Twitter or Facebook, sends website containers, and keeps per-container
 * share counts in a local "Shares" table in step with the server. Loading a container attaches
 * share commands and applies its stored count. The share command builds a picker dialog from the
 * options that getAvailableSharingDialogOptions allows, and a selection reaches shareContainer
 * through propertyChange; shareContainer reports the share, increments the local count and starts
 * the chosen app. applicationDidResume checks again which apps are installed and schedules a sync,
 * and a login change also syncs. Completed requests return through the collection listener, which
 * replaces the Shares table or reports the result of a send.
 */
package com.alsator.p865.controller;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.widget.Toast;

import com.alsator.p865.MainActivity;
import com.alsator.p865.R;
import com.alsator.p865.commands.RelayCommand;
import com.alsator.p865.globals.Globals;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerMessage;
import com.alsator.p865.valueObjects.ContainerMomentsShare;
import com.alsator.p865.valueObjects.ContainerSession;
import com.alsator.p865.valueObjects.ContainerSpeaker;
import com.alsator.p865.valueObjects.ContainerTimelineBase;
import com.alsator.p865.valueObjects.ContainerWebsite;
import com.alsator.p865.valueObjects.DialogPickerList;
import com.alsator.p865.valueObjects.DialogPickerListItem;
import com.alsator.p865.valueObjects.ObservableCollection;
import com.alsator.p865.valueObjects.RequestAction;
import com.alsator.p865.valueObjects.RequestContainer;
import com.alsator.p865.valueObjects.RequestShares;

import java.beans.PropertyChangeEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;

public class SocialHandler extends BaseHandler {
    /**
     * Bit flags combined with | into an option set; None means no option is available.
     */
    public static final int DialogShareOptionNone = 0;
    public static final int DialogShareOptionFacebook = 1;
    public static final int DialogShareOptionTwitter = 2;

    /**
     * Package-name prefixes tried in order; the first installed activity whose package matches one
     * of them is used.
     */
    private static final String[] AppIdentifiersTwitter = new String[] { "com.twitter.android", "com.twidroid", "com.handmark.tweetcaster", "com.thedeck.android" };
    private static final String[] AppIdentifiersFacebookMessenger = new String[] { "com.facebook.orca" };
    private static final String[] AppIdentifiersFacebook = new String[] { "com.facebook.katana" };

    /**
     * Set on each resume by querying installed apps; both stay false until the first resume, so
     * sharing offers no option before then.
     */
    private boolean _canShareViaTwitter;
    private boolean _canShareViaFacebook;

    /**
     * Listens to the user for login changes and to completed requests for share and send results;
     * dispose removes both listeners.
     */
    public SocialHandler() {
        super();

        _model.getUser().addPropertyChangeListener(this);
        _model.getCompletedRequests().addListener(this);
    }

    @Override
    public void dispose() {
        _model.getUser().removePropertyChangeListener(this);
        _model.getCompletedRequests().removeListener(this);

        super.dispose();
    }

    /**
     * Reports the share as action 1004 with the option number and increments the stored count. For
     * Facebook or Twitter it also builds an intent carrying the container's text and image. Moment
     * shares supply their image and the Twitter sharing text, speakers and sessions supply only
     * that text, and timeline items use their own text with the sharing text appended, stripped of
     * HTML. If no matching app is found, nothing is started.
     */
    private void shareContainer(ContainerBase containerBase, Integer shareOption){
        _model.getUser().getCommandAction().execute(new RequestAction(1004, containerBase.getIdentifier(), String.format("%d", shareOption)));
        saveShare(containerBase.getIdentifier());

        if (shareOption == DialogShareOptionFacebook || shareOption == DialogShareOptionTwitter) {
            File containerImage = null;
            String containerStatus = null;


            if (containerBase instanceof ContainerMomentsShare) {
                ContainerMomentsShare containerMomentsShare = (ContainerMomentsShare) containerBase;

                containerImage = containerMomentsShare.getImage();

                if (containerBase.getSharingTextTwitter() != null) {
                    containerStatus = containerBase.getSharingTextTwitter();
                }
            } else if (containerBase instanceof ContainerSpeaker || containerBase instanceof ContainerSession) {
                if (containerBase.getSharingTextTwitter() != null) {
                    containerStatus = containerBase.getSharingTextTwitter();
                }
            } else if (containerBase instanceof ContainerTimelineBase) {
                // A message supplies its text and, when it has a resource, that resource's stored
                // file as the image.
                if (containerBase instanceof ContainerMessage) {
                    ContainerMessage containerMessage = (ContainerMessage)containerBase;

                    containerStatus = containerMessage.getMessage().getText();

                    if (containerMessage.getMessage().getResource() != null) {
                        // The resource's file is named by its hash in the files directory.
                        containerImage = new File(Globals.directoryFiles(), containerMessage.getMessage().getResource().getHash());
                    }
                } else {
                    containerStatus = ((ContainerTimelineBase)containerBase).getTimelineText();
                }

                // Appends the sharing text: a null or empty status becomes just that text,
                // otherwise a space separates them, so "Great talk" plus "#conf" gives "Great talk
                // #conf".
                if (containerBase.getSharingTextTwitter() != null) {
                    if (containerStatus == null || containerStatus.length() == 0) {
                        containerStatus = "";
                    } else {
                        containerStatus += " ";
                    }

                    containerStatus += containerBase.getSharingTextTwitter();
                }

                if (containerStatus != null){
                    // Html.fromHtml turns markup and entities into plain text, so the shared
                    // status carries no tags.
                    containerStatus = Html.fromHtml(containerStatus).toString();
                }
            }

            Intent intent = null;

            // Twitter targets the first installed Twitter app. Facebook with an image targets the
            // Facebook app as an image send and drops the text; a Facebook share without an image
            // targets the messenger app.
            if (shareOption == DialogShareOptionTwitter){
                intent = getFirstIntentForAppIdentifiers(AppIdentifiersTwitter);
            } else {
                if (containerImage != null) {
                    intent = getFirstIntentForAppIdentifiers(AppIdentifiersFacebook);
                    intent.setAction(Intent.ACTION_SEND);
                    intent.setType("image/jpg");
                    containerStatus = null;
                }

                if (intent == null) {
                    intent = getFirstIntentForAppIdentifiers(AppIdentifiersFacebookMessenger);
                }
            }

            if(intent == null) {
                return;
            }

            // A file without an extension is copied into the cache directory with ".jpg" appended,
            // so "abc" becomes "abc.jpg"; if the copy is missing, the share is abandoned.
            if (containerImage != null && containerImage.exists()) {
                if (FilenameUtils.getExtension(containerImage.getName()) == null || "".equals(FilenameUtils.getExtension(containerImage.getName()))) {
                    File containerImageRenamed = new File(Globals .directoryCache(), containerImage.getName() + ".jpg");

                    Globals.copy(containerImage, containerImageRenamed);

                    if (containerImageRenamed.exists() == false) {
                        return;
                    }

                    containerImage = containerImageRenamed;
                }

                // The image is exposed through the FileProvider authority formed from the package
                // name plus ".provider", with a read grant so the receiving app can open a file
                // private to this app.
                Uri uri = FileProvider.getUriForFile(getContext(), getContext().getApplicationContext().getPackageName() + ".provider", containerImage);

                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.setType("image/jpeg");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

            if (containerStatus != null) {
                intent.putExtra(Intent.EXTRA_TEXT, containerStatus);
            }

            MainActivity.getSharedActivity().startActivity(intent);
        }
    }

    /**
     * Queries the activities that accept a text/plain intent and returns the intent aimed at the
     * first one whose package starts with a given prefix, or null. Prefixes are tried in argument
     * order, so prefix order wins over the order of the query results.
     */
    private Intent getFirstIntentForAppIdentifiers(String... identifiers) {
        Intent intent = new Intent();
        intent.setType("text/plain");

        final PackageManager pm = getContext().getPackageManager();
        final List<ResolveInfo> matches = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        for (String identifierCurrent : identifiers) {
            for (final ResolveInfo info : matches) {
                String packageName = info.activityInfo.packageName;

                if (packageName != null && packageName.startsWith(identifierCurrent)) {
                    intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                    return intent;
                }
            }
        }

        return null;
    }

    /**
     * Increments the stored count for the identifier, creating a row with count 0 first when none
     * exists, so the first share stores 1. It then updates every visible container with that
     * identifier.
     */
    private void saveShare(String containerBaseIdentifier) {
        if (containerBaseIdentifier == null) {
            return;
        }

        // Quotes are doubled so the identifier stays inside the SQL string literal
        String identifierEscaped = containerBaseIdentifier.replace("'", "''");

        ContentValues share;
        ArrayList<ContentValues> shares = _database.select("Shares", "targetIdentifier='" + identifierEscaped + "'");

        if (shares != null && shares.size() > 0) {
            share = shares.get(0);
        } else {
            share = new ContentValues();
            share.put("targetIdentifier", containerBaseIdentifier);
            share.put("count", 0);
        }

        Integer count = share.getAsInteger("count");
        count = count + 1;
        share.put("count", count);

        _database.save("Shares", share, "targetIdentifier='" + identifierEscaped + "'");

        ArrayList<ContainerBase> containers = getVisibleContainersWithIdentifier(containerBaseIdentifier);
        for (ContainerBase containerCurrent : containers) {
            updateContainer(containerCurrent);
        }
    }

    /**
     * Copies the stored count onto the container; a container without a row keeps its current
     * count.
     */
    private void updateContainer(ContainerBase containerBase){
        if (containerBase.getIdentifier() == null) {
            return;
        }

        ArrayList<ContentValues> shares = _database.select("Shares", "targetIdentifier='" + containerBase.getIdentifier().replace("'", "''") + "'", new String[]{"count"});

        if (shares != null && shares.size() > 0) {
            ContentValues share = shares.get(0);
            containerBase.setSharesCount(share.getAsInteger("count"));
        }
    }

    /**
     * Queues one RequestShares for an authenticated user. An already queued RequestShares makes
     * this a no-op, so triggers from both resume and login do not stack requests.
     */
    private void synchronize(){
        if(_model.getUser().getIsAuthenticated() == false){
            return;
        }

        for(Object object : _model.getRequests()){
            if(object instanceof RequestShares){
                return;
            }
        }

        _model.getRequests().add(new RequestShares());
    }

    /**
     * Every container gets a share command; websites also get a send command, and moment shares
     * get separate Twitter and Facebook commands, all routed to this handler. The stored count is
     * applied at load time.
     */
    @Override
    public void loadContainer(ContainerBase containerBase){
        super.loadContainer(containerBase);

        containerBase.setCommandShare(new RelayCommand(containerBase, this));

        if(containerBase instanceof ContainerWebsite){
            ((ContainerWebsite) containerBase).setCommandSend(new RelayCommand(containerBase, this));
        } else if(containerBase instanceof ContainerMomentsShare){
            ((ContainerMomentsShare) containerBase).setCommandTwitter(new RelayCommand(containerBase, this));
            ((ContainerMomentsShare) containerBase).setCommandFacebook(new RelayCommand(containerBase, this));
        }

        updateContainer(containerBase);
    }

    /**
     * Disposes the commands created in loadContainer, matching them type by type.
     */
    @Override
    public void unloadContainer(ContainerBase containerBase){
        super.unloadContainer(containerBase);

        commandDispose(containerBase.getCommandShare());

        if(containerBase instanceof ContainerWebsite){
            commandDispose(((ContainerWebsite) containerBase).getCommandSend());
        } else if(containerBase instanceof ContainerMomentsShare){
            commandDispose(((ContainerMomentsShare) containerBase).getCommandTwitter());
            commandDispose(((ContainerMomentsShare) containerBase).getCommandFacebook());
        }
    }

    /**
     * Checks installed apps again on each resume, since apps can be installed or removed while the
     * app is in the background, then syncs share counts after half a second.
     */
    @Override
    public void applicationDidResume() {
        super.applicationDidResume();

        _canShareViaTwitter = false;

        if (getFirstIntentForAppIdentifiers(AppIdentifiersTwitter) != null) {
            _canShareViaTwitter = true;
        }

        _canShareViaFacebook = false;

        if (getFirstIntentForAppIdentifiers(AppIdentifiersFacebook) != null) {
            _canShareViaFacebook = true;
        }

        final Handler timerSync = new Handler();
        timerSync.postDelayed(new Runnable() {
            @Override
            public void run() {
                syncTimerEllapsed();
            }
        }, 500);
    }

    private void syncTimerEllapsed(){
        synchronize();
    }

    /**
     * The share command is disabled for role id 6 and when no option is available. The website
     * send command also needs a visible send button, a non-empty identifier and path, and a path
     * that does not start with the app's own interface scheme, compared case-insensitively. Each
     * moment-share command is enabled when its own flag is among the available options.
     */
    @Override
    public boolean relayCommandCanExecute(RelayCommand relayCommand, Object parameters) {
        ContainerBase containerBase = (ContainerBase) relayCommand.getObject();

        if (relayCommand == containerBase.getCommandShare()) {
            if(_model.getUser().getRoleId() == 6){
                return false;
            }

            return getAvailableSharingDialogOptions(containerBase) != DialogShareOptionNone;
        } else if (containerBase instanceof ContainerWebsite) {
            ContainerWebsite containerWebsite = (ContainerWebsite) containerBase;

            if (relayCommand == containerWebsite.getCommandSend()) {
                if(_model.getUser().getRoleId() == 6){
                    return false;
                }

                if(((ContainerWebsite) containerBase).isSendButtonVisible() == false){
                    return false;
                }

                if (containerWebsite.getIdentifier() == null || containerWebsite.getIdentifier().length() == 0) {
                    return false;
                }

                if (containerWebsite.getPath() == null || containerWebsite.getPath().length() == 0) {
                    return false;
                }

                if (containerWebsite.getPath().toLowerCase(Locale.getDefault()).startsWith(Globals.interfaceSchemeWithSubdomain().toLowerCase(Locale.getDefault())) == true) {
                    return false;
                }

                return true;
            }
        } else if (containerBase instanceof ContainerMomentsShare) {
            ContainerMomentsShare reblogContainer = (ContainerMomentsShare) containerBase;

            if (relayCommand == reblogContainer.getCommandTwitter()) {
                return (getAvailableSharingDialogOptions(reblogContainer) & DialogShareOptionTwitter) == DialogShareOptionTwitter;
            } else if (relayCommand == reblogContainer.getCommandFacebook()) {
                return (getAvailableSharingDialogOptions(reblogContainer) & DialogShareOptionFacebook) == DialogShareOptionFacebook;
            }
        }

        return super.relayCommandCanExecute(relayCommand, parameters);
    }

    /**
     * The share command opens a picker listing the available options, Facebook before Twitter,
     * with this handler as listener and the container as context, so propertyChange can share the
     * container once an item is chosen. Action 1003 is reported only when the dialog could be
     * shown. Website send marks the container as loading and queues a RequestContainer, which is
     * finished in observableCollectionDidAddObject.
     */
    @Override
    public void relayCommandExecute(RelayCommand relayCommand, Object parameters) {
        ContainerBase containerBase = (ContainerBase) relayCommand.getObject();

        if (relayCommand == containerBase.getCommandShare()) {
            Integer availableSharingDialogOptions = getAvailableSharingDialogOptions(containerBase);

            ArrayList<DialogPickerListItem> dialogPickerListItems = new ArrayList<>();

            if ((availableSharingDialogOptions & DialogShareOptionFacebook) == DialogShareOptionFacebook) {
                DialogPickerListItem dialogPickerListItemFacebook = createDialogPickerListItem(R.string.SocialFacebook, DialogShareOptionFacebook, R.drawable.icon_social_facebook);
                dialogPickerListItems.add(dialogPickerListItemFacebook);
            }

            if ((availableSharingDialogOptions & DialogShareOptionTwitter) == DialogShareOptionTwitter) {
                DialogPickerListItem dialogPickerListItemTwitter = createDialogPickerListItem(R.string.SocialTwitter, DialogShareOptionTwitter, R.drawable.icon_social_twitter);
                dialogPickerListItems.add(dialogPickerListItemTwitter);
            }

            DialogPickerList dialog = new DialogPickerList(dialogPickerListItems, null);
            dialog.setListener(this);
            dialog.setContext(containerBase);

            if(containerBase.getCommandDialog().canExecute(dialog)){
                containerBase.getCommandDialog().execute(dialog);

                _model.getUser().getCommandAction().execute(new RequestAction(1003, containerBase.getIdentifier(), null));
            }
        } else if (containerBase instanceof ContainerWebsite) {
            ContainerWebsite containerWebsite = (ContainerWebsite) containerBase;

            if (relayCommand == containerWebsite.getCommandSend()) {
                containerWebsite.setIsLoading(true);

                RequestContainer requestContainer = new RequestContainer();
                requestContainer.setIdentifier(containerWebsite.getIdentifier());
                requestContainer.setContext(containerWebsite);

                _model.getRequests().add(requestContainer);
            }
        } else if (containerBase instanceof ContainerMomentsShare) {
            ContainerMomentsShare reblogContainer = (ContainerMomentsShare) containerBase;

            // Moment-share commands share directly with their fixed option, without a dialog.
            if (relayCommand == reblogContainer.getCommandTwitter()) {
                shareContainer(reblogContainer, DialogShareOptionTwitter);
            } else if (relayCommand == reblogContainer.getCommandFacebook()) {
                shareContainer(reblogContainer, DialogShareOptionFacebook);
            }
        }
    }

    private DialogPickerListItem createDialogPickerListItem(int stringResId, Integer itemId, int imageResId){
        DialogPickerListItem dialogPickerListItem = new DialogPickerListItem(MainActivity.getSharedActivity().getResources().getString(stringResId), itemId);
        dialogPickerListItem.setImageResIdIcon(imageResId);
        return dialogPickerListItem;
    }

    /**
     * Messages whose receiver role id is 3, speakers, sessions and moment shares allow both
     * options; any other container allows none. Options whose app was not found on the last resume
     * are then cleared by subtraction, which is valid because the bit is known to be set. For
     * example, 3 with Twitter missing becomes 3 - 2 = 1, Facebook only.
     */
    private Integer getAvailableSharingDialogOptions(ContainerBase containerBase) {
        Integer dialogShareOptions = DialogShareOptionNone;

        if (containerBase instanceof ContainerMessage) {
            ContainerMessage containerMessage = (ContainerMessage) containerBase;

            if(containerMessage.getMessage().getReceiverRoleId().intValue() == 3){
                dialogShareOptions |= DialogShareOptionTwitter;
                dialogShareOptions |= DialogShareOptionFacebook;
            }
        } else if (containerBase instanceof ContainerSpeaker || containerBase instanceof ContainerSession) {
            dialogShareOptions |= DialogShareOptionTwitter;
            dialogShareOptions |= DialogShareOptionFacebook;
        } else if (containerBase instanceof ContainerMomentsShare) {
            dialogShareOptions |= DialogShareOptionTwitter;
            dialogShareOptions |= DialogShareOptionFacebook;
        }

        if ((dialogShareOptions & DialogShareOptionFacebook) == DialogShareOptionFacebook && _canShareViaFacebook == false) {
            dialogShareOptions -= DialogShareOptionFacebook;
        }

        if ((dialogShareOptions & DialogShareOptionTwitter) == DialogShareOptionTwitter && _canShareViaTwitter == false) {
            dialogShareOptions -= DialogShareOptionTwitter;
        }

        return dialogShareOptions;
    }

    /**
     * Requests handled here are removed from the completed collection. A RequestContainer ends the
     * website's loading state and shows a success toast for status code 0, otherwise a
     * server-unavailable toast.
     */
    @Override
    public void observableCollectionDidAddObject(ObservableCollection<Object> collection, Object object) {
        super.observableCollectionDidAddObject(collection, object);

        if (collection == _model.getCompletedRequests()) {
            if(object instanceof RequestContainer){
                collection.remove(object);

                RequestContainer request = (RequestContainer)object;

                ContainerWebsite containerWebsite = (ContainerWebsite)request.getContext();
                containerWebsite.setIsLoading(false);

                if (request.getResponse() != null && request.getResponse().getStatusCode() == 0) {
                    Toast.makeText(getContext(), R.string.ContainerSendDialogMessage, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getContext(), R.string.GeneralServerNotAvailable, Toast.LENGTH_LONG).show();
                }
            } else if(object instanceof RequestShares){
                collection.remove(object);

                RequestShares request = (RequestShares)object;
                RequestShares.ResponseShares response = null;

                if (request.getResponse() != null && request.getResponse() instanceof RequestShares.ResponseShares) {
                    response = (RequestShares.ResponseShares)request.getResponse();
                } else {
                    // A RequestShares without a shares response leaves the local table untouched.
                    return;
                }

                // The server response replaces the whole table: all rows are removed and one row
                // is written per returned identifier, with the count converted from Double to int.
                // Only visible containers present in the response are then updated.
                _database.remove("Shares");

                for(String identifier : response.getShares().keySet()){
                    ContentValues serverShare = new ContentValues();
                    serverShare.put("targetIdentifier", identifier);
                    serverShare.put("count", ((Double) response.getShares().get(identifier)).intValue());

                    _database.save("Shares", serverShare);
                }

                ArrayList<ContainerBase> containers = getVisibleContainersOfClass(ContainerBase.class);
                for (ContainerBase containerCurrent : containers) {
                    if(containerCurrent.getIdentifier() == null){
                        continue;
                    }

                    if(response.getShares().get(containerCurrent.getIdentifier()) == null){
                        continue;
                    }

                    updateContainer(containerCurrent);
                }
            }
        }
    }

    /**
     * An "isAuthenticated" change on the user triggers a sync, and a picker dialog's "state"
     * change drives sharing and closing; the method returns early when no model is set.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        super.propertyChange(evt);

        if (_model == null) {
            return;
        }

        if (evt.getSource() == _model.getUser()) {
            if (evt.getPropertyName().equals("isAuthenticated")) {
                synchronize();
            }
        }

        if (evt.getSource() instanceof DialogPickerList) {
            final DialogPickerList dialogPickerList = (DialogPickerList) evt.getSource();

            if (evt.getPropertyName().equals("state")) {
                // StateSelected shares using the selected option; the dialog is closed on any state
                // change if it can be closed.
                if (dialogPickerList.getState() == DialogPickerList.StateSelected) {
                    shareContainer((ContainerBase)dialogPickerList.getContext(), (Integer)dialogPickerList.getSelectedItem().getValue());
                }

                if (dialogPickerList.getCommandClose().canExecute(null)) {
                    dialogPickerList.getCommandClose().execute(null);
                }
            }
        }
    }
}
