package com.lorrerio.attivitapp_tablet.ui.fragments

/** The states of the "not linked" screen. */
enum class NotLinkedMode {
    /** not paired with a device */
    NO_DEVICE,

    /** no internet connection */
    NO_WIFI,

    /** no internet connection on the first run of the app */
    NO_WIFI_FIRST_TIME,
}
