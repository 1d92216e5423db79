/*
 * Checks how a fresh install starts, how back navigation unwinds, and how MainActivity routes
 * permission answers, activity results and remote notifications. The last test reaches into the
 * activity's private _controller and the controller's private _handlers by reflection, then adds a
 * handler that records what it receives. Work that the activity posts to the main looper runs only
 * when the test idles it, and the notification test relies on this.
 */
package com.alsator.p865;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.alsator.p865.controller.BaseHandler;
import com.alsator.p865.controller.Controller;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerWizardStorage;
import com.alsator.p865.valueObjects.ContainerWizardTerms;
import com.alsator.p865.view.MainView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class StartAndNavigationTest extends AppTestCase {
    @Test
    public void freshInstallStartsWithTheTermsWizard() {
        assertTrue(_activity.getApplication() instanceof MainApplication);
        assertTrue(top() instanceof ContainerWizardTerms);
        assertEquals(5, model().getUser().getState());
        assertNotNull(findText(getString(R.string.WizardTermsText)));
        // The activity's content view holds a MainView as its first child.
        assertTrue(((android.view.ViewGroup) _activity.findViewById(android.R.id.content)).getChildAt(0) instanceof MainView);
    }

    @Test
    public void backClosesTheDialogThenGoesBackThenLeaves() {
        logIn();
        click("Program");
        ContainerBase program = top();
        click("Opening keynote");
        ContainerBase session = top();
        session.getCommandShare().execute(null);
        assertNotNull(model().getDialog());

        // Each back press undoes one level: first the dialog, then the session, then the program,
        // leaving the content container. Only a back press there finishes the activity.
        _activity.onBackPressed();
        idle();
        assertNull(model().getDialog());
        assertSame(session, top());
        _activity.onBackPressed();
        idle();
        assertSame(program, top());
        _activity.onBackPressed();
        idle();
        assertSame(model().getContainerContent(), top());
        assertFalse(_activity.isFinishing());
        _activity.onBackPressed();
        assertTrue(_activity.isFinishing());
    }

    @Test
    public void aPermissionAnswerReachesTheHandlerThatAsked() {
        // Walks the wizard up to the storage step, which asks for the storage permission.
        click(R.string.WizardTermsButtonNext);
        click(R.string.WizardPrivacyButtonNext);
        click(R.string.WizardStorageButtonNext);
        ShadowActivity.PermissionsRequest request = shadowOf(_activity).getLastRequestedPermission();
        assertEquals(Storage, request.requestedPermissions[0]);
        // An answer without permissions (the request was interrupted) is dropped.
        _activity.onRequestPermissionsResult(request.requestCode, new String[0], new int[0]);
        idle();
        // The empty answer leaves the wizard on the storage step.
        assertTrue(top() instanceof ContainerWizardStorage);
        answerPermission(true);
        // A granted answer lets the wizard go on until the user container is on top.
        waitFor(() -> top() == model().getUser());
    }

    @Test
    public void anActivityResultIsHeardOnceWhilePermissionResultsKeepTheListener() {
        List<Integer> heard = new ArrayList<>();
        _activity.setActivityResultListener(new MainActivity.MainActivityResultListener() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                heard.add(requestCode);
            }

            @Override
            public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                // Permission codes are stored negated, so the list tells the two kinds of callback
                // apart.
                heard.add(-requestCode);
            }
        });
        _activity.onRequestPermissionsResult(1, new String[] { Storage }, new int[] { PackageManager.PERMISSION_GRANTED });
        _activity.onRequestPermissionsResult(2, new String[] { Storage }, new int[] { PackageManager.PERMISSION_GRANTED });
        Intent intent = new Intent(Intent.ACTION_VIEW);
        _activity.startActivityForResult(intent, 3);
        shadowOf(_activity).receiveResult(intent, Activity.RESULT_OK, null);
        _activity.startActivityForResult(intent, 4);
        shadowOf(_activity).receiveResult(intent, Activity.RESULT_OK, null);
        _activity.onRequestPermissionsResult(5, new String[] { Storage }, new int[] { PackageManager.PERMISSION_GRANTED });
        // Permission results 1 and 2 are heard and keep the listener, and activity result 3 is
        // heard. After that the listener is gone, so result 4 and permission result 5 are not
        // recorded.
        assertEquals(List.of(-1, -2, 3), heard);
    }

    @Test
    public void aRemoteNotificationReachesTheControllerOnTheMainLooper() throws Exception {
        List<Object> heard = new ArrayList<>();
        BaseHandler recorder = new BaseHandler() {
            @Override
            public void didReceiveRemoteNotification(HashMap<String, Object> userInfo) {
                // Records userInfo only when called on the main looper and null otherwise, so the
                // assertions check both delivery and thread.
                heard.add(Looper.myLooper() == Looper.getMainLooper() ? userInfo : null);
            }
        };
        handlersOf(controllerOf(_activity)).add(recorder);
        HashMap<String, Object> userInfo = new HashMap<>();
        userInfo.put("message", "Hello");
        // Delivers from a thread other than the main one.
        Thread sender = new Thread(() -> _activity.onDidReceiveRemoteNotification(userInfo));
        sender.start();
        sender.join();
        // Nothing is heard yet after the thread ends, so the call was posted to the main looper
        // rather than run directly.
        assertTrue(heard.isEmpty());
        idle();
        assertEquals(1, heard.size());
        // The handler receives the same map instance that was sent.
        assertSame(userInfo, heard.get(0));
    }

    /**
     * Reads the private _controller field by reflection, so renaming that field makes these tests
     * fail at runtime.
     */
    private static Controller controllerOf(MainActivity activity) throws Exception {
        Field field = MainActivity.class.getDeclaredField("_controller");
        field.setAccessible(true);
        return (Controller) field.get(activity);
    }

    @SuppressWarnings("unchecked")
    private static List<BaseHandler> handlersOf(Controller controller) throws Exception {
        // Returns the controller's own list object, so adding to it registers the handler with the
        // controller.
        Field field = Controller.class.getDeclaredField("_handlers");
        field.setAccessible(true);
        return (List<BaseHandler>) field.get(controller);
    }
}
