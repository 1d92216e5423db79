/*
 * Callback for posting a share: success with no data, or error text.
 */
package com.albeno;

public interface LinkedInShareListener
{
    void onSuccess();

    void onFailure(String error);
}
