package com.alsator.p865.valueObjects;

import java.util.ArrayList;

/**
 * The user's achievements with the users ranked just above and below.
 */
public class ContainerArchievements extends ContainerFolder {
    public void setUsersBetter(ArrayList<ContainerUser> usersBetter) { }

    public void setUsersWorse(ArrayList<ContainerUser> usersWorse) { }
}
