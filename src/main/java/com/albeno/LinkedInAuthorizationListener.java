/*
 * Callback for the sign-in step: an authorization code, a user cancel, or error text.
 */
package com.albeno;

public interface LinkedInAuthorizationListener
{
    void onSuccess(String authorizationCode);

    void onCancel();

    void onFailure(String error);
}
