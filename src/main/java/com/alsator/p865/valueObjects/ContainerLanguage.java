package com.alsator.p865.valueObjects;

/**
 * A language of the project: its colours, sharing text and the Q&A and polling addresses.
 */
public class ContainerLanguage extends ContainerFolder {

    public String getTwoDigitISOCode() { return getPropertyValue("TwoDigitISOCode"); }

    public String getColor1String() { return getPropertyValue("Color1"); }

    public String getColor2String() { return getPropertyValue("Color2"); }

    public String getUrlQuestions() { return getPropertyValue("UrlQuestions"); }

    public String getUrlPolling() { return getPropertyValue("UrlPolling"); }

    @Override
    public String getSharingTextTwitter() { return getPropertyValue("SharingTextTwitter"); }
}
