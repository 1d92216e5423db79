/*
 * Callback for an access-token request: the token on success, otherwise an error message.
 */
package com.albeno;

public interface LinkedInAccessListener
{
    void onSuccess(String accessToken);

    void onFailure(String error);
}
