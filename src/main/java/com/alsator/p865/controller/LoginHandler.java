/*
 * Drives the user through login, registration, onboarding wizard screens, project choice and
 * synchronization, and keeps the locally stored user, project, metadata and question tables in
 * step with server responses. An integer user state decides which container is shown:
 * handleNextUserState moves it one step and saves it, and handleUserState opens the matching
 * container unless it is already on top of the stack. loadContainer wires each container with
 * RelayCommands and unloadContainer disposes them again, while relayCommandCanExecute and
 * relayCommandExecute dispatch by comparing a command with the container's command properties.
 * Requests are queued on the model, and their finished copies arrive through
 * observableCollectionDidAddObject, which writes the database and advances the state.
 */
package com.alsator.p865.controller;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import com.albeno.LinkedInAccessListener;
import com.albeno.LinkedInApplication;
import com.albeno.LinkedInAuthorizationListener;
import com.albeno.LinkedInHttpClient;
import com.albeno.LinkedInProfile;
import com.albeno.LinkedInProfileListener;
import com.velsania.ContentContainer;
import com.velsania.ContentResource;
import com.alsator.p865.MainActivity;
import com.alsator.p865.R;
import com.alsator.p865.commands.RelayCommand;
import com.alsator.p865.globals.Globals;
import com.alsator.p865.globals.Questions;
import com.alsator.p865.valueObjects.ContainerAbstracts;
import com.alsator.p865.valueObjects.ContainerAgreement;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerDashboard;
import com.alsator.p865.valueObjects.ContainerHelp;
import com.alsator.p865.valueObjects.ContainerInbox;
import com.alsator.p865.valueObjects.ContainerLogin;
import com.alsator.p865.valueObjects.ContainerMessages;
import com.alsator.p865.valueObjects.ContainerPassword;
import com.alsator.p865.valueObjects.ContainerProfile;
import com.alsator.p865.valueObjects.ContainerProject;
import com.alsator.p865.valueObjects.ContainerSynchronization;
import com.alsator.p865.valueObjects.ContainerTimeline;
import com.alsator.p865.valueObjects.ContainerUser;
import com.alsator.p865.valueObjects.ContainerUsers;
import com.alsator.p865.valueObjects.ContainerWebsite;
import com.alsator.p865.valueObjects.ContainerWizardBase;
import com.alsator.p865.valueObjects.ContainerWizardBluetooth;
import com.alsator.p865.valueObjects.ContainerWizardPrivacy;
import com.alsator.p865.valueObjects.ContainerWizardProjects;
import com.alsator.p865.valueObjects.ContainerWizardPush;
import com.alsator.p865.valueObjects.ContainerWizardStorage;
import com.alsator.p865.valueObjects.ContainerWizardStorageDenied;
import com.alsator.p865.valueObjects.ContainerWizardTerms;
import com.alsator.p865.valueObjects.ObservableCollection;
import com.alsator.p865.valueObjects.ObservableStack;
import com.alsator.p865.valueObjects.RequestAction;
import com.alsator.p865.valueObjects.RequestBase;
import com.alsator.p865.valueObjects.RequestLogin;
import com.alsator.p865.valueObjects.RequestPassword;
import com.alsator.p865.valueObjects.RequestRegister;
import com.alsator.p865.valueObjects.RequestResource;
import com.alsator.p865.valueObjects.RequestResourceUpload;
import com.alsator.p865.valueObjects.RequestUser;
import com.alsator.p865.valueObjects.RequestUserUpdate;
import com.alsator.webclient.IWebClientListener;
import com.alsator.webclient.WebClient;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import jalredor.valueObjects.FTResponseResource;

import java.beans.PropertyChangeEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;

/**
 * Handler for login, the wizard state machine, profile editing and synchronization, built on
 * ResourceBaseHandler, which supplies _model, _database, the settings and permission helpers and
 * the container load and unload hooks overridden below.
 */
public class LoginHandler extends ResourceBaseHandler {
    /**
     * Set when downloadPhoto queues a RequestResource and cleared when that request comes back
     * completed, so at most one photo download from this handler is pending at a time.
     */
    private boolean _isDownloadingPhoto;
    /**
     * The synchronization screen currently loaded, or null. While set, every add to and removal
     * from the request queue moves its total and done counters.
     */
    private ContainerSynchronization _synchronizationActive;
    /**
     * Pending delayed check that finishes synchronization three seconds after the request queue
     * empties. It is cancelled and replaced whenever the queue empties again.
     */
    private Handler _synchronizationCompleteTimer;
    /**
     * Name of the private SharedPreferences file that holds the first-start flag.
     */
    private final String SharedPreferencesKey = "LoginHandlerSharedPreferencesKey";
    /**
     * Key of the boolean first-start flag inside that preferences file; it defaults to true and is
     * set to false when the privacy wizard step is confirmed.
     */
    private final String UserDefaultsKeyIsFirstStart = "813f6417-844f-4166-8db8-aecb65050252";
    /**
     * Settings key under which the time of the last user data response is stored, in whole
     * seconds, and used to limit online refreshes.
     */
    private final String SettingsKeyLastTimestamp = "LoginHandlerLastProfileUpdate";
    /**
     * Query parameter names appended to personalized website paths for the user and project
     * identifiers.
     */
    private final String PersonalizedWebsiteKeyUser = "u";
    private final String PersonalizedWebsiteKeyProject = "p";
    /**
     * Steps of the profile save pipeline handled by handleProfileUpdateWithState: upload the
     * photo, then upload the metadata, then finish or report failure.
     */
    private final int ProfileUpdateStateUploadResource = 0;
    private final int ProfileUpdateStateUploadMetadata = 1;
    private final int ProfileUpdateStateUploadCompleted = 2;
    private final int ProfileUpdateStateUploadFailed = 3;
    /**
     * Value stored in _alertViewCurrent while the logout confirmation dialog is open, so onClick
     * knows which dialog the button belongs to.
     */
    private final int AlertViewTagLogout = 2;
    /**
     * Tag of the dialog currently shown with this handler as its click listener; 0 means none.
     */
    private int _alertViewCurrent;

    /**
     * Restores the active user and project from the database, resets interrupted wizard steps,
     * starts a photo download if one is missing and subscribes to user changes, the container
     * stack and completed requests.
     */
    public LoginHandler() {
        super();
        _alertViewCurrent = 0;
        // Must run first: the state switch below reads the user that loadActiveUser fills.
        loadActiveUser();
        // wizard states that must not be resumed after a restart
        switch (_model.getUser().getState()) {
            // The reset is saved, so the next handleNextUserState call starts from state 0 and
            // chooses between the terms step and the login screen by the first-start flag; state
            // 8, the storage step, is kept.
            case 5:
            case 7:
            case 10:
            case 15:
                _model.getUser().setState(0);
                userBaseHandlerSaveUser(_model.getUser());
                break;
        }
        // Does nothing unless the user is authenticated and has a photo whose local file is
        // missing.
        downloadPhoto();
        // These three subscriptions must match the removals in dispose.
        _model.getUser().addPropertyChangeListener(this);
        _model.getOpenedContainers().addListener(this);
        _model.getCompletedRequests().addListener(this);
    }

    /**
     * Removes the subscriptions made in the constructor before the base class releases its own
     * resources.
     */
    @Override
    public void dispose() {
        _model.getUser().removePropertyChangeListener(this);
        _model.getOpenedContainers().removeListener(this);
        _model.getCompletedRequests().removeListener(this);
        super.dispose();
    }

    /**
     * Reads the Users row with isActive=1, loads it into the model user and then reloads the
     * active project. With no active row the identifier stays null through the load, and the user
     * gets userId 0 and a fresh GUID as identifier.
     */
    private void loadActiveUser() {
        ArrayList<ContentValues> records = _database.select("Users", "isActive=1", new String[] {"identifier"});
        // If several rows are flagged active, the first returned row wins.
        _model.getUser().setIdentifier(records.size() > 0 ? records.get(0).getAsString("identifier") : null);
        userBaseHandlerLoadUser(_model.getUser());
        // A null identifier after loading means no stored active user, so an anonymous identity is
        // created for the session.
        if (_model.getUser().getIdentifier() == null) {
            _model.getUser().setUserId(0);
            _model.getUser().setIdentifier(createGUID());
        }
        loadActiveProject();
    }

    /**
     * Loads the project row marked active into the model project; with no such row updateProject
     * clears every project field.
     */
    private void loadActiveProject() {
        ArrayList<ContentValues> records = _database.select("Projects", "isActive=1");
        updateProject(_model.getProject(), records.size() > 0 ? records.get(0) : null);
    }

    /**
     * Ends the session: clears the busy flags, wipes the local database, reloads a fresh anonymous
     * user, unwinds the stack to the content container and restarts the state machine.
     */
    private void logoutActiveUser() {
        _model.getUser().setIsAuthenticating(false);
        _model.getUser().setIsLoading(false);
        // After the reset the Users table holds no active row, so loadActiveUser creates a new
        // identity with userId 0.
        _database.reset();
        loadActiveUser();
        _model.getOpenedContainers().popTo(_model.getContainerContent());
        // State has just been reloaded; with an empty database it is expected to restart the
        // wizard from the beginning.
        handleNextUserState();
    }

    /**
     * Queues a login request with the name and password typed into the model user; the result is
     * handled in the RequestLogin branch of observableCollectionDidAddObject.
     */
    private void loginActiveUser() {
        // Prevents a second login request while one is still pending; the flag is cleared when the
        // response arrives.
        if (_model.getUser().getIsAuthenticating()) { return; }
        _model.getUser().setIsAuthenticating(true);
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String deviceName = model.startsWith(manufacturer) ? model : (manufacturer + " " + model);
        // The request carries only the login name and password.
        RequestLogin request = new RequestLogin();
        request.setIdentifier(_model.getUser().getLoginName());
        request.setPassword(_model.getUser().getLoginPassword());
        _model.getRequests().add(request);
    }

    /**
     * Downloads the user's photo into the local path held in the photo resource's value, unless
     * the file already exists or a download from this handler is pending.
     */
    private void downloadPhoto() {
        if (!_model.getUser().getIsAuthenticated()) { return; }
        if (_isDownloadingPhoto) { return; }
        // The photo value is a local file path; without it there is nowhere to store the download.
        if ((_model.getUser().getPhoto() == null) || (_model.getUser().getPhoto().getValue() == null)) { return; }
        File downloadPath = new File(_model.getUser().getPhoto().getValue());
        // An existing file counts as already downloaded and is not refreshed.
        if (downloadPath.exists()) { return; }
        _isDownloadingPhoto = true;
        RequestResource request = new RequestResource();
        // The server name of the resource is hash plus extension, so a hash "abc" with extension
        // "png" requests "abc.png".
        request.setHashWithExtension(_model.getUser().getPhoto().getHash() + "." + _model.getUser().getPhoto().getExtension());
        request.setDownloadPath(downloadPath);
        // Registering as listener marks the request as this handler's own; the completion branch
        // ignores RequestResource objects without it.
        request.addPropertyChangeListener(this);
        _model.getRequests().add(request);
    }

