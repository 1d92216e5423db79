package com.albeno;

/**
 * The app's registration with LinkedIn: where the sign-in page returns to, the client's id and
 * secret, and the permissions it asks for.
 */
public class LinkedInApplication
{
    private String _redirectURL;
    private String _clientId;
    private String _clientSecret;
    private String[] _grantedAccess;

    public LinkedInApplication(String redirectURL, String clientId, String clientSecret, String[] grantedAccess)
    {
        _redirectURL = redirectURL;
        _clientId = clientId;
        _clientSecret = clientSecret;
        _grantedAccess = grantedAccess;
    }

    public String getRedirectURL()
    {
        return _redirectURL;
    }

    public String getClientId()
    {
        return _clientId;
    }

    public String getClientSecret()
    {
        return _clientSecret;
    }

    public String[] getGrantedAccess()
    {
        return _grantedAccess;
    }
}
