package com.alsator.p865.valueObjects;

import com.alsator.p865.globals.Globals;

import java.io.File;
import java.util.Date;

/**
 * A project (event) of the user. The model's project also knows where its files are, which of
 * its resources are still missing, and the timestamp of its content.
 */
public class ContainerProject extends ContainerBase {
    //region Files
    public File getDirectoryProject() { return new File(Globals.directoryFiles(), "project_" + (_projectId != null ? _projectId : 0)); }

    public File getFilePathDataXML() { return new File(getDirectoryProject(), "data.xml"); }

    public File getFilePathSystemXML() { return new File(getDirectoryProject(), "system.xml"); }

    public File getFilePathProjectXML() { return new File(getDirectoryProject(), "project.xml"); }

    /** The project's resources whose files are not here yet (ContentResource objects). */
    public ObservableCollection<Object> getMissingResources() { return _missingResources; }
    //endregion

    //region Properties
    /** The content's timestamp; a change reloads the content. */
    public int getTimestamp() { return _timestamp; }
    public void setTimestamp(int timestamp) { _timestamp = timestamp; notify("timestamp"); }

    public Integer getProjectId() { return _projectId; }
    public void setProjectId(Integer projectId) { _projectId = projectId; }

    /** A project is listed by its name. */
    @Override
    public String getTitle() { return _name; }

    public String getName() { return _name; }
    public void setName(String name) { _name = name; }

    public void setLocation(String location) { _location = location; }

    public void setStartsOn(Date startsOn) { _startsOn = startsOn; }

    public void setEndsOn(Date endsOn) { _endsOn = endsOn; }

    public void setColor1(String color1) { _color1 = color1; }

    public void setColor2(String color2) { _color2 = color2; }

    public boolean getSupportsGamification() { return _supportsGamification; }
    public void setSupportsGamification(boolean supportsGamification) { _supportsGamification = supportsGamification; }

    public boolean getSupportsQRCode() { return _supportsQRCode; }
    public void setSupportsQRCode(boolean supportsQRCode) { _supportsQRCode = supportsQRCode; }
    //endregion

    //region Private Attributes
    private final ObservableCollection<Object> _missingResources = new ObservableCollection<>();
    private int _timestamp;
    private Integer _projectId;
    private String _name;
    private String _location;
    private Date _startsOn;
    private Date _endsOn;
    private String _color1;
    private String _color2;
    private boolean _supportsGamification;
    private boolean _supportsQRCode;
    //endregion
}
