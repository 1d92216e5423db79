package com.alsator.p865.valueObjects;

/**
 * The user's inbox.
 */
public class ContainerInbox extends ContainerFolder {
}
