package com.albeno;

/**
 * The image (and the address it links to) attached to a LinkedInShare.
 */
public class LinkedInShareImage
{
    private String _url;
    private String _title;
    private String _description;

    public LinkedInShareImage(String url, String title, String description)
    {
        _url = url;
        _title = title;
        _description = description;
    }

    public String getUrl()
    {
        return _url;
    }

    public String getTitle()
    {
        return _title;
    }

    public String getDescription()
    {
        return _description;
    }
}
