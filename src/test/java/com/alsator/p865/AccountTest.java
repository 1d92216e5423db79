/*
 * Drives the running app through its account flows the way a user would. Each test starts from a
 * freshly built activity and backend set up by AppTestCase. The flows are the first-start wizard,
 * login with wrong and right passwords, guest entry and later registration, password reset,
 * profile edits and photos, the LinkedInServer import, logout and the error paths. Tests steer the
 * UI through the base class's click, type and waitFor helpers and check results on the Model
 * singleton, mostly on the container at the top of its opened-container stack. The helpers at the
 * end open the profile, pick entries from the header's dialog, press dialog buttons, find fields
 * by metadata tag and rebuild the activity so persisted state can be checked.
 */
package com.alsator.p865;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import com.alsator.p865.valueObjects.ContainerContent;
import com.alsator.p865.valueObjects.ContainerDashboard;
import com.alsator.p865.valueObjects.ContainerLogin;
import com.alsator.p865.valueObjects.ContainerPassword;
import com.alsator.p865.valueObjects.ContainerProfile;
import com.alsator.p865.valueObjects.ContainerWizardPrivacy;
import com.alsator.p865.valueObjects.ContainerWizardPush;
import com.alsator.p865.valueObjects.ContainerWizardStorageDenied;
import com.alsator.p865.valueObjects.ContainerWizardTerms;
import com.alsator.p865.view.controls.UserHeaderView;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The wizard, login, registration, guests, password reset, synchronization, profile, LinkedIn photo, logout. */
public class AccountTest extends AppTestCase {

