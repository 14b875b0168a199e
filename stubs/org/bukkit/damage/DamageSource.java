// Stand-in for Paper's API: what caused some damage.
package org.bukkit.damage;

import org.bukkit.entity.Entity;

public interface DamageSource {
    DamageType getDamageType();

    /** Who is responsible, such as the shooter of an arrow; null if nobody. */
    Entity getCausingEntity();

    /** What hit, such as the arrow itself; null if nothing. */
    Entity getDirectEntity();

    static Builder builder(DamageType type) { return new Builder(type); }

    final class Builder {
        private final DamageType type;
        private Entity causing, direct;

        private Builder(DamageType type) { this.type = type; }

        public Builder withCausingEntity(Entity entity) { causing = entity; return this; }

        public Builder withDirectEntity(Entity entity) { direct = entity; return this; }

        public DamageSource build() {
            DamageType t = type;
            Entity c = causing, d = direct;
            return new DamageSource() {
                public DamageType getDamageType() { return t; }

                public Entity getCausingEntity() { return c != null ? c : d; }

                public Entity getDirectEntity() { return d != null ? d : c; }
            };
        }
    }
}
