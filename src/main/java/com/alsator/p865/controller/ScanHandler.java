/*
 * Adds a QR scan command to each loaded container and handles the scan result. Executing it first
 * makes sure camera permission is granted; a grant re-runs the command on the top opened
 * container. It then registers this handler for activity results and starts the ZXing capture
 * activity with request code 0. The scanned text is reported through the user's action command and
 * then opened as a URL through the top container's select command, or matched against identifiers
 * of containers under the root opened container.
 */
package com.alsator.p865.controller;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.velsania.ContentHandler;
import com.alsator.p865.MainActivity;
import com.alsator.p865.R;
import com.alsator.p865.commands.RelayCommand;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerWebsite;
import com.alsator.p865.valueObjects.RequestAction;
import com.google.zxing.client.android.CaptureActivity;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class ScanHandler extends BaseHandler implements MainActivity.MainActivityResultListener {
	
	@Override
	protected void loadContainer(ContainerBase container) {
		super.loadContainer(container);
		container.setCommandScan(new RelayCommand(container, this));
	}
	
	@Override
	protected void unloadContainer(ContainerBase container) {
		super.unloadContainer(container);
		commandDispose(container.getCommandScan());
	}
	
	@Override
	protected void baseHandlerPermissionResult(String permission, boolean granted) {
		super.baseHandlerPermissionResult(permission, granted);

		// The first execute returned early to ask for permission, so after the grant the scan is
		// retried on the top opened container.
		if (Manifest.permission.CAMERA.equals(permission) && granted == true) {
			Object object = _model.getOpenedContainers().peek();
			if (object instanceof ContainerBase) {
				ContainerBase container = (ContainerBase)object;
				if (container.getCommandScan() != null) {
					if (container.getCommandScan().canExecute(null)) {
						container.getCommandScan().execute(null);
					}
				}
			}
		}
	}

	@Override
	public boolean relayCommandCanExecute(RelayCommand command, Object parameter) {
		// Enabled only when the project supports QR codes.
		if (command == ((ContainerBase)command.getObject()).getCommandScan()) {
			if (_model.getProject().getSupportsQRCode() == false) return false;
			return true;
		}
		return super.relayCommandCanExecute(command, parameter);
	}

	@Override
	public void relayCommandExecute(RelayCommand command, Object parameter) {
		super.relayCommandExecute(command, parameter);

		if (command == ((ContainerBase)command.getObject()).getCommandScan()) {
			if (baseHandlerPermissionIsGranted(Manifest.permission.CAMERA) == false) {
				baseHandlerPermissionRequest(Manifest.permission.CAMERA);
				return;
			}
			// Registering first lets onActivityResult here receive the capture result.
			MainActivity.getSharedActivity().setActivityResultListener(this);
			Intent intent = new Intent(MainActivity.getSharedActivity().getApplicationContext(), CaptureActivity.class);
			intent.setAction("com.google.zxing.client.android.SCAN");
			// False keeps scans out of the scanner's own history.
			intent.putExtra("SAVE_HISTORY", false);
			MainActivity.getSharedActivity().startActivityForResult(intent, 0);
		}
	}
	
	/* MainActivityResultListener */

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Code 0 matches the startActivityForResult call above.
		if (requestCode == 0) {
			if (resultCode == Activity.RESULT_OK) {
				String contents = intent.getStringExtra("SCAN_RESULT");
				if (contents == null) return;

				// report scan action
				_model.getUser().getCommandAction().execute(new RequestAction(1012, contents, null));

				// check if contents is an url
				URL contentsUrl = null;
				if (contents.startsWith("http") || contents.startsWith("www")) try {
					contentsUrl = new URL(contents);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}

				Object openedContainer = _model.getOpenedContainers().peek();
				ContainerBase openedContainerBase = (ContainerBase)openedContainer;

				// A URL always ends handling here, whether select accepted it or not; a website
				// container it opens gets the scan tab title.
				if (contentsUrl != null) {	// if contents is an URL, open it here
					if (contentsUrl != null && openedContainerBase != null && openedContainerBase.getCommandSelect() != null && openedContainerBase.getCommandSelect().canExecute(contentsUrl)) {
						openedContainerBase.getCommandSelect().execute(contentsUrl);
						openedContainer = _model.getOpenedContainers().peek();
						if (openedContainer instanceof ContainerWebsite) ((ContainerWebsite)openedContainer).setTitle(getContext().getString(R.string.TabBarMenuScan));
					}
					return;
				}

				// if contents is not an URL, find it in our containers
				ArrayList<ContainerBase> containers = ContentHandler.getAllContainerFromParent(_model.getOpenedContainers().firstElement(), ContainerBase.class);
				for (ContainerBase container : containers) {
					if (container.getIdentifier() == null) continue;
					if (container.getIdentifier().equals(contents) == false) continue;
					// The first container whose identifier equals the scanned text and that the
					// opened container accepts is selected.
					if (openedContainerBase == null || openedContainerBase.getCommandSelect().canExecute(container) == false) {
						continue;
					}
					openedContainerBase.getCommandSelect().execute(container);
					break;
				}
			}
		}
	}
}
