/*
 * Extends ArrayList so that add, addAll, remove by object and clear tell the registered listeners,
 * after the list has changed. Each notification loop goes over a snapshot of the listeners and
 * still checks the live list. A listener removed during a callback is therefore skipped, and one
 * added during a callback is first called on the next change. Other ArrayList mutators, such as
 * add at an index, set or removeAll, notify nobody.
 */
package com.alsator.p865.valueObjects;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A list that tells its listeners about additions, removals and clearing. A listener that removes
 * an item while hearing of its addition takes it: later listeners don't hear of it.
 */
public class ObservableCollection<T> extends ArrayList<T> {

    //region "Public"
    public void addListener(IObservableCollectionListener<T> listener) {
        // Duplicates are ignored, so a listener registered twice is still called once per change.
        if (!_listeners.contains(listener)) {
            _listeners.add(listener);
        }
    }

    public void removeListener(IObservableCollectionListener<T> listener) {
        _listeners.remove(listener);
    }

    @Override
    public boolean add(T object) {
        super.add(object);
        for (IObservableCollectionListener<T> listener : listeners()) {
            // Ends the loop once an earlier listener has removed the object. With listeners A and
            // B, if A removes the added item, B never hears of the add. The check uses equals, so
            // an equal element still in the list keeps the loop going.
            if (!contains(object)) {
                break;
            }
            if (_listeners.contains(listener)) {
                listener.observableCollectionDidAddObject(this, object);
            }
        }
        return true;
    }

    @Override
    public boolean addAll(Collection<? extends T> values) {
        // ArrayList.addAll returns false only for an empty collection, and then no listener is
        // called.
        if (!super.addAll(values)) {
            return false;
        }
        for (IObservableCollectionListener<T> listener : listeners()) {
            if (_listeners.contains(listener)) {
                listener.observableCollectionDidAddObjects(this, values);
            }
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean remove(Object object) {
        // Removal goes by the index of the first equal element. Listeners get the stored instance,
        // which may be a different object from the argument when equals matches distinct objects.
        int index = indexOf(object);
        if (index < 0) {
            return false;
        }
        T removed = super.remove(index);
        for (IObservableCollectionListener<T> listener : listeners()) {
            if (_listeners.contains(listener)) {
                listener.observableCollectionDidRemoveObject(this, removed);
            }
        }
        return true;
    }

    @Override
    public void clear() {
        super.clear();
        for (IObservableCollectionListener<T> listener : listeners()) {
            if (_listeners.contains(listener)) {
                listener.observableCollectionDidClear(this);
            }
        }
    }
    //endregion "Public"

    //region "Private"
    /** A copy, so listeners may come and go while being told. */
    private ArrayList<IObservableCollectionListener<T>> listeners() {
        return new ArrayList<>(_listeners);
    }
    //endregion "Private"

    //region "Interfaces"
    public interface IObservableCollectionListener<T> {
        void observableCollectionDidAddObject(ObservableCollection<T> collection, T object);
        void observableCollectionDidAddObjects(ObservableCollection<T> collection, Collection<?> values);
        void observableCollectionDidRemoveObject(ObservableCollection<T> collection, T object);
        void observableCollectionDidReplaceObjects(ObservableCollection<T> collection, Collection<?> oldValues, Collection<?> newValues);
        void observableCollectionDidClear(ObservableCollection<T> collection);
    }
    //endregion "Interfaces"

    //region "Private Attributes"
    private final transient ArrayList<IObservableCollectionListener<T>> _listeners = new ArrayList<>();
    //endregion "Private Attributes"
}
