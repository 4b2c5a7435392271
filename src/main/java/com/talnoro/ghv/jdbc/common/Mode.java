package com.talnoro.ghv.jdbc.common;

/**
 * The driver's mode: LIVE passes every call to the real database and records it; SIMULATE answers
 * from the simulation database.
 */
public enum Mode {
    LIVE,
    SIMULATE
}
