package com.alsator.p865.valueObjects;

/**
 * A link: "Target" names a built-in screen ("{logout}", "{agenda}", ...), a container (link name
 * or identifier) or a web address. DataHandler resolves it into a type and a target.
 */
public class ContainerLink extends ContainerBase {

    public enum Types {
        Unknown, Container, Website, Logout, QRCode, Agenda, Likes, Profile, Moments, Inbox, Abstracts
    }

    public String getTargetName() { return getPropertyValue("Target"); }

    public Types getType() { return _type; }
    public void setType(Types type) { _type = type; }

    public ContainerBase getTarget() { return _target; }
    public void setTarget(ContainerBase target) { _target = target; }

    private Types _type = Types.Unknown;
    private ContainerBase _target;
}
