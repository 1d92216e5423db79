/*
 * Holds the dashboard's tab state: which tab opens first, the QR code image, the liked and session
 * lists, and the commands that load them. The image and list setters announce "qrcode", "likes"
 * and "sessions", which differ from the getter names, so listeners must match those strings. The
 * tab choice and the commands change silently.
 */
package com.alsator.p865.valueObjects;

import android.graphics.Bitmap;

import com.alsator.p865.commands.ICommand;

import java.util.ArrayList;

/**
 * The user's dashboard with the QR code, likes and agenda tabs.
 */
public class ContainerDashboard extends ContainerFolder {

    /**
     * Default is the value a new dashboard starts with until setTabVisibleAtStart picks another.
     */
    public enum Tabs {
        Default, QRCode, Likes, Agenda
    }

    public Tabs getTabVisibleAtStart() { return _tabVisibleAtStart; }
    public void setTabVisibleAtStart(Tabs tabVisibleAtStart) { _tabVisibleAtStart = tabVisibleAtStart; }

    public Bitmap getImageQRCode() { return _imageQRCode; }
    /**
     * Stores the bitmap by reference, then announces "qrcode"; null is accepted and announced the
     * same way.
     */
    public void setImageQRCode(Bitmap imageQRCode) { _imageQRCode = imageQRCode; notify("qrcode"); }

    public ArrayList<ContainerBase> getLikes() { return _likes; }
    /**
     * The list is kept as passed, not copied, so later edits to it send no event.
     */
    public void setLikes(ArrayList<ContainerBase> likes) { _likes = likes; notify("likes"); }

    public ArrayList<ContainerBase> getSessions() { return _sessions; }
    public void setSessions(ArrayList<ContainerBase> sessions) { _sessions = sessions; notify("sessions"); }

    public ICommand getCommandQRCode() { return _commandQRCode; }
    public void setCommandQRCode(ICommand command) { _commandQRCode = command; }

    public ICommand getCommandArchievements() { return _commandArchievements; }
    public void setCommandArchievements(ICommand command) { _commandArchievements = command; }

    public ICommand getCommandLoadLikes() { return _commandLoadLikes; }
    public void setCommandLoadLikes(ICommand command) { _commandLoadLikes = command; }

    public ICommand getCommandLoadSessions() { return _commandLoadSessions; }
    public void setCommandLoadSessions(ICommand command) { _commandLoadSessions = command; }

    private Tabs _tabVisibleAtStart = Tabs.Default;
    private Bitmap _imageQRCode;
    private ArrayList<ContainerBase> _likes;
    private ArrayList<ContainerBase> _sessions;
    private ICommand _commandQRCode;
    private ICommand _commandArchievements;
    private ICommand _commandLoadLikes;
    private ICommand _commandLoadSessions;
}