    /**
     * Requests fresh user data from the server, at most once every ten seconds. A profile context
     * belonging to another user is ignored; a null context refreshes the model user only.
     */
    private void loadMetadataOnline(ContainerProfile context) {
        // Only profiles of the logged-in user trigger a refresh.
        if ((context != null) && (context.getUserId() != _model.getUser().getUserId())) { return; }
        if (!_model.getUser().getIsAuthenticated()) { return; }
        if (_model.getUser().getIsLoading()) { return; }
        String timestampString = baseHandlerSettingsLoad(SettingsKeyLastTimestamp);
        // The stored value is whole seconds since the epoch, written when a user response is
        // handled; with nothing stored the throttle treats the last refresh as time 0.
        int timestampInt = timestampString == null ? 0 : Integer.valueOf(timestampString);
        long now = new Date().getTime() / 1000;
        // Example: last refresh at 1000 and now at 1005 gives 5, which is below 10, so no request
        // is sent.
        if ((now - timestampInt) < 10) { return; }
        _model.getUser().setIsLoading(true);
        // The profile shows the same busy flag as the model user; both are cleared when the
        // response is processed.
        if (context != null) {
            context.setIsLoading(_model.getUser().getIsLoading());
        }
        RequestUser request = new RequestUser();
        request.setContext(context);
        _model.getRequests().add(request);
    }

    /**
     * Moves the user state one step along the wizard path, saves it and opens the container for
     * the new state. Path: 0 goes to 5 on first start or 10 otherwise; 5 to 7, 7 to 8, 8 to 10, 10
     * to 20, 15 back to 10, 20 to 40, 40 to 30, and any other value to 70.
     */
    private void handleNextUserState() {
        switch (_model.getUser().getState()) {
            // The first-start flag is true until the privacy step is confirmed, so a reinstalled
            // or reset app shows terms and privacy again.
            case 0:
                SharedPreferences preferences = getContext().getSharedPreferences(SharedPreferencesKey, Context.MODE_PRIVATE);
                boolean isFirstStart = preferences.getBoolean(UserDefaultsKeyIsFirstStart, true);
                _model.getUser().setState(isFirstStart ? 5 : 10);
                break;
            case 5:
                _model.getUser().setState(7);
                break;
            case 7:
                _model.getUser().setState(8);
                break;
            case 8:
                _model.getUser().setState(10);
                break;
            case 10:
                _model.getUser().setState(20);
                break;
            case 15:
                _model.getUser().setState(10);
                break;
            case 20:
                _model.getUser().setState(40);
                break;
            case 40:
                _model.getUser().setState(30);
                break;
            // Reached from states 30, 50, 60, 70 and any unknown value: the wizard ends in state
            // 70 and the stack is unwound to its first container.
            default:
                _model.getUser().setState(70);
                userBaseHandlerSaveUser(_model.getUser());
                _model.getOpenedContainers().popTo(_model.getOpenedContainers().get(0));
                break;
        }
        // The new state is saved before the matching container is shown, so a restart resumes from
        // it.
        userBaseHandlerSaveUser(_model.getUser());
        handleUserState();
    }

