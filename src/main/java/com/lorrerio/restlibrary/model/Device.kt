/*
 * Base for device descriptions, where subclasses supply the identity and version fields and
 * platform is always "android".
 */
package com.lorrerio.restlibrary.model

abstract class Device {
    abstract var device_id: String?
    val platform: String = "android"
    abstract val paired_device: String?

    abstract var updater_version: String?
    abstract var app_version: String?
    abstract var app_code: Int?
    abstract var device_name: String?
    abstract var device_type: String?

    open abstract val is_floating_windows: Boolean?

}
