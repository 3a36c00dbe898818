/*
 * Integer codes 1 to 5 that name how a network can be joined, from managed through open and closed
 * to unsupported.
 */
package me.dorrera.autoconnect.model;

/**
 * Connection types of a network.
 */
public final class ResultCode
{
    public static final int MANAGED = 1;
    public static final int CONFIGURED = 2;
    public static final int OPEN = 3;
    public static final int CLOSED = 4;
    public static final int UNSUPPORTED = 5;
}
