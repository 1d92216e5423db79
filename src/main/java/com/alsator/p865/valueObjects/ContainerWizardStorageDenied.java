package com.alsator.p865.valueObjects;

/**
 * Wizard step shown while the storage permission is missing; it opens the app's settings.
 */
public class ContainerWizardStorageDenied extends ContainerWizardBase {
}
