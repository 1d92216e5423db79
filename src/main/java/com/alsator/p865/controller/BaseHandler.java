/*
 * Handlers share three pieces of static state: the list of live handlers, a load count per visible
 * container, and one Database opened by the first handler and closed by the last. Containers get
 * their base commands from initializeContainer, and those commands act on the Model's
 * opened-container stack and dialog. The overridable hooks (load, unload, select, create,
 * permission result, lifecycle and observer callbacks) do nothing here and are filled in by
 * subclasses. Permission answers reach this handler through the activity listener and are passed
 * on to every live handler, one call per permission.
 */
package com.alsator.p865.controller;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.alsator.p865.MainActivity;
import com.alsator.p865.commands.ICommand;
import com.alsator.p865.commands.RelayCommand;
import com.alsator.p865.model.Model;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerWebsite;
import com.alsator.p865.valueObjects.DialogBase;
import com.alsator.p865.valueObjects.ObservableCollection;
import com.alsator.p865.valueObjects.ObservableStack;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.UUID;

/**
 * The base of every handler. Each handler registers itself while it lives, so the static "...All"
 * forms run a container through every handler. The base gives each container its load, unload,
 * select, back, home and dialog commands (dialogs also a close command); the handlers add their own
 * RelayCommands, which come back to their relayCommandCanExecute and relayCommandExecute. A
 * container loaded by its load command (a template showing it) counts as visible until the last
 * unload.
 */
public class BaseHandler implements PropertyChangeListener, ObservableCollection.IObservableCollectionListener<Object>, ObservableStack.IObservableStackListener<ContainerBase>, DialogInterface.OnClickListener, MainActivity.MainActivityResultListener {

    //region "Constructors / Destructor"
    public BaseHandler() {
        // The model comes from Model.getInstance(); the base commands read the opened-container
        // stack and the dialog from it.
        _model = Model.getInstance();
        // Only the first handler constructed, or the first after the last one was disposed, opens
        // the database, with the activity from getContext as its context.
        if (_databaseShared == null) {
            _databaseShared = new Database(getContext());
        }
        // Each handler keeps a reference to the shared instance, so subclasses use _database
        // without handling the sharing.
        _database = _databaseShared;
        // Registration order is the order in which every ...All method and the permission fan-out
        // visit handlers.
        _handlers.add(this);
    }

    public void dispose() {
        // Once removed, the handler is skipped by later ...All calls and permission results.
        _handlers.remove(this);
        // The last handler closes the shared database and forgets the visible containers.
        if (_handlers.isEmpty()) {
            // Clearing the counts gives containers that are still loaded no unload call; the next
            // set of handlers starts with nothing visible.
            _containersVisible.clear();
            if (_databaseShared != null) {
                // Setting the field to null lets a later first handler open a new database.
                _databaseShared.close();
                _databaseShared = null;
            }
        }
    }
    //endregion "Constructors / Destructor"

    //region "Utils"
    protected Context getContext() {
        // Every context-based helper here (settings, permissions, database creation) goes through
        // the activity returned by MainActivity.getSharedActivity.
        return MainActivity.getSharedActivity();
    }

    protected String createGUID() {
        // A random version-4 UUID in its 36-character string form.
        return UUID.randomUUID().toString();
    }

    /** A disposed command can't execute any more. */
    protected void commandDispose(ICommand command) {
        // Any other ICommand implementation, and null, is left as it is.
        if (command instanceof RelayCommand) {
            ((RelayCommand) command).dispose();
        } else if (command instanceof BaseCommand) {
            ((BaseCommand) command).dispose();
        }
    }

    protected String baseHandlerSettingsLoad(String key) {
        // Returns null for a key never saved; all handlers share the one preferences file named by
        // SettingsName, so keys from different handlers must not clash.
        return getContext().getSharedPreferences(SettingsName, Context.MODE_PRIVATE).getString(key, null);
    }