    /**
     * Each Skip press must show its disagreement dialog and leave the wizard on the same step.
     * assertDialog dismisses that dialog so the following Next click reaches the screen and not
     * the dialog. Denying storage leads to the denied screen, whose button starts the app-details
     * settings intent.
     */
    @Test
    public void wizardExplainsEachDisagreementAndSendsADeniedStorageToTheSettings() {
        click(R.string.WizardTermsButtonSkip);
        assertDialog(R.string.WizardTermsDisagreeDialogText);
        assertTrue(top() instanceof ContainerWizardTerms);
        click(R.string.WizardTermsButtonNext);
        click(R.string.WizardPrivacyButtonSkip);
        assertDialog(R.string.WizardPrivacyDisagreeDialogText);
        assertTrue(top() instanceof ContainerWizardPrivacy);
        click(R.string.WizardPrivacyButtonNext);
        click(R.string.WizardStorageButtonSkip);
        assertDialog(R.string.WizardStorageDisagreeDialogText);
        click(R.string.WizardStorageButtonNext);
        // answerPermission(false) answers whatever request the storage Next button made with
        // PERMISSION_DENIED for every requested permission.
        answerPermission(false);
        assertTrue(top() instanceof ContainerWizardStorageDenied);
        click(R.string.WizardStorageDeniedButtonNext);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(_activity).getNextStartedActivity().getAction());
        // granted in the settings: back in the app the login follows
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Storage);
        // The pause and resume cycle mimics coming back from the settings app. With the permission
        // now granted, the login screen is expected to follow.
        _controller.pause().resume();
        // While the login screen shows, the user object itself is the top of the stack, so an
        // identity comparison with model().getUser() detects it.
        waitFor(() -> top() == model().getUser());
        assertNotNull(findText(getString(R.string.LoginLogin)));
    }

    @Test
    public void loginRefusesAWrongPasswordAndTakesTheRightOne() {
        walkWizard();
        login("demo@example.org", "wrong");
        // The toast is awaited rather than checked at once because the login answer comes back
        // from a request thread while waitFor advances the looper.
        waitFor(() -> getString(R.string.LoginDataWrongText).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(top() instanceof ContainerLogin);
        login("demo@example.org", "demo");
        // A successful login moves on to the push step of the wizard, and the user must then
        // report itself as authenticated.
        waitFor(() -> top() instanceof ContainerWizardPush);
        assertTrue(model().getUser().getIsAuthenticated());
    }

    @Test
    public void guestRegistersLaterAsANewAccount() {
        walkWizard();
        // Index 1 selects the second shown field with this hint. The values typed here are
        // abandoned by tapping the guest entry and are typed again later to register.
        type(R.string.LoginRegisterToken, 1, "new@example.org"); // begun, then left for the guest entry
        type(R.string.LoginRegisterPassword, 1, "secret");
        click(R.string.LoginGuest);
        finishOnboarding();
        // A guest finishes onboarding with role id 6. After registering from the dashboard, the
        // same user object must carry role id 3.
        assertEquals(6, model().getUser().getRoleId());
        click(R.string.TabBarProfile);
        assertTrue(top() instanceof ContainerDashboard);
        // From the dashboard, the register action returns to the login screen, with the user
        // object on top, where the registration form is filled again.
        click(R.string.RegisterRegister);
        waitFor(() -> top() == model().getUser());
        type(R.string.LoginRegisterToken, 1, "new@example.org");
        type(R.string.LoginRegisterPassword, 1, "secret");
        click(R.string.LoginRegister);
        finishOnboarding();
        assertEquals(3, model().getUser().getRoleId());
    }

    @Test
    public void forgottenPasswordIsResetAndTheLoginReturns() {
        walkWizard();
        click(R.string.LoginPasswordForgot);
        assertTrue(top() instanceof ContainerPassword);
        type(R.string.PasswordMail, 0, "demo@example.org");
        click(R.string.PasswordReset);
        // Resetting shows the PasswordResetDialogText dialog and returns to the login screen, with
        // the user state left at 10.
        assertDialog(R.string.PasswordResetDialogText);
        assertTrue(top() == model().getUser());
        assertEquals(10, model().getUser().getState());
    }

    @Test
    public void projectIsChosenAndSynchronizationReachesTheContent() {
        walkWizard();
        login("demo@example.org", "demo");
        waitFor(() -> top() instanceof ContainerWizardPush);
        // The project is loaded by the time the push step shows. Once onboarding ends, the content
        // container is the only entry left on the stack.
        assertEquals("Demo Conference", model().getProject().getName());
        finishOnboarding();
        assertTrue(top() instanceof ContainerContent);
        assertEquals(1, model().getOpenedContainers().size());
        assertEquals("Dana Demo", model().getUser().getTitle());
    }


    /**
     * The field tagged with metadata id 1 is edited and checked three times: in the user title
     * right after the save, again after a photo upload and removal, and finally after restart()
     * rebuilds the activity.
     */
    @Test
    public void profileIsSavedOnTheServerAndReadBackAfterARestart() throws Exception {
        logIn();
        openProfile();
        // requestFocus before setText mirrors a tap on the field, as the base class's type() does.
        metadataField(1).requestFocus();
        metadataField(1).setText("Dora");
        click(R.string.ProfileSave);
        // The profile leaves the top of the stack when saving ends, so this wait orders the title
        // check after the save.
        waitFor(() -> !(top() instanceof ContainerProfile));
        assertEquals("Dora Demo", model().getUser().getTitle());
        // a photo chosen in another app is uploaded with the next save, and removed again
        openProfile();
        choosePhoto(R.string.ResourcesChoosePhoto);
        // The photo entry starts an ACTION_GET_CONTENT intent. The test writes a 20-pixel picture
        // into the cache and returns its file URI as that intent's result, as a picker app would.
        Intent pick = shadowOf(_activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File png = new File(_activity.getCacheDir(), "pick.png");
        java.nio.file.Files.write(png.toPath(), linkedin.LinkedInServer.createPicture(20, 0x3366cc));
        shadowOf(_activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        click(R.string.ProfileSave);
        waitFor(() -> !(top() instanceof ContainerProfile));
        assertNotNull(model().getUser().getPhoto());
        // The stored photo's value is a local file path, and that file must exist after the save.
        assertTrue(new File(model().getUser().getPhoto().getValue()).exists());
        openProfile();
        choosePhoto(R.string.ResourcesRemovePhoto);
        click(R.string.ProfileSave);
        waitFor(() -> !(top() instanceof ContainerProfile));
        // Choosing the remove entry and saving sets the user's photo back to null.
        assertNull(model().getUser().getPhoto());
        // restart() destroys the activity and builds a new one, so the checks after it read state
        // that outlived the old activity.
        restart();
        assertEquals("Dora Demo", model().getUser().getTitle());
        openProfile();
        assertEquals("Dora", metadataField(1).getText().toString());
    }

    @Test
    public void linkedInImportFillsThePhoto() throws Exception {
        logIn();
        openProfile();
        // The server is built with the app's own client id and secret, serves an email, a public
        // profile URL and a 40-pixel picture, and listens on port 443. The finally block stops it
        // even when an assertion fails.
        linkedin.LinkedInServer linkedIn = new linkedin.LinkedInServer(com.alsator.p865.globals.Globals.linkedInClientId(), com.alsator.p865.globals.Globals.linkedInClientSecret());
        linkedIn.setProfileField("email-address", "demo@example.org");
        linkedIn.setProfileField("public-profile-url", "https://www.linkedin.com/in/dana");
        linkedIn.setPicture(linkedin.LinkedInServer.createPicture(40, 0xcc3300));
        linkedIn.start(443);
        try {
            linkedin.LinkedInServer.trustCertificate();
            choosePhoto(R.string.ResourcesImportLinkedIn);
            android.webkit.WebView webView = findViews(android.webkit.WebView.class).get(0);
            // The WebView shadow only records the URL it was asked to load. The URL that follow()
            // returns for it is handed to the WebView client's shouldOverrideUrlLoading, as if the
            // page had navigated there.
            String location = linkedin.LinkedInServer.follow(shadowOf(webView).getLastLoadedUrl());
            shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, location);
            ContainerProfile profile = (ContainerProfile) top();
            waitFor(() -> profile.getPhotoImage() != null);
            // Besides the photo, the import fills metadata id 10 with the public profile URL that
            // was set on the server.
            assertEquals("https://www.linkedin.com/in/dana", profile.getValueForMetadata(10));
        } finally {
            linkedIn.stop();
        }
        click(R.string.ProfileSave);
        waitFor(() -> !(top() instanceof ContainerProfile));
        // The saved photo keeps the 40-pixel width of the picture the server served.
        assertEquals(40, model().getUser().getPhoto().getPixelWidth());
    }

    @Test
    public void logoutAsksAndReturnsToTheLogin() {
        logIn();
        openProfile();
        click(R.string.ProfileLogout);
        // The negative button must leave the profile open. The second attempt checks the
        // confirmation text and then confirms, which ends at the login with the user no longer
        // authenticated.
        clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(top() instanceof ContainerProfile);
        click(R.string.ProfileLogout);
        assertEquals(getString(R.string.ProfileLogoutConfirmText), String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> top() == model().getUser());
        assertTrue(!model().getUser().getIsAuthenticated());
        assertNotNull(findText(getString(R.string.LoginLogin)));
    }

    @Test
    public void agreementToggleIsStoredAsTheUsersMetadataOnTheServer() {
        logIn();
        click("Send me the newsletter");
        // The wait also requires an empty request queue and a cleared loading flag, so restart()
        // does not cut the upload short. After the rebuild the value must still be 1, and a second
        // tap stores 0.
        waitFor(() -> "1".equals(model().getUser().getValueForMetadata(20)) && model().getRequests().isEmpty() && !model().getUser().getIsLoading());
        restart();
        assertEquals("1", model().getUser().getValueForMetadata(20));
        click("Send me the newsletter");
        waitFor(() -> "0".equals(model().getUser().getValueForMetadata(20)) && model().getRequests().isEmpty() && !model().getUser().getIsLoading());
    }

    //region rules and error paths
    @Test
    public void loginWithoutTheServerSaysItIsNotAvailable() {
        walkWizard();
        // Stopping the backend after the wizard makes the login request fail. The app must then
        // show GeneralServerNotAvailable, stay on the login and clear the authenticating flag.
        backend.BackendServer.stop();
        login("demo@example.org", "demo");
        waitFor(() -> getString(R.string.GeneralServerNotAvailable).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(top() instanceof ContainerLogin);
        assertTrue(!model().getUser().getIsAuthenticating());
    }

    @Test
    public void unconfirmedGuestIsKeptFromTheAttendees() {
        walkWizard();
        // A guest who has not been approved gets the LoginNotApproved toast on tapping Attendees
        // and stays on the content.
        click(R.string.LoginGuest);
        finishOnboarding();
        click("Attendees");
        assertEquals(getString(R.string.LoginNotApproved), ShadowToast.getTextOfLatestToast());
        assertTrue(top() instanceof ContainerContent);
    }

    @Test
    public void profileQuestionShowsOnlyWhileItsConditionIsMet() {
        logIn();
        openProfile();
        String q2 = "Which company do you exhibit for?";
        assertNull(findText(q2));
        // Q2 stays hidden until Q1 is answered with Exhibiting. The unchanged top offset of Q1's
        // row proves that showing Q2 does not shift Q1. Answers are read back by answer id:
        // Exhibiting is stored as A3 and Learning as A1.
        View q1 = (View) reveal("What brings you here?").getParent();
        int q1Top = q1.getTop();
        click("Exhibiting");
        assertNotNull(findText(q2));
        assertEquals("the questions keep their place", q1Top, q1.getTop());
        assertEquals("A3", ((ContainerProfile) top()).getAnswerForQuestion("Q1"));
        click("Learning");
        assertNull(findText(q2));
        assertEquals("A1", ((ContainerProfile) top()).getAnswerForQuestion("Q1"));
    }
    //endregion

    //region helpers
    /** Profile tab, then the own header on the dashboard. */
    protected void openProfile() {
        click(R.string.TabBarProfile);
        // Takes the first shown UserHeaderView in layout order, and waits until ContainerProfile
        // has been pushed.
        findViews(UserHeaderView.class).get(0).performClick();
        waitFor(() -> top() instanceof ContainerProfile);
    }

    /** Taps the profile's header and picks the entry with this text. */
    protected void choosePhoto(int itemRes) {
        // Tapping the header opens an AlertDialog with a list. Entries are matched by their string
        // value against the resource text, and a missing entry fails the test instead of doing
        // nothing.
        findViews(UserHeaderView.class).get(0).performClick();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        android.widget.ListView list = dialog.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (getString(itemRes).equals(String.valueOf(list.getAdapter().getItem(i)))) {
                shadowOf(dialog).clickOnItem(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no entry " + getString(itemRes));
    }

    protected void clickDialogButton(int which) {
        // which is one of the AlertDialog.BUTTON_* constants. Idling afterwards runs the click's
        // effects on the main looper before the caller checks them.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle();
    }

    protected void restart() {
        // Uses the same pause, stop and destroy sequence as the base @After. The fresh controller
        // replaces the field, so @After later tears down the new activity. The Model singleton is
        // not reset here.
        _controller.pause().stop().destroy();
        _controller = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
        _activity = _controller.get();
        waitFor(() -> top() != null);
    }

    protected EditText metadataField(int metadataId) {
        // Profile inputs carry their metadata id as an Integer tag, compared with equals against a
        // boxed id. The first shown match is returned, and having none fails the test.
        for (EditText field : findViews(EditText.class)) {
            if (Integer.valueOf(metadataId).equals(field.getTag())) {
                return field;
            }
        }
        throw new AssertionError("no field for metadata " + metadataId);
    }

    protected void assertDialog(int textRes) {
        // The latest dialog must be showing with the given text. It is dismissed and the looper
        // idled, so the next step starts with no dialog in front.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog != null && dialog.isShowing());
        assertEquals(getString(textRes), String.valueOf(shadowOf(dialog).getMessage()));
        dialog.dismiss();
        idle();
    }

    //endregion
}
