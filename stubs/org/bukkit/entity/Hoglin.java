// Stand-in for Paper's API: a hoglin, an animal that is an enemy.
package org.bukkit.entity;

public interface Hoglin extends Animals, Enemy {}
