package com.alsator.p865.valueObjects;

/**
 * Wizard step: the user's projects (children) to choose from.
 */
public class ContainerWizardProjects extends ContainerWizardBase {
}
