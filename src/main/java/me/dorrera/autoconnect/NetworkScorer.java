/*
 * Rewrites each network's currentLevel as a score built from its current value and the sum of the
 * score rules' types.
 */
package me.dorrera.autoconnect;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import me.dorrera.autoconnect.model.Typed;
import me.dorrera.autoconnect.model.WifiNetwork;

public final class NetworkScorer {

    private List<Typed> scoreRules = new ArrayList<>();

    public final void scoreAll(Collection<WifiNetwork> networks) {
        if (networks == null) {
            throw new NullPointerException();
        }
        for (WifiNetwork network : networks) {
            // The score replaces currentLevel in place, so a second call scores the already-scored
            // value.
            network.currentLevel = computeScore(network);
        }
    }

    private int computeScore(WifiNetwork network) {
        int networkLevel = network.currentLevel;
        int bonus = 0;
        for (Typed rule : this.scoreRules) {
            bonus += rule.getType();
        }
        // The level is raised by bonus times level/12, rounded up. With a bonus of 6 and a level
        // of 24: ceil(6 × 2 + 24) = 36. With no rules the bonus is 0 and the level is unchanged.
        return (int) Math.ceil(bonus * (networkLevel / 12.0F) + networkLevel);
    }
}
