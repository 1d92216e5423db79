package com.alsator.p865.valueObjects;

/**
 * Wizard step: the privacy statement.
 */
public class ContainerWizardPrivacy extends ContainerWizardBase {
}
