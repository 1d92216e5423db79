package com.alsator.p865.controller;

import android.content.ContentValues;

import com.velsania.ContentContainer;
import com.alsator.p865.commands.RelayCommand;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerTimeline;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The feed: every loaded container gets the feed command, which opens a timeline of the entries
 * the data handler wrote into the Timeline table whose show date has passed, newest first.
 */
public class TimelineHandler extends BaseHandler {

	@Override
	protected void loadContainer(ContainerBase container) {
		super.loadContainer(container);
		container.setCommandFeed(new RelayCommand(container, this));
	}

	@Override
	protected void unloadContainer(ContainerBase container) {
		super.unloadContainer(container);
		commandDispose(container.getCommandFeed());
	}

	@Override
	public boolean relayCommandCanExecute(RelayCommand command, Object parameter) {
		// The feed can't be opened on top of itself.
		if (command == ((ContainerBase)command.getObject()).getCommandFeed()) {
			return !(_model.getOpenedContainers().peek() instanceof ContainerTimeline);
		}
		return super.relayCommandCanExecute(command, parameter);
	}

	@Override
	public void relayCommandExecute(RelayCommand command, Object parameter) {
		super.relayCommandExecute(command, parameter);

		// The tab bar executes the feed command without asking, so it is asked here.
		if (command == ((ContainerBase)command.getObject()).getCommandFeed() && command.canExecute(parameter)) {
			ArrayList<ContentValues> values = _database.select("Timeline", null, "dateShow <= ?", new String[] { String.valueOf(System.currentTimeMillis() / 1000) });
			Collections.sort(values, new Comparator<ContentValues>() {
				public int compare(ContentValues value1, ContentValues value2) {
					return value2.getAsInteger("dateShow").compareTo(value1.getAsInteger("dateShow"));
				}
			});
			// Each entry is a new container of its row's class with the row's identifier, which
			// the handlers fill from the loaded content when it loads.
			ArrayList<ContentContainer> entries = new ArrayList<ContentContainer>();
			for (ContentValues value : values) {
				ContainerBase entry;
				try {
					entry = createContainerWithClass(Class.forName(ContainerBase.class.getName().replace(ContainerBase.class.getSimpleName(), "") + value.getAsString("containerClass")));
				} catch (Exception e) {
					continue;
				}
				if (entry == null) continue;
				entry.setIdentifier(value.getAsString("identifier"));
				entries.add(initializeContainerAll(entry));
			}
			ContainerTimeline timeline = (ContainerTimeline) initializeContainerAll(new ContainerTimeline());
			timeline.setChildren(entries);
			_model.getOpenedContainers().push(timeline);
		}
	}
}
