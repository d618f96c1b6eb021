/*
 * Gateway status, identical to DeviceStatus, kept as its own Gson target type.
 */
package com.elrifen.library.core.net.model;

public class GatewayStatus extends DeviceStatus {
}
