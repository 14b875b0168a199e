// Stand-in for Paper's API: a display entity.
package org.bukkit.entity;

public interface Display extends Entity {
    void setBillboard(Billboard billboard);

    void setTeleportDuration(int ticks);

    /**
     * Only CENTER here; Paper also has FIXED, VERTICAL and HORIZONTAL.
     */
    enum Billboard { CENTER }
}
