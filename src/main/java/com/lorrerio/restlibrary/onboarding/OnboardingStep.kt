/*
 * Names the onboarding wizard's stages, in order from login to completion.
 */
package com.lorrerio.restlibrary.onboarding

enum class OnboardingStep {
    LOGIN,
    SHOP_SELECTION,
    VERIFICATION,
    FLOATING,
    PERMISSIONS,
    COMPLETION;
}
