/*
 * Where one of the app's permissions stands: not asked yet, granted, denied (may be asked again),
 * denied for good (only the system settings can grant it), or not needed on this device.
 */
package com.lorrerio.restlibrary.attivitapp

enum class PermissionStatus {
    NOT_REQUESTED, GRANTED, DENIED, PERMANENTLY_DENIED, NOT_APPLICABLE
}
