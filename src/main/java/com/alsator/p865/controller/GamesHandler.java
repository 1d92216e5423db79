/*
 * Keeps per-user, per-game results from the server in a local "GameResults" table. From that table
 * it works out the current user's points, rank and game results, and builds lists of nearby users
 * for the achievements screen. A sync replaces the whole table and compares the current user's
 * badges with the old rows. Badges that went up are queued in _badgesNew and shown one dialog at a
 * time: each dialog close, seen through the model's property change, drops the shown badge and
 * opens the next one. Automatic syncs are throttled by a last-sync time kept in settings, while
 * UI-driven syncs and logins skip that limit.
 */
package com.alsator.p865.controller;

import android.annotation.SuppressLint;
import android.content.ContentValues;

import com.alsator.p865.commands.RelayCommand;
import com.alsator.p865.globals.Games;
import com.alsator.p865.valueObjects.ContainerArchievements;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerDashboard;
import com.alsator.p865.valueObjects.ContainerProfile;
import com.alsator.p865.valueObjects.ContainerUser;
import com.alsator.p865.valueObjects.DialogBadge;
import com.alsator.p865.valueObjects.GameResult;
import com.alsator.p865.valueObjects.ObservableCollection;
import com.alsator.p865.valueObjects.RequestGames;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

@SuppressLint("UseSparseArrays")
public class GamesHandler extends BaseHandlerLocation {
	
	public GamesHandler() {
		_model.addPropertyChangeListener(this);
		_model.getUser().addPropertyChangeListener(this);
		_model.getCompletedRequests().addListener(this);
	}
	
	public void dispose() {
		_model.removePropertyChangeListener(this);
		_model.getUser().removePropertyChangeListener(this);
		_model.getCompletedRequests().removeListener(this);
		super.dispose();
	}
	
	// utils
	
	public static final String SettingsKeyLastSync = "GamesLastSync";
	
	/**
	 * Holds each user's point total, the inverse map from a total to the users who have it, and
	 * the distinct totals in descending order.
	 */
	public class GamesResults {
		public HashMap<Integer, Integer> usersWithPoints;
		public HashMap<Integer, ArrayList<Integer>> pointsWithUsers;
		public ArrayList<Integer> sortedPoints;
	}
	
	/**
	 * Maps a game ordinal to a badge ordinal for each raised badge not yet shown. It is null when
	 * nothing is pending.
	 */
	private HashMap<Integer, Integer> _badgesNew;
	
	protected void syncGames(boolean fromUI) {
		if (!_model.getUser().getIsAuthenticated()) return;
		if (!_model.getProject().getSupportsGamification()) return;
		for (Object o : _model.getRequests()) {
			if (o instanceof RequestGames) {
				return;
			}
		}
		// Automatic calls are skipped within 300 seconds of the last sync. For example, last sync
		// 1000 and now 1200 gives 200 < 300, so the call returns. A missing setting counts as 0,
		// so the first sync always runs.
		if (!fromUI) {
			String lastSyncString = baseHandlerSettingsLoad(SettingsKeyLastSync);
			int lastSync = lastSyncString == null ? 0 : Integer.parseInt(lastSyncString);
			if ((int) (System.currentTimeMillis() / 1000) - lastSync < 5 * 60) { // 5 minutes
				return;
			}
		}
		_model.getRequests().add(new RequestGames());
	}
	