    protected void baseHandlerSettingsSave(String key, String value) {
        // commit writes the preferences synchronously on the calling thread.
        getContext().getSharedPreferences(SettingsName, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }
    //endregion "Utils"

    //region "Permissions"
    protected boolean baseHandlerPermissionIsGranted(String permission) {
        // True only for PERMISSION_GRANTED; the check never asks the user.
        return ContextCompat.checkSelfPermission(getContext(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Asks the user; the answer comes to baseHandlerPermissionResult of every handler. */
    protected void baseHandlerPermissionRequest(String permission) {
        // This handler is set as the activity's result listener before the request, so the answer
        // arrives at its onRequestPermissionsResult, which forwards it to every handler.
        MainActivity.getSharedActivity().setActivityResultListener(this);
        // One permission per request; the request code goes along, but the result path never
        // compares against it.
        ActivityCompat.requestPermissions(MainActivity.getSharedActivity(), new String[] { permission }, PermissionRequestCode);
    }

    /**
     * Hook for subclasses: every live handler gets every answer, so each compares the permission
     * with the ones it asked for.
     */
    protected void baseHandlerPermissionResult(String permission, boolean granted) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (int i = 0; i < permissions.length; i++) {
            // A missing or short grantResults counts as denied; for example, permissions {A, B}
            // with grantResults {GRANTED} give A true and B false.
            boolean granted = grantResults != null && i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED;
            // Iterates over a copy, so a handler that disposes itself or creates another inside
            // its hook does not disturb the loop.
            for (BaseHandler handler : handlers()) {
                handler.baseHandlerPermissionResult(permissions[i], granted);
            }
        }
    }

    /**
     * Activity results reach the base but are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
    //endregion "Permissions"

    //region "Containers"
    /** Gives the container the base commands it has not got yet. */
    protected void initializeContainer(ContainerBase container) {
        // A filled slot is left alone, so although initializeContainerAll calls this once per
        // handler, each command is created once, by the first handler in registration order; a
        // slot that holds a disposed command is not replaced.
        if (container.getCommandLoad() == null) container.setCommandLoad(new BaseCommand(container));
        if (container.getCommandUnload() == null) container.setCommandUnload(new BaseCommand(container));
        if (container.getCommandSelect() == null) container.setCommandSelect(new BaseCommand(container));
        if (container.getCommandBack() == null) container.setCommandBack(new BaseCommand(container));
        if (container.getCommandHome() == null) container.setCommandHome(new BaseCommand(container));
        if (container.getCommandDialog() == null) container.setCommandDialog(new BaseCommand(container));
        // Only DialogBase containers get a close command, matching the DialogBase check in
        // baseCommandCanExecute.
        if (container instanceof DialogBase && ((DialogBase) container).getCommandClose() == null) {
            ((DialogBase) container).setCommandClose(new BaseCommand(container));
        }
    }

    /**
     * Called through loadContainerAll when a container's load count goes from zero to one; the
     * base does nothing.
     */
    protected void loadContainer(ContainerBase container) {
    }

    /**
     * Called when the count drops from one to zero, or by disposeContainerAll; the base does
     * nothing.
     */
    protected void unloadContainer(ContainerBase container) {
    }

    /** Whether this handler can select (open) the container; any handler saying yes is enough. */
    public boolean canSelectContainer(ContainerBase container) {
        // Asked by the select command's canExecute when the parameter is a container; the base
        // claims nothing.
        return false;
    }

    /** Selects the container in a handler's own way and returns true, or returns false. */
    public boolean selectContainer(ContainerBase container) {
        // Returning true stops selectContainerAll and skips the base's own pop-or-push of the
        // container.
        return false;
    }

    /** The container with this identifier a handler knows, or null. */
    protected ContainerBase createContainerWithIdentifier(String identifier) {
        // Hook; in createContainerWithIdentifierAll, the first non-null answer wins.
        return null;
    }

    /** A new container of the class (not initialized), or null. */
    protected ContainerBase createContainerWithClass(Class<?> containerClass) {
        try {
            // Needs an accessible no-argument constructor; any failure, including a class that is
            // not a ContainerBase (the cast is inside the try), gives null.
            return (ContainerBase) containerClass.newInstance();
        } catch (Exception e) {
            return null;
        }
    }

    /** Opens a new, initialized container of the class on top of the opened containers. */
    protected void showContainerWithClass(Class<?> containerClass) {
        ContainerBase container = createContainerWithClass(containerClass);
        // A class that cannot be instantiated is ignored, so the select command then does nothing
        // for it.
        if (container == null) {
            return;
        }
        // Initialized before the push, so listeners of the stack receive a container that already
        // has its commands.
        initializeContainerAll(container);
        _model.getOpenedContainers().push(container);
    }

    @SuppressWarnings("unchecked")
    protected <T> ArrayList<T> getVisibleContainersOfClass(Class<T> containerClass) {
        ArrayList<T> containers = new ArrayList<>();
        // Iterates a snapshot of the identity map's keys in unspecified order; each visible
        // container appears once, however many times it was loaded.
        for (ContainerBase container : new ArrayList<>(_containersVisible.keySet())) {
            if (containerClass.isInstance(container)) {
                containers.add((T) container);
            }
        }
        return containers;
    }

    protected ArrayList<ContainerBase> getVisibleContainersWithIdentifier(String identifier) {
        ArrayList<ContainerBase> containers = new ArrayList<>();
        for (ContainerBase container : new ArrayList<>(_containersVisible.keySet())) {
            // A null identifier matches nothing, giving an empty list; matching uses equals, so
            // several containers sharing an identifier are all returned.
            if (identifier != null && identifier.equals(container.getIdentifier())) {
                containers.add(container);
            }
        }
        return containers;
    }

    /**
     * Returns its argument so a new container can be created, initialized and cast in one
     * expression, as the URL branch of the select command does.
     */
    public static ContainerBase initializeContainerAll(ContainerBase container) {
        for (BaseHandler handler : handlers()) {
            handler.initializeContainer(container);
        }
        return container;
    }

    /**
     * Runs every handler's load hook but, unlike the load command, leaves _containersVisible
     * unchanged.
     */
    public static void loadContainerAll(ContainerBase container) {
        for (BaseHandler handler : handlers()) {
            handler.loadContainer(container);
        }
    }

    public static void unloadContainerAll(ContainerBase container) {
        for (BaseHandler handler : handlers()) {
            handler.unloadContainer(container);
        }
    }

    /** Unloads a visible container and disposes its base commands. */
    public static void disposeContainerAll(ContainerBase container) {
        // A container loaded several times is unloaded once here, whatever its count; one that was
        // not visible gets no unload call.
        if (_containersVisible.remove(container) != null) {
            unloadContainerAll(container);
        }
        // Only these six slots are checked, and only BaseCommand instances in them are disposed;
        // RelayCommands placed there are left to their handler.
        for (ICommand command : new ICommand[] { container.getCommandLoad(), container.getCommandUnload(), container.getCommandSelect(), container.getCommandBack(), container.getCommandHome(), container.getCommandDialog() }) {
            if (command instanceof BaseCommand) {
                ((BaseCommand) command).dispose();
            }
        }
    }

    public static boolean canSelectContainerAll(ContainerBase container) {
        // Null can't be selected; otherwise the first handler that says yes ends the search.
        if (container == null) {
            return false;
        }
        for (BaseHandler handler : handlers()) {
            if (handler.canSelectContainer(container)) {
                return true;
            }
        }
        return false;
    }

    /** Lets the handlers select the container; returns false when none did. */
    public static boolean selectContainerAll(ContainerBase container) {
        // Stops at the first handler that selects it, in registration order, so later handlers
        // never see it.
        for (BaseHandler handler : handlers()) {
            if (handler.selectContainer(container)) {
                return true;
            }
        }
        return false;
    }

    public static ContainerBase createContainerWithIdentifierAll(String identifier) {
        for (BaseHandler handler : handlers()) {
            // When several handlers know the identifier, registration order decides which one
            // answers.
            ContainerBase container = handler.createContainerWithIdentifier(identifier);
            if (container != null) {
                return container;
            }
        }
        return null;
    }
    //endregion "Containers"

    //region "Commands"
    public boolean relayCommandCanExecute(RelayCommand command, Object parameter) {
        // Relay hooks: a subclass recognises the commands it created (RelayCommand.getObject gives
        // the object) and answers for them; the base refuses everything and does nothing.
        return false;
    }

    public void relayCommandExecute(RelayCommand command, Object parameter) {
    }

    private boolean baseCommandCanExecute(BaseCommand command, Object parameter) {
        // The slot that holds the command on its own container decides what it does; comparisons
        // are by identity, so a command that sits in no slot never executes.
        ContainerBase container = command._container;
        ObservableStack<ContainerBase> stack = _model.getOpenedContainers();
        if (command == container.getCommandLoad()) {
            return true;
        } else if (command == container.getCommandUnload()) {
            // Unload is allowed only while the container has a load count.
            return _containersVisible.containsKey(container);
        } else if (command == container.getCommandSelect()) {
            if (parameter instanceof Class) {
                // A Class is accepted if it is any ContainerBase subclass, even one that
                // createContainerWithClass cannot instantiate; a URL is always accepted.
                return ContainerBase.class.isAssignableFrom((Class<?>) parameter);
            } else if (parameter instanceof URL) {
                return true;
            } else if (parameter instanceof ContainerBase) {
                return canSelectContainerAll((ContainerBase) parameter);
            }
            return false;
        } else if (command == container.getCommandBack()) {
            // With stack [A, B], back is enabled on B (index 1) but not on A (index 0) or on a
            // container that is not opened (-1).
            return indexInStack(container) > 0;
        } else if (command == container.getCommandHome()) {
            // Needs at least two opened containers, since popping to the bottom of a one-entry
            // stack changes nothing.
            return stack.size() > 1;
        } else if (command == container.getCommandDialog()) {
            // One dialog at a time: opening is refused while the model holds one.
            return parameter instanceof DialogBase && _model.getDialog() == null;
        } else if (container instanceof DialogBase && command == ((DialogBase) container).getCommandClose()) {
            // A dialog can close only itself, and only while it is the one shown.
            return _model.getDialog() == container;
        }
        return false;
    }

    private void baseCommandExecute(BaseCommand command, Object parameter) {
        ContainerBase container = command._container;
        ObservableStack<ContainerBase> stack = _model.getOpenedContainers();
        if (command == container.getCommandLoad()) {
            // Only the first load of a container runs the handlers.
            Integer count = _containersVisible.get(container);
            // Two templates showing one container: the first load stores 1 and runs
            // loadContainerAll, the second stores 2 without it.
            _containersVisible.put(container, count == null ? 1 : count + 1);
            if (count == null) {
                loadContainerAll(container);
            }
        } else if (command == container.getCommandUnload()) {
            // Only the last unload of a container runs the handlers.
            Integer count = _containersVisible.get(container);
            // An unload with no matching load is ignored, so stored counts stay at one or more.
            if (count == null) {
                return;
            }
            if (count > 1) {
                // Continuing the example, the first of two unloads leaves 1; the second removes
                // the entry and runs unloadContainerAll.
                _containersVisible.put(container, count - 1);
            } else {
                _containersVisible.remove(container);
                unloadContainerAll(container);
            }
        } else if (command == container.getCommandSelect()) {
            if (parameter instanceof Class) {
                showContainerWithClass((Class<?>) parameter);
            } else if (parameter instanceof URL) {
                // A URL always opens a new website container on top, even if one with the same
                // path is already open.
                ContainerWebsite website = (ContainerWebsite) initializeContainerAll(new ContainerWebsite());
                website.setPath(parameter.toString());
                stack.push(website);
            } else if (parameter instanceof ContainerBase) {
                // What no handler selects in its own way is opened: brought back to the top if it
                // is opened already, else pushed.
                ContainerBase selected = (ContainerBase) parameter;
                if (selectContainerAll(selected)) {
                    return;
                }
                // The stack is searched by identity, so an equal but distinct container is pushed
                // as a new entry.
                if (indexInStack(selected) >= 0) {
                    stack.popTo(selected);
                } else {
                    stack.push(selected);
                }
            }
        } else if (command == container.getCommandBack()) {
            // With stack [A, B, C], back on C finds index 2 and pops to B.
            int index = indexInStack(container);
            if (index > 0) {
                stack.popTo(stack.get(index - 1));
            }
        } else if (command == container.getCommandHome()) {
            if (stack.size() > 1) {
                // Pops to the bottom entry, which is the content container when the Controller
                // pushed it at start.
                stack.popTo(stack.get(0));
            }
        } else if (command == container.getCommandDialog()) {
            // Callers check canExecute first; execute itself casts the parameter and replaces
            // whatever dialog is shown.
            _model.setDialog((DialogBase) parameter);
        } else if (container instanceof DialogBase && command == ((DialogBase) container).getCommandClose()) {
            // A close from a dialog that is no longer shown leaves the current dialog untouched.
            if (_model.getDialog() == container) {
                _model.setDialog(null);
            }
        }
    }

    private int indexInStack(ContainerBase container) {
        ObservableStack<ContainerBase> stack = _model.getOpenedContainers();
        // Searches from the top and compares by identity, so the topmost occurrence wins if a
        // container was pushed twice; -1 means not opened.
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i) == container) {
                return i;
            }
        }
        return -1;
    }
    //endregion "Commands"

