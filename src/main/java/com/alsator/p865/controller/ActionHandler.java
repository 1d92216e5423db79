/*
 * Records user actions locally and uploads them in batches. Each container gets an action
 * RelayCommand in loadContainer whose execution saves the action as a row in the "Actions" table.
 * syncActions packs the stored rows into one RequestList and adds it to the model's request queue.
 * When that list reaches the completed requests, rows whose responses have status 0 are deleted
 * and syncing resumes. Changes to the opened-container stack and app resume are logged as actions
 * with codes 1001, 1013 and 1002 through the user's action command, and _isSyncing keeps one batch
 * in flight at a time.
 */
package com.alsator.p865.controller;

import android.content.ContentValues;

import com.alsator.p865.commands.RelayCommand;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerMessages;
import com.alsator.p865.valueObjects.ContainerPDF;
import com.alsator.p865.valueObjects.ObservableCollection;
import com.alsator.p865.valueObjects.ObservableStack;
import com.alsator.p865.valueObjects.RequestAction;
import com.alsator.p865.valueObjects.RequestBase;
import com.alsator.p865.valueObjects.RequestList;

import jalredor.FTResponse;

import java.util.ArrayList;
import java.util.Date;

public class ActionHandler extends BaseHandler {

    //region "Constructors / Destructor"
    public ActionHandler() {
        // Listens to completed requests and opened containers; dispose removes both registrations.
        _model.getCompletedRequests().addListener(this);
        _model.getOpenedContainers().addListener(this);
    }

    @Override
    public void dispose() {
        _model.getCompletedRequests().removeListener(this);
        _model.getOpenedContainers().removeListener(this);

        super.dispose();
    }
    //endregion "Constructors / Destructor"

    //region "Private"
    private void saveAction(RequestAction requestAction) {
        // Actions are silently dropped when the user is not authenticated or no project id is set
        // (null or 0).
        if (!_model.getUser().getIsAuthenticated()) {
            return;
        }

        if (_model.getProject().getProjectId() == null || _model.getProject().getProjectId() == 0) {
            return;
        }

        ContentValues values = new ContentValues();
        // Missing fields are defaulted: a new GUID as identifier, the current time in Unix seconds
        // as createdOn, and 0 for a non-positive action. Example: createdOn 0 becomes the current
        // milliseconds divided by 1000, cast to int.
        values.put("identifier", requestAction.getIdentifier() != null ? requestAction.getIdentifier() : createGUID());
        values.put("createdOn", requestAction.getCreatedOn() > 0 ? requestAction.getCreatedOn() : (int)(new Date().getTime() / 1000));
        values.put("action", requestAction.getAction() > 0 ? requestAction.getAction() : 0);
        values.put("targetIdentifier", requestAction.getTargetIdentifier() != null ? requestAction.getTargetIdentifier() : null);
        values.put("data", requestAction.getData() != null ? requestAction.getData() : null);
        values.put("userId", _model.getUser().getUserId());
        values.put("projectId", _model.getProject().getProjectId());

        // The row is addressed by its identifier in the where clause passed to save.
        _database.save("Actions", values, "identifier='" + values.getAsString("identifier") + "'");

        // Not forced, so an upload starts only once at least 5 rows are stored.
        syncActions(false);
    }

    private void syncActions(boolean ignoreMinimum) {
        // Returns while a batch is in flight. ignoreMinimum true bypasses the row count, as on
        // resume.
        if (_isSyncing) {
            return;
        }

        // Example: with 4 stored rows nothing is sent; the fifth saved action triggers the upload.
        if (!ignoreMinimum && _database.rowCount("Actions") < 5) {
            return;
        }
        // Cleared only in observableCollectionDidAddObject, when this handler's list reaches the
        // completed requests.
        _isSyncing = true;

        //region "Groups"
        ArrayList<RequestBase> requestsToAdd = new ArrayList<RequestBase>();

        ArrayList<ContentValues> values = _database.select("Actions");
        for (int i = 0; i < values.size(); i++) {
            ContentValues value = values.get(i);

            Integer projectId = value.getAsInteger("projectId");
            // Rows without a project are deleted instead of uploaded.
            if (projectId == null || projectId == 0) {
                _database.remove("Actions", "identifier='" + value.getAsString("identifier") + "'");
                continue;
            }

            RequestAction requestAction = new RequestAction();
            requestsToAdd.add(requestAction);

            requestAction.setIdentifier(value.getAsString("identifier"));
            requestAction.setAction(value.getAsInteger("action"));
            requestAction.setTargetIdentifier(value.getAsString("targetIdentifier"));
            requestAction.setData(value.getAsString("data"));
            requestAction.setUserId(value.getAsInteger("userId"));
            requestAction.setProjectId(projectId);
            requestAction.setCreatedOn(value.getAsInteger("createdOn"));
        }

        // The list is queued even when no row qualified, as in a forced sync of an empty table,
        // and _isSyncing stays set until that list completes.
        RequestList requestGroups = new RequestList();
        requestGroups.setRequests(requestsToAdd);
        // Registering as a listener lets the completion callback recognise this batch through
        // isListener.
        requestGroups.addPropertyChangeListener(this);
        _model.getRequests().add(requestGroups);
        //endregion "Groups"
    }

