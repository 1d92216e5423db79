package com.alsator.p865.valueObjects;

import java.util.ArrayList;
import java.util.Stack;

/**
 * A stack that tells its listeners about pushes and pops. peek and pop give null when it is empty.
 * A listener that pops a pushed item again while hearing of the push takes it: later listeners
 * don't hear of that push.
 */
public class ObservableStack<T> extends Stack<T> {

    //region "Public"
    public void addListener(IObservableStackListener<T> listener) {
        if (!_listeners.contains(listener)) {
            _listeners.add(listener);
        }
    }

    public void removeListener(IObservableStackListener<T> listener) {
        _listeners.remove(listener);
    }

    @Override
    public T push(T item) {
        addElement(item);
        for (IObservableStackListener<T> listener : listeners()) {
            if (peek() != item) {
                break;
            }
            if (_listeners.contains(listener)) {
                listener.stackDidPushObject(this, item);
            }
        }
        return item;
    }

    @Override
    public synchronized T peek() {
        return isEmpty() ? null : lastElement();
    }

    @Override
    public synchronized T pop() {
        if (isEmpty()) {
            return null;
        }
        T item = remove(size() - 1);
        for (IObservableStackListener<T> listener : listeners()) {
            if (_listeners.contains(listener)) {
                listener.stackDidPopObject(this, item);
            }
        }
        return item;
    }

    /** Pops every item above the given one, which then is on top. Nothing happens if it isn't here. */
    public void popTo(T item) {
        int index = -1;
        for (int i = size() - 1; i >= 0 && index < 0; i--) {
            if (get(i) == item) {
                index = i;
            }
        }
        if (index < 0 || index == size() - 1) {
            return;
        }
        ArrayList<T> popped = new ArrayList<>();
        while (size() > index + 1) {
            popped.add(remove(size() - 1));
        }
        for (IObservableStackListener<T> listener : listeners()) {
            if (_listeners.contains(listener)) {
                listener.stackDidPopToObject(this, item, popped);
            }
        }
    }

    @Override
    public synchronized void clear() {
        super.clear();
        for (IObservableStackListener<T> listener : listeners()) {
            if (_listeners.contains(listener)) {
                listener.stackDidClear(this);
            }
        }
    }
    //endregion "Public"

    //region "Private"
    private ArrayList<IObservableStackListener<T>> listeners() {
        return new ArrayList<>(_listeners);
    }
    //endregion "Private"

    //region "Interfaces"
    public interface IObservableStackListener<T> {
        void stackDidPushObject(ObservableStack<T> stack, T object);
        void stackDidPopObject(ObservableStack<T> stack, T object);
        /** popped holds the removed items, the former top first. */
        void stackDidPopToObject(ObservableStack<T> stack, T object, ArrayList<T> popped);
        void stackDidClear(ObservableStack<T> stack);
    }
    //endregion "Interfaces"

    //region "Private Attributes"
    private final transient ArrayList<IObservableStackListener<T>> _listeners = new ArrayList<>();
    //endregion "Private Attributes"
}
