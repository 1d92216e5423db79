package com.alsator.p865.globals;

/**
 * The games of the gamification and their badges. Stored game and badge ids are the ordinals.
 */
public class Games {
    public enum games {
        GameWhitePaperReader,
        GameAttentInPolls,
        GameDiscoverBeacons,
        GameShareContent,
        GameCodebreaker
    }

    public enum badges {
        BadgeNone,
        BadgeBronze,
        BadgeSilver,
        BadgeGold
    }
}
