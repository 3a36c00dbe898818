/*
 * Wraps a security name as a value compared by its text. The name is interned, so a null name
 * makes the constructor throw NullPointerException.
 */
package me.dorrera.connection.security;

public final class SecurityLabel {
    public final String name;

    public SecurityLabel(String name) {
        this.name = name.intern();
    }

    @Override
    public final boolean equals(Object o) {
        return (o instanceof SecurityLabel) && (name.equals(((SecurityLabel) o).name));
    }

    @Override
    public final int hashCode() {
        return name.hashCode();
    }

    @Override
    public final String toString() {
        return name;
    }
}
