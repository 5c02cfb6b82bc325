/*
 * Test runner for the screens that run in the manifest's AttivitApplication: like AppStart's, it
 * has Robolectric create the manifest's content providers before Application.onCreate, as Android
 * does (FirebaseInitProvider sets up the default FirebaseApp, MlKitInitProvider ML Kit), but only
 * while they are not set up yet in the sandbox: ML Kit refuses a second set-up, and both keep
 * theirs for the later tests.
 */
package com.lorrerio.testutil

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox

class AppRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        val environment = (sandbox as AndroidSandbox).testEnvironment
        val setUp = try {
            sandbox.robolectricClassLoader.loadClass("com.google.mlkit.common.sdkinternal.MlKitContext").getMethod("getInstance").invoke(null)
            true
        } catch (e: InvocationTargetException) {
            false
        }
        environment.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType).invoke(environment, !setUp)
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }
}
