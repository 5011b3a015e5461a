/*
 * Holds the three parsed version-file fields and whether the parsing succeeded.
 */
package com.evrotro.app.modules.firmware.update;

class VersionResult {
    boolean success;
    String versionName;
    String hardwareVersion;
    String modelName;
}
