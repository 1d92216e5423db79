package com.alsator.p865.valueObjects;

/**
 * Wizard step: bluetooth (beacons).
 */
public class ContainerWizardBluetooth extends ContainerWizardBase {
}
