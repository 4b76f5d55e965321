/*
 * Immutable value pairing a player's UUID with their streak and last claim date, which is null
 * when none is stored.
 */
package de.belrerio.dailyrewards.database;

import java.time.LocalDate;
import java.util.UUID;

public record PlayerRewardData(
        UUID uuid,
        int streak,
        LocalDate lastClaimDate
) {
}
