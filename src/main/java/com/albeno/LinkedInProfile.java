package com.albeno;

import java.util.HashMap;

/**
 * The fields of a profile as the profile call returns them (JSON keys such as "emailAddress").
 */
public class LinkedInProfile
{
    private HashMap<String, String> _fields = new HashMap<>();

    public HashMap<String, String> getFields()
    {
        return _fields;
    }

    public String getMail()
    {
        return _fields.get("emailAddress");
    }

    public String getPictureUrl()
    {
        return _fields.get("pictureUrl");
    }

    public String getPublicProfileUrl()
    {
        return _fields.get("publicProfileUrl");
    }
}
