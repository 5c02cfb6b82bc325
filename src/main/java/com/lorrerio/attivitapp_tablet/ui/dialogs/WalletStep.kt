/*
 * Steps of the wallet dialog, declared from amounts through QR.
 */
package com.lorrerio.attivitapp_tablet.ui.dialogs

enum class WalletStep { AMOUNTS, SUMMARY, CONFIRM, QR }