	private GamesResults loadGamesResultsWithDetailsForUser(ContainerUser user) {
		ArrayList<ContentValues> values = _database.select("GameResults");
		ArrayList<GameResult> results = new ArrayList<GameResult>();
		// One placeholder per game, so games with no stored row still appear for the user.
		results.add(new GameResult(Games.games.GameWhitePaperReader));
		results.add(new GameResult(Games.games.GameAttentInPolls));
		results.add(new GameResult(Games.games.GameDiscoverBeacons));
		results.add(new GameResult(Games.games.GameShareContent));
		results.add(new GameResult(Games.games.GameCodebreaker));
		HashMap<Integer, Integer> points = new HashMap<Integer, Integer>();
		// Sums points for every user across all of that user's games. Only rows for the given user
		// fill the matching GameResult, matched by game ordinal; stored badge numbers are used as
		// indexes into the badge enum.
		for (ContentValues value : values) {
			int userId = value.getAsInteger("userId");
			int count = points.get(userId) == null ? 0 : points.get(userId);
			points.put(userId, count + value.getAsInteger("points"));
			if (userId == user.getUserId()) {
				int gameId = value.getAsInteger("gameId");
				for (GameResult result : results) {
					if (result.getGame().ordinal() == gameId) {
						result.setBadge(Games.badges.values()[value.getAsInteger("badge")]);
						result.setPoints(value.getAsInteger("points"));
						result.setCount(value.getAsInteger("count"));
						break;
					}
				}
			}
		}
		HashMap<Integer, ArrayList<Integer>> usersWithPointsInverse = new HashMap<Integer, ArrayList<Integer>>();
		for (Integer userId : points.keySet()) {
			int point = points.get(userId);
			ArrayList<Integer> userIds = usersWithPointsInverse.get(point);
			if (userIds == null) {
				userIds = new ArrayList<Integer>();
				usersWithPointsInverse.put(point, userIds);
			}
			userIds.add(userId);
		}
		// Ranking is dense: tied users share a rank, and the next total is one rank lower. For
		// example, totals A=30, B=30, C=10 give the sorted list [30, 10], so A and B rank 1 and C
		// ranks 2.
		ArrayList<Integer> pointsSorted = new ArrayList<Integer>(usersWithPointsInverse.keySet());
		Collections.sort(pointsSorted, new Comparator<Integer>() {
			@Override
			public int compare(Integer left, Integer right) {
				return right.compareTo(left);
			}
		});
		int pointsTotal = points.get(user.getUserId()) != null ? points.get(user.getUserId()) : 0;
		// A user with no rows has 0 points. If no one has a total of 0, the rank falls back to the
		// number of distinct totals, which is last place after +1.
		int ranking = pointsSorted.contains(pointsTotal) ? pointsSorted.indexOf(pointsTotal) : pointsSorted.size();
		user.setGameResults(results);
		user.setGameRanking(ranking + 1);
		user.setGamePoints(pointsTotal);
		// The number of users comes from the visible "Users" rows, not from the results table.
		user.setGameNumberOfUsers(_database.rowCount("Users", "isVisible=1"));
		GamesResults gamesResults = new GamesResults();
		gamesResults.usersWithPoints = points;
		gamesResults.pointsWithUsers = usersWithPointsInverse;
		gamesResults.sortedPoints = pointsSorted;
		return gamesResults;
	}
	
	private void showNextBadgeDialog() {
		// Waits while any dialog is open. Badges are not removed here but in propertyChange when
		// the dialog is closed. The first key of the HashMap is taken, so the order in which
		// badges are shown is not fixed.
		if (_model.getDialog() != null) return;
		if (_badgesNew == null || _badgesNew.size() == 0) return;
		if (!_model.getProject().getSupportsGamification()) return;
		Integer game = _badgesNew.keySet().iterator().next();
		GameResult result = new GameResult(Games.games.values()[game]);
		result.setBadge(Games.badges.values()[_badgesNew.get(game)]);
		DialogBadge dialog = new DialogBadge();
		dialog.setResult(result);
		_model.setDialog(dialog);
	}
	
	private void archievementsInitialize(ContainerArchievements archievements) {
		GamesResults resultsWithUsers = loadGamesResultsWithDetailsForUser(_model.getUser());
		// The ranking is 1-based and equals the index of the user's total plus one. Better users
		// start one index above the user's own total and walk toward higher totals; worse users
		// start just below it and walk toward lower totals. For example, rank 3 means index 2, so
		// "better" starts at 1 and "worse" at 3.
		archievements.setUsersBetter(getUsersFromResults(resultsWithUsers,
				_model.getUser().getGameRanking() - 1 - 1,
				-1));
		archievements.setUsersWorse(getUsersFromResults(resultsWithUsers,
				_model.getUser().getGameRanking(),
				1));
	}
	
