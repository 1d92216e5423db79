package com.alsator.p865.valueObjects;

import java.util.ArrayList;

/**
 * The user's achievements with the users ranked just above and below.
 */
public class ContainerArchievements extends ContainerFolder {
    public void setUsersBetter(ArrayList<ContainerUser> usersBetter) { _usersBetter = usersBetter; }

    public void setUsersWorse(ArrayList<ContainerUser> usersWorse) { _usersWorse = usersWorse; }

    private ArrayList<ContainerUser> _usersBetter;
    private ArrayList<ContainerUser> _usersWorse;
}
