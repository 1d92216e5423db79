package com.alsator.p865.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alsator.p865.BeaconsBaseUtil;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerBeacon;
import com.velsania.ContentHandler;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;

import beacons.BeaconScanner;

/**
 * Joins the beacon containers of the loaded content to the beacon scanner. Whenever the content's
 * children change, their regions ("uuid[,major[,minor]]"), notification texts and parent
 * identifiers are written to the parallel lists BeaconsBaseUtil reads, and the regions are
 * monitored. Entering a region not handled yet records it and posts its notification.
 */
public class BaseHandlerLocation extends BaseHandler implements BeaconScanner.Listener {
	
	public BaseHandlerLocation() {
		_model.getContainerContent().addPropertyChangeListener(this);
	}
	
	public void dispose() {
		_model.getContainerContent().removePropertyChangeListener(this);
		BeaconScanner.getShared().stopMonitoring(this);
		super.dispose();
	}
	
	private void loadBeacons() {
		ArrayList<String> regionIdentifiers = new ArrayList<String>();
		ArrayList<String> notificationTexts = new ArrayList<String>();
		ArrayList<String> containerParentIds = new ArrayList<String>();
		for (ContainerBeacon beacon : ContentHandler.getAllContainerFromParent(_model.getContainerContent(), ContainerBeacon.class)) {
			if (beacon.getRegionIdentifier() == null || beacon.getRegionIdentifier().length() == 0) continue;
			// Built like BeaconsBaseUtil.saveRegionAsHandled: the minor only together with a major.
			String region = beacon.getRegionIdentifier();
			if (beacon.getMajorString() != null && beacon.getMajorString().length() > 0) {
				region += "," + beacon.getMajor();
				if (beacon.getMinorString() != null && beacon.getMinorString().length() > 0) {
					region += "," + beacon.getMinor();
				}
			}
			regionIdentifiers.add(region);
			notificationTexts.add(beacon.getNotificationText() != null ? beacon.getNotificationText() : "");
			containerParentIds.add(((ContainerBase) beacon.getParent()).getIdentifier());
		}
		SharedPreferences.Editor editor = getContext().getSharedPreferences("BeaconHandlerSharedPreferencesKey", Context.MODE_PRIVATE).edit();
		editor.putString("regionIdentifiers", TextUtils.join(";", regionIdentifiers));
		editor.putString("notificationTexts", TextUtils.join(";", notificationTexts));
		editor.putString("beaconContainerParentIds", TextUtils.join(";", containerParentIds));
		editor.commit();
		BeaconScanner.getShared().startMonitoring(this, regionIdentifiers);
	}
	
	// beacons
	
	@Override
	public void beaconScannerDidEnterRegion(String uuid, String major, String minor) {
		if (BeaconsBaseUtil.isBeaconHandledAlready(getContext(), uuid, major, minor)) return;
		BeaconsBaseUtil.saveRegionAsHandled(getContext(), uuid, major, minor);
		BeaconsBaseUtil.handleBeacon(getContext(), uuid);
	}
	
	// observers
	
	public void propertyChange(PropertyChangeEvent event) {
		super.propertyChange(event);
		if (event.getSource() == _model.getContainerContent() && event.getPropertyName().equals("children")) {
			loadBeacons();
		}
	}

}