	private ArrayList<ContainerUser> getUsersFromResults(GamesResults results, int from, int increment) {
		ArrayList<ContainerUser> users = new ArrayList<ContainerUser>();
		// Walks the distinct totals from the start index in the given direction and gathers at
		// most 3 users in all. The break inside the inner loop ends only that loop, so the outer
		// check is needed as well.
		for (int x = from; x >= 0 && x < results.sortedPoints.size(); x += increment) {
			for (Integer userId : results.pointsWithUsers.get(results.sortedPoints.get(x))) {
				ContainerUser user = new ContainerUser();
				user.setUserId(userId);
				initializeContainerAll(user);
				// Each user container is loaded through its own load command. Users still without
				// a title are disposed and skipped, so they do not use up any of the 3 places.
				if (user.getCommandLoad().canExecute(null)) {
					user.getCommandLoad().execute(null);
				}
				if (user.getTitle() == null) {
					disposeContainerAll(user);
					continue;
				}
				user.setGamePoints(results.sortedPoints.get(x));
				// Since the totals are distinct, indexOf returns x, so the rank is x + 1.
				user.setGameRanking(results.sortedPoints.indexOf(results.sortedPoints.get(x)) + 1);
				users.add(user);
				if (users.size() >= 3) break;
			}
			if (users.size() >= 3) break;
		}
		return users;
	}
	
	// base
	
	public void loadContainer(ContainerBase container) {
		super.loadContainer(container);
		if (container instanceof ContainerDashboard) {
			ContainerDashboard dashboard = (ContainerDashboard) container;
			dashboard.setCommandArchievements(new RelayCommand(container, this));
		} else if (container instanceof ContainerArchievements) {
			archievementsInitialize((ContainerArchievements) container);
		} else if (container instanceof ContainerProfile) {
			// Opening the profile starts a throttled sync.
			syncGames(false);
		} else if (container instanceof ContainerUser) {
			if (_model.getProject().getSupportsGamification()) {
				// Results are computed only when this user container is on top of the
				// opened-container stack.
				if (_model.getOpenedContainers().peek() == container) {
					loadGamesResultsWithDetailsForUser((ContainerUser) container);
				}
			}
		} else if (container instanceof DialogBadge) {
			DialogBadge dialog = (DialogBadge) container;
			dialog.setCommandArchievements(new RelayCommand(container, this));
		}
	}
	
	public void unloadContainer(ContainerBase container) {
		super.unloadContainer(container);
		if (container instanceof ContainerDashboard) {
			ContainerDashboard dashboard = (ContainerDashboard) container;
			commandDispose(dashboard.getCommandArchievements());
		} else if (container instanceof DialogBadge) {
			DialogBadge dialog = (DialogBadge) container;
			commandDispose(dialog.getCommandArchievements());
		}
	}
	
	// model
	
	public void applicationDidResume() {
		super.applicationDidResume();
		syncGames(true);
	}
	
	// commands
	
	public boolean relayCommandCanExecute(RelayCommand command, Object parameter) {
		if (command.getObject() instanceof ContainerDashboard) {
			ContainerDashboard dashboard = (ContainerDashboard) command.getObject();
			// The dashboard's achievements command is enabled only when the project supports
			// gamification; the dialog's is always enabled. Other commands fall through to the
			// base class.
			if (command == dashboard.getCommandArchievements()) return _model.getProject()
					.getSupportsGamification();
		} else if (command.getObject() instanceof DialogBadge) {
			DialogBadge dialog = (DialogBadge) command.getObject();
			if (command == dialog.getCommandArchievements()) return true;
		}
		return super.relayCommandCanExecute(command, parameter);
	}
	
	public void relayCommandExecute(RelayCommand command, Object parameter) {
		super.relayCommandExecute(command, parameter);
		if (command.getObject() instanceof ContainerDashboard) {
			ContainerDashboard dashboard = (ContainerDashboard) command.getObject();
			if (command == dashboard.getCommandArchievements()) {
				ContainerArchievements archievements = new ContainerArchievements();
				initializeContainerAll(archievements);
				_model.getOpenedContainers().push(archievements);
			}
		} else if (command.getObject() instanceof DialogBadge) {
			DialogBadge dialog = (DialogBadge) command.getObject();
			if (command == dialog.getCommandArchievements()) {
				// Clearing the dialog fires the model change handled in propertyChange, which
				// drops this badge and may open the next one. Achievements are pushed only when
				// they are not already on top.
				_model.setDialog(null);
				if (!(_model.getOpenedContainers().peek() instanceof ContainerArchievements)) {
					ContainerArchievements archievements = new ContainerArchievements();
					initializeContainerAll(archievements);
					_model.getOpenedContainers().push(archievements);
				}
			}
		}
	}
	
