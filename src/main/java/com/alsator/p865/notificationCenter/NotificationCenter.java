package com.alsator.p865.notificationCenter;

import java.util.ArrayList;

/**
 * App-wide notifications identified by a number, posted to every registered observer.
 */
public class NotificationCenter {
    /** The app went to the background. */
    public static final int NotificationApplicationDidPause = 1;
    /** The app came back to the foreground. */
    public static final int NotificationApplicationDidResume = 4;

    //region "Public"
    public static void addObserver(INotificationCenterObserver observer) {
        if (!_observers.contains(observer)) {
            _observers.add(observer);
        }
    }

    public static void removeObserver(INotificationCenterObserver observer) {
        _observers.remove(observer);
    }

    public static void postNotification(int ident) {
        for (INotificationCenterObserver observer : new ArrayList<>(_observers)) {
            if (_observers.contains(observer)) {
                observer.notificationReceived(ident);
            }
        }
    }
    //endregion "Public"

    //region "Interfaces"
    public interface INotificationCenterObserver {
        void notificationReceived(int ident);
    }
    //endregion "Interfaces"

    //region "Private Attributes"
    private static final ArrayList<INotificationCenterObserver> _observers = new ArrayList<>();
    //endregion "Private Attributes"
}
