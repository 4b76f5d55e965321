// Stand-in of the Paper API: a loaded plug-in, as the scheduler and the event registry take it.
package org.bukkit.plugin;

public interface Plugin {
}
