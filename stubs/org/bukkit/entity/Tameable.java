// Stand-in for Paper's API: an animal that can be tamed.
package org.bukkit.entity;

public interface Tameable extends Animals {
    boolean isTamed();

    void setTamed(boolean tamed);
}
