package com.alsator.p865;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alsator.p865.model.Model;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerWizardPush;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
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
        waitFor(() -> top() != null);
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

    /**
     * Lets the main looper and the request threads run until the condition holds (20 s at most).
     * The looper's clock moves on 100 ms a step, so the app's timers run too.
     */
    protected void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        idle();
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            advance(100);
        }
    }

    /** Lets the app run for this long on the looper's clock, with the request threads answering. */
    protected void advance(int millis) {
        for (int i = 0; i < millis / 100; i++) {
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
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

    /** Scrolls the screen, as a person would, until a view shows this text. */
    protected View reveal(String text) {
        List<ScrollView> scrolls = findViews(ScrollView.class);
        for (int i = 0; i < scrolls.size() && findText(text) == null; i++) {
            scrolls.get(i).scrollTo(0, 0);
            idle();
        }
        for (int i = 0; i < 30 && findText(text) == null && !scrolls.isEmpty(); i++) {
            for (View scroll : scrolls) {
                scroll.scrollBy(0, scroll.getHeight() / 2);
            }
            idle();
        }
        return findText(text);
    }

    /** Taps the shown view with this text, or the clickable view around it, as a person would. */
    protected void click(String text) {
        View view = reveal(text);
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

    /** The shown views of this class, in layout order. */
    protected <T extends View> List<T> findViews(Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(_activity.getWindow().getDecorView(), type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (view.isShown() && type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    /** Types into the n-th shown field with this hint, as a person would after tapping it. */
    protected void type(int hintResId, int index, String text) {
        List<EditText> fields = new ArrayList<>();
        for (EditText field : findViews(EditText.class)) {
            if (getString(hintResId).equals(String.valueOf(field.getHint()))) {
                fields.add(field);
            }
        }
        assertTrue("no field " + getString(hintResId), fields.size() > index);
        fields.get(index).requestFocus();
        fields.get(index).setText(text);
        idle();
    }

    protected void type(int hintResId, String text) {
        type(hintResId, 0, text);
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

    /** From a fresh install to the content: the wizard, the seeded demo account, push skipped, synchronization. */
    protected void logIn() {
        walkWizard();
        login("demo@example.org", "demo");
        finishOnboarding();
    }

    protected void login(String name, String password) {
        type(R.string.LoginLoginToken, name);
        type(R.string.LoginLoginPassword, password);
        click(R.string.LoginLogin);
    }

    /** Skips the push step and lets the synchronization run, its quiet time included, up to the content. */
    protected void finishOnboarding() {
        waitFor(() -> top() instanceof ContainerWizardPush);
        click(R.string.WizardButtonSkip);
        waitFor(() -> model().getUser().getState() == 70);
        advance(500);
        // the requests that logging in starts (likes, agenda, games...) have come back
        waitFor(() -> model().getRequests().isEmpty());
        while (shadowOf(_activity).getNextStartedActivity() != null) {
            // the wizard's permission requests
        }
    }

    protected static final String Storage = Manifest.permission.WRITE_EXTERNAL_STORAGE;
}