    /**
     * Logs action 1001 for the top container, with its identifier or "???" and its class name. A
     * ContainerPDF also gets action 1013, with its identifier or, for a ContainerMessages, its
     * target identifier.
     */
    private void logVisibleContainer() {
        ContainerBase container = _model.getOpenedContainers().peek();
        if (container != null) {
            String pdfIdentifier = container.getIdentifier();
            if (pdfIdentifier == null && container instanceof ContainerMessages) {
                pdfIdentifier = ((ContainerMessages)container).getTargetIdentifier();
            }

            logAction(1001, container.getIdentifier() != null ? container.getIdentifier() : "???", container.getClass().getSimpleName());
            if (container instanceof ContainerPDF) {
                logAction(1013, pdfIdentifier != null ? pdfIdentifier : "???", null);
            }
        }
    }

    /**
     * Goes through the user's action command, so that command's canExecute decides whether the
     * action is passed on.
     */
    private void logAction(int action, String targetIdentifier, String data) {
        RequestAction requestAction = new RequestAction();
        requestAction.setAction(action);
        requestAction.setTargetIdentifier(targetIdentifier);
        requestAction.setData(data);

        if (_model.getUser().getCommandAction().canExecute(requestAction)) {
            _model.getUser().getCommandAction().execute(requestAction);
        }
    }
    //endregion "Private"

    //region "Protected"
    @Override
    protected void loadContainer(ContainerBase container) {
        super.loadContainer(container);

        // An action command already on the container is kept.
        if (container.getCommandAction() == null) {
            container.setCommandAction(new RelayCommand(container, this));
        }
    }

    @Override
    protected void unloadContainer(ContainerBase container) {
        super.unloadContainer(container);
    }

    @Override
    public void applicationDidResume() {
        super.applicationDidResume();

        // Every resume logs action 1002 and then forces a sync regardless of the row count.
        logAction(1002, null, "applicationDidBecomeActive");

        syncActions(true);
    }

    @Override
    public boolean relayCommandCanExecute(RelayCommand command, Object parameter) {
        boolean canExecute = super.relayCommandCanExecute(command, parameter);

        // For a container's action command, the base result is overridden: only a RequestAction
        // with a positive action code can execute. Example: action 0 gives false.
        // command.getObject() is cast to ContainerBase, so every command routed here must belong
        // to a container.
        if (command == ((ContainerBase)command.getObject()).getCommandAction()) {
            if (parameter instanceof RequestAction) {
                RequestAction requestAction = (RequestAction) parameter;
                return requestAction.getAction() > 0;
            }

            return false;
        }

        return canExecute;
    }

    @Override
    public void relayCommandExecute(RelayCommand command, Object parameter) {
        // Other commands are ignored here, and the base implementation is not called.
        if (command == ((ContainerBase)command.getObject()).getCommandAction()) {
            if (parameter instanceof RequestAction) {
                RequestAction requestAction = (RequestAction) parameter;
                saveAction(requestAction);
            }
        }
    }
    //endregion "Protected"

    //region "Callbacks"
    @Override
    public void observableCollectionDidAddObject(ObservableCollection<Object> collection, Object item) {
        super.observableCollectionDidAddObject(collection, item);

        if (collection == _model.getCompletedRequests() && item instanceof RequestList) {
            RequestList requestGroups = (RequestList) item;
            // Only lists this handler queued are handled; each is taken out of the completed
            // collection and detached.
            if (requestGroups.isListener(this)) {
                collection.remove(item);
                requestGroups.removePropertyChangeListener(this);

                _isSyncing = false;

                if (requestGroups.getResponse() instanceof RequestList.ResponseList) {
                    RequestList.ResponseList responses = (RequestList.ResponseList) requestGroups.getResponse();

                    for (int i = 0; i < requestGroups.getRequests().size(); i++) {
                        RequestAction requestAction = (RequestAction) requestGroups.getRequests().get(i);

                        // Responses are paired with requests by index, and a missing response
                        // counts as a failure, so its row is kept for the next sync. Example: 3
                        // requests with 2 responses keeps the third row.
                        FTResponse response = responses.getResponses().size() <= i ? null : (FTResponse) responses.getResponses().get(i);
                        if (response != null && response.getStatusCode() == 0) {
                            _database.remove("Actions", "identifier='" + requestAction.getIdentifier() + "'");
                        }
                    }

                    // Restarts without forcing, so it continues only while at least 5 rows remain.
                    syncActions(false);
                }
            }
        }
    }
    //endregion "Callbacks"

    //region "Callbacks"
    @Override
    public void stackDidPushObject(ObservableStack<ContainerBase> stack, ContainerBase container) {
        // A pushed ContainerPDF is logged and then popped at once. The pop notifies
        // stackDidPopObject, which logs the new top container.
        logVisibleContainer();

        if (container instanceof ContainerPDF) {
            stack.pop();
        }
    }

    @Override
    public void stackDidPopObject(ObservableStack<ContainerBase> stack, ContainerBase container) {
        logVisibleContainer();
    }

    @Override
    public void stackDidPopToObject(ObservableStack<ContainerBase> stack, ContainerBase container, ArrayList<ContainerBase> popped) {
        logVisibleContainer();
    }

    @Override
    public void stackDidClear(ObservableStack<ContainerBase> stack) {
        logVisibleContainer();
    }
    //endregion "Callbacks"

    //region "Private Attributes"
    private boolean _isSyncing;
    //endregion "Private Attributes"
}
