/*
 * Declares two plain constants, WELCOME and NO_INTERNET, with no behavior.
 */
package com.lorrerio.restlibrary.onboarding.ui

internal enum class OnboardingIntro { WELCOME, NO_INTERNET }
