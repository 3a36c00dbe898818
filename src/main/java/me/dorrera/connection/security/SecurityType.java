/*
 * The four security kinds; only OPEN counts as unsecured.
 */
package me.dorrera.connection.security;

public enum SecurityType {
    OPEN,
    WEP,
    EAP,
    PSK,
}
