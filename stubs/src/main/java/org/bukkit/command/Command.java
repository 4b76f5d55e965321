// Stand-in of the Paper API: a command the plug-in's executors are handed.
package org.bukkit.command;

public class Command {
}
