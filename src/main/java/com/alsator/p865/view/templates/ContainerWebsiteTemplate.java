/*
 * Shows a container's web address in a WebView instead of scrolling native content, with a
 * centered activity indicator until a page finishes. The page starts loading on show and stops on
 * hide. A send button is added to the navigation bar only when the send command can execute. Its
 * busy state follows the container's "isLoading" property through propertyChange and updateState.
 */
package com.alsator.p865.view.templates;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alsator.p865.R;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerWebsite;
import com.alsator.p865.view.controls.CustomActivityIndicatorView;
import com.alsator.p865.view.controls.CustomButton;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.styles.Styles;

import java.beans.PropertyChangeEvent;

@SuppressLint("SetJavaScriptEnabled")
public class ContainerWebsiteTemplate extends ContainerBaseTemplate {
    private ContainerWebsite _websiteContainer;

    private CustomButton _buttonSend;
    private WebView _webView;
    private CustomActivityIndicatorView _viewActivityIndicator;

    public ContainerWebsiteTemplate(ContainerBase containerBase, Context context) {
        super(containerBase, context);
    }

    protected void initialize(Object object) {
        super.initialize(object);

        _websiteContainer = (ContainerWebsite)object;
    }

    protected void updateState() {
        super.updateState();

        // The send button exists only when the send command could execute, so it may be null here.
        if (_buttonSend != null) {
            _buttonSend.setIsBusy(_websiteContainer.getIsLoading());
        }
    }

    protected void buttonClicked(View view) {
        super.buttonClicked(view);

        if (view == _buttonSend) {
            _websiteContainer.getCommandSend().execute(null);
        }
    }

    public void load() {
        super.load();

        _viewActivityIndicator.setIsAnimating(true);
    }

    @Override
    public void show() {
        super.show();

        // Loading starts each time the template is shown, using the container's path as the URL.
        _webView.loadUrl(_websiteContainer.getPath());
    }

    @Override
    public void hide() {
        super.hide();

        _webView.stopLoading();
    }

    protected void loadView() {
        super.loadView();

        // The WebView is added to the scroll view's parent with the scroll view's layout params,
        // so it takes the same place on screen.
        _webView = new WebView(getContext());
        ((ViewGroup)_viewScroll.getParent()).addView(_webView, _viewScroll.getLayoutParams());

        WebSettings settings = _webView.getSettings();
        settings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(true);
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setDomStorageEnabled(true);
        _webView.getSettings().setLoadWithOverviewMode(true);
        _webView.getSettings().setUseWideViewPort(true);
        _webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                // The indicator is stopped and taken out of its parent on the first finished page;
                // the checks let later page loads pass through without doing anything.
                super.onPageFinished(view, url);

                if (_viewActivityIndicator != null) {
                    _viewActivityIndicator.setIsAnimating(false);

                    if (_viewActivityIndicator.getParent() != null) {
                        ((ViewGroup) _viewActivityIndicator.getParent()).removeView(_viewActivityIndicator);
                    }
                }
            }
        });

        // The indicator is centered in the content view and starts animating in load.
        _viewActivityIndicator = new CustomActivityIndicatorView(getContext());
        _viewContent.addView(_viewActivityIndicator);
        _viewActivityIndicator.setStyle(CustomActivityIndicatorView.StyleSmallDark);
        _viewActivityIndicator.setCenter(new CustomView.Point(_viewContent.getBounds().width() / 2, _viewContent.getBounds().height() / 2));
    }

    protected void baseTemplateLoadBarNavigation() {
        super.baseTemplateLoadBarNavigation();

        // Without an executable send command, no button is created and _buttonSend stays null.
        if (_websiteContainer.getCommandSend() == null || !_websiteContainer.getCommandSend().canExecute(null)) {
            return;
        }

        _buttonSend = baseViewCreateButtonWithText(R.string.WebsiteSend);
        _barNavigation.addView(_buttonSend);
        _buttonSend.getBusyIndicator().setStyle(CustomActivityIndicatorView.StyleSmallDark);
        _buttonSend.setBackgroundColor(Color.TRANSPARENT);
        _buttonSend.getTextLabel().setTextColor(Styles.colorWhite());
        _buttonSend.getTextLabel().setTypeface(Styles.fontName1());
        _buttonSend.sizeToFit();
        // Centers the button so its right edge sits one margin from the bar's right edge, and
        // centers it vertically. For example, bar width 360, button width 80 and margin 10 give a
        // center x of 360 - 40 - 10 = 310.
        _buttonSend.setCenter(new CustomView.Point(_barNavigation.getBounds().width() - _buttonSend.getFrame().width() / 2 - Styles.marginDefault(), _barNavigation.getFrame().height() / 2));
    }

    public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
        super.propertyChange(propertyChangeEvent);

        // Only "isLoading" changes from this template's own container cause the busy state to
        // refresh.
        if (propertyChangeEvent.getSource() == _websiteContainer && propertyChangeEvent.getPropertyName().equals("isLoading")) {
            updateState();
        }
    }

    @Override
    public boolean baseViewHandlesKeyboard() {
        return true;
    }
}
