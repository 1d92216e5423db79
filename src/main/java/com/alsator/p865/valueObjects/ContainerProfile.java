/*
 * Extends the user with the profile screen's pending photo and its save, logout, photo import and
 * photo removal commands. Only the photo setter notifies listeners.
 */
package com.alsator.p865.valueObjects;

import com.alsator.p865.commands.ICommand;

import java.io.File;

/**
 * The user's profile screen; a new photo waits in "PhotoImage" until it is saved.
 */
public class ContainerProfile extends ContainerUser {

    public File getPhotoImage() { return _photoImage; }
    /**
     * Announces "PhotoImage" with a capital P, unlike the lower-case names elsewhere, so listeners
     * must match that exact string; passing null stores null and still announces.
     */
    public void setPhotoImage(File photoImage) { _photoImage = photoImage; notify("PhotoImage"); }

    public ICommand getCommandSave() { return _commandSave; }
    public void setCommandSave(ICommand command) { _commandSave = command; }

    public ICommand getCommandLogout() { return _commandLogout; }
    public void setCommandLogout(ICommand command) { _commandLogout = command; }

    public ICommand getCommandPhotoImport() { return _commandPhotoImport; }
    public void setCommandPhotoImport(ICommand command) { _commandPhotoImport = command; }

    public ICommand getCommandPhotoRemove() { return _commandPhotoRemove; }
    public void setCommandPhotoRemove(ICommand command) { _commandPhotoRemove = command; }

    private File _photoImage;
    private ICommand _commandSave;
    private ICommand _commandLogout;
    private ICommand _commandPhotoImport;
    private ICommand _commandPhotoRemove;
}
