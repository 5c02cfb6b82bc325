/*
 * Answer of the shop request made by the "update_products" command: once the shop comes back, the
 * products, the tablet covers and (for shops with subscriptions) the subscription products are
 * requested again, so the tablet shows what the shop changed. Failures are only logged; the next
 * command or start loads them again.
 */
package com.lorrerio.restlibrary.attivitapp.commands

import android.content.Context

import com.lorrerio.restlibrary.attivitapp.RestClient
import com.lorrerio.restlibrary.communications.StatusManager
import com.lorrerio.restlibrary.model.CurrentShop
import com.lorrerio.restlibrary.model.Product
import com.lorrerio.restlibrary.utils.GenericCallback
import com.lorrerio.restlibrary.utils.Logger

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UpdateProductsCallback(context: Context) : Callback<CurrentShop> {

    override fun onResponse(call: Call<CurrentShop>, response: Response<CurrentShop>) {
        if (!response.isSuccessful) {
            Logger.info("update_products: shop request failed code=" + response.code())
            return
        }
        RestClient.getInstance().getProducts(false, object : GenericCallback<List<Product>> {
            override fun success(t: List<Product>) {
                Logger.info("update_products: " + t.size + " products")
                RestClient.getInstance().getTabletCovers(LogCallback("covers"))
                if (StatusManager.currentShopData.value?.has_subscription == true)
                    RestClient.getInstance().getSubscriptionProducts(LogCallback("subscription products"))
            }

            override fun failure(error_code: Int?, message: String?) {
                Logger.info("update_products: products failed code=$error_code")
            }
        })
    }

    override fun onFailure(call: Call<CurrentShop>, t: Throwable) {
        Logger.error("update_products: shop request failed", t)
    }

    private class LogCallback(private val what: String) : GenericCallback<Any> {
        override fun success(t: Any?) {
            Logger.info("update_products: $what updated")
        }

        override fun failure(error_code: Int?, message: String?) {
            Logger.info("update_products: $what failed code=$error_code")
        }
    }
}
