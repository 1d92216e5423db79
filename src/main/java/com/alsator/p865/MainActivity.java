/*
 * Single activity hosting the app's UI. onCreate creates a Controller, each lifecycle event is
 * forwarded to it, and start/resume/pause/stop are mirrored onto a MainView through
 * load/show/hide/unload. The view is built only after a first layout pass, so the usable screen
 * size can be measured. The latest instance is kept in a static field reached through
 * getSharedActivity. Remote notifications are posted to the main thread, back presses go to the
 * open dialog or the top container, and activity and permission results go to a single registered
 * listener.
 */
package com.alsator.p865;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;

import com.alsator.p865.controller.Controller;
import com.alsator.p865.model.Model;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.view.BaseView;
import com.alsator.p865.view.MainView;
import com.alsator.p865.view.controls.CustomView;

import java.util.HashMap;

public class MainActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before loadView, because the runnable that builds the view reaches this activity
        // through getSharedActivity.
        _sharedActivity = this;
        _controller = new Controller();

        loadView();
    }

    @Override
    public void onDestroy() {
        // Teardown order: the controller first, then the view, then the Model singleton.
        _controller.dispose();
        if (_baseView != null) {
            _baseView.dispose();
            _baseView = null;
        }
        Model.getInstance().dispose();

        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        _controller.applicationDidStart();

        // _baseView stays null until the runnable posted in loadView runs, so an early onStart or
        // onResume skips the view; that runnable loads and shows the view itself.
        if (_baseView != null && !_baseView.getIsLoaded()) {
            _baseView.load();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Read by other code through getIsForeground.
        _isForeground = true;
        ((MainApplication)getApplication()).onMainActivityResumed();

        _controller.applicationDidResume();

        if (_baseView != null && !_baseView.getIsVisible()) {
            _baseView.show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        _isForeground = false;
        ((MainApplication)getApplication()).onMainActivityPaused();

        _controller.applicationDidPause();

        if (_baseView != null && _baseView.getIsVisible()) {
            _baseView.hide();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        _controller.applicationDidStop();

        if (_baseView != null && _baseView.getIsLoaded()) {
            _baseView.unload();
        }
    }

    /**
     * May be called from any thread; the controller is always invoked on the main looper.
     */
    public void onDidReceiveRemoteNotification(final HashMap<String, Object> userInfo) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                _controller.didReceiveRemoteNotification(userInfo);
            }
        };
        Handler handler = new Handler(getMainLooper());
        handler.post(runnable);
    }

    @Override
    public void onBackPressed() {
        Model model = Model.getInstance();
        // While a dialog is open, back only runs the dialog's close command when it can execute,
        // and never falls through to default handling. With no usable close command, back does
        // nothing.
        if (model.getDialog() != null) {
            if (model.getDialog().getCommandClose() != null) {
                if (model.getDialog().getCommandClose().canExecute(null)) {
                    model.getDialog().getCommandClose().execute(null);
                }
            }
        }
        else {
            // The top opened container gets the first chance. Without one, or without an
            // executable back command, default handling takes over.
            ContainerBase container = model.getOpenedContainers().peek();
            if (container != null) {
                if (container.getCommandBack() != null && container.getCommandBack().canExecute(null)) {
                    container.getCommandBack().execute(null);
                    return;
                }
            }

            super.onBackPressed();
        }
    }

    public static MainActivity getSharedActivity() {
        return _sharedActivity;
    }

    public boolean getIsForeground() {
        return _isForeground;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The listener is one-shot for activity results and is cleared after delivery. Permission
        // results leave it registered.
        if (_resultListener != null) {
            _resultListener.onActivityResult(requestCode, resultCode, data);
            _resultListener = null;
        }
    }

    public void setActivityResultListener(MainActivityResultListener listener) {
        _resultListener = listener;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission results with an empty permissions array are dropped.
        if (_resultListener != null && (permissions != null && permissions.length > 0)) {
            _resultListener.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    //region "Interfaces"
    public interface MainActivityResultListener {
        void onActivityResult(int requestCode, int resultCode, Intent data);
        void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults);
    }
    //endregion "Interfaces"

    //region "Private"
    private void loadView() {
        // A blank placeholder is set first so that view.post runs once it is attached and laid
        // out. By then the window frame and content top used by getScreenSize are known.
        View view = new View(this);
        setContentView(view);

        view.post(new Runnable() {
            @Override
            public void run() {
                BaseView.setScreenSize(getSharedActivity().getScreenSize());
                _baseView = new MainView(getSharedActivity());
                _baseView.load();
                _baseView.show();
                getSharedActivity().setContentView(_baseView);
            }
        });
    }

    /**
     * Usable height is the display height minus the status bar (top of the visible frame) and the
     * title bar (content top minus status bar, floored at 0). Example: display 1080x1920, frame
     * top 72, content top 200 gives a title bar of 128 and a size of 1080x1720.
     */
    private CustomView.Size getScreenSize() {
        Rect rectangle = new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        int statusBarHeight = rectangle.top;
        int contentViewTop = window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
        int titleBarHeight = contentViewTop - statusBarHeight;
        if (titleBarHeight < 0) {
            titleBarHeight = 0;
        }

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getSharedActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int height = displaymetrics.heightPixels;
        int width = displaymetrics.widthPixels;
        return new CustomView.Size(width, height - (titleBarHeight + statusBarHeight));
    }
    //endregion "Private"

    //region "Private Attributes"
    private BaseView _baseView;
    /**
     * Set by setActivityResultListener; holds one listener at a time, and a new registration
     * replaces the previous one.
     */
    private MainActivityResultListener _resultListener;
    private Controller _controller;
    private boolean _isForeground;
    /**
     * Points at the most recently created instance.
     */
    private static MainActivity _sharedActivity;
    //endregion "Private Attributes"
}
