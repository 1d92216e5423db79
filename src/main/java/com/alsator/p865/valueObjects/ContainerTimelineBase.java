/*
 * Adds timeline data to a folder container. The show date and the text are read as raw strings
 * from the container's properties. A show date in seconds and the icon and image resources are
 * kept in fields that other code fills in.
 */
package com.alsator.p865.valueObjects;

import com.velsania.ContentResource;

/**
 * A container that can appear in the timeline, with its show date, text, icon and image.
 */
public class ContainerTimelineBase extends ContainerFolder {

    public String getTimelineDateShowString() { return getPropertyValue("TimelineDateShow"); }

    public String getTimelineText() { return getPropertyValue("TimelineText"); }

    /** Seconds since the epoch. */
    public int getTimelineDateShow() { return _timelineDateShow; }
    /**
     * Nothing here derives this from the "TimelineDateShow" string; it stays 0 until a caller sets
     * it.
     */
    public void setTimelineDateShow(int timelineDateShow) { _timelineDateShow = timelineDateShow; }

    public ContentResource getTimelineResourceIcon() { return _timelineResourceIcon; }
    public void setTimelineResourceIcon(ContentResource timelineResourceIcon) { _timelineResourceIcon = timelineResourceIcon; }

    public ContentResource getTimelineResourceImage() { return _timelineResourceImage; }
    public void setTimelineResourceImage(ContentResource timelineResourceImage) { _timelineResourceImage = timelineResourceImage; }

    private int _timelineDateShow;
    private ContentResource _timelineResourceIcon;
    private ContentResource _timelineResourceImage;
}
