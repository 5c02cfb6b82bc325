/*
 * Reads the installed app's version name and code from PackageManager. Inside the partner updater
 * package, both methods look up the partner app's package, obtained from CurrentDevice, instead of
 * their own. If the package cannot be found, the lookup is logged and the methods return "NA" for
 * the name or -1 for the code.
 */
package com.lorrerio.restlibrary.model

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log

object Version {
    @JvmStatic
    fun getName(context: Context): String {
        return try {
            val pm = context.packageManager
            var packageName: String? = context.packageName
            // Inside the updater app, report the version of the partner app instead
            if (packageName!!.contains("unipiazzapartnerupdater")) {
                packageName = CurrentDevice.getPartnerPackageNameFromUpdater(context)
            }
            // An empty partner package name returns "NA" without querying PackageManager.
            if (packageName!!.isEmpty()) return "NA"
            val pInfo = pm.getPackageInfo(packageName, 0)
            pInfo.versionName!!
        } catch (e: PackageManager.NameNotFoundException) {
            Log.e("Commons", e.toString())
            "NA"
        }
    }

    @JvmStatic
    fun getCode(context: Context): Int {
        return try {
            val pm = context.packageManager
            val packageName = context.packageName!!
            val pInfo = pm.getPackageInfo(
                if (packageName.contains("unipiazzapartnerupdater"))
                    CurrentDevice.getPartnerPackageNameFromUpdater(context)
                else packageName,
                0
            )
            // The integer versionCode field of PackageInfo; -1 below marks a package that was not
            // found.
            pInfo.versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            Log.e("Commons", e.toString())
            -1
        }
    }
}
