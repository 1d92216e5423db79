package com.alsator.p865.valueObjects;

import com.alsator.p865.commands.ICommand;

import java.util.ArrayList;
import java.util.Date;

/**
 * A session of the event: start and end ("yyyy-MM-dd HH:mm" in the project), its speakers, and
 * the commands that add it to the agenda and remove it.
 */
public class ContainerSession extends ContainerTimelineBase {

    public String getStartsOnString() { return getPropertyValue("StartsOn"); }

    public String getEndsOnString() { return getPropertyValue("EndsOn"); }

    /** Comma-separated speaker identifiers. */
    public String getSpeakerIdentifiersString() { return getPropertyValue("SpeakerIdentifiers"); }

    /** "IsAgendaEnabled" = "1": the session can be put in the agenda. */
    public boolean getIsAgendaEnabled() { return "1".equals(getPropertyValue("IsAgendaEnabled")); }

    public Date getStartsOn() { return _startsOn; }
    public void setStartsOn(Date startsOn) { _startsOn = startsOn; }

    public Date getEndsOn() { return _endsOn; }
    public void setEndsOn(Date endsOn) { _endsOn = endsOn; }

    public ArrayList<ContainerSpeaker> getSpeakers() { return _speakers; }
    public void setSpeakers(ArrayList<ContainerSpeaker> speakers) { _speakers = speakers; }

    public ICommand getCommandAgendaAdd() { return _commandAgendaAdd; }
    public void setCommandAgendaAdd(ICommand command) { _commandAgendaAdd = command; }

    public ICommand getCommandAgendaRemove() { return _commandAgendaRemove; }
    public void setCommandAgendaRemove(ICommand command) { _commandAgendaRemove = command; }

    private Date _startsOn;
    private Date _endsOn;
    private ArrayList<ContainerSpeaker> _speakers;
    private ICommand _commandAgendaAdd;
    private ICommand _commandAgendaRemove;
}
