/*
 * Records agenda add and remove actions for sessions in a local "Events" table and keeps that
 * table in step with the server. Each unsynced row is sent as its own RequestEvent; only when no
 * unsynced rows are left is the full list fetched with RequestEvents. Replies arrive through the
 * completed-requests collection. The dashboard's session list is rebuilt from the latest row per
 * session identifier, and the agenda commands are enabled from that same latest row. Sync is also
 * started by resume, by login state changes and by the load-sessions command.
 */
package com.alsator.p865.controller;

import android.content.ContentValues;

import com.alsator.p865.commands.RelayCommand;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerContent;
import com.alsator.p865.valueObjects.ContainerDashboard;
import com.alsator.p865.valueObjects.ContainerSession;
import com.alsator.p865.valueObjects.ObservableCollection;
import com.alsator.p865.valueObjects.RequestEvent;
import com.alsator.p865.valueObjects.RequestEvents;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class EventsHandler extends BaseHandler {
	
	/**
	 * Registers on the user, the container content and the completed-requests collection; dispose
	 * removes the same three listeners, so the two must be changed together.
	 */
	public EventsHandler() {
		_model.getUser().addPropertyChangeListener(this);
		_model.getContainerContent().addPropertyChangeListener(this);
		_model.getCompletedRequests().addListener(this);
	}
	
	public void dispose() {
		_model.getUser().removePropertyChangeListener(this);
		_model.getContainerContent().removePropertyChangeListener(this);
		_model.getCompletedRequests().removeListener(this);
		super.dispose();
	}
	
	// utils
	
	private void saveEvent(RequestEvent.ResponseEvent event, boolean synced) {
		// Builds one "Events" row. Single quotes in the identifier are doubled so it fits inside
		// the SQL string literal of the row condition.
		ContentValues values = new ContentValues();
		values.put("identifier", event.getIdentifier());
		values.put("clName", event.getClassName());
		values.put("timestamp", event.getTimestamp());
		values.put("isInAgenda", event.getIsInAgenda());
		values.put("isSynced", synced);
		_database.save("Events",
					   values,
					   "identifier='" + String.valueOf(event.getIdentifier()).replace("'", "''") + "' AND timestamp=" + event.getTimestamp());
	}
	
	/**
	 * Returns while the user is logged out or while any event request is queued, so only one batch
	 * is in flight at a time. Each successful RequestEvent reply marks its row as synced and calls
	 * this again. The full RequestEvents fetch is issued only once the "isSynced=0" select comes
	 * back empty.
	 */
	private void synchronize() {
		if (!_model.getUser().getIsAuthenticated()) return;
		for (Object o : _model.getRequests()) {
			if (o instanceof RequestEvents || o instanceof RequestEvent) {
				return;
			}
		}
		ArrayList<ContentValues> sessionsUnsynced = _database.select("Events", "isSynced=0");
		if (sessionsUnsynced.size() > 0) {
			for (ContentValues values : sessionsUnsynced) {
				RequestEvent request = new RequestEvent();
				RequestEvent.ResponseEvent event = request.new ResponseEvent();
				event.setIdentifier(values.getAsString("identifier"));
				event.setClassName(values.getAsString("clName"));
				event.setTimestamp(values.getAsInteger("timestamp"));
				event.setIsInAgenda(values.getAsBoolean("isInAgenda"));
				request.setEvent(event);
				_model.getRequests().add(request);
			}
		} else {
			_model.getRequests().add(new RequestEvents());
		}
	}
	
	/**
	 * Shows only sessions whose newest row is in the agenda. Rows are sorted by timestamp
	 * ascending, and a row is skipped when a later row has the same identifier. For example, with
	 * A@1 in the agenda and A@5 removed, A@1 is skipped as superseded and A@5 is skipped as not in
	 * the agenda, so A does not appear.
	 */
	private void updateDashboard(ContainerDashboard dashboard) {
		ArrayList<ContentValues> values = _database.select("Events");
		Collections.sort(values, new Comparator<ContentValues>() {
			public int compare(ContentValues v1, ContentValues v2) {
				return v1.getAsInteger("timestamp").compareTo(v2.getAsInteger("timestamp"));
			}
		});
		ArrayList<ContainerBase> sessions = new ArrayList<ContainerBase>();
		for (int x = 0; x < values.size(); x++) {
			ContentValues value = values.get(x);
			boolean skip = false;
			for (int y = x + 1; y < values.size(); y++) {
				if (values.get(y).getAsString("identifier").equals(value.getAsString("identifier"))) {
					skip = true;
					break;
				}
			}
			if (skip || !value.getAsBoolean("isInAgenda")) continue;
			ContainerBase session;
			try {
				// The container class is found by taking ContainerBase's full name with its simple
				// name removed, which leaves the package prefix, and appending the stored class
				// name. Rows whose class cannot be loaded or created are skipped.
				Class<?> classObject = Class.forName(ContainerBase.class
						.getName()
						.replace(ContainerBase.class.getSimpleName(), "")
						+ value.getAsString("clName"));
				session = createContainerWithClass(classObject);
			} catch (Exception e) {
				continue;
			}
			if (session == null) continue;
			sessions.add(session);
			session.setIdentifier(value.getAsString("identifier"));
			initializeContainerAll(session);
			loadContainerAll(session);
		}
		// Removes sessions without a start date so the comparator below never sees null. The x--
		// keeps the index on the element that slid into the removed slot.
		for (int x = 0; x < sessions.size(); x++) {
			ContainerSession session = (ContainerSession) sessions.get(x);
			if (session.getStartsOn() == null) {
				sessions.remove(x);
				x--;
			}
		}
		Collections.sort(sessions, new Comparator<ContainerBase>() {
			public int compare(ContainerBase b1, ContainerBase b2) {
				ContainerSession s1 = (ContainerSession) b1;
				ContainerSession s2 = (ContainerSession) b2;
				return s1.getStartsOn().compareTo(s2.getStartsOn());
			}
		});
		dashboard.setSessions(sessions);
	}
	
	private void loadSession(ContainerSession session) {
		// Both agenda commands are bound to the session and routed back to this handler;
		// unloadSession disposes the same two commands.
		session.setCommandAgendaAdd(new RelayCommand(session, this));
		session.setCommandAgendaRemove(new RelayCommand(session, this));
	}
	
	private void unloadSession(ContainerSession session) {
		commandDispose(session.getCommandAgendaAdd());
		commandDispose(session.getCommandAgendaRemove());
	}
	
	// base
	
	protected void loadContainer(ContainerBase container) {
		super.loadContainer(container);
		if (container instanceof ContainerDashboard) {
			ContainerDashboard dashboard = (ContainerDashboard) container;
			// Load-sessions is set up on load and disposed on unload, where the session list is
			// also cleared.
			dashboard.setCommandLoadSessions(new RelayCommand(container, this));
		} else if (container instanceof ContainerSession) {
			loadSession((ContainerSession) container);
		}
	}
	
	protected void unloadContainer(ContainerBase container) {
		super.unloadContainer(container);
		if (container instanceof ContainerDashboard) {
			ContainerDashboard dashboard = (ContainerDashboard) container;
			commandDispose(dashboard.getCommandLoadSessions());
			dashboard.setCommandLoadSessions(null);
			dashboard.setSessions(null);
		} else if (container instanceof ContainerSession) {
			unloadSession((ContainerSession) container);
		}
	}
	
	// model
	
	public void applicationDidResume() {
		super.applicationDidResume();
		// Resuming retries any rows left unsynced, or refreshes the full list.
		synchronize();
	}
	
	// commands
	
	public boolean relayCommandCanExecute(RelayCommand command, Object parameter) {
		boolean returnValue = super.relayCommandCanExecute(command, parameter);
		if (command.getObject() instanceof ContainerSession) {
			ContainerSession session = (ContainerSession) command.getObject();
			// The agenda commands depend on the newest "Events" row for this identifier. With no
			// rows only Add is enabled. Otherwise Add is enabled when the latest row is out of the
			// agenda and Remove when it is in. For example, if the latest row is in the agenda and
			// the command is Add, true != true, so Add is disabled.
			if (command == session.getCommandAgendaAdd() || command == session.getCommandAgendaRemove()) {
				if (_model.getUser().getRoleId() == 6) return false;
				if (!session.getIsAgendaEnabled()) return false;
				ArrayList<ContentValues> values = _database.select("Events",
						"identifier='" + String.valueOf(session.getIdentifier()).replace("'", "''") + "'");
				if (values.size() == 0) return command == session.getCommandAgendaAdd();
				Collections.sort(values, new Comparator<ContentValues>() {
					public int compare(ContentValues v1, ContentValues v2) {
						return v1.getAsInteger("timestamp").compareTo(v2.getAsInteger("timestamp"));
					}
				});
				return values.get(values.size() - 1).getAsBoolean("isInAgenda") != (command == session.getCommandAgendaAdd());
			}
		} else if (command.getObject() instanceof ContainerDashboard) {
			ContainerDashboard dashboard = (ContainerDashboard) command.getObject();
			if (command == dashboard.getCommandLoadSessions()) return true;
		}
		return returnValue;
	}
	
	public void relayCommandExecute(RelayCommand command, Object parameter) {
		super.relayCommandExecute(command, parameter);
		if (command.getObject() instanceof ContainerSession) {
			ContainerSession session = (ContainerSession) command.getObject();
			if (command == session.getCommandAgendaAdd() || command == session.getCommandAgendaRemove()) {
				// A logged-out user gets the user select command instead, and nothing is recorded.
				if (!_model.getUser().getIsAuthenticated()) {
					_model.getUser().getCommandSelect().execute(_model.getUser());
					return;
				}
				RequestEvent request = new RequestEvent();
				RequestEvent.ResponseEvent event = request.new ResponseEvent();
				event.setIdentifier(session.getIdentifier());
				event.setClassName(session.getClass().getSimpleName());
				event.setTimestamp((int) (new Date().getTime() / 1000)); // this value will be set correctly, if synchronization takes place
				event.setIsInAgenda(command == session.getCommandAgendaAdd());
				// Saved as unsynced first, so the change shows locally before the server confirms
				// it.
				saveEvent(event, false);
				command.trigerCanExecuteChanged();
				synchronize();
				for (ContainerDashboard dashboard : getVisibleContainersOfClass(ContainerDashboard.class)) {
					updateDashboard(dashboard);
				}
			}
		} else if (command.getObject() instanceof ContainerDashboard) {
			ContainerDashboard dashboard = (ContainerDashboard) command.getObject();
			if (command == dashboard.getCommandLoadSessions()) {
				updateDashboard(dashboard);
				// The dashboard is drawn from local rows first, then the server sync is started.
				synchronize();
			}
		}
	}
	
	// collections
	
	public void observableCollectionDidAddObject(ObservableCollection<Object> collection, Object item) {
		super.observableCollectionDidAddObject(collection, item);
		if (collection == _model.getCompletedRequests()) {
			if (item instanceof RequestEvents) {
				// Both request kinds are taken out of the completed collection once handled here.
				collection.remove(item);
				RequestEvents request = (RequestEvents) item;
				if (request.getResponse() instanceof RequestEvents.ResponseEvents) {
					RequestEvents.ResponseEvents response = (RequestEvents.ResponseEvents) request.getResponse();
					_database.beginTransaction();
					// Only synced rows are replaced, so pending local changes survive. Server
					// events get timestamps 1, 2, 3 in list order. Local rows carry epoch seconds,
					// which are far larger, so a pending local change sorts after the server rows
					// and still counts as the latest for its identifier.
					_database.remove("Events", "isSynced=1");
					int timestamp = 0;
					if (response.getEvents() != null) {
						for (RequestEvent.ResponseEvent event : response.getEvents()) {
							event.setTimestamp(++timestamp);
							saveEvent(event, true);
						}
					}
					_database.endTransaction();
					for (ContainerDashboard dashboard : getVisibleContainersOfClass(ContainerDashboard.class)) {
						updateDashboard(dashboard);
					}
				}
			} else if (item instanceof RequestEvent) {
				collection.remove(item);
				RequestEvent request = (RequestEvent) item;
				// Status 0 re-saves the same identifier and timestamp pair as synced. Any other
				// reply leaves the row unsynced for a later synchronize.
				if (request.getResponse() != null && request.getResponse().getStatusCode() == 0) {
					saveEvent(request.getEvent(), true);
					synchronize();
				}
			}
		}
	}
	
	// observers
	
	public void propertyChange(PropertyChangeEvent event) {
		super.propertyChange(event);
		if (_model == null) return;
		if (event.getSource() == _model.getUser()) {
			if (event.getPropertyName().equals("isAuthenticated")) {
				// synchronize itself returns when the user has just logged out.
				synchronize();
			}
		} else if (event.getSource() instanceof ContainerContent && event.getPropertyName().equals("children")) {
			// A change of content children refreshes only a dashboard that is on top of the
			// opened-container stack.
			if (_model.getOpenedContainers().peek() instanceof ContainerDashboard) {
				updateDashboard((ContainerDashboard) _model.getOpenedContainers().peek());
			}
		}
	}

}
