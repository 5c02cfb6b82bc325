/*
 * A product's redemption limit as the server sends it; nothing reads its fields yet.
 */
package com.lorrerio.restlibrary.model

import java.io.Serializable

class PrizeLimit : Serializable