    //region "Application"
    public void applicationDidStart() {
    }

    /**
     * Lifecycle hooks the Controller forwards to each handler it created; the base ignores them.
     */
    public void applicationDidResume() {
    }

    public void applicationDidPause() {
    }

    public void applicationDidStop() {
    }

    /**
     * A remote notification's payload arrives as a key/value map; the base ignores it.
     */
    public void didReceiveRemoteNotification(HashMap<String, Object> userInfo) {
    }
    //endregion "Application"

    //region "Callbacks"
    @Override
    public void propertyChange(PropertyChangeEvent event) {
    }

    /**
     * Observer callbacks: the base registers with nothing; a subclass that observes a model
     * object, collection or stack overrides the ones it needs, as BaseHandlerLocation does with
     * propertyChange.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
    }

    @Override
    public void observableCollectionDidAddObject(ObservableCollection<Object> collection, Object object) {
    }

    @Override
    public void observableCollectionDidAddObjects(ObservableCollection<Object> collection, Collection<?> values) {
    }

    @Override
    public void observableCollectionDidRemoveObject(ObservableCollection<Object> collection, Object object) {
    }

    @Override
    public void observableCollectionDidReplaceObjects(ObservableCollection<Object> collection, Collection<?> oldValues, Collection<?> newValues) {
    }

    @Override
    public void observableCollectionDidClear(ObservableCollection<Object> collection) {
    }

    @Override
    public void stackDidPushObject(ObservableStack<ContainerBase> stack, ContainerBase object) {
    }

    @Override
    public void stackDidPopObject(ObservableStack<ContainerBase> stack, ContainerBase object) {
    }

    /**
     * Also receives the list of popped entries, so a handler can react to each one.
     */
    @Override
    public void stackDidPopToObject(ObservableStack<ContainerBase> stack, ContainerBase object, ArrayList<ContainerBase> popped) {
    }

