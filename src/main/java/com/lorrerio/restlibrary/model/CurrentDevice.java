/*
 * This device as the shop's server and the realtime channel know it: its id (DeviceID), its type
 * ("tablet" for the tablet app, "smartphone" otherwise, told by the app's package), its name
 * (manufacturer and model) and what the partner updater app reported about itself. init() builds
 * the singleton at application start; the updater values are set when the updater's info
 * broadcast arrives.
 */
package com.lorrerio.restlibrary.model;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class CurrentDevice {

    /**
     * The singleton, public so Kotlin callers can read CurrentDevice.instance as Java callers use
     * getInstance().
     */
    public static CurrentDevice instance;

    // the partner apps the updater app may serve
    private static final String[] PARTNER_PACKAGES = {"com.lorrerio.attivitapp_tablet"};

    private final String device_id;
    private final String device_type;
    private final String device_name;
    private String updater_version;
    private boolean updater_activated;
    private boolean updater_root_avaiable;

    private CurrentDevice(String device_id, String device_type, String device_name) {
        this.device_id = device_id;
        this.device_type = device_type;
        this.device_name = device_name;
    }

    public static void init(Context context) {
        String type = context.getPackageName().contains("tablet") ? "tablet" : "smartphone";
        instance = new CurrentDevice(DeviceID.get(context), type, getDeviceName());
    }

    public static CurrentDevice getInstance() {
        return instance;
    }

    /**
     * Manufacturer and model, e.g. "Asus Nexus 7"; the model alone when it already starts with
     * the manufacturer.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER != null ? Build.MANUFACTURER : "";
        String model = Build.MODEL != null ? Build.MODEL : "";
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) return capitalize(model);
        return capitalize(manufacturer) + " " + model;
    }

    private static String capitalize(String s) {
        if (s.isEmpty()) return s;
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /**
     * Inside the updater app: the package of the partner app installed beside it, or "" when
     * none is.
     */
    public static String getPartnerPackageNameFromUpdater(Context context) {
        PackageManager pm = context.getPackageManager();
        for (String p : PARTNER_PACKAGES) {
            try {
                pm.getPackageInfo(p, 0);
                return p;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        return "";
    }

    public String getDevice_id() {
        return device_id;
    }

    public String getDevice_type() {
        return device_type;
    }

    public String getDevice_name() {
        return device_name;
    }

    public String getUpdater_version() {
        return updater_version;
    }

    public void setUpdater_version(String updater_version) {
        this.updater_version = updater_version;
    }

    public boolean isUpdater_activated() {
        return updater_activated;
    }

    public void setUpdater_activated(boolean updater_activated) {
        this.updater_activated = updater_activated;
    }

    public boolean getUpdater_root_avaiable() {
        return updater_root_avaiable;
    }

    public void setUpdater_root_avaiable(boolean updater_root_avaiable) {
        this.updater_root_avaiable = updater_root_avaiable;
    }
}
