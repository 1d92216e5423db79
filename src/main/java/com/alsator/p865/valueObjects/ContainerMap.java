package com.alsator.p865.valueObjects;

import com.alsator.p865.view.controls.CustomView;

/**
 * A map image ("MapFileHash") with a pin image ("PinFileHash") at a point of the image
 * ("PinCenter", "x,y"); the corners' coordinates ("lat,lon") place the user on it.
 */
public class ContainerMap extends ContainerBase {
    /** A geographic position. */
    public class Coordinate {
        public void setLatitude(double latitude) { _latitude = latitude; }

        public void setLongitude(double longitude) { _longitude = longitude; }

        private double _latitude;
        private double _longitude;
    }

    public String getFilePathMap() { return getFilePath("MapFileHash"); }

    public String getFilePathPin() { return getFilePath("PinFileHash"); }

    public String getPinCenterString() { return getPropertyValue("PinCenter"); }

    public String getUpperLeftCornerCoordinateString() { return getPropertyValue("UpperLeftCornerCoordinate"); }

    public String getLowerRightCornerCoordinateString() { return getPropertyValue("LowerRightCornerCoordinate"); }

    public CustomView.Point getPinCenter() { return _pinCenter; }
    public void setPinCenter(CustomView.Point pinCenter) { _pinCenter = pinCenter; }

    public void setCoordinateUpperLeft(Coordinate coordinate) { _coordinateUpperLeft = coordinate; }

    public void setCoordinateLowerRight(Coordinate coordinate) { _coordinateLowerRight = coordinate; }

    /** The user's position on the map image; null while unknown. */
    public CustomView.Point getUserCenter() { return null; }

    private CustomView.Point _pinCenter;
    private Coordinate _coordinateUpperLeft;
    private Coordinate _coordinateLowerRight;
}
