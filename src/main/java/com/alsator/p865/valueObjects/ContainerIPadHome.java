package com.alsator.p865.valueObjects;

/**
 * A tablet home page; removed from the content on this app.
 */
public class ContainerIPadHome extends ContainerFolder {
}
