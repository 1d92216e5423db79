package com.alsator.p865.controller;

import com.alsator.p865.model.Model;
import com.alsator.p865.valueObjects.DialogBase;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Creates every handler and passes the app's lifecycle and remote notifications on to them. It
 * prepares the model's containers (the user is loaded for good, the content is the bottom of the
 * opened containers) and initializes a dialog when it is shown.
 */
public class Controller implements PropertyChangeListener {

    //region "Constructors / Destructor"
    public Controller() {
        _model = Model.getInstance();

        // The sender comes first, so requests queued while the others start are sent. The login
        // handler loads the user and project before the others look at them, and the data
        // handler, last, loads the content with every handler in place.
        _handlers.add(new RequestHandler());
        _handlers.add(new LoginHandler());
        _handlers.add(new ActionHandler());
        _handlers.add(new EventsHandler());
        _handlers.add(new GamesHandler());
        _handlers.add(new LikesHandler());
        _handlers.add(new ScanHandler());
        _handlers.add(new SearchHandler());
        _handlers.add(new SocialHandler());
        _handlers.add(new TimelineHandler());
        _handlers.add(new ResourceHandler());
        _handlers.add(new DataHandler());

        BaseHandler.initializeContainerAll(_model.getProject());
        BaseHandler.initializeContainerAll(_model.getUser());
        BaseHandler.loadContainerAll(_model.getUser());
        BaseHandler.initializeContainerAll(_model.getContainerContent());
        if (_model.getOpenedContainers().isEmpty()) {
            _model.getOpenedContainers().push(_model.getContainerContent());
        }

        _model.addPropertyChangeListener(this);
    }

    public void dispose() {
        _model.removePropertyChangeListener(this);
        _handlers.forEach(BaseHandler::dispose);
        _handlers.clear();
    }
    //endregion "Constructors / Destructor"

    //region "Application"
    public void applicationDidStart() {
        _handlers.forEach(BaseHandler::applicationDidStart);
    }

    public void applicationDidResume() {
        _handlers.forEach(BaseHandler::applicationDidResume);
    }

    public void applicationDidPause() {
        _handlers.forEach(BaseHandler::applicationDidPause);
    }

    public void applicationDidStop() {
        _handlers.forEach(BaseHandler::applicationDidStop);
    }

    public void didReceiveRemoteNotification(HashMap<String, Object> userInfo) {
        _handlers.forEach(handler -> handler.didReceiveRemoteNotification(userInfo));
    }
    //endregion "Application"

    //region "Callbacks"
    /** A dialog set without the handlers (e.g. directly by a handler) gets its commands here. */
    @Override
    public void propertyChange(PropertyChangeEvent event) {
        if ("dialog".equals(event.getPropertyName()) && event.getNewValue() instanceof DialogBase) {
            DialogBase dialog = (DialogBase) event.getNewValue();
            if (dialog.getCommandClose() == null) {
                BaseHandler.initializeContainerAll(dialog);
            }
        }
    }
    //endregion "Callbacks"

    //region "Private Attributes"
    private final Model _model;
    private final ArrayList<BaseHandler> _handlers = new ArrayList<>();
    //endregion "Private Attributes"
}
