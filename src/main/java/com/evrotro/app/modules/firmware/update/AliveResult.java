/*
 * Holds the result of reportAlive as a single success flag.
 */
package com.evrotro.app.modules.firmware.update;

class AliveResult {
    boolean success;
}
