package com.albeno;

/**
 * A share posted by LinkedInHttpClient.share. Visibility 1 is "anyone", any other value "none".
 */
public class LinkedInShare
{
    private String _comment;
    private int _visibility;
    private LinkedInShareImage _image;

    public LinkedInShare(String comment, int visibility, LinkedInShareImage image)
    {
        _comment = comment;
        _visibility = visibility;
        _image = image;
    }

    public String getComment()
    {
        return _comment;
    }

    public int getVisibility()
    {
        return _visibility;
    }

    public LinkedInShareImage getImage()
    {
        return _image;
    }
}
