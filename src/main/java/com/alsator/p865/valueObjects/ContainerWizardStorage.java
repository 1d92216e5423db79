package com.alsator.p865.valueObjects;

/**
 * Wizard step: asks for the storage permission.
 */
public class ContainerWizardStorage extends ContainerWizardBase {
}
