/*
 * Keeps the signed-in user's session and login-form state. Each setter here that changes what the
 * login screen shows announces its own name; setRoleId is the one that changes silently. Form
 * fields are plain strings stored as given, so passing null stores null.
 */
package com.alsator.p865.valueObjects;

import com.alsator.p865.commands.ICommand;

/**
 * The app's user (Model.getUser()): onboarding state, authentication, and the login and register
 * fields of the login screen.
 */
public class ContainerLogin extends ContainerUser {

    /** The onboarding state (0 start ... 70 content shown). */
    public int getState() { return _state; }
    /**
     * Announces "state" on every call, even for an unchanged value, so listeners may hear the same
     * state more than once.
     */
    public void setState(int state) { _state = state; notify("state"); }

    /** 6 is a guest. */
    public int getRoleId() { return _roleId; }
    /**
     * Sends no notification, so listeners do not hear a role change; a listener that needs the
     * role must read getRoleId when another event arrives.
     */
    public void setRoleId(int roleId) { _roleId = roleId; }

    public boolean getIsAuthenticated() { return _isAuthenticated; }
    /**
     * Authenticated and authenticating are separate flags, each announced on its own; setting one
     * leaves the other as it was.
     */
    public void setIsAuthenticated(boolean isAuthenticated) { _isAuthenticated = isAuthenticated; notify("isAuthenticated"); }

    public boolean getIsAuthenticating() { return _isAuthenticating; }
    public void setIsAuthenticating(boolean isAuthenticating) { _isAuthenticating = isAuthenticating; notify("isAuthenticating"); }

    public String getLoginName() { return _loginName; }
    public void setLoginName(String loginName) { _loginName = loginName; notify("loginName"); }

    public String getLoginPassword() { return _loginPassword; }
    /**
     * Each field edit sends one event named after its field, so a screen bound to several fields
     * gets one event per setter call.
     */
    public void setLoginPassword(String loginPassword) { _loginPassword = loginPassword; notify("loginPassword"); }

    public String getRegisterName() { return _registerName; }
    public void setRegisterName(String registerName) { _registerName = registerName; notify("registerName"); }

    public String getRegisterPassword() { return _registerPassword; }
    public void setRegisterPassword(String registerPassword) { _registerPassword = registerPassword; notify("registerPassword"); }

    public ICommand getCommandLogin() { return _commandLogin; }
    public void setCommandLogin(ICommand command) { _commandLogin = command; }

    public ICommand getCommandPassword() { return _commandPassword; }
    public void setCommandPassword(ICommand command) { _commandPassword = command; }

    public ICommand getCommandGuest() { return _commandGuest; }
    public void setCommandGuest(ICommand command) { _commandGuest = command; }

    private int _state;
    private int _roleId;
    private boolean _isAuthenticated;
    private boolean _isAuthenticating;
    private String _loginName;
    private String _loginPassword;
    private String _registerName;
    private String _registerPassword;
    private ICommand _commandLogin;
    private ICommand _commandPassword;
    private ICommand _commandGuest;
}
