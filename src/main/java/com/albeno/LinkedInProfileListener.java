/*
 * Callback for a profile request: the filled LinkedInProfile, or an error message.
 */
package com.albeno;

public interface LinkedInProfileListener
{
    void onSuccess(LinkedInProfile profile);

    void onFailure(String error);
}
