package net;

/**
 * How an interface gets its address: fixed values (STATIC) or DHCP. Sent by name.
 */
public enum IpAssignment {
    STATIC,
    DHCP,
    UNASSIGNED
}
