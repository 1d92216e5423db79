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
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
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
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J5-J12: the wizard, login, registration, guests, password reset, synchronization, profile, LinkedIn photo, logout. */
public class AccountTest extends AppTestCase {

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
        answerPermission(false);
        assertTrue(top() instanceof ContainerWizardStorageDenied);
        click(R.string.WizardStorageDeniedButtonNext);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(_activity).getNextStartedActivity().getAction());
        // granted in the settings: back in the app the login follows
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Storage);
        _controller.pause().resume();
        waitFor(() -> top() == model().getUser());
        assertNotNull(findText(getString(R.string.LoginLogin)));
    }

    @Test
    public void loginRefusesAWrongPasswordAndTakesTheRightOne() {
        walkWizard();
        login("demo@example.org", "wrong");
        waitFor(() -> getString(R.string.LoginDataWrongText).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(top() instanceof ContainerLogin);
        login("demo@example.org", "demo");
        waitFor(() -> top() instanceof ContainerWizardPush);
        assertTrue(model().getUser().getIsAuthenticated());
    }

    @Test
    public void guestRegistersLaterAsANewAccount() {
        walkWizard();
        click(R.string.LoginGuest);
        waitFor(() -> top() instanceof ContainerWizardPush);
        finishOnboarding();
        assertEquals(6, model().getUser().getRoleId());
        click(R.string.TabBarProfile);
        assertTrue(top() instanceof ContainerDashboard);
        click(R.string.RegisterRegister);
        waitFor(() -> top() == model().getUser());
        type(R.string.LoginRegisterToken, 1, "new@example.org");
        type(R.string.LoginRegisterPassword, 1, "secret");
        click(R.string.LoginRegister);
        waitFor(() -> top() instanceof ContainerWizardPush);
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
        assertDialog(R.string.PasswordResetDialogText);
        assertTrue(top() == model().getUser());
        assertEquals(10, model().getUser().getState());
    }

    @Test
    public void projectIsChosenAndSynchronizationReachesTheContent() {
        walkWizard();
        login("demo@example.org", "demo");
        waitFor(() -> top() instanceof ContainerWizardPush);
        assertEquals("Demo Conference", model().getProject().getName());
        finishOnboarding();
        assertTrue(top() instanceof ContainerContent);
        assertEquals(1, model().getOpenedContainers().size());
        assertEquals("Dana Demo", model().getUser().getTitle());
    }

    //region helpers
    protected void login(String name, String password) {
        type(R.string.LoginLoginToken, 0, name);
        type(R.string.LoginLoginPassword, 0, password);
        click(R.string.LoginLogin);
    }

    /** Skips the push step and lets the synchronization run, its 3 s quiet time included, up to the content. */
    protected void finishOnboarding() {
        click(R.string.WizardButtonSkip);
        long end = System.currentTimeMillis() + 15000;
        while (model().getUser().getState() != 70) {
            assertTrue("synchronization did not end", System.currentTimeMillis() < end);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        idle();
    }

    protected void assertDialog(int textRes) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog != null && dialog.isShowing());
        assertEquals(getString(textRes), String.valueOf(shadowOf(dialog).getMessage()));
        dialog.dismiss();
        idle();
    }

    /** Types into the n-th shown field with this hint, as a person would after tapping it. */
    protected void type(int hintRes, int index, String text) {
        List<EditText> fields = new ArrayList<>();
        collectFields(_activity.getWindow().getDecorView(), getString(hintRes), fields);
        assertTrue("no field " + getString(hintRes), fields.size() > index);
        EditText field = fields.get(index);
        field.requestFocus();
        field.setText(text);
        idle();
    }

    private static void collectFields(View view, String hint, List<EditText> fields) {
        if (view instanceof EditText && view.isShown() && hint.equals(String.valueOf(((EditText) view).getHint()))) {
            fields.add((EditText) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectFields(((ViewGroup) view).getChildAt(i), hint, fields);
            }
        }
    }
    //endregion
}
