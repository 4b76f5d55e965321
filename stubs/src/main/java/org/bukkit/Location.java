// Stand-in of the Paper API: the stand-in server has no worlds, so a location holds nothing.
package org.bukkit;

public final class Location {
}
