/*
 * Keeps like state for content containers in a local database and syncs it with the server through
 * requests on the model. Executing a container's like command appends a timestamped, unsynced row
 * to LikesUser that flips the shown state. It then refreshes each visible container with that
 * identifier, rebuilds the dashboards and queues sync requests. Syncing also runs on resume and
 * when the user's isAuthenticated property changes. Server answers arrive through the
 * completed-requests collection: a single-like answer marks its row synced, and a RequestLikes
 * answer rebuilds LikesGlobal and the synced LikesUser rows in one transaction. Shown state comes
 * from the newest LikesUser row per identifier plus the LikesGlobal count.
 */
package com.alsator.p865.controller;

import android.content.ContentValues;

import com.velsania.ContentHandler;
import com.velsania.ContentProperty;
import com.alsator.p865.R;
import com.alsator.p865.commands.RelayCommand;
import com.alsator.p865.valueObjects.ContainerAbstract;
import com.alsator.p865.valueObjects.ContainerAbstracts;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerDashboard;
import com.alsator.p865.valueObjects.ContainerImage;
import com.alsator.p865.valueObjects.ContainerLink;
import com.alsator.p865.valueObjects.ContainerSession;
import com.alsator.p865.valueObjects.ObservableCollection;
import com.alsator.p865.valueObjects.RequestLike;
import com.alsator.p865.valueObjects.RequestLikes;

