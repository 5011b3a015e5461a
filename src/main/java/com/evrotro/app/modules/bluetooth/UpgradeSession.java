/*
 * Declares a type with no fields or methods, which DeviceCommand keeps as a field.
 */
package com.evrotro.app.modules.bluetooth;

public class UpgradeSession {
}
