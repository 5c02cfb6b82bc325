/*
 * Singleton that restores authentication from the stored JWT and reports its "x-ably-token" claim
 * to one external callback. getShop either requests the shop or first refreshes the token, and
 * both outcomes feed postAuthCalback. postAuthCalback passes the token to shopGet and schedules
 * retries on a main-thread handler using delays from customBackoff. Once shop data arrives,
 * getShopDetails loads products, reports success, and cancels both observer jobs. setAuthCallback
 * must run before getShop, or the results are dropped.
 */
package com.lorrerio.restlibrary.communications

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper

import com.auth0.android.jwt.JWT
import com.lorrerio.restlibrary.attivitapp.RestClient
import com.lorrerio.restlibrary.attivitapp.httpQueue.RestQueuePersistManager
import com.lorrerio.restlibrary.model.CurrentShop
import com.lorrerio.restlibrary.model.Product
import com.lorrerio.restlibrary.model.RefreshToken
import com.lorrerio.restlibrary.model.Token
import com.lorrerio.restlibrary.utils.CustomBackOff
import com.lorrerio.restlibrary.utils.GenericCallback
import com.lorrerio.restlibrary.utils.Logger
import com.lorrerio.restlibrary.utils.observeForever

import kotlin.jvm.JvmStatic

import kotlinx.coroutines.Job

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginHandler private constructor(private val mContext: Application, private val auto: Boolean) {
    private val mHandler = Handler(Looper.getMainLooper())
    /**
     * Both retry paths take their delays from this; getShop(true) replaces it, so retries start
     * over from the initial settings.
     */
    var customBackoff: CustomBackOff = CustomBackOff(1000, 5000)
    /**
     * Cancelled after a full successful load, so later reconnects no longer restart the flow.
     */
    private val internetJob: Job
    /**
     * Created again in shopGet only when it is absent or inactive, so repeated successes do not
     * stack observers.
     */
    private var shopJob: Job? = null
    private var externalCallback: GenericCallback<String>? = null
    private var isRefreshingToken = false
    private var ablyToken: String? = null

    init {
        // With auto set, every true internet-status emission restarts getShop with a reset
        // backoff.
        internetJob = StatusManager.isInternetAvailable().observeForever { status: Boolean ->
            if (status && auto) getShop(true)
        }
    }

    fun getShop(resetCbo: Boolean) {
            if (resetCbo) customBackoff = CustomBackOff(1000, 5000)
            // Without stored authentication nothing is requested: the external callback gets a 401
            // and no retry is scheduled.
            if (StatusManager.isAuthenticated(mContext)) {
                var token = StatusManager.getToken(mContext)

                // getClaim returns null for a missing claim, which sends the flow to the refresh
                // branch.
                val jwt = JWT(token)
                val ablyToken = jwt.getClaim("x-ably-token").asString()
                this.ablyToken = ablyToken


                // The shop request's outcome is reported to postAuthCalback together with the same
                // stored JWT and refresh token.
                if (this.ablyToken != null) {
                    RestClient.getInstance().getShop(object : Callback<CurrentShop> {
                        override fun onResponse(call: Call<CurrentShop>, response: Response<CurrentShop>) {
                            if (response.isSuccessful) {
                                postAuthCalback.success(Token(token, CurrentShop.getRefresh_token(mContext), response.body()))
                            } else {
                                postAuthCalback.failure(response.code(), response.message())
                            }
                        }

                        override fun onFailure(call: Call<CurrentShop>, t: Throwable) {
                            postAuthCalback.failure(null, t.message)
                        }
                    })
                } else {
                    refreshTokenAbly()
                }
            } else {
                Logger.info("LoginHandler cannot restore authentication without a token")
                externalCallback?.failure(401, "Not authenticated")
            }
    }

    /**
     * After a successful refresh, this reads the stored JWT and refresh token again instead of
     * using the response object, then re-enters getShop without resetting the backoff.
     */
    private fun refreshTokenAbly() {
        // A call made while a refresh is in flight is dropped; the flag is cleared in both the
        // success and the failure callback.
        if (isRefreshingToken) {
            Logger.info("refreshTokenAbly already in progress")
            return
        }
        isRefreshingToken = true

        RestClient.getInstance()
            .refreshTokenAbly(object : GenericCallback<RefreshToken> {
                override fun success(t: RefreshToken) {
                    isRefreshingToken = false
                    // postAuthCalback does not retry this 401, because it checks
                    // isAuthenticationLost as well.
                    if (RestClient.isAuthenticationLost()) {
                        postAuthCalback.failure(401, "Not authenticated")
                    } else {
                        val token = StatusManager.getToken(mContext)

                        val refreshToken = CurrentShop.getRefresh_token(mContext)
                        // An empty JWT or refresh token fails with a null code, which
                        // postAuthCalback may still retry.
                        if (token.isNullOrEmpty() || refreshToken.isNullOrEmpty()) {
                            postAuthCalback.failure(null, "Refresh token response incomplete")
                            return
                        }
                        val newToken = JWT(token)
                        val refreshedAblyToken = newToken.getClaim("x-ably-token").asString()

                        if (refreshedAblyToken.isNullOrEmpty()) {
                            postAuthCalback.failure(null, "Refresh token missing Ably token")
                        } else {
                            ablyToken = refreshedAblyToken
                            getShop(false)
                        }
                    }
                }

                override fun failure(error_code: Int?, error_string: String?) {
                    isRefreshingToken = false
                    postAuthCalback.failure(error_code, error_string)
                }
            })
    }

    var postAuthCalback: GenericCallback<Token> = object : GenericCallback<Token> {
        // One reusable runnable lets removeCallbacks cancel any pending retry before a new one is
        // posted, so at most one stays queued.
        val postAuthRun = Runnable {
            getShop(false)
        }

        override fun success(t: Token) {
            val decodedToken = JWT(t.token)
            // Use the AblyToken claim of the decoded Token
            ablyToken = decodedToken.getClaim("x-ably-token").asString()
            shopGet(t)
        }

        // Every failure first reaches the external callback with an empty message; a retry follows
        // only while authentication is neither lost nor missing.
        override fun failure(error_code: Int?, error_string: String?) {
            Logger.info("externalCallback 2 error_code=$error_code")
            externalCallback?.failure(error_code, "")
            if (!RestClient.isAuthenticationLost()
                && StatusManager.isAuthenticated(mContext)
            ) {
                val delay = customBackoff.nextDelay
                Logger.info("externalCallback 2 delay=$delay".trimIndent())
                // For codes other than 404, 401 and 500, including null, the delay in milliseconds
                // is also sent as the error code: a network failure reports null first, then the
                // delay.
                if (externalCallback != null && error_code != 404 && error_code != 401 && error_code != 500) externalCallback!!.failure(
                    delay,
                    ""
                )
                mHandler.removeCallbacks(postAuthRun)
                mHandler.postDelayed(postAuthRun, delay.toLong())
            } else {
                Logger.info("postAuthCalback: authentication lost, not retrying")
                // Drops any queued retry, so a stale one cannot restart the flow after
                // authentication is gone.
                mHandler.removeCallbacks(postAuthRun)
            }
        }
    }

    fun shopGet(token: Token) {
        mHandler.post {
            // The observer is registered before CurrentShop.copy runs, so getShopDetails reacts to
            // any shop data emitted from then on.
            if (shopJob == null || !shopJob!!.isActive) shopJob =
                StatusManager.currentShopData.observeForever { shopFull: CurrentShop ->
                    getShopDetails(
                        shopFull
                    )
                }
            CurrentShop.copy(
                mContext.applicationContext as Application,
                token,
                true
            )
        }
    }

    private fun getShopDetails(currentShop: CurrentShop) {
        // Covers and subscription products are requested only after products succeed, and their
        // results are ignored.
        RestClient.getInstance().getProducts(false, object : GenericCallback<List<Product>> {
            override fun success(t: List<Product>) {
                RestClient.getInstance().getTabletCovers(object : GenericCallback<Any> {
                    override fun success(t: Any) {
                    }

                    override fun failure(error_code: Int?, error_string: String?) {
                    }
                })
                // This reads the latest state instead of the parameter it shadows, and it throws
                // if the state holds null.
                val currentShop = StatusManager.currentShopData.value!!
                if (currentShop.has_subscription) {
                    RestClient.getInstance()
                        .getSubscriptionProducts(object : GenericCallback<Any> {
                            override fun success(t: Any) {
                            }

                            override fun failure(error_code: Int?, error_string: String?) {
                            }
                        })
                }
                // The shop is ready once its details are loaded: the realtime service and the
                // main screen wait for it. Success is reported without waiting for those requests.
                StatusManager.updateIsShopReady(true)
                externalCallback?.success(ablyToken)
                RestQueuePersistManager.getInstance(mContext).addUsersIndex()
                internetJob.cancel()
                shopJob?.cancel()
            }

            override fun failure(error_code: Int?, error_string: String?) {
                Logger.info("externalCallback 1 error=$error_code")
                // When authentication is lost, this stops without any call to the external
                // callback.
                if (RestClient.isAuthenticationLost()) {
                    Logger.info("getShopDetails: authentication lost, not retrying")
                    return
                }
                externalCallback?.failure(error_code, "")
                val delay = customBackoff.nextDelay
                Logger.info("externalCallback 1 delay=$delay")
                if (externalCallback != null && error_code != 404 && error_code != 401 && error_code != 500) externalCallback!!.failure(
                    delay,
                    ""
                )
                // Only the detail load is retried, and unlike postAuthCalback, earlier queued
                // retries are not removed.
                mHandler.postDelayed({ getShopDetails(currentShop) }, delay.toLong())
            }
        })
    }

    fun setAuthCallback(callback: GenericCallback<String>) {
        externalCallback = callback
    }

    companion object {
        private var instance: LoginHandler? = null

        @JvmStatic
        fun getInstance(context: Context, auto: Boolean = false): LoginHandler {
            // The first call fixes the auto value; values passed later are ignored.
            if (instance == null)
                instance = LoginHandler(context.applicationContext as Application, auto)
            return instance!!
        }
    }
}
