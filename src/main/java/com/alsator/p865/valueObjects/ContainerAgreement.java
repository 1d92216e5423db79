/*
 * Holds a consent choice. The metadata id comes as raw text from the content, while callers set
 * the parsed id and the agreed flag; only the flag announces its changes.
 */
package com.alsator.p865.valueObjects;

/**
 * A consent switch stored as the user's metadata "MetadataId" ("1" agreed, "0" not).
 */
public class ContainerAgreement extends ContainerBase {

    public String getMetadataIdString() { return getPropertyValue("MetadataId"); }

    public Integer getMetadataId() { return _metadataId; }
    public void setMetadataId(Integer metadataId) { _metadataId = metadataId; }

    public boolean getHasAgreed() { return _hasAgreed; }
    public void setHasAgreed(boolean hasAgreed) { _hasAgreed = hasAgreed; notify("hasAgreed"); }

    private Integer _metadataId;
    private boolean _hasAgreed;
}
