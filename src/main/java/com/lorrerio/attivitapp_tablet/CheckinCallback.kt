/*
 * Events that a check-in flow reports to its listener: a prize sent or cancelled, a receipt that
 * may be null, and two transaction outcomes that both carry a CloseTransaction.
 */
package com.lorrerio.attivitapp_tablet

import com.lorrerio.restlibrary.model.PrizePost
import com.lorrerio.restlibrary.model.PromoPost
import com.lorrerio.restlibrary.model.ReceiptResponse
import com.lorrerio.restlibrary.model.RightRedeemed
import com.lorrerio.restlibrary.model.Socket.CloseTransaction

interface CheckinCallback {
    fun onPrizeSent(prize: PrizePost?, promo: PromoPost?, rightRedeemed: RightRedeemed?)
    fun onPrizeCancelled(prize: PrizePost)
    fun onReceiptReceived(receigpt: ReceiptResponse?)
    fun onClose(close: CloseTransaction)
    fun onStayReceipt(close: CloseTransaction)
    fun onCoinsPressed()
}
