package me.dorrera.autoconnect.model;

/**
 * Represents an entity which has an associated type constant
 */
public interface Typed {
    /**
     * Returns the type constant associated with this entity.
     */
    public int getType();
}