	// collections
	
	public void observableCollectionDidAddObject(ObservableCollection<Object> collection, Object item) {
		if (collection == _model.getCompletedRequests()) {
			if (item instanceof RequestGames) {
				collection.remove(item);
				RequestGames request = (RequestGames) item;
				if (request.getResponse() == null) return;
				if (!(request.getResponse() instanceof RequestGames.ResponseGames)) return;
				RequestGames.ResponseGames response = ((RequestGames.ResponseGames) request.getResponse());
				// The current user's old rows are read before the table is wiped, so badge
				// increases can be found. The table is emptied even when the reply has no results.
				// In that case the method returns before the last-sync time is saved, so the next
				// automatic sync is not throttled.
				ArrayList<ContentValues> valuesOld = _database.select("GameResults",
						"userId=" + _model.getUser().getUserId());
				_badgesNew = null;
				HashMap<Integer, Integer> badgesNew = new HashMap<Integer, Integer>();
				_database.remove("GameResults");
				if (response.getResults() == null || response.getResults().size() == 0) return;
				_database.beginTransaction();
				for (String userId : response.getResults().keySet()) {
					HashMap<String, RequestGames.ResponseResult> results = response.getResults().get(userId);
					if (results == null || results.size() == 0) continue;
					for (String game : results.keySet()) {
						RequestGames.ResponseResult result = results.get(game);
						ContentValues values = new ContentValues();
						// User and game keys arrive as strings and are parsed to integers; a
						// missing count, badge or points value is stored as 0.
						values.put("userId", Integer.parseInt(userId));
						values.put("gameId", Integer.parseInt(game));
						values.put("count", result.getCount() == null ? 0 : result.getCount());
						values.put("badge", result.getBadge() == null ? 0 : result.getBadge());
						values.put("points", result.getPoints() == null ? 0 : result.getPoints());
						_database.save("GameResults", values);
						if (Integer.parseInt(userId) == _model.getUser().getUserId()) {
							// A badge counts as new only when an old row exists for the same game
							// and the new badge number is higher. For example, old 1 and new 2 is
							// recorded, while a game with no earlier row never is.
							for (ContentValues valuesOldSingle : valuesOld) {
								if (valuesOldSingle.getAsInteger("gameId") != values.getAsInteger("gameId")) continue;
								if (values.getAsInteger("badge") <= valuesOldSingle.getAsInteger("badge")) continue;
								badgesNew.put(values.getAsInteger("gameId"), values.getAsInteger("badge"));
							}
						}
					}
				}
				_database.endTransaction();
				if (badgesNew.size() > 0) {
					_badgesNew = badgesNew;
					showNextBadgeDialog();
				}
				baseHandlerSettingsSave(SettingsKeyLastSync,
						String.format("%d", (int) (System.currentTimeMillis() / 1000)));
			}
		}
	}
	
	// observers
	
	public void propertyChange(PropertyChangeEvent event) {
		super.propertyChange(event);
		if (_model == null) return;
		if (event.getSource() == _model) {
			// When a badge dialog is replaced or closed, its game is dropped from the pending map
			// if the shown badge matches. A copy is changed and swapped in, and an empty map
			// becomes null.
			if (event.getOldValue() instanceof DialogBadge) {
				DialogBadge dialog = (DialogBadge) event.getOldValue();
				if (_badgesNew != null && _badgesNew.size() > 0) {
					Integer gameId = dialog.getResult().getGame().ordinal();
					Integer badgeId = _badgesNew.get(gameId);
					if (badgeId != null && badgeId == dialog.getResult().getBadge().ordinal()) {
						HashMap<Integer, Integer> badgesNew = new HashMap<Integer, Integer>(_badgesNew);
						badgesNew.remove(gameId);
						_badgesNew = badgesNew.size() > 0 ? badgesNew : null;
					}
				}
			}
			// A null new value means no dialog is open, so the next pending badge can be shown.
			if (event.getNewValue() == null) {
				showNextBadgeDialog();
			}
		} else if (event.getSource() == _model.getUser()) {
			if (event.getPropertyName().equals("isAuthenticated")) {
				if (_model.getUser().getIsAuthenticated()) {
					syncGames(true); // override interval constraint
				} else {
					_database.remove("GameResults"); // remove local results for previous user
				}
			}
		}
	}

}