    @Override
    public void stackDidClear(ObservableStack<ContainerBase> stack) {
    }
    //endregion "Callbacks"

    //region "Private"
    private static ArrayList<BaseHandler> handlers() {
        // A copy, so handlers can register or dispose while an ...All loop or the permission
        // fan-out is running.
        return new ArrayList<>(_handlers);
    }

    /**
     * The base commands of a container. They work alike whichever handler made them, so they
     * don't go through the handlers' relayCommand overrides.
     */
    private class BaseCommand implements ICommand {
        /**
         * As an inner class, the command also keeps the handler that built it, whose _model it
         * reads.
         */
        BaseCommand(ContainerBase container) {
            _container = container;
        }

        void dispose() {
            // Disposal can't be undone; canExecute and execute both check it first.
            _isDisposed = true;
        }

        @Override
        public boolean canExecute(Object parameter) {
            return !_isDisposed && baseCommandCanExecute(this, parameter);
        }

        @Override
        public void execute(Object parameter) {
            if (!_isDisposed) {
                baseCommandExecute(this, parameter);
            }
        }

        @Override
        public void setListener(ICommandListener listener) {
        }

        private final ContainerBase _container;
        private boolean _isDisposed;
    }
    //endregion "Private"

    //region "Protected Attributes"
    protected Model _model;
    /**
     * Shared by every handler while any handler lives; closed and set to null when the last one is
     * disposed.
     */
    protected Database _database;
    //endregion "Protected Attributes"

    //region "Private Attributes"
    private static final String SettingsName = "BaseHandlerSettings";
    /**
     * Sent with each permission request; no result path compares against it.
     */
    private static final int PermissionRequestCode = 865;

    /**
     * Live handlers in construction order; loops go through the handlers() copy.
     */
    private static final ArrayList<BaseHandler> _handlers = new ArrayList<>();
    /**
     * Load counts per visible container, keyed by identity rather than equals; an entry exists
     * only while its count is at least one.
     */
    private static final IdentityHashMap<ContainerBase, Integer> _containersVisible = new IdentityHashMap<>();
    private static Database _databaseShared;
    //endregion "Private Attributes"
}
