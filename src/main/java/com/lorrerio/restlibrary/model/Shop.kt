/*
 * Base type listing the nullable fields every concrete shop must supply.
 */
package com.lorrerio.restlibrary.model

abstract class Shop {
    abstract val id: String?
    abstract val name: String?
    abstract val images: ShopImages?
    abstract val address: String?
    abstract val path_name: String?
    abstract val city: String?
}
