/*
 * Renders a ContainerMap as an HTML page in a WebView: a div sized to the map's pixel dimensions
 * with the map as its background image, optionally overlaid with a pin image and a user-location
 * icon that are absolutely positioned so their centers sit on the container's points. Images are
 * referenced by bare file name and resolved against the app files directory, which is used as the
 * base URL. The page is rebuilt on every show and whenever the container reports a userCenter
 * change, and hide stops any load in progress. loadView must run before show because updateMap
 * writes to the web view.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.velsania.ContentResource;
import com.alsator.p865.globals.Globals;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerMap;
import com.alsator.p865.view.controls.CustomView;

import java.beans.PropertyChangeEvent;
import java.io.File;
import java.util.Locale;

public class ContainerMapTemplate extends ContainerBaseTemplate
{
    // Private Instance Variables
    private ContainerMap _mapContainer;
    
    private WebView _viewWeb;
    
    // Public Define Methods
    public ContainerMapTemplate(ContainerBase containerBase, Context context)
    {
        super(containerBase, context);
    }
    
    // Protected Instance Methods
    @Override
    protected void initialize(Object object)
    {
        super.initialize(object);
        
        // Initialize the map container
        _mapContainer = (ContainerMap)object;
    }
    
    // Private Instance Methods
    private ContentResource getResourceForValue(String value)
    {
        // Validate file value
        if(value == null)
            return null;
        
        // Get the resource
        ContentResource contentResource = (ContentResource)_mapContainer.getPropertyWithValue(value);
        
        // Validate content resource
        if(contentResource == null)
            return null;
        
        // Validate content resource value
        if(contentResource.getValue() == null)
            return null;
        
        // Validate content resource dimensions
        if(contentResource.getPixelWidth() == 0 || contentResource.getPixelHeight() == 0)
            return null;
        
        // Validate file exists for content resource
        if(!(new File(contentResource.getValue())).exists())
            return null;
        
        // Return content resource
        return contentResource;
    }
    
    /**
     * Returns without loading when the map path is missing or does not resolve to an existing file
     * with nonzero size. Overlay offsets subtract half the image size, e.g. a pin center of
     * (200,150) with a 20x30 pin gives left 190 and top 135. The user icon is skipped when its
     * center is null or (0,0).
     */
    private void updateMap() {
        
        // Validate file map path
        if(_mapContainer.getFilePathMap() == null)
            return;
        
        // Get content resource for map
        ContentResource contentResourceMap = getResourceForValue(_mapContainer.getFilePathMap());
        
        // Validate content resource exists
        if(contentResourceMap == null || contentResourceMap.getPixelWidth() == 0)
            return;
        
        // Get content resource for pin
        ContentResource contentResourcePin = getResourceForValue(_mapContainer.getFilePathPin());
        
        // File - user center icon
        File fileCenterUser = new File(Globals.directoryFiles(), "icon_map_pin");
        
        // HTML
        String contentHTML = String.format(Locale.getDefault(), "<div style=\"width:%dpx; height:%dpx; background-image:url('%s')\">", contentResourceMap.getPixelWidth(), contentResourceMap.getPixelHeight(), (new File(contentResourceMap.getValue())).getName());
        
        // Check content resource for pin exists
        if(contentResourcePin != null && _mapContainer.getPinCenter() != null)
            contentHTML += String.format(Locale.getDefault(), "<img src=\"%s\" style=\"position:absolute; left:%dpx; top:%dpx\"/>", (new File(contentResourcePin.getValue())).getName(), _mapContainer.getPinCenter().x - contentResourcePin.getPixelWidth() / 2, _mapContainer.getPinCenter().y - contentResourcePin.getPixelHeight() / 2);
        
        // Check file exists for file user center icon
        if(fileCenterUser.exists() && _mapContainer.getUserCenter() != null && !(new CustomView.Point(0, 0)).pointEqualToPoint(_mapContainer.getUserCenter()))
        {
            // Bitmap
            Bitmap bitmapIcon = BitmapFactory.decodeFile(fileCenterUser.getAbsolutePath());
            
            // HTML
            contentHTML += String.format(Locale.getDefault(), "<img src=\"%s\" style=\"position:absolute; left:%dpx; top:%dpx\"/>", fileCenterUser.getName(), _mapContainer.getUserCenter().x - bitmapIcon.getWidth() / 2, _mapContainer.getUserCenter().y - bitmapIcon.getHeight() / 2);
        }
        
        // More HTML
        contentHTML += "</div>";
        
        // Load webview
        String path = "file://" + (Globals.directoryFiles()).getPath() + "/";
        // Only file names appear in the HTML, so an image loads only if its file lies in the files
        // directory used as the base URL.
        _viewWeb.loadDataWithBaseURL(path, contentHTML, "text/html", "utf-8", null);
    }
    
    // Override Methods
    @Override
    public void show()
    {
        // Super
        super.show();
        
        // The page is rebuilt on every show, so container changes made while the template was
        // hidden appear.
        updateMap();
    }
    
    /**
     * Stops any page load still running once the template is hidden.
     */
    @Override
    public void hide()
    {
        // Super
        super.hide();
        
        // Stop loading self
        _viewWeb.stopLoading();
    }
    
    @Override
    protected void loadView()
    {
        // Super
        super.loadView();
        
        // Web view
        _viewWeb = new WebView(getContext());
        // The web view reuses the scroll view's layout params, so it takes up the same area.
        addView(_viewWeb, _viewScroll.getLayoutParams());
        
        WebSettings webSettings = _viewWeb.getSettings();
        // Wide viewport together with overview mode opens the page zoomed out to fit its width,
        // and built-in zoom controls let the user zoom in on the map.
        webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
        webSettings.setUseWideViewPort(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDomStorageEnabled(true);
		_viewWeb.getSettings().setLoadWithOverviewMode(true);
		_viewWeb.getSettings().setUseWideViewPort(true); 
    }
    
    /**
     * super is not called here, so base property-change handling does not run for this template;
     * only userCenter changes from its own container rebuild the map.
     */
    @Override
    public void propertyChange(PropertyChangeEvent event)
    {
        // Check source
        if(event.getSource() == _mapContainer)
        {
            // Property - user center
            if(event.getPropertyName().equals("userCenter"))
                updateMap();
        }
    }
}
