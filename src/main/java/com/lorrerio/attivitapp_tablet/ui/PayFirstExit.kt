package com.lorrerio.attivitapp_tablet.ui

/** Come lascia lo schermo il premio. */
internal enum class PayFirstExit { NONE, COLLECT, LOSE }
