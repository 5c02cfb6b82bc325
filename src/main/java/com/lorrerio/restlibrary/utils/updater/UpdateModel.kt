/*
 * The server's answer to an internal update check: whether a newer version exists, its name, and
 * where to download it with its MD5 checksum.
 */
package com.lorrerio.restlibrary.utils.updater

data class UpdateModel(
    val new_version_available: Boolean,
    val version_name: String?,
    val file_url: String?,
    val md5: String?
)
