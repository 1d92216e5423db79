/*
 * Records the badge a user reached in one game. The game is fixed when the object is built, and
 * the badge starts as BadgeNone until setBadge changes it.
 */
package com.alsator.p865.valueObjects;

import com.alsator.p865.globals.Games;

/**
 * A user's result in one game: the badge reached.
 */
public class GameResult {
    public GameResult(Games.games game) {
        _game = game;
        _badge = Games.badges.BadgeNone;
    }

    public Games.games getGame() {
        return _game;
    }

    public Games.badges getBadge() {
        return _badge;
    }

    public void setBadge(Games.badges badge) {
        _badge = badge;
    }

    public void setPoints(int points) {
    }

    public void setCount(int count) {
    }

    private final Games.games _game;
    private Games.badges _badge;
}
