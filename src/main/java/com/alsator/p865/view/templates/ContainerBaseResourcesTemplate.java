/*
 * Lets the user attach a picture to a container from its user header. load finds the first
 * UserHeaderView inside the content view and listens to its taps. A tap opens a dialog whose first
 * item starts an image picker; for a ContainerProfile, further items run the profile's photo
 * import and photo removal commands when they can execute. The picker's result comes back through
 * MainActivity's single result listener and is copied into a new file in Globals.directoryFiles().
 * That file is then handed to baseResourcesTemplateDidSelectResource, which subclasses override.
 */
package com.alsator.p865.view.templates;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.alsator.p865.MainActivity;
import com.alsator.p865.R;
import com.alsator.p865.commands.ICommand;
import com.alsator.p865.globals.Globals;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerProfile;
import com.alsator.p865.view.controls.UserHeaderView;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Base of the templates that take a resource file chosen by the user (the profile takes it as its
 * photo). A tap on the user header offers: choose a photo (an image picked in another app, copied
 * to the files directory), and for a profile the photo import and photo removal commands.
 */
public class ContainerBaseResourcesTemplate extends ContainerBaseTemplate implements UserHeaderView.IUserHeaderViewListener, MainActivity.MainActivityResultListener
{
	/**
	 * Tags the picker request so onActivityResult can ignore results started by other requests
	 * that reach this same listener.
	 */
	private static final int RequestCodeResource = 865;

	public ContainerBaseResourcesTemplate(ContainerBase container, Context context)
	{
		super(container, context);
	}

	/**
	 * Receives the chosen file. The base does nothing with it.
	 */
	protected void baseResourcesTemplateDidSelectResource(File file)
	{
	}

	@Override
	public void load()
	{
		super.load();

		// Depth-first search that only finds the first header; any further headers in the content
		// get no listener.
		UserHeaderView header = findUserHeader(_viewContent);
		if (header != null)
			header.setListener(this);
	}

	@Override
	public void userHeaderViewSelected(UserHeaderView userHeaderView)
	{
		// Runs parallel to titles, so the index of the tapped dialog item picks the action; a null
		// entry stands for "choose a photo".
		final ArrayList<Object> actions = new ArrayList<>();
		ArrayList<String> titles = new ArrayList<>();
		actions.add(null);
		titles.add(getContext().getString(R.string.ResourcesChoosePhoto));
		if (_container instanceof ContainerProfile)
		{
			ContainerProfile profile = (ContainerProfile) _container;
			// A command is offered only when it exists and canExecute(null) allows it, so the
			// dialog has one to three items.
			if (profile.getCommandPhotoImport() != null && profile.getCommandPhotoImport().canExecute(null))
			{
				actions.add(profile.getCommandPhotoImport());
				titles.add(getContext().getString(R.string.ResourcesImportLinkedIn));
			}
			if (profile.getCommandPhotoRemove() != null && profile.getCommandPhotoRemove().canExecute(null))
			{
				actions.add(profile.getCommandPhotoRemove());
				titles.add(getContext().getString(R.string.ResourcesRemovePhoto));
			}
		}
		new AlertDialog.Builder(getContext())
				.setItems(titles.toArray(new String[0]), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// For example, with import and remove both offered, which 0 opens the
						// picker, 1 runs import and 2 runs remove.
						if (actions.get(which) == null)
							choosePhoto();
						else
							executeCommand((ICommand) actions.get(which), null);
					}
				})
				.setNegativeButton(R.string.Cancel, null)
				.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Ignores other request codes, a cancelled picker and a result without a content URI.
		if (requestCode != RequestCodeResource || resultCode != Activity.RESULT_OK || data == null || data.getData() == null)
			return;
		// The name is random, so each pick makes a new file; it always ends in .jpg, whatever
		// image type was picked.
		File file = new File(Globals.directoryFiles(), UUID.randomUUID().toString() + ".jpg");
		try (InputStream stream = getContext().getContentResolver().openInputStream(data.getData()))
		{
			FileUtils.copyInputStreamToFile(stream, file);
		}
		catch (Exception e)
		{
			// When opening or copying fails, the subclass callback is not called.
			return;
		}
		baseResourcesTemplateDidSelectResource(file);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
	}

	private void choosePhoto()
	{
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		// Registers this template first so the picker's result is delivered here.
		MainActivity.getSharedActivity().setActivityResultListener(this);
		MainActivity.getSharedActivity().startActivityForResult(intent, RequestCodeResource);
	}

	/**
	 * Pre-order search: the view itself, then each child subtree in order, returning the first
	 * match or null.
	 */
	private static UserHeaderView findUserHeader(View view)
	{
		if (view instanceof UserHeaderView)
			return (UserHeaderView) view;
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				UserHeaderView found = findUserHeader(((ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
