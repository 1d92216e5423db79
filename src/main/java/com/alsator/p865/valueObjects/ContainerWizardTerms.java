package com.alsator.p865.valueObjects;

/**
 * Wizard step: the terms of use.
 */
public class ContainerWizardTerms extends ContainerWizardBase {
}
