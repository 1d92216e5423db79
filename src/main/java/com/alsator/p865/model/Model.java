package com.alsator.p865.model;

import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerContent;
import com.alsator.p865.valueObjects.ContainerLogin;
import com.alsator.p865.valueObjects.ContainerProject;
import com.alsator.p865.valueObjects.DialogBase;
import com.alsator.p865.valueObjects.ObservableCollection;
import com.alsator.p865.valueObjects.ObservableStack;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * The app's state, shared by handlers and views: the user, the project, the content, the opened
 * containers (the top one is shown), the backend requests waiting and completed, and the dialog
 * shown. Listeners hear "dialog" changes with the old and new dialog.
 */
public class Model {

    //region "Constructors / Destructor"
    public static Model getInstance() {
        if (_instance == null) {
            _instance = new Model();
        }
        return _instance;
    }

    /** Drops the shared instance; the next getInstance builds a fresh one. */
    public void dispose() {
        if (_instance == this) {
            _instance = null;
        }
    }
    //endregion "Constructors / Destructor"

    //region "Public"
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        _propertyChangeSupport.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        _propertyChangeSupport.removePropertyChangeListener(listener);
    }
    //endregion "Public"

    //region "Properties"
    public ContainerLogin getUser() {
        return _user;
    }

    public ContainerProject getProject() {
        return _project;
    }

    public ContainerContent getContainerContent() {
        return _containerContent;
    }

    public ObservableStack<ContainerBase> getOpenedContainers() {
        return _openedContainers;
    }

    public ObservableCollection<Object> getRequests() {
        return _requests;
    }

    public ObservableCollection<Object> getCompletedRequests() {
        return _completedRequests;
    }

    public DialogBase getDialog() {
        return _dialog;
    }

    public void setDialog(DialogBase dialog) {
        DialogBase dialogOld = _dialog;
        _dialog = dialog;
        _propertyChangeSupport.firePropertyChange("dialog", dialogOld, dialog);
    }
    //endregion "Properties"

    //region "Private Attributes"
    private static Model _instance;

    private final PropertyChangeSupport _propertyChangeSupport = new PropertyChangeSupport(this);
    private final ContainerLogin _user = new ContainerLogin();
    private final ContainerProject _project = new ContainerProject();
    private final ContainerContent _containerContent = new ContainerContent();
    private final ObservableStack<ContainerBase> _openedContainers = new ObservableStack<>();
    private final ObservableCollection<Object> _requests = new ObservableCollection<>();
    private final ObservableCollection<Object> _completedRequests = new ObservableCollection<>();
    private DialogBase _dialog;
    //endregion "Private Attributes"
}
