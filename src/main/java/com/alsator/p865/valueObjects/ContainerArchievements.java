/*
 * Holds two user lists beside the folder's own content. Both are null until set and are kept by
 * reference, not copied, and their setters send no change notification.
 */
package com.alsator.p865.valueObjects;

import java.util.ArrayList;

/**
 * The user's achievements with the users ranked just above and below.
 */
public class ContainerArchievements extends ContainerFolder {
    public ArrayList<ContainerUser> getUsersBetter() { return _usersBetter; }
    public void setUsersBetter(ArrayList<ContainerUser> usersBetter) { _usersBetter = usersBetter; }

    public ArrayList<ContainerUser> getUsersWorse() { return _usersWorse; }
    public void setUsersWorse(ArrayList<ContainerUser> usersWorse) { _usersWorse = usersWorse; }

    private ArrayList<ContainerUser> _usersBetter;
    private ArrayList<ContainerUser> _usersWorse;
}
