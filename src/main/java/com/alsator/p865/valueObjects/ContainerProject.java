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

    public void setLocation(String location) { }

    public void setStartsOn(Date startsOn) { }

    public void setEndsOn(Date endsOn) { }

    public void setColor1(String color1) { }

    public void setColor2(String color2) { }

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
    private boolean _supportsGamification;
    private boolean _supportsQRCode;
    //endregion
}