    /**
     * Opens the container for the current user state unless it is already on top, and enforces the
     * storage permission for every state above 8. With the permission granted it creates the
     * project and files directories and drops a leftover permission-denied screen.
     */
    private void handleUserState() {
        boolean hasPermissionWriteStorage = baseHandlerPermissionIsGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // States up to 8 are the steps before and including the storage request, so they may run
        // without the permission; from state 10 on the denied screen blocks the flow and no state
        // container is opened.
        if (!hasPermissionWriteStorage && (_model.getUser().getState() > 8)) {
            if (!(_model.getOpenedContainers().peek() instanceof ContainerWizardStorageDenied)) {
                _model.getUser().getCommandSelect().execute(ContainerWizardStorageDenied.class);
            }
            return;
        } else if (hasPermissionWriteStorage) {
            // Directories are created here, on every evaluation with the permission, because
            // earlier they could not be written.
            if (!_model.getProject().getDirectoryProject().exists()) { _model.getProject().getDirectoryProject().mkdirs(); }
            if (!Globals.directoryFiles().exists()) { Globals.directoryFiles().mkdirs(); }
            if (_model.getOpenedContainers().peek() instanceof ContainerWizardStorageDenied) {
                _model.getOpenedContainers().pop();
            }
        }
        // State 70 is the finished wizard; nothing is forced onto the stack.
        if (_model.getUser().getState() == 70) { return; }
        switch (_model.getUser().getState()) {
            // State 0 has no screen of its own and is immediately advanced.
            case 0:
                handleNextUserState();
                break;
            case 5:
                if (!(_model.getOpenedContainers().peek() instanceof ContainerWizardTerms)) {
                    _model.getUser().getCommandSelect().execute(ContainerWizardTerms.class);
                }
                break;
            case 7:
                if (!(_model.getOpenedContainers().peek() instanceof ContainerWizardPrivacy)) {
                    _model.getUser().getCommandSelect().execute(ContainerWizardPrivacy.class);
                }
                break;
            case 8:
                if (!(_model.getOpenedContainers().peek() instanceof ContainerWizardStorage)) {
                    _model.getUser().getCommandSelect().execute(ContainerWizardStorage.class);
                }
                break;
            // State 10 shows the model user itself, which is passed to the select command as a
            // container instance rather than a class.
            case 10:
                if (_model.getOpenedContainers().peek() != _model.getUser()) {
                    _model.getUser().getCommandSelect().execute(_model.getUser());
                }
                break;
            case 15:
                if (!(_model.getOpenedContainers().peek() instanceof ContainerPassword)) {
                    _model.getUser().getCommandSelect().execute(ContainerPassword.class);
                }
                break;
            case 20:
                if (!(_model.getOpenedContainers().peek() instanceof ContainerWizardProjects)) {
                    _model.getUser().getCommandSelect().execute(ContainerWizardProjects.class);
                }
                break;
            case 30:
                if (!(_model.getOpenedContainers().peek() instanceof ContainerSynchronization)) {
                    _model.getUser().getCommandSelect().execute(ContainerSynchronization.class);
                }
                break;
            case 40:
                // States 40, 50 and 60 compare the exact class, so a subclass of the wizard
                // container on top does not count as already shown.
                if (_model.getOpenedContainers().peek().getClass() != ContainerWizardPush.class) {
                    _model.getUser().getCommandSelect().execute(ContainerWizardPush.class);
                }
                break;
            case 50:
                if (_model.getOpenedContainers().peek().getClass() != ContainerWizardBluetooth.class) {
                    _model.getUser().getCommandSelect().execute(ContainerWizardBluetooth.class);
                }
                break;
            case 60:
                // For role 6 the profile step is skipped by advancing at once; the return avoids
                // running the container check after the state has changed.
                if (_model.getUser().getRoleId() == 6) {
                    handleNextUserState();
                    return;
                }
                if (_model.getOpenedContainers().peek().getClass() != ContainerProfile.class) {
                    _model.getUser().getCommandSelect().execute(ContainerProfile.class);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs one step of the profile save pipeline for the container. Resource uploads a new photo
     * and continues to Metadata when the upload completes, or falls through to Metadata in the
     * same call when there is no new photo; Metadata sends the answers and metadata; Completed and
     * Failed clear the busy flags.
     */
    private void handleProfileUpdateWithState(ContainerProfile container, int state) {
        // The steps are separate ifs rather than a switch so that changing state inside one block
        // lets the next block run in the same call.
        if (state == ProfileUpdateStateUploadResource) {
            if (container.getPhotoImage() != null) {
                // The image is saved before the upload so the request can read it from its upload
                // path.
                saveImage(container.getPhotoImage());
                _model.getUser().setIsLoading(true);
                container.setIsLoading(true);
                RequestResourceUpload request = new RequestResourceUpload();
                request.setUploadPath(container.getPhotoImage());
                // Listening marks the upload as this handler's; the completion branch for uploads
                // ignores requests without this handler as listener.
                request.addPropertyChangeListener(this);
                request.setContext(container);
                _model.getRequests().add(request);
            } else {
                // No new image: the metadata step below runs immediately.
                state = ProfileUpdateStateUploadMetadata;
            }
        }
        if (state == ProfileUpdateStateUploadMetadata) {
            _model.getUser().setIsLoading(true);
            container.setIsLoading(true);
            RequestUser request = new RequestUser();
            RequestUserUpdate updateRequest = new RequestUserUpdate();
            // ResponseUser, ResponseMetadata and ResponseQuestion are inner classes of
            // RequestUser, so this otherwise unused RequestUser instance serves as their enclosing
            // object.
            updateRequest.setUser(request.new ResponseUser());
            updateRequest.getUser().setIsConfirmed(container.getIsConfirmed());
            ArrayList<RequestUser.ResponseMetadata> metadatas = new ArrayList<>();
            updateRequest.getUser().setMetadatas(metadatas);
            // One metadata entry is sent for every metadata definition loaded into the container,
            // with the container's current value or null.
            for (ContainerUser.Metadata metadata : container.getMetadatas()) {
                RequestUser.ResponseMetadata responseMetadata = request.new ResponseMetadata();
                metadatas.add(responseMetadata);
                responseMetadata.setId(metadata.getId());
                responseMetadata.setValue(container.getValueForMetadata(metadata.getId()));
            }
            ArrayList<RequestUser.ResponseQuestion> questions = new ArrayList<>();
            updateRequest.getUser().setQuestions(questions);
            // Every question is sent, including hidden ones, whose answers updateQuestionsForUser
            // has already cleared.
            for (ContainerUser.QuestionBase question : container.getQuestions()) {
                RequestUser.ResponseQuestion responseQuestion = request.new ResponseQuestion();
                questions.add(responseQuestion);
                responseQuestion.setIdentifier(question.getIdentifier());
                responseQuestion.setAnswer(container.getAnswerForQuestion(question.getIdentifier()));
            }
            // The photo is converted back to the server resource form; after a removal it is null.
            updateRequest.getUser().setPhoto(resourceContentToJalreDor(container.getPhoto()));
            updateRequest.setContext(container);
            _model.getRequests().add(updateRequest);
        }
        // Completed comes from the user response handler after the update succeeded.
        if (state == ProfileUpdateStateUploadCompleted) {
            _model.getUser().setIsLoading(false);
            container.setIsLoading(false);
            // During the wizard a saved profile ends the current step; after the wizard the
            // profile screen simply closes if it is on top.
            if (_model.getUser().getState() != 70) {
                handleNextUserState();
            } else if (_model.getOpenedContainers().peek() instanceof ContainerProfile) {
                _model.getOpenedContainers().pop();
            }
        }
        // Failed comes from a failed upload or from a user update whose response is not a
        // ResponseUser.
        if (state == ProfileUpdateStateUploadFailed) {
            Toast toast = Toast.makeText(getContext(), R.string.GeneralCouldNotCompleteAction, Toast.LENGTH_LONG);
            toast.show();
            _model.getUser().setIsLoading(false);
            container.setIsLoading(false);
        }
    }

    /**
     * Imports the mail address and photo from a LinkedIn profile into the container in four
     * asynchronous steps: authorization code, access token, profile, then picture download. Cancel
     * and failure callbacks do nothing, so an interrupted chain leaves the container unchanged.
     */
    private void handleLinkedInPhotoRequestWithProfile(final ContainerProfile container) {
        // The callback URL, client id, secret and permissions all come from Globals; the client is
        // bound to the shared main activity for the authorization screen.
        final LinkedInApplication linkedInApplication = new LinkedInApplication(Globals.linkedInFallbackURL(), Globals.linkedInClientId(), Globals.linkedInClientSecret(), Globals.linkedInPermissions());
        final LinkedInHttpClient linkedInHttpClient = new LinkedInHttpClient(linkedInApplication, MainActivity.getSharedActivity());
        // Each later step runs inside the success callback of the previous one, so the order code,
        // token, profile is fixed.
        linkedInHttpClient.getAuthorizationCode(new LinkedInAuthorizationListener() {
            @Override
            public void onCancel() {

            }

            @Override
            public void onFailure(String s) {

            }

            @Override
            public void onSuccess(String authorizationCode) {
                // The authorization code is exchanged for an access token, which the profile
                // request then needs.
                linkedInHttpClient.getAccessToken(authorizationCode, new LinkedInAccessListener() {
                    @Override
                    public void onFailure(String s) {

                    }

                    @Override
                    public void onSuccess(String accessToken) {
                        // Only the fields listed in Globals are requested.
                        linkedInHttpClient.getProfile(accessToken, Globals.linkedInProfileFields(), new LinkedInProfileListener() {
                            @Override
                            public void onFailure(String s) {

                            }

                            @Override
                            public void onSuccess(LinkedInProfile linkedInProfile) {
                                // The mail address is passed on as action 1009 through the user's
                                // action command; the action's meaning is decided by whoever
                                // handles that command.
                                _model.getUser().getCommandAction().execute(new RequestAction(1009, null, linkedInProfile.getMail()));
                                if (linkedInProfile.getPictureUrl() != null) {
                                    // The picture is downloaded into the files directory under a
                                    // new GUID name with a jpg extension, and only a 200 response
                                    // sets it as the container's new photo image.
                                    WebClient webClient = new WebClient(linkedInProfile.getPictureUrl(), WebClient.Modes.Download, new IWebClientListener() {
                                        @Override
                                        public void onWebClientCompleted(WebClient webClient, String s) {
                                            if (webClient.getResponseCode() == 200) {
                                                container.setPhotoImage(webClient.getFile());
                                            }
                                        }

                                        @Override
                                        public void onWebClientProgressChanged(WebClient webClient, Integer integer) {

                                        }

                                        @Override
                                        public void onWebClientStarted(WebClient webClient) {

                                        }
                                    });
                                    // The target file must be set before execute starts the
                                    // download.
                                    webClient.setFile(new File(Globals.directoryFiles(), createGUID() + ".jpg"));
                                    webClient.execute();
                                    // Metadata 10 receives the public profile URL; this only
                                    // happens when the profile has a picture URL.
                                    container.setValueForMetadata(linkedInProfile.getPublicProfileUrl(), 10);
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Wires a login container. During the wizard its back and home commands are replaced with this
     * handler's commands; after the wizard the base class commands stay.
     */
    private void loadLogin(ContainerLogin container) {
        // Before state 70 the container's existing commands are disposed first so they stop
        // listening before being replaced.
        if (_model.getUser().getState() != 70) {
            commandDispose(container.getCommandBack());
            container.setCommandBack(new RelayCommand(container, this));
            commandDispose(container.getCommandHome());
            container.setCommandHome(new RelayCommand(container, this));
        }
        // These are read by relayCommandCanExecute and relayCommandExecute and disposed in
        // unloadLogin.
        container.setCommandLogin(new RelayCommand(container, this));
        container.setCommandPassword(new RelayCommand(container, this));
        container.setCommandGuest(new RelayCommand(container, this));
        // Property changes re-evaluate whether the login command can run as the fields are typed.
        container.addPropertyChangeListener(this);
    }

    /**
     * Disposes the login container's commands and re-reads the active user from the database
     * through loadActiveUser.
     */
    private void unloadLogin(ContainerLogin container) {
        commandDispose(container.getCommandLogin());
        commandDispose(container.getCommandPassword());
        commandDispose(container.getCommandGuest());
        container.removePropertyChangeListener(this);
        // The model user is reloaded from the Users table, which also reloads the active project.
        loadActiveUser();
    }

    /**
     * Writes one project from a user response into the Projects table, with the given active flag.
     */
    private void saveProject(RequestUser.ResponseProject projectResponse, boolean isActive) {
        ContentValues project = new ContentValues();
        project.put("id", projectResponse.getProjectId());
        project.put("identifier", projectResponse.getIdentifier());
        project.put("name", projectResponse.getName());
        // On login every project is saved inactive; the full user refresh keeps the currently
        // active project active.
        project.put("isActive", isActive);
        project.put("startsOn", projectResponse.getStartsOn());
        project.put("endsOn", projectResponse.getEndsOn());
        project.put("color1", projectResponse.getColor1());
        project.put("color2", projectResponse.getColor2());
        project.put("location", projectResponse.getLocation());
        project.put("supportsGamification", projectResponse.getSupportsGamification());
        project.put("supportsQRCode", projectResponse.getSupportsQRCode());
        _database.save("Projects", project);
    }

    /**
     * Copies a Projects row into a project container. All fields are cleared first, so a null row
     * leaves an empty project with both support flags false.
     */
    private void updateProject(ContainerProject project, ContentValues data) {
        // Clearing first also means a column missing from the row leaves that field null rather
        // than a stale value.
        project.setProjectId(null);
        project.setIdentifier(null);
        project.setName(null);
        project.setLocation(null);
        project.setStartsOn(null);
        project.setEndsOn(null);
        project.setColor1(null);
        project.setColor2(null);
        project.setSupportsGamification(false);
        project.setSupportsQRCode(false);
        // Dates are stored as seconds since the epoch; 0 or null means no date.
        if (data != null) {
            project.setProjectId(data.getAsInteger("id"));
            project.setIdentifier(data.getAsString("identifier"));
            project.setName(data.getAsString("name"));
            project.setColor1(data.getAsString("color1"));
            project.setColor2(data.getAsString("color2"));
            project.setLocation(data.getAsString("location"));
            Integer seconds = data.getAsInteger("startsOn");
            // The long literal keeps the product in long: 1700000000 times 1000 would overflow
            // int, whereas 1700000000L times 1000 gives 1700000000000 milliseconds.
            if ((seconds != null) && (seconds != 0)) { project.setStartsOn(new Date(seconds * 1000L)); }
            seconds = data.getAsInteger("endsOn");
            if ((seconds != null) && (seconds != 0)) { project.setEndsOn(new Date(seconds * 1000L)); }
            // Boolean columns are read back with getAsBoolean from the values saveProject stored.
            project.setSupportsGamification(data.getAsBoolean("supportsGamification"));
            project.setSupportsQRCode(data.getAsBoolean("supportsQRCode"));
        }
    }

    /**
     * Lists every stored project as a selectable child of the project wizard. With exactly one
     * project it is selected at once instead of listed.
     */
    private void loadProjects(ContainerWizardProjects container) {
        commandDispose(container.getCommandHome());
        container.setCommandHome(new RelayCommand(container, this));
        commandDispose(container.getCommandBack());
        container.setCommandBack(new RelayCommand(container, this));
        // Each child is initialized as a full container so it can be selected like any other.
        ArrayList<ContentContainer> children = new ArrayList<>();
        for (ContentValues data : _database.select("Projects")) {
            ContainerProject child = new ContainerProject();
            children.add(child);
            updateProject(child, data);
            initializeContainerAll(child);
        }
        // A single project goes through selectContainer, which marks it active and advances the
        // state, so the list is never shown.
        if (children.size() == 1) {
            selectContainer((ContainerBase) children.get(0));
            return;
        }
        // With zero or several projects the list is shown; an empty list shows no choice.
        container.setChildren(children);
    }

    /**
     * Fills a profile container from the stored model user and wires its commands. The logout
     * command exists only after the wizard, and an online refresh is requested only when
     * canRefresh is set and the wizard is done.
     */
    private void loadProfile(ContainerProfile container, boolean canRefresh) {
        // The profile always represents the logged-in user; its id also ties later responses to
        // it.
        container.setUserId(_model.getUser().getUserId());
        userBaseHandlerLoadUser(container);
        // Passing false means metadata and questions are filled only if this profile is already on
        // top of the stack.
        loadUser(container, false);
        if (_model.getUser().getState() != 70) {
            commandDispose(container.getCommandBack());
            container.setCommandBack(new RelayCommand(container, this));
            commandDispose(container.getCommandHome());
            container.setCommandHome(new RelayCommand(container, this));
        }
        // Logout is offered only in state 70, and relayCommandCanExecute also checks this and the
        // role.
        if (_model.getUser().getState() == 70) {
            container.setCommandLogout(new RelayCommand(container, this));
        }
        container.setCommandSave(new RelayCommand(container, this));
        container.setCommandPhotoImport(new RelayCommand(container, this));
        container.setCommandPhotoRemove(new RelayCommand(container, this));
        container.setIsLoading(_model.getUser().getIsLoading());
        // Called with canRefresh false from the agreement handler, which builds a temporary
        // profile that should not trigger a refresh.
        if (canRefresh && (_model.getUser().getState() == 70)) {
            loadMetadataOnline(container);
        }
        // The listener makes changes to answers recompute question visibility and refresh the save
        // command.
        container.addPropertyChangeListener(this);
    }

    /**
     * Releases a profile of the logged-in user and reloads it from the stored user, discarding
     * unsaved edits made in the container.
     */
    private void unloadProfile(ContainerProfile container) {
        // Profiles of other users, and the anonymous user with id 0, are left untouched, including
        // their listeners and commands.
        if (container.getUserId() != _model.getUser().getUserId()) { return; }
        if (container.getUserId() == 0) { return; }
        container.removePropertyChangeListener(this);
        if (_model.getUser().getState() != 70) {
            commandDispose(container.getCommandBack());
            commandDispose(container.getCommandHome());
        }
        commandDispose(container.getCommandLogout());
        commandDispose(container.getCommandSave());
        commandDispose(container.getCommandPhotoImport());
        commandDispose(container.getCommandPhotoRemove());
        // Re-reads the container from the stored user, replacing any values edited on screen but
        // not saved.
        userBaseHandlerLoadUser(container);
    }

    /**
     * Builds the container's questions from the database on first use and then recomputes which
     * are visible from their conditions, clearing answers of questions that become hidden.
     */
    private void updateQuestionsForUser(ContainerUser container) {
        // Questions are built only once per container; later calls only recompute visibility.
        if (container.getQuestions() == null) {
            ArrayList<ContainerUser.QuestionBase> questions = new ArrayList<>();
            container.setQuestions(questions);
            // Type 1 is a select question, 2 a date or date-time question, 3 a text input and 4 a
            // plain text; rows with any other type are skipped.
            for (ContentValues data : _database.select("Questions")) {
                String identifier = data.getAsString("identifier");
                ContainerUser.QuestionBase question = null;
                // Each type reads its own subtype column, which the response handler stores only
                // when it is above 0.
                switch (data.getAsInteger("typeId")) {
                    case 1:
                        question = container.new QuestionSelect();
                        ContainerUser.QuestionSelect selectQuestion = (ContainerUser.QuestionSelect)question;
                        // selectTypeId 2 means multiple choice; any other value, including a
                        // missing one, gives single choice.
                        selectQuestion.setType(data.getAsInteger("selectTypeId") == 2 ? Questions.selectTypes.Multi : Questions.selectTypes.Single);
                        ArrayList<ContainerUser.QuestionAnswer> answers = new ArrayList<>();
                        selectQuestion.setAnswers(answers);
                        // The question identifier is quoted with sqlEscapeString before being
                        // placed in the filter.
                        for (ContentValues answerData : _database.select("QuestionsAnswers", "identifierQuestion=" + DatabaseUtils.sqlEscapeString(String.valueOf(identifier)))) {
                            ContainerUser.QuestionAnswer answer = container.new QuestionAnswer();
                            answers.add(answer);
                            answer.setIdentifier(answerData.getAsString("identifier"));
                            answer.setText(answerData.getAsString("text"));
                        }
                        break;
                    case 3:
                        question = container.new QuestionInput();
                        ContainerUser.QuestionInput inputQuestion = (ContainerUser.QuestionInput)question;
                        inputQuestion.setType(data.getAsInteger("inputTypeId") == 2 ? Questions.inputTypes.Multi : Questions.inputTypes.Single);
                        switch (data.getAsInteger("keyboardTypeId")) {
                            case 2:
                                inputQuestion.setKeyboardType(Questions.keyboardTypes.Numbers);
                                break;
                            case 3:
                                inputQuestion.setKeyboardType(Questions.keyboardTypes.Mail);
                                break;
                            case 4:
                                inputQuestion.setKeyboardType(Questions.keyboardTypes.Phone);
                                break;
                            default:
                                inputQuestion.setKeyboardType(Questions.keyboardTypes.Default);
                                break;
                        }
                        break;
                    case 2:
                        question = container.new QuestionDateTime();
                        ContainerUser.QuestionDateTime dateTimeQuestion = (ContainerUser.QuestionDateTime)question;
                        dateTimeQuestion.setType(data.getAsInteger("dateTypeId") == 2 ? Questions.dateTimeTypes.DateTime : Questions.dateTimeTypes.Date);
                        break;
                    case 4:
                        question = container.new QuestionText();
                        break;
                }
                // Rows of unknown type leave question null and are not added.
                if (question != null) {
                    questions.add(question);
                    question.setIdentifier(identifier);
                    question.setText(data.getAsString("text"));
                    question.setCondition(data.getAsString("condition"));
                }
            }
        }
        // Set when any question's visibility flips, so the list is republished once after the
        // loop.
        boolean sendChange = false;
        for (int i = 0; i < container.getQuestions().size(); i++) {
            boolean isVisible = true;
            ContainerUser.QuestionBase question = container.getQuestions().get(i);
            // A question without a condition stays visible.
            if ((question.getCondition() != null) && (question.getCondition().length() > 0)) {
                // conditions look like "QUESTION=answer1,answer2 AND ..."; every part must match
                String[] subconditions = TextUtils.split(question.getCondition(), "AND");
                // Stays true only if every AND part matches; the first failing part ends the loop.
                boolean isSubVisible = true;
                for (String subcondition : subconditions) {
                    // Each part must contain "=", since the second piece is read unconditionally.
                    String[] subconditionParts = TextUtils.split(subcondition, "=");
                    String conditionQuestion = subconditionParts[0].trim();
                    // Example: " Q1 = a, b" gives the question "Q1" and the answers "a" and "b"
                    // after trimming.
                    String[] conditionAnswers = TextUtils.split(subconditionParts[1], ",");
                    for (int j = 0; j < conditionAnswers.length; j++) {
                        conditionAnswers[j] = conditionAnswers[j].trim();
                    }
                    isSubVisible = false;
                    if (conditionQuestion.equals("BU")) {
                        for (String conditionAnswer : conditionAnswers) {
                            if (conditionAnswer.equals(null)) {
                                isSubVisible = true;
                                break;
                            }
                        }
                    } else {
                        // Only questions earlier in the list are searched, so a condition can only
                        // depend on a question that comes before it.
                        for (int j = 0; j < i; j++) {
                            ContainerUser.QuestionBase referencedQuestion = container.getQuestions().get(j);
                            if (conditionQuestion.equals(referencedQuestion.getIdentifier())) {
                                String referencedAnswers = container.getAnswerForQuestion(referencedQuestion.getIdentifier());
                                if (referencedAnswers != null) {
                                    // Stored answers of multi-select questions are joined with
                                    // "###"; an answer "b###x" matches a condition listing "a, b"
                                    // through "b".
                                    for (String answer : TextUtils.split(referencedAnswers, "###")) {
                                        for (String s : conditionAnswers) {
                                            if (s.equals(answer)) {
                                                isSubVisible = true;
                                                break;
                                            }
                                        }
                                    }
                                }
                                if (isSubVisible) {
                                    break;
                                }
                            }
                        }
                    }
                    // One failing part hides the question, so the remaining parts are not checked.
                    if (!isSubVisible) { break; }
                }
                // A question whose condition lists no matching part ends up hidden.
                isVisible = isSubVisible;
            }
            // The listener is removed around the clear so the resulting "answers" change does not
            // call this method again while it is running.
            if ((!isVisible) && (container.getAnswerForQuestion(question.getIdentifier()) != null)) {
                container.removePropertyChangeListener(this);
                container.setAnswerForQuestion(null, question.getIdentifier());
                container.addPropertyChangeListener(this);
            }
            // Only real changes are counted, so an unchanged list is not republished.
            if (question.getIsVisible() != isVisible) {
                question.setIsVisible(isVisible);
                sendChange = true;
            }
        }
        // Setting a copy gives observers a new list instance even though the question objects are
        // the same.
        if (sendChange) {
            container.setQuestions(new ArrayList<>(container.getQuestions()));
        }
    }

    /**
     * Loads metadata definitions and questions into a user container. Unless ignorePosition is
     * set, the container must be the top of the stack or nothing is loaded.
     */
    private void loadUser(ContainerUser container, boolean ignorePosition) {
        // The agreement handler passes true because its temporary profile is never pushed.
        if (!ignorePosition && (_model.getOpenedContainers().peek() != container)) { return; }
        ArrayList<ContainerUser.Metadata> metadatas = new ArrayList<>();
        for (ContentValues data : _database.select("Metadatas")) {
            ContainerUser.Metadata metadata = container.new Metadata();
            metadatas.add(metadata);
            metadata.setId(data.getAsInteger("id"));
            metadata.setName(data.getAsString("name"));
        }
        // Metadata definitions are rebuilt on every call from the Metadatas table, unlike the
        // questions.
        container.setMetadatas(metadatas);
        // Questions must come after metadata, matching the order the profile expects.
        updateQuestionsForUser(container);
    }

    /**
     * Wires help screens shown during the wizard; after the wizard nothing is replaced.
     */
    private void loadHelp(ContainerHelp container) {
        // During the wizard back and home are disabled by relayCommandCanExecute, and next
        // advances the state.
        if (_model.getUser().getState() != 70) {
            commandDispose(container.getCommandBack());
            container.setCommandBack(new RelayCommand(container, this));
            commandDispose(container.getCommandHome());
            container.setCommandHome(new RelayCommand(container, this));
            container.setCommandNext(new RelayCommand(container, this));
        }
    }

    /**
     * Disposes the commands created in loadHelp under the same state condition.
     */
    private void unloadHelp(ContainerHelp container) {
        if (_model.getUser().getState() != 70) {
            commandDispose(container.getCommandBack());
            commandDispose(container.getCommandHome());
            commandDispose(container.getCommandNext());
        }
    }

    /**
     * Starts synchronization: queues a user data request, records this screen as active and starts
     * counting queued and finished requests.
     */
    private void loadSynchronization(ContainerSynchronization container) {
        commandDispose(container.getCommandBack());
        container.setCommandBack(new RelayCommand(container, this));
        commandDispose(container.getCommandHome());
        container.setCommandHome(new RelayCommand(container, this));
        // The total is read after this add, so it includes the new user request and any requests
        // already waiting.
        _model.getRequests().add(new RequestUser());
        // From here the timer callback and the collection handlers update this screen.
        _synchronizationActive = container;
        // Example: two waiting requests plus the new one give a total of 3, and done counts up as
        // each is removed.
        _synchronizationActive.setCountItemsTotal(_model.getRequests().size());
        _synchronizationActive.setCountItemsDone(0);
        // Subscribing after the add keeps the new request from being counted a second time by
        // observableCollectionDidAddObject.
        _model.getRequests().addListener(this);
    }

    /**
     * Stops counting; a pending completion timer then finds no active screen and does not advance
     * the state.
     */
    private void unloadSynchronization(ContainerSynchronization container) {
        commandDispose(container.getCommandBack());
        commandDispose(container.getCommandHome());
        _model.getRequests().removeListener(this);
        _synchronizationActive = null;
    }

    /**
     * Adds the user and project identifiers to a personalized website path. An existing u
     * parameter and everything after it are cut off first, and an empty identifier is sent as "0".
     */
    private void loadWebsite(ContainerWebsite container) {
        if (!container.getIsPersonalized()) { return; }
        String path = container.getPath();
        if (path == null) { return; }
        // "?u=" is searched before "&u=", so the first u parameter found decides where the path is
        // cut.
        int userParameterIndex = path.indexOf("?u=") >= 0 ? path.indexOf("?u=") : path.indexOf("&u=");
        if (userParameterIndex >= 0) {
            path = path.substring(0, userParameterIndex);
        }
        // Example: "page?a=1&u=7&p=3" is cut to "page?a=1", which already has "?", so "&u=" plus
        // the user identifier and "&p=" plus the project identifier are appended.
        path += String.format("%s%s=%s", path.contains("?") ? "&" : "?", PersonalizedWebsiteKeyUser, (_model.getUser().getIdentifier() != null) && (_model.getUser().getIdentifier().length() > 0) ? _model.getUser().getIdentifier() : "0");
        path += String.format("&%s=%s", PersonalizedWebsiteKeyProject, (_model.getProject().getIdentifier() != null) && (_model.getProject().getIdentifier().length() > 0) ? _model.getProject().getIdentifier() : "0");
        container.setPath(path);
    }

    /**
     * Sets an agreement container's check state from the user's metadata value, where "1" means
     * agreed. The handler's listener is removed during the update and restored only if it was
     * there, so no save is triggered.
     */
    private void updateAgreement(ContainerAgreement container) {
        if (container.getMetadataId() == null) { return; }
        // Recording this first lets containers that are not yet subscribed stay unsubscribed.
        boolean isListener = container.isListener(this);
        container.removePropertyChangeListener(this);
        // Any value other than "1", including null, counts as not agreed.
        container.setHasAgreed("1".equals(_model.getUser().getValueForMetadata(container.getMetadataId())));
        if (isListener) {
            container.addPropertyChangeListener(this);
        }
    }

    /**
     * Lets the base class load the container, then adds the profile and register commands to every
     * container and the type-specific commands. Only the first matching branch of the chain runs,
     * so order matters where types overlap.
     */
    @Override
    protected void loadContainer(ContainerBase container) {
        super.loadContainer(container);
        // Every container gets these, and unloadContainer disposes them for every container.
        container.setCommandProfile(new RelayCommand(container, this));
        container.setCommandRegister(new RelayCommand(container, this));
        // Wizard screens get a back command from this handler and a skip command; the
        // denied-storage screen then drops its skip command again.
        if (container instanceof ContainerWizardBase) {
            commandDispose(container.getCommandBack());
            container.setCommandBack(new RelayCommand(container, this));
            ((ContainerWizardBase) container).setCommandSkip(new RelayCommand(container, this));
        }
        // ContainerProfile is tested before ContainerUser, so a profile takes the profile path;
        // plain user containers take loadUser.
        if ((container instanceof ContainerWizardTerms) || (container instanceof ContainerWizardPrivacy)) {
            ((ContainerWizardBase) container).setCommandNext(new RelayCommand(container, this));
        } else if (container instanceof ContainerWizardStorage) {
            ((ContainerWizardStorage) container).setCommandNext(new RelayCommand(container, this));
        } else if (container instanceof ContainerWizardStorageDenied) {
            ((ContainerWizardStorageDenied) container).setCommandNext(new RelayCommand(container, this));
            // The denied-storage screen cannot be skipped; its only way forward is opening the app
            // settings.
            commandDispose(((ContainerWizardStorageDenied) container).getCommandSkip());
            ((ContainerWizardStorageDenied) container).setCommandSkip(null);
        } else if (container instanceof ContainerPassword) {
            commandDispose(((ContainerPassword) container).getCommandBack());
            ((ContainerPassword) container).setCommandBack(new RelayCommand(container, this));
            ((ContainerPassword) container).setCommandReset(new RelayCommand(container, this));
        } else if (container instanceof ContainerLogin) {
            // Login setup also replaces back and home during the wizard.
            loadLogin((ContainerLogin) container);
        } else if (container instanceof ContainerWizardProjects) {
            loadProjects((ContainerWizardProjects) container);
        } else if (container instanceof ContainerProfile) {
            loadProfile((ContainerProfile) container, true);
        } else if (container instanceof ContainerUser) {
            loadUser((ContainerUser) container, false);
        } else if (container instanceof ContainerHelp) {
            loadHelp((ContainerHelp) container);
        } else if (container instanceof ContainerSynchronization) {
            loadSynchronization((ContainerSynchronization) container);
        } else if (container instanceof ContainerWebsite) {
            loadWebsite((ContainerWebsite) container);
        } else if (container instanceof ContainerDashboard) {
            commandDispose(((ContainerDashboard) container).getCommandQRCode());
            ((ContainerDashboard) container).setCommandQRCode(new RelayCommand(container, this));
        } else if (container instanceof ContainerAgreement) {
            // The check state is set before subscribing so this initial value is not sent back as
            // a change.
            updateAgreement((ContainerAgreement) container);
            container.addPropertyChangeListener(this);
        }
    }

    /**
     * Mirrors loadContainer after the base class unload, disposing the commands it created; the
     * denied-storage next command is also set to null.
     */
    @Override
    protected void unloadContainer(ContainerBase container) {
        super.unloadContainer(container);

        // Applies to every container, matching the commands created in loadContainer.
        commandDispose(container.getCommandProfile());
        commandDispose(container.getCommandRegister());
        // The wizard back command disposed here is the one loadContainer created.
        if (container instanceof ContainerWizardBase) {
            commandDispose(container.getCommandBack());
            commandDispose(((ContainerWizardBase) container).getCommandSkip());
        }
        if ((container instanceof ContainerWizardTerms) || (container instanceof ContainerWizardPrivacy)) {
            commandDispose(((ContainerWizardBase) container).getCommandNext());
        } else if (container instanceof ContainerWizardStorage) {
            commandDispose(((ContainerWizardStorage) container).getCommandNext());
        } else if (container instanceof ContainerWizardStorageDenied) {
            commandDispose(((ContainerWizardStorageDenied) container).getCommandNext());
            ((ContainerWizardStorageDenied) container).setCommandNext(null);
        } else if (container instanceof ContainerPassword) {
            commandDispose(((ContainerPassword) container).getCommandBack());
            commandDispose(((ContainerPassword) container).getCommandReset());
        } else if (container instanceof ContainerLogin) {
            unloadLogin((ContainerLogin) container);
        } else if (container instanceof ContainerWizardProjects) {
            unloadProjects((ContainerWizardProjects) container);
        } else if (container instanceof ContainerProfile) {
            unloadProfile((ContainerProfile) container);
        } else if (container instanceof ContainerHelp) {
            unloadHelp((ContainerHelp) container);
        } else if (container instanceof ContainerSynchronization) {
            unloadSynchronization((ContainerSynchronization) container);
        } else if (container instanceof ContainerWebsite) {
            unloadWebsite((ContainerWebsite) container);
        } else if (container instanceof ContainerDashboard) {
            commandDispose(((ContainerDashboard) container).getCommandQRCode());
            ((ContainerDashboard) container).setImageQRCode(null);
        } else if (container instanceof ContainerAgreement) {
            container.removePropertyChangeListener(this);
        }
    }

    /**
     * Project entries in the project wizard are always selectable; every other container follows
     * the base class rules.
     */
    @Override
    public boolean canSelectContainer(ContainerBase container) {
        // The check is by type only; the project row is looked up on selection.
        if (container instanceof ContainerProject) {
            return true;
        }
        return super.canSelectContainer(container);
    }

    /**
     * Selecting a project marks its row active, reloads it as the model project, marks the user
     * authenticated and advances the state; other containers go to the base class.
     */
    @Override
    public boolean selectContainer(ContainerBase container) {
        if (container instanceof ContainerProject) {
            ContainerProject containerProject = (ContainerProject)container;
            // The row is looked up by the project id; if it is gone nothing changes but true is
            // still returned.
            ArrayList<ContentValues> data = _database.select("Projects", "id=" + containerProject.getProjectId());
            if (data.size() > 0) {
                ContentValues project = data.get(0);
                project.put("isActive", true);
                // The whole row is written back with the active flag set, filtered by the same id.
                _database.save("Projects", project, "id=" + containerProject.getProjectId());
                loadActiveProject();
                // A user becomes authenticated only here, after choosing a project.
                _model.getUser().setIsAuthenticated(true);
                // From the project step, state 20, this moves to 40.
                handleNextUserState();
            }
            return true;
        }
        return super.selectContainer(container);
    }

    /**
     * Advances the storage step once the permission dialog for external storage has been answered
     * while the state is 8.
     */
    @Override
    protected void baseHandlerPermissionResult(String permissionGranted, boolean isGranted) {
        super.baseHandlerPermissionResult(permissionGranted, isGranted);
        // The state moves on whether or not the permission was granted; without it,
        // handleUserState sees state 10, which is above 8, and shows the denied screen.
        if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissionGranted) && (_model.getUser().getState() == 8)) {
            handleNextUserState();
        }
    }

    /**
     * On resume the user data is refreshed, subject to the ten-second throttle, and the state
     * screen is re-checked, for example after the permission was granted in the system settings.
     */
    @Override
    public void applicationDidResume() {
        super.applicationDidResume();
        loadMetadataOnline(null);
        // With the permission now granted this removes the denied screen from the top of the
        // stack.
        handleUserState();
    }

    /**
     * Decides whether a command may run by matching it against the container's command properties.
     * Anything not matched here falls back to the base class.
     */
    @Override
    public boolean relayCommandCanExecute(RelayCommand command, Object parameter) {
        ContainerBase container = (ContainerBase)command.getObject();
        // The profile command is disabled while the dashboard is on top.
        if (command == container.getCommandProfile()) {
            return (_model.getOpenedContainers().peek().getClass() != ContainerDashboard.class);
        } else if (command == container.getCommandRegister()) {
            // Outside the login screen, registering is offered only to role 6, only on the top
            // container and only on the listed screen types.
            if (!(command.getObject() instanceof ContainerLogin)) {
                if (_model.getUser().getRoleId() != 6) { return false; }
                if (container != _model.getOpenedContainers().peek()) { return false; }
                if (command.getObject() instanceof ContainerInbox) { return true; }
                if (command.getObject() instanceof ContainerDashboard) { return true; }
                if (command.getObject() instanceof ContainerProfile) { return false; }
                if (command.getObject() instanceof ContainerTimeline) { return true; }
                if (command.getObject() instanceof ContainerAbstracts) { return true; }

                return false;
            }
        }
        // Skipping a wizard step is always allowed; whether it advances depends on the screen.
        if ((container instanceof ContainerWizardBase) && (command == ((ContainerWizardBase) container).getCommandSkip())) {
            return true;
        }
        // Terms and privacy screens test the command against the container's own next command.
        if ((container instanceof ContainerWizardTerms) || (container instanceof ContainerWizardPrivacy)) {
            if (command == ((ContainerWizardBase) command.getObject()).getCommandNext()) {
                return true;
            }
        } else if (container instanceof ContainerWizardStorage) {
            if (command == ((ContainerWizardStorage) container).getCommandNext()) {
                return true;
            }
        } else if (container instanceof ContainerWizardStorageDenied) {
            if (command == ((ContainerWizardStorageDenied) container).getCommandNext()) {
                return true;
            }
        } else if (command.getObject() instanceof ContainerPassword) {
            // A reset needs a non-empty mail address and no pending load.
            ContainerPassword containerPassword = (ContainerPassword)command.getObject();
            if (command == containerPassword.getCommandReset()) {
                // A loading password screen blocks another reset.
                if (containerPassword.getIsLoading()) { return false; }
                return (containerPassword.getMail() != null) && (containerPassword.getMail().length() != 0);
            } else if (command == containerPassword.getCommandBack()) {
                return true;
            }
        } else if (command.getObject() instanceof ContainerLogin) {
            // The login screen's commands work only when the screen is the model user itself.
            ContainerLogin containerLogin = (ContainerLogin)command.getObject();
            if (command == containerLogin.getCommandLogin()) {
                // Login needs both name and password to be non-empty and no pending
                // authentication.
                if (container != _model.getUser()) { return false; }
                if (containerLogin.getIsAuthenticating()) { return false; }
                return (containerLogin.getLoginPassword() != null) && (containerLogin.getLoginPassword().length() != 0) && (containerLogin.getLoginName() != null) && (containerLogin.getLoginName().length() != 0);
            } else if (command == containerLogin.getCommandPassword()) {
                if (container != _model.getUser()) { return false; }
                return !containerLogin.getIsAuthenticating();
            } else if (command == containerLogin.getCommandRegister()) {
                if (container != _model.getUser()) { return false; }
                if (containerLogin.getIsAuthenticating()) { return false; }
                return (containerLogin.getRegisterName() != null) && (containerLogin.getRegisterName().length() != 0) && (containerLogin.getRegisterPassword() != null) && (containerLogin.getRegisterPassword().length() != 0);
            } else if (command == containerLogin.getCommandGuest()) {
                // The guest command depends only on the loading flag.
                return !containerLogin.getIsLoading();
            }
        } else if (command.getObject() instanceof ContainerProfile) {
            ContainerProfile containerProfile = (ContainerProfile)command.getObject();
            if (command == containerProfile.getCommandSave()) {
                return true;
            } else if (command == containerProfile.getCommandLogout()) {
                // Role 6 never gets logout; everyone else gets it only after the wizard.
                if (_model.getUser().getRoleId() == 6) { return false; }
                return _model.getUser().getState() == 70;
            } else if (command == containerProfile.getCommandPhotoImport()) {
                return true;
            } else if (command == containerProfile.getCommandPhotoRemove()) {
                // Removal is possible when either an imported image or a stored photo exists.
                return ((containerProfile.getPhotoImage() != null) || (containerProfile.getPhoto() != null));
            }
        } else if (command.getObject() instanceof ContainerHelp) {
            ContainerHelp containerHelp = (ContainerHelp)command.getObject();
            // Help screens cannot go back or home; only next is enabled.
            if ((command == containerHelp.getCommandBack()) || (command == containerHelp.getCommandHome())) {
                return false;
            } else if (command == containerHelp.getCommandNext()) {
                return true;
            }
        } else if (command.getObject() instanceof ContainerDashboard) {
            ContainerDashboard containerDashboard = (ContainerDashboard)command.getObject();
            if (command == containerDashboard.getCommandQRCode()) {
                // The QR command needs the project to support QR codes and a non-empty metadata 16
                // value.
                if (!_model.getProject().getSupportsQRCode()) { return false; }
                String qrCodes = _model.getUser().getValueForMetadata(16);
                return (qrCodes != null) && (qrCodes.length() > 0);
            }
        }
        return super.relayCommandCanExecute(command, parameter);
    }

    /**
     * Runs a command after the base class has handled it, dispatching on which command property it
     * matches. Several handlers change the user state and open the next container through
     * handleNextUserState or handleUserState.
     */
    @Override
    public void relayCommandExecute(RelayCommand command, Object parameter) {
        // The base class runs first, so its effects happen before the handling below.
        super.relayCommandExecute(command, parameter);

        ContainerBase container = (ContainerBase)command.getObject();
        // Profile goes home first and then opens the dashboard.
        if (command == container.getCommandProfile()) {
            container.getCommandHome().execute(null);
            showContainerWithClass(ContainerDashboard.class);
        } else if (command == container.getCommandRegister()) {
            // Register from any screen other than login ends the current session, wiping the
            // database and restarting the wizard.
            if (!(command.getObject() instanceof ContainerLogin)) {
                logoutActiveUser();
            }
        }

        // Skipping terms, privacy or storage only shows a dialog and leaves the state unchanged;
        // skipping any other wizard screen advances the state.
        if ((command.getObject() instanceof ContainerWizardBase) && (command == ((ContainerWizardBase) command.getObject()).getCommandSkip())) {
            if (command.getObject() instanceof ContainerWizardTerms) {
                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.WizardTermsDisagreeDialogTitle)
                        .setMessage(R.string.WizardTermsDisagreeDialogText)
                        .setPositiveButton(R.string.DialogDismiss, null)
                        .show();
            } else if (command.getObject() instanceof ContainerWizardPrivacy) {
                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.WizardPrivacyDisagreeDialogTitle)
                        .setMessage(R.string.WizardPrivacyDisagreeDialogText)
                        .setPositiveButton(R.string.DialogDismiss, null)
                        .show();
            } else if (command.getObject() instanceof ContainerWizardStorage) {
                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.WizardStorageDisagreeDialogTitle)
                        .setMessage(R.string.WizardStorageDisagreeDialogText)
                        .setPositiveButton(R.string.DialogDismiss, null)
                        .show();
            } else {
                // Other wizard screens, for example the push step, move on.
                handleNextUserState();
            }
        }
        // Next on terms moves 5 to 7 and on privacy 7 to 8.
        if ((container instanceof ContainerWizardTerms) || (container instanceof ContainerWizardPrivacy)) {
            if (command == ((ContainerWizardBase) command.getObject()).getCommandNext()) {
                // Confirming privacy clears the first-start flag, so the next reset from state 0
                // goes straight to the login screen.
                if (container instanceof ContainerWizardPrivacy) {
                    SharedPreferences preferences = getContext().getSharedPreferences(SharedPreferencesKey, Context.MODE_PRIVATE);
                    preferences.edit().putBoolean(UserDefaultsKeyIsFirstStart, false).commit();
                }
                handleNextUserState();
            }
        } else if (container instanceof ContainerWizardStorage) {
            if (command == ((ContainerWizardStorage) container).getCommandNext()) {
                // Without the permission the system dialog is requested and
                // baseHandlerPermissionResult advances later; with it the step advances at once.
                if (!baseHandlerPermissionIsGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    baseHandlerPermissionRequest(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                } else {
                    handleNextUserState();
                }
            }
        } else if (container instanceof ContainerWizardStorageDenied) {
            if (command == ((ContainerWizardStorageDenied) container).getCommandNext()) {
                // Opens this app's system detail settings, where the storage permission can be
                // granted; resuming then re-checks the state.
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getContext().getPackageName(), null);
                intent.setData(uri);
                getContext().startActivity(intent);
            }
        } else if (command.getObject() instanceof ContainerPassword) {
            ContainerPassword containerPassword = (ContainerPassword)command.getObject();
            // The reset request is queued, a dialog is shown and the password screen is left
            // through its back command without waiting for the response.
            if (command == containerPassword.getCommandReset()) {
                RequestPassword request = new RequestPassword();
                request.setMail(containerPassword.getMail());
                _model.getRequests().add(request);
                new AlertDialog.Builder(getContext())
                        .setMessage(R.string.PasswordResetDialogText)
                        .setPositiveButton(R.string.DialogDismiss, null)
                        .show();
                // Back sets state 10, closes the password screen and opens the login screen again.
                containerPassword.getCommandBack().execute(null);
            } else if (command == containerPassword.getCommandBack()) {
                // Back from the password screen always returns to the login state, 10.
                _model.getUser().setState(10);
                userBaseHandlerSaveUser(_model.getUser());
                if (_model.getOpenedContainers().peek() instanceof ContainerPassword) {
                    _model.getOpenedContainers().pop();
                }
                handleUserState();
            }
        } else if (command.getObject() instanceof ContainerLogin) {
            ContainerLogin containerLogin = (ContainerLogin)command.getObject();
            if (command == containerLogin.getCommandLogin()) {
                loginActiveUser();
            } else if (command == containerLogin.getCommandPassword()) {
                // State 15 opens the password reset screen through handleUserState.
                _model.getUser().setState(15);
                userBaseHandlerSaveUser(_model.getUser());
                handleUserState();
            } else if (command == containerLogin.getCommandRegister()) {
                // The registration response is handled in the RequestRegister branch of
                // observableCollectionDidAddObject, which clears this flag.
                _model.getUser().setIsAuthenticating(true);
                RequestRegister request = new RequestRegister();
                request.setIdentifier(containerLogin.getRegisterName());
                request.setPassword(containerLogin.getRegisterPassword());
                _model.getRequests().add(request);
            } else if (command == containerLogin.getCommandGuest()) {
                // A guest registration sends no name or password.
                _model.getUser().setIsAuthenticating(true);
                RequestRegister request = new RequestRegister();
                request.setGuest(true);
                _model.getRequests().add(request);
            }
        } else if (command.getObject() instanceof ContainerProfile) {
            ContainerProfile containerProfile = (ContainerProfile)command.getObject();
            // Saving starts the pipeline at the upload step, which skips straight to metadata when
            // no new image was imported.
            if (command == containerProfile.getCommandSave()) {
                handleProfileUpdateWithState(containerProfile, ProfileUpdateStateUploadResource);
            } else if (command == containerProfile.getCommandLogout()) {
                // The tag lets onClick know the dialog's button belongs to the logout
                // confirmation.
                _alertViewCurrent = AlertViewTagLogout;
                new AlertDialog.Builder(getContext())
                        .setMessage(getContext().getResources().getString(R.string.ProfileLogoutConfirmText))
                        .setPositiveButton(getContext().getResources().getString(R.string.Logout), LoginHandler.this)
                        .setNegativeButton(getContext().getResources().getString(R.string.Cancel), LoginHandler.this)
                        .show();
            } else if (command == containerProfile.getCommandPhotoImport()) {
                // Import pulls mail and photo from LinkedIn into this profile.
                handleLinkedInPhotoRequestWithProfile(containerProfile);
            } else if (command == containerProfile.getCommandPhotoRemove()) {
                containerProfile.setPhotoImage(null);
                containerProfile.setPhoto(null);
            }
        } else if (command.getObject() instanceof ContainerHelp) {
            ContainerHelp containerHelp = (ContainerHelp)command.getObject();
            if (command == containerHelp.getCommandNext()) {
                handleNextUserState();
            }
        } else if (command.getObject() instanceof ContainerDashboard) {
            ContainerDashboard containerDashboard = (ContainerDashboard)container;
            if (command == containerDashboard.getCommandQRCode()) {
                // The parameter is the requested side length in pixels; anything other than an
                // Integer gives 0.
                int squareSize = parameter instanceof Integer ? (Integer)parameter : 0;
                ArrayList<String> qrCodes = new ArrayList<>();
                qrCodes.add(_model.getUser().getValueForMetadata(16));
                // Walks backwards so removing an entry does not shift entries still to be visited;
                // blanks are removed and the others trimmed.
                for (int i = qrCodes.size() - 1; i >= 0; i--) {
                    String qrCode = qrCodes.get(i);
                    if (qrCode != null) { qrCode = qrCode.trim(); }
                    if ((qrCode == null) || (qrCode.length() == 0)) {
                        qrCodes.remove(i);
                    } else {
                        qrCodes.set(i, qrCode);
                    }
                }
                // With no usable code the previous image stays.
                if (qrCodes.size() == 0) { return; }
                // Entries are joined with ";"; with the single metadata value this is that value.
                String qrCode = TextUtils.join(";", qrCodes);
                BitMatrix qrMatrix = null;
                // Any encoding exception ends the command without changing the image.
                try {
                    MultiFormatWriter qrWriter = new MultiFormatWriter();
                    qrMatrix = qrWriter.encode(qrCode, BarcodeFormat.QR_CODE, squareSize, squareSize, null);
                } catch (Exception e) {
                    return;
                }
                final int QRCODE_WHITE = 0xFFFFFFFF;
                final int QRCODE_BLACK = 0xFF000000;
                int w = qrMatrix.getWidth();
                int h = qrMatrix.getHeight();
                // The matrix is copied row by row: with width 2, the point at x 1 and y 1 lands at
                // index 1 times 2 plus 1, which is 3.
                int[] pixels = new int[w * h];
                for (int y = 0; y < h; y++) {
                    int offset = y * w;
                    for (int x = 0; x < w; x++) {
                        pixels[offset + x] = qrMatrix.get(x, y) ? QRCODE_BLACK : QRCODE_WHITE;
                    }
                }
                // ARGB_8888 matches the opaque black and white values written into the pixel
                // array.
                Bitmap image = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                image.setPixels(pixels, 0, w, 0, 0, w, h);
                containerDashboard.setImageQRCode(image);
            }
        }
    }

    /**
     * Reacts to queued requests, counting them while synchronization runs, and to completed
     * requests, which it removes from the completed collection and applies. Uploads and downloads
     * are only handled when this handler registered as their listener.
     */
    @Override
    public void observableCollectionDidAddObject(ObservableCollection<Object> collection, Object object) {
        super.observableCollectionDidAddObject(collection, object);
        // A new queued request raises the synchronization total while a synchronization screen is
        // active.
        if (collection == _model.getRequests()) {
            if (_synchronizationActive != null) {
                _synchronizationActive.setCountItemsTotal(_synchronizationActive.getCountItemsTotal() + 1);
            }
        } else if (collection == _model.getCompletedRequests()) {
            // A registration response is handled here and then passed on as a login.
            if (object instanceof RequestRegister) {
                collection.remove(object);
                RequestRegister requestRegister = (RequestRegister)object;
                _model.getUser().setIsAuthenticating(false);
                // Success needs a response with status 0 that is a full user response.
                if ((requestRegister.getResponse() != null) && (requestRegister.getResponse().getStatusCode() == 0) && (requestRegister.getResponse() instanceof RequestUser.ResponseUser)) {
                    _model.getUser().setState(10);
                    userBaseHandlerSaveUser(_model.getUser());
                    // A new login request carries the registration response, so the code below
                    // treats a successful registration exactly like a successful login.
                    RequestLogin requestLogin = new RequestLogin();
                    requestLogin.setResponse(requestRegister.getResponse());
                    // The login branch below runs on the synthesized request; its context is null,
                    // so no profile is touched.
                    observableCollectionDidAddObject(collection, requestLogin);
                } else {
                    Toast toast = Toast.makeText(getContext(), R.string.LoginRegisterNotPossibleTest, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else if (object instanceof RequestLogin) {
                // A login response clears the loading and authenticating flags on the model user
                // and any profile context, then either logs the user in or shows an error.
                collection.remove(object);
                RequestLogin requestLogin = (RequestLogin)object;
                // The context is cast to a profile; it may be null, as for the login synthesized
                // from a registration.
                ContainerProfile containerProfile = (ContainerProfile)requestLogin.getContext();
                if (containerProfile != null) { containerProfile.setIsLoading(false); }
                _model.getUser().setIsLoading(false);
                _model.getUser().setIsAuthenticating(false);
                // A null response means the server could not be reached; a response that is not a
                // successful user response means the login data were rejected.
                if (requestLogin.getResponse() != null) {
                    if (requestLogin.getResponse() instanceof RequestUser.ResponseUser) {
                        // The database is reset as soon as the response is a user response, before
                        // the status is checked.
                        _database.reset();
                        RequestUser.ResponseUser response = (RequestUser.ResponseUser)requestLogin.getResponse();
                        // Login succeeds only with status 0 and at least one project.
                        if ((response.getStatusCode() == 0) && (response.getProjects() != null) && (response.getProjects().size() > 0)) {
                            _model.getUser().removePropertyChangeListener(this);
                            _model.getUser().setUserId(response.getUserId());
                            _model.getUser().setIdentifier(response.getIdentifier());
                            for (RequestUser.ResponseProject projectResponse : response.getProjects()) {
                                saveProject(projectResponse, false);
                            }
                            // The user is not authenticated yet; that happens once a project is
                            // selected in the next state.
                            handleNextUserState();
                            return;
                        }
                    }
                    // Reached for non-user responses, a nonzero status or an empty project list.
                    Toast toast = Toast.makeText(getContext(), R.string.LoginDataWrongText, Toast.LENGTH_LONG);
                    toast.show();
                } else {
                    // A null response is reported as the server being unavailable.
                    Toast toast = Toast.makeText(getContext(), R.string.GeneralServerNotAvailable, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else if ((object instanceof RequestUser) || (object instanceof RequestUserUpdate)) {
                // A user response, from a refresh or an update, replaces the local metadata,
                // questions, user and projects, then refreshes visible profiles and agreements.
                collection.remove(object);
                // The timestamp is saved even if the response failed, which also delays the next
                // refresh by ten seconds.
                baseHandlerSettingsSave(SettingsKeyLastTimestamp, String.valueOf((int)(new Date().getTime() / 1000)));
                // Loading flags are cleared on the model user and on every visible profile of the
                // same user.
                ArrayList<ContainerProfile> profiles = getVisibleContainersOfClass(ContainerProfile.class);
                _model.getUser().setIsLoading(false);
                for (ContainerProfile profile : profiles) {
                    if (profile.getUserId() == _model.getUser().getUserId()) {
                        profile.setIsLoading(false);
                    }
                }
                RequestBase requestUser = (RequestBase)object;
                if (requestUser.getResponse() instanceof RequestUser.ResponseUser) {
                    RequestUser.ResponseUser responseUser = (RequestUser.ResponseUser)requestUser.getResponse();
                    // Status 1 or 2 ends the session and skips all local updates.
                    if ((responseUser.getStatusCode() == 1) || (responseUser.getStatusCode() == 2)) {
                        logoutActiveUser();
                        return;
                    }
                    // Metadata definitions are replaced completely rather than merged.
                    _database.remove("Metadatas");
                    for (RequestUser.ResponseMetadata responseMetadata : responseUser.getMetadatas()) {
                        ContentValues record = new ContentValues();
                        record.put("id", responseMetadata.getId());
                        record.put("name", responseMetadata.getName());
                        _database.save("Metadatas", record);
                    }
                    // Questions and their answers are replaced together so no answer points to a
                    // removed question.
                    _database.remove("Questions");
                    _database.remove("QuestionsAnswers");
                    for (RequestUser.ResponseQuestion responseQuestion : responseUser.getQuestions()) {
                        ContentValues record = new ContentValues();
                        record.put("identifier", responseQuestion.getIdentifier());
                        record.put("text", responseQuestion.getText());
                        record.put("typeId", responseQuestion.getTypeId());
                        record.put("condition", responseQuestion.getCondition());
                        // Subtype columns are written only when above 0, so a missing or zero
                        // subtype is stored as absent.
                        if ((responseQuestion.getSelectTypeId() != null) && (responseQuestion.getSelectTypeId() > 0)) { record.put("selectTypeId", responseQuestion.getSelectTypeId()); }
                        if ((responseQuestion.getDateTypeId() != null) && (responseQuestion.getDateTypeId() > 0)) { record.put("dateTypeId", responseQuestion.getDateTypeId()); }
                        if ((responseQuestion.getKeyboardTypeId() != null) && (responseQuestion.getKeyboardTypeId() > 0)) { record.put("keyboardTypeId", responseQuestion.getKeyboardTypeId()); }
                        if ((responseQuestion.getInputTypeId() != null) && (responseQuestion.getInputTypeId() > 0)) { record.put("inputTypeId", responseQuestion.getInputTypeId()); }
                        _database.save("Questions", record);
                        // Only select questions normally carry answers; a null list stores none.
                        if (responseQuestion.getAnswers() != null) {
                            for (RequestUser.ResponseQuestionAnswer answer : responseQuestion.getAnswers()) {
                                ContentValues answerRecord = new ContentValues();
                                answerRecord.put("identifier", answer.getIdentifier());
                                answerRecord.put("text", answer.getText());
                                answerRecord.put("identifierQuestion", responseQuestion.getIdentifier());
                                _database.save("QuestionsAnswers", answerRecord);
                            }
                        }
                    }
                    // The response is copied into the model user and stored before projects are
                    // replaced.
                    userBaseHandlerCopyUser(responseUser, _model.getUser());
                    userBaseHandlerSaveUser(_model.getUser());
                    // The previously active project stays active by comparing its id with the
                    // model project, which has not been reloaded yet.
                    _database.remove("Projects");
                    for (RequestUser.ResponseProject projectResponse : responseUser.getProjects()) {
                        // If the active project is not in the response, no project is active
                        // afterwards.
                        saveProject(projectResponse, projectResponse.getProjectId() == _model.getProject().getProjectId());
                    }
                    loadActiveProject();
                    // The photo may have changed; the download runs only if the local file is
                    // missing.
                    downloadPhoto();
                    for (ContainerProfile profile : profiles) {
                        userBaseHandlerLoadUser(profile);
                    }
                    // Agreements are updated after the user copy so they read the new metadata
                    // values.
                    ArrayList<ContainerAgreement> agreements = getVisibleContainersOfClass(ContainerAgreement.class);
                    for (ContainerAgreement containerAgreement : agreements) {
                        updateAgreement(containerAgreement);
                    }
                    // Only update requests carry a profile context into the pipeline; a plain
                    // refresh ends here.
                    if (requestUser instanceof RequestUserUpdate) {
                        handleProfileUpdateWithState((ContainerProfile)requestUser.getContext(), ProfileUpdateStateUploadCompleted);
                    }
                } else {
                    // A failed update reports failure; a failed plain refresh is silent.
                    if (requestUser instanceof RequestUserUpdate) {
                        handleProfileUpdateWithState((ContainerProfile)requestUser.getContext(), ProfileUpdateStateUploadFailed);
                    }
                }
            } else if (object instanceof RequestResourceUpload) {
                // Photo upload result from the profile save pipeline.
                RequestResourceUpload request = (RequestResourceUpload)object;
                // Uploads queued by other handlers are left in the collection.
                if (!request.isListener(this)) { return; }
                collection.remove(request);
                if (request.getResponse() instanceof FTResponseResource) {
                    if (request.getContext() instanceof ContainerProfile) {
                        // The returned resource's value is the local path where the photo is
                        // expected; the uploaded file is moved there so no download is needed.
                        ContentResource photo = resourceJalreDorToContent((FTResponseResource) request.getResponse());
                        File photoFile = new File(photo.getValue());
                        // An old file at the target is deleted first so renameTo can take its
                        // place.
                        if (photoFile.exists()) { photoFile.delete(); }
                        // The uploaded file becomes the cached copy of the new photo.
                        request.getUploadPath().renameTo(photoFile);
                        _model.getUser().setPhoto(photo);
                        ArrayList<ContainerProfile> profiles = getVisibleContainersOfClass(ContainerProfile.class);
                        for (ContainerProfile profile : profiles) {
                            if (profile.getUserId() != request.getUserId()) { continue; }
                            profile.setPhoto(_model.getUser().getPhoto());
                        }
                        // After a successful upload the metadata step follows, sending the new
                        // photo reference.
                        handleProfileUpdateWithState((ContainerProfile)request.getContext(), ProfileUpdateStateUploadMetadata);
                    }
                } else {
                    // A response that is not a resource response ends the pipeline with a failure
                    // toast.
                    handleProfileUpdateWithState((ContainerProfile)request.getContext(), ProfileUpdateStateUploadFailed);
                }
            } else if (object instanceof RequestResource) {
                // Photo download started by downloadPhoto.
                RequestResource request = (RequestResource)object;
                if (!request.isListener(this)) { return; }
                collection.remove(object);
                // Profiles are notified about the photo only for a request tied to a user with a
                // successful response.
                if ((request.getUserId() != null) && (request.getResponse() != null) && (request.getResponse().getStatusCode() == 0)) {
                    ArrayList<ContainerProfile> profiles = getVisibleContainersOfClass(ContainerProfile.class);
                    for (ContainerProfile profile : profiles) {
                        if (profile.getUserId() != request.getUserId()) { continue; }
                        profile.notify("Photo");
                    }
                }
                // Cleared on success and failure alike, so a later call can try again.
                _isDownloadingPhoto = false;
            }
        }
    }

    /**
     * During synchronization each request leaving the queue counts as done; once the queue is
     * empty, a three-second timer ends synchronization if the queue is still empty and a
     * synchronization screen is still active.
     */
    @Override
    public void observableCollectionDidRemoveObject(ObservableCollection<Object> collection, Object object) {
        super.observableCollectionDidRemoveObject(collection, object);

        if (collection == _model.getRequests()) {
            if (_synchronizationActive != null) {
                // Done is counted for every removal, including requests that were queued before
                // the screen opened.
                _synchronizationActive.setCountItemsDone(_synchronizationActive.getCountItemsDone() + 1);
                if (_model.getRequests().size() == 0) {
                    // An earlier timer is cancelled so only the latest empty queue starts the
                    // three-second wait.
                    if (_synchronizationCompleteTimer != null) {
                        _synchronizationCompleteTimer.removeCallbacksAndMessages(null);
                    }
                    // The Handler is created on the calling thread and runs the callback there.
                    _synchronizationCompleteTimer = new Handler();
                    _synchronizationCompleteTimer.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            _synchronizationCompleteTimer.removeCallbacksAndMessages(null);
                            _synchronizationCompleteTimer = null;
                            // A request added during the wait, or the screen closing, cancels the
                            // advance; otherwise state 30 moves on to 70.
                            if ((_synchronizationActive != null) && (_model.getRequests().size() == 0)) {
                                _synchronizationActive = null;
                                handleNextUserState();
                            }
                        }
                    }, 3 * 1000);
                }
            }
        }
    }

    /**
     * Blocks screens the current user may not see: unauthenticated users are sent back to the
     * login screen, and users who are not confirmed get a toast instead of users or messages.
     */
    @Override
    public void stackDidPushObject(ObservableStack<ContainerBase> stack, ContainerBase object) {
        super.stackDidPushObject(stack, object);

        // Without authentication the dashboard, users and messages screens are removed at once and
        // the model user is shown instead.
        if (!_model.getUser().getIsAuthenticated()) {
            if ((object instanceof ContainerDashboard) || (object instanceof ContainerUsers) || (object instanceof ContainerMessages)) {
                _model.getOpenedContainers().pop();
                _model.getUser().getCommandSelect().execute(_model.getUser());
            }
        } else if (!_model.getUser().getIsConfirmed()) {
            // Confirmed status is required only for users and messages; the dashboard stays.
            if ((object instanceof ContainerUsers) || (object instanceof ContainerMessages)) {
                _model.getOpenedContainers().pop();
                Toast toast = Toast.makeText(getContext(), R.string.LoginNotApproved, Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }

    /**
     * Reacts to changes in login, profile and agreement containers after the base class: login
     * changes refresh the login command, profile answer changes recompute visible questions, and
     * agreement changes are saved and uploaded.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        super.propertyChange(evt);

        // After dispose the model may be gone, so nothing below runs.
        if (_model == null) { return; }
        if (evt.getSource() instanceof ContainerLogin) {
            ContainerLogin containerLogin = (ContainerLogin)evt.getSource();
            if (containerLogin.getCommandLogin() != null) {
                ((RelayCommand)containerLogin.getCommandLogin()).trigerCanExecuteChanged();
            }
        } else if (evt.getSource() instanceof ContainerProfile) {
            ContainerProfile containerProfile = (ContainerProfile) evt.getSource();
            // Answer changes can show or hide conditional questions.
            if (evt.getPropertyName().equals("answers")) {
                updateQuestionsForUser(containerProfile);
            }
            if (containerProfile.getCommandSave() != null) {
                ((RelayCommand)containerProfile.getCommandSave()).trigerCanExecuteChanged();
            }
        } else if (evt.getSource() instanceof ContainerAgreement) {
            // Only the hasAgreed property is saved; other agreement changes are ignored.
            if (evt.getPropertyName().equals("hasAgreed")) {
                ContainerAgreement containerAgreement = (ContainerAgreement) evt.getSource();
                if (containerAgreement.getMetadataId() == null) { return; }
                // Agreement is stored as "1" or "0" in the user metadata named by the container.
                _model.getUser().setValueForMetadata(containerAgreement.getHasAgreed() ? "1" : "0", containerAgreement.getMetadataId());
                userBaseHandlerSaveUser(_model.getUser());
                // A temporary profile loaded from the stored user carries the new value into the
                // normal save pipeline.
                ContainerProfile containerProfile = new ContainerProfile();
                loadProfile(containerProfile, false);
                // loadProfile subscribed the temporary profile; unsubscribing keeps its changes
                // from reaching this method.
                containerProfile.removePropertyChangeListener(this);
                // ignorePosition is true because the temporary profile is never on the stack.
                loadUser(containerProfile, true);
                // Starts the save at the upload step; the temporary profile has no new image, so
                // only the metadata is uploaded.
                handleProfileUpdateWithState(containerProfile, ProfileUpdateStateUploadResource);
            }
        }
    }

    /**
     * Handles buttons of dialogs that use this handler as click listener; only the logout
     * confirmation is acted on, and the tag is reset after any click.
     */
    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // Only the positive button of the logout dialog logs out; any other button just closes it.
        if (_alertViewCurrent == AlertViewTagLogout) {
            if (which != DialogInterface.BUTTON_POSITIVE) { return; }
            logoutActiveUser();
        }
        // The tag is reset for every click so a later dialog does not inherit it.
        _alertViewCurrent = 0;
    }

    /**
     * Has no body; unloadContainer calls it for the project wizard.
     */
    private void unloadProjects(ContainerWizardProjects container) {
    }

    /**
     * Has no body; unloadContainer calls it for website containers.
     */
    private void unloadWebsite(ContainerWebsite container) {
    }
}
