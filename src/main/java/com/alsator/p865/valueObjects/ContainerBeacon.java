package com.alsator.p865.valueObjects;

/**
 * A beacon region ("RegionIdentifier", "Major", "Minor") and the notification shown on entering
 * it. It hides itself and its parent, the container the notification opens.
 */
public class ContainerBeacon extends ContainerBase {

    public String getRegionIdentifier() { return getPropertyValue("RegionIdentifier"); }

    public String getMajorString() { return getPropertyValue("Major"); }

    public String getMinorString() { return getPropertyValue("Minor"); }

    public String getNotificationText() { return getPropertyValue("NotificationText"); }

    public Integer getMajor() { return _major; }
    public void setMajor(Integer major) { _major = major; }

    public Integer getMinor() { return _minor; }
    public void setMinor(Integer minor) { _minor = minor; }

    private Integer _major;
    private Integer _minor;
}
