/*
 * Declares five plain permission constants with no data or behavior.
 */
package com.lorrerio.restlibrary.onboarding.ui

internal enum class OnboardingPermission { CAMERA, NOTIFICATIONS, LOCATION, BATTERY, OVERLAY }
