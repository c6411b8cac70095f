package net;

/**
 * The inner (phase 2) authentication of an EAP network. Sent by name.
 */
public enum PhaseTwoType {
    NONE,
    PAP,
    MSCHAP,
    MSCHAPV2,
    GTC,
    SIM,
    AKA,
    AKA_PRIME
}
