/*
 * One device of the shop as the server lists it: identity and versions, the device it is paired
 * with, its battery protection mode ("off" when null) and its standalone and floating-window flags.
 */
package com.lorrerio.restlibrary.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class FixedDevice(
    override var device_id: String?,
    override val paired_device: String?,
    override var updater_version: String?,
    override var app_version: String?,
    override var app_code: Int?,
    override var device_name: String?,
    override var device_type: String?,
    override val is_floating_windows: Boolean?,
    val battery_protection_mode: String?,
    val is_standalone: Boolean?,
    val is_standalone_checkin: Boolean?
) : Device(), Parcelable
