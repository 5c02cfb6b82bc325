/*
 * The paired device's order to update the app now; upgrade_command marks the message.
 */
package com.lorrerio.restlibrary.model

data class UpgradeCommand(val upgrade_command: Boolean = true)
