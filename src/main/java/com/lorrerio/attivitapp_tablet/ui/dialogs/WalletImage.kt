package com.lorrerio.attivitapp_tablet.ui.dialogs

/** Which image the wallet dialog shows. */
enum class WalletImage { NONE, HOURGLASS, SPINNING_HOURGLASS, OK, GIFTCARD_TAP, GIFTCARD_CHECK }