import java.beans.PropertyChangeEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class LikesHandler extends BaseHandler {
	public LikesHandler() {
		super();
		// Listening to the user lets propertyChange start a sync on login, and listening to
		// completed requests delivers answers to observableCollectionDidAddObject; dispose removes
		// both.
		_model.getUser().addPropertyChangeListener(this);
		_model.getCompletedRequests().addListener(this);
	}
	
	@Override
	public void dispose() {
		_model.getUser().removePropertyChangeListener(this);
		_model.getCompletedRequests().removeListener(this);
		super.dispose();
	}

	@Override
	public boolean relayCommandCanExecute(RelayCommand command, Object parameter) {
		if (command.getObject() instanceof ContainerBase) {
			ContainerBase container = (ContainerBase)command.getObject();
			// The like command is enabled only for abstract containers; for other container types
			// it returns false instead of deferring to the base class.
			if (command == container.getCommandLike()) {
				return container instanceof ContainerAbstract;
			}
		}
		if (command.getObject() instanceof ContainerDashboard) {
			ContainerDashboard container = (ContainerDashboard)command.getObject();
			if (command == container.getCommandLoadLikes()) {
				return true;
			}
		}
		return super.relayCommandCanExecute(command, parameter);
	}
	
	@Override
	public void relayCommandExecute(RelayCommand command, Object parameter) {
		super.relayCommandExecute(command, parameter);
		
		if (command.getObject() instanceof ContainerBase) {
			ContainerBase container = (ContainerBase)command.getObject();
			if (command == container.getCommandLike()) {
				// Seconds since the epoch, so two taps on one target within the same second
				// produce the same key.
				Integer now = (int)(new Date().getTime() / 1000);
				// Target plus createdOn acts as the row key, the same pair saveLike matches on, so
				// a second tap in the same second is dropped; single quotes are doubled to fit the
				// identifier inside the SQL string literal.
				if (_database.rowCount("LikesUser", "targetIdentifier='" + String.valueOf(container.getIdentifier()).replace("'", "''") + "' AND createdOn=" + now) > 0) return; // ignore because already in database
				
				// save in database
				ContentValues values = new ContentValues();
				values.put("targetIdentifier", container.getIdentifier());
				values.put("createdOn", now);
				// Each tap stores the inverse of the shown state as a new row instead of editing
				// one, so LikesUser is a history and the newest row wins; e.g. shown as liked
				// gives a row with isLiked false.
				values.put("isLiked", container.getLikesIsLiked() == false);
				values.put("isSynced", false);
				_database.save("LikesUser", values);
				
				// update state
				ArrayList<ContainerBase> containersWithIdentifier = getVisibleContainersWithIdentifier(container.getIdentifier());
				for (ContainerBase containerWithIdentifier : containersWithIdentifier) {
					updateContainer(containerWithIdentifier);
				}
				// Dashboards are rebuilt so their list of liked items matches the new row.
				ArrayList<ContainerDashboard> containersDashboard = getVisibleContainersOfClass(ContainerDashboard.class);
				if (containersWithIdentifier != null) {
					for (ContainerDashboard containerDashboard : containersDashboard) {
						updateDashboard(containerDashboard);
					}
				}
				
				// execute sync command
				syncLikes();
			}
		}
		if (command.getObject() instanceof ContainerDashboard) {
			ContainerDashboard container = (ContainerDashboard)command.getObject();
			if (command == container.getCommandLoadLikes()) {
				// Shows the local data at once, then asks the server for fresh data.
				updateDashboard(container);
				syncLikes();
			}
		}

	}
	
	@Override
	public void applicationDidResume() {
		super.applicationDidResume();
		syncLikes();
	}
	
	@Override
	protected void loadContainer(ContainerBase container) {
		super.loadContainer(container);
		// Every loaded container gets a like command; relayCommandCanExecute limits it to
		// abstracts.
		container.setCommandLike(new RelayCommand(container, this));
		if (container instanceof ContainerDashboard) {
			ContainerDashboard dashboard = (ContainerDashboard)container;
			dashboard.setCommandLoadLikes(new RelayCommand(container, this));
		}
		// Sets the initial liked flag and count from the database.
		updateContainer(container);
	}
	
	@Override
	protected void unloadContainer(ContainerBase container) {
		super.unloadContainer(container);
		commandDispose(container.getCommandLike());
		if (container instanceof ContainerDashboard) {
			ContainerDashboard dashboard = (ContainerDashboard)container;
			commandDispose(dashboard.getCommandLoadLikes());
			dashboard.setCommandLoadLikes(null);
			// Drops the dashboard's reference to the list built by updateDashboard.
			dashboard.setLikes(null);
		}
	}
	
	/**
	 * Queues one RequestLikes followed by one RequestLike per unsynced LikesUser row. While any
	 * like request is still outstanding nothing is queued, so batches never overlap; rows still
	 * unsynced are sent by a later call.
	 */
	private void syncLikes() {
		if (_model.getUser().getIsAuthenticated() == false) return; // ignore if not logged in
		
		for(Object request : _model.getRequests()) { // ignore if already requesting
			if (request instanceof RequestLikes || request instanceof RequestLike) return;
		}
		
		_model.getRequests().add(new RequestLikes()); // add command request
		
		ArrayList<ContentValues> likes = _database.select("LikesUser", "isSynced=0");
		for(ContentValues like : likes) {
			RequestLike requestLike = new RequestLike();
			// ResponseLike is an inner class, so it is created through the request instance.
			RequestLike.ResponseLike responseLike = requestLike.new ResponseLike();
			responseLike.setTargetIdentifier(like.getAsString("targetIdentifier"));
			responseLike.setCreatedOn(like.getAsInteger("createdOn"));
			responseLike.setIsLike(like.getAsBoolean("isLiked"));
			requestLike.setLike(responseLike);
			_model.getRequests().add(requestLike);
		}
	}
	
	private void updateContainer(ContainerBase container) {
		// Containers without an identifier keep their current state.
		if (container.getIdentifier() == null) return; // ignore
		
		ArrayList<ContentValues> likes = _database.select("LikesUser", "targetIdentifier='" + container.getIdentifier().replace("'", "''") + "'", new String[]{"createdOn", "isLiked"});
		ArrayList<ContentValues> likesCounts = _database.select("LikesGlobal", "targetIdentifier='" + container.getIdentifier().replace("'", "''") + "'", new String[]{"count"});
		
		if (likes.size() > 0) {
			// Ascending by createdOn, so the last element is the newest decision; with no rows the
			// liked flag keeps its current value.
			Collections.sort(likes, new Comparator<ContentValues>() {
				@Override
				public int compare(ContentValues object1, ContentValues object2) {
					return object1.getAsInteger("createdOn").compareTo(object2.getAsInteger("createdOn"));
				}
			});
			container.setLikesIsLiked(likes.get(likes.size() - 1).getAsBoolean("isLiked"));
		}
		
		// Shown count is the server count plus one while the user's newest row is a like; e.g.
		// global 4 and liked gives 5, no global row and not liked gives 0.
		container.setLikesCount(likesCounts.size() > 0 ? likesCounts.get(0).getAsInteger("count") : 0);
		container.setLikesCount(container.getLikesCount() + (container.getLikesIsLiked() ? 1 : 0));
	}
	
	/**
	 * Builds the dashboard list: one container per target whose newest row is a like, sessions
	 * first by start time, then the rest by content-type name descending, with an abstracts link
	 * and an optional header image in front.
	 */
	private void updateDashboard(ContainerDashboard container) {
		// get our likes from database and group by the last like per target identifier
		ArrayList<ContentValues> likes = _database.select("LikesUser");
		Collections.sort(likes, new Comparator<ContentValues>() {
			@Override
			public int compare(ContentValues object1, ContentValues object2) {
				return object1.getAsInteger("createdOn").compareTo(object2.getAsInteger("createdOn"));
			}
		});
		// A row survives only if no later row for the same target has a larger createdOn and it is
		// itself a like. Removing at i and stepping i back keeps the index on the next unvisited
		// row. Example: (A,1,liked), (A,2,unliked), (B,3,liked) leave only (B,3).
		for(int i = 0; i < likes.size(); i++) {
			ContentValues like = likes.get(i);
			boolean isLastWithTargetIdentifier = true;
			for(int j = i + 1; j < likes.size() && isLastWithTargetIdentifier; j++) {
				ContentValues laterLike = likes.get(j);
				if (like.getAsString("targetIdentifier").equals(laterLike.getAsString("targetIdentifier")) && like.getAsInteger("createdOn") < laterLike.getAsInteger("createdOn")) {
					isLastWithTargetIdentifier = false;
				}
			}
			if (like.getAsBoolean("isLiked") == false) isLastWithTargetIdentifier = false;
			
			if (isLastWithTargetIdentifier) {
				// keep last
			} else {
				// remove
				likes.remove(i);
				i--;
			}
		}
		// create a container for each remaining like
		ArrayList<ContainerBase> likesContainers = new ArrayList<ContainerBase>();
		for(ContentValues like : likes) {
			// Targets that no longer resolve to a container in the content are skipped.
			ContainerBase likeContainer = createContainerWithIdentifierAll(like.getAsString("targetIdentifier"));
			if (likeContainer == null) continue;
			initializeContainerAll(likeContainer);
			likesContainers.add(likeContainer);
		}
		// sort containers
		Collections.sort(likesContainers, new Comparator<ContainerBase>() {
			@Override
			public int compare(ContainerBase object1, ContainerBase object2) {
				if (object1 instanceof ContainerSession && object2 instanceof ContainerSession) {
					return ((ContainerSession)object1).getStartsOn().compareTo(((ContainerSession)object2).getStartsOn());
				}
				// Sessions always come before non-session containers.
				if (object1 instanceof ContainerSession && !(object2 instanceof ContainerSession)) {
					return -1;
				}
				if (!(object1 instanceof ContainerSession) && object2 instanceof ContainerSession) {
					return 1;
				}
				String contentTypeName1 = object1.getContentType() != null ? object1.getContentType().getName() : "";
				String contentTypeName2 = object2.getContentType() != null ? object2.getContentType().getName() : "";
				// Reversed operands give descending name order; a missing content type counts as
				// empty text and therefore sorts last.
				return contentTypeName2.compareTo(contentTypeName1);
			}
		});
		// add links to top and header image
		ArrayList<ContainerAbstracts> containersAbstracts = ContentHandler.getAllContainerFromParent(_model.getContainerContent(), ContainerAbstracts.class);
		if (containersAbstracts != null && containersAbstracts.size() > 0) {
			ContainerAbstracts containerAbstracts = containersAbstracts.get(0);
			ContainerLink containerAbstractsLink = new ContainerLink();
			// The link goes at position 0, ahead of all sorted likes.
			likesContainers.add(0, containerAbstractsLink);
			containerAbstractsLink.setIdentifier(createGUID());
			containerAbstractsLink.setType(ContainerLink.Types.Abstracts);
			containerAbstractsLink.setTitle(getContext().getString(R.string.DashboardLinkAbstracts));
			containerAbstractsLink.setProperties(containerAbstracts.getProperties());
			initializeContainerAll(containerAbstractsLink);
			// The header image goes at position 1, between the link and the likes, only when at
			// least one liked item follows and the header file exists on disk.
			if (likesContainers.size() > 1 && containerAbstracts.getFilePathHeaderMy() != null && new File(containerAbstracts.getFilePathHeaderMy()).exists()) {
				// A clone of the property that holds the header path is renamed FileHash and
				// becomes the image container's only property.
				ContentProperty headerMyProperty = containerAbstracts.getPropertyWithValue(containerAbstracts.getFilePathHeaderMy()).clone();
				headerMyProperty.setName("FileHash");
				ArrayList<ContentProperty> headerMyProperties = new ArrayList<ContentProperty>();
				headerMyProperties.add(headerMyProperty);
				ContainerImage containerAbstractsHeaderMy = new ContainerImage();
				likesContainers.add(1, containerAbstractsHeaderMy);
				containerAbstractsHeaderMy.setIdentifier(createGUID());
				containerAbstractsHeaderMy.setProperties(headerMyProperties);
			}
		}
		// update dashboard
		container.setLikes(likesContainers);
	}
	
	/* IPropertyChangeListener */
	@Override
	public void propertyChange(PropertyChangeEvent event) {
		super.propertyChange(event);
		
		if (_model == null) return;
		// Logging in starts a sync of pending likes; on logout syncLikes returns at once.
		if (event.getSource() == _model.getUser() && event.getPropertyName().equals("isAuthenticated")) {
			syncLikes();
		}
	}
	
	/* IObservableCollectionListener */
	@Override
	public void observableCollectionDidAddObject(ObservableCollection<Object> collection, Object object) {
		if (collection == _model.getCompletedRequests()) {
			if (object instanceof RequestLike) {
				// Like answers are removed from the completed collection as they are handled, so
				// this handler consumes them.
				collection.remove(object);
				
				RequestLike request = (RequestLike)object;
				// Status code 0 counts as success; only then is the row rewritten with isSynced
				// true. On failure the row stays unsynced and a later sync resends it.
				if (request.getResponse() != null && request.getResponse().getStatusCode() == 0) {
					saveLike(request.getLike());
				}
			} else if (object instanceof RequestLikes) {
				collection.remove(object);
				
				RequestLikes request = (RequestLikes)object;
				if (request.getResponse() instanceof RequestLikes.ResponseLikes) {
					RequestLikes.ResponseLikes response = (RequestLikes.ResponseLikes)request.getResponse();
					
					ArrayList<String> targetIdentifiers = new ArrayList<String>(); // collect targetIdentifiers to update
					
					// Deletes and inserts are grouped so both tables are replaced together;
					// endTransaction closes the group.
					_database.beginTransaction();
					
					// rebuild LikesUser table => Synced
					_database.remove("LikesUser", "isSynced=1");
					// rebuild LikesGlobal table
					_database.remove("LikesGlobal");
					if (response.getLikesGlobal() != null) {
						for (String targetIdentifier : response.getLikesGlobal().keySet()) {
							ContentValues values = new ContentValues();
							values.put("targetIdentifier", targetIdentifier);
							// Counts arrive as Double values and are truncated to int.
							values.put("count", ((Double)response.getLikesGlobal().get(targetIdentifier)).intValue());
							_database.save("LikesGlobal", values);
							targetIdentifiers.add(targetIdentifier);
						}
					}
					// Server likes get createdOn values 1, 2, 3 and so on in list order, far below
					// the epoch-second stamps of local taps, so an unsynced local row for the same
					// target stays the newest.
					Integer now = 0;
					if (response.getLikes() != null) {
						for (RequestLike.ResponseLike like : response.getLikes()) {
							like.setCreatedOn(++now);
							// The server list holds current likes only, so each is stored as
							// liked.
							like.setIsLike(true);
							if (saveLike(like)) targetIdentifiers.add(like.getTargetIdentifier());
						}
					}
					
					_database.endTransaction();
					
					// update state
					ArrayList<ContainerBase> containersWithIdentifier = getVisibleContainersOfClass(ContainerBase.class);
					for (ContainerBase containerWithIdentifier : containersWithIdentifier) {
						if (containerWithIdentifier.getIdentifier() == null) continue;
						if (targetIdentifiers.contains(containerWithIdentifier.getIdentifier()) == false) continue;
						updateContainer(containerWithIdentifier);
					}
					// Only the top opened container is rebuilt, and only when it is a dashboard.
					if (_model.getOpenedContainers().peek() instanceof ContainerDashboard) {
						updateDashboard((ContainerDashboard)_model.getOpenedContainers().peek());
					}
				}
			}
		}
	}
	
	/**
	 * Upserts a synced row matched by target and createdOn; the result is always true.
	 */
	private boolean saveLike(RequestLike.ResponseLike like) {
		ContentValues values = new ContentValues();
		values.put("targetIdentifier", like.getTargetIdentifier());
		values.put("createdOn", like.getCreatedOn());
		values.put("isLiked", like.getIsLike());
		values.put("isSynced", true);
		_database.save("LikesUser", values, "targetIdentifier='" + String.valueOf(like.getTargetIdentifier()).replace("'", "''") + "' AND createdOn=" + like.getCreatedOn());
		return true;
	}
}
