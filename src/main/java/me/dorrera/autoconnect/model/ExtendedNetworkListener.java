/*
 * Declares no methods beyond those of NetworkListener.
 */
package me.dorrera.autoconnect.model;

public interface ExtendedNetworkListener extends NetworkListener {}
