package com.alsator.p865.valueObjects;

/**
 * Wizard step: push notifications.
 */
public class ContainerWizardPush extends ContainerWizardBase {
}
