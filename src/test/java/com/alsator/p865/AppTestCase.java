package com.alsator.p865;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alsator.p865.model.Model;
import com.alsator.p865.valueObjects.ContainerBase;

import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import backend.BackendServer;

/** Runs the app as Android would, against the backend stand-in on a free loopback port. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected ActivityController<MainActivity> _controller;
    protected MainActivity _activity;

    @Before
    public void startApp() throws Exception {
        startBackend();
        beforeStart();
        _controller = Robolectric.buildActivity(MainActivity.class).setup();
        _activity = _controller.get();
        waitFor(() -> top() != null && findText(getString(0)) == null);
    }

    @After
    public void stopApp() {
        if (_controller != null) {
            _controller.pause().stop().destroy();
        }
        BackendServer.stop();
    }

    /** Runs before the activity is built: a test may set permissions or settings here. */
    protected void beforeStart() {
    }

    protected void startBackend() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) { port = socket.getLocalPort(); }
        BackendServer.start(port);
        System.setProperty("p865.backend", "http://127.0.0.1:" + port + "/");
    }

    protected static Model model() {
        return Model.getInstance();
    }

    protected static ContainerBase top() {
        return model().getOpenedContainers().isEmpty() ? null : model().getOpenedContainers().peek();
    }

    protected String getString(int resId) {
        return resId == 0 ? null : RuntimeEnvironment.getApplication().getString(resId);
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper and the request threads run until the condition holds (10 s at most). */
    protected void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        idle();
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
            idle();
        }
    }

    protected View findText(String text) {
        return text == null ? null : findText(_activity.getWindow().getDecorView(), text);
    }

    private static View findText(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString().trim())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the shown view with this text, or the clickable view around it, as a person would. */
    protected void click(String text) {
        View view = findText(text);
        assertTrue("no view shows \"" + text + "\"", view != null);
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    protected void click(int resId) {
        click(getString(resId));
    }

    /** Answers the last permission request, as the system's dialog would. */
    protected void answerPermission(boolean granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(_activity).getLastRequestedPermission();
        Application application = RuntimeEnvironment.getApplication();
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            if (granted) {
                shadowOf(application).grantPermissions(request.requestedPermissions[i]);
            }
            results[i] = granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        _activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle();
    }

    /** Walks the first-start wizard as a new user would, granting storage, up to the login screen. */
    protected void walkWizard() {
        click(R.string.WizardTermsButtonNext);
        click(R.string.WizardPrivacyButtonNext);
        click(R.string.WizardStorageButtonNext);
        answerPermission(true);
        waitFor(() -> top() == model().getUser());
    }

    protected static final String Storage = Manifest.permission.WRITE_EXTERNAL_STORAGE;
}
