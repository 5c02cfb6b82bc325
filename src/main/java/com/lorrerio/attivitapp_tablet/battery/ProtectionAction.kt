/*
 * Outcomes returned by the battery protection decision functions.
 */
package com.lorrerio.attivitapp_tablet.battery

enum class ProtectionAction { STOP, RESUME, RESUME_LOW_VOLTAGE, RESUME_LOW_SOC, DISABLE, NONE }
