package de.belrerio.dailyrewards.util;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public final class TextUtil {

    private TextUtil() {
    }

    /**
     * Turns '&' colour and format codes into a Component, for example "&8[&6Daily&8] ".
     */
    public static Component color(String text) {
        return LegacyComponentSerializer.legacyAmpersand().deserialize(text);
    }
}
