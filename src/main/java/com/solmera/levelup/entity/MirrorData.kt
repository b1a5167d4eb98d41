package com.solmera.levelup.entity

/**
 * Gson fills these fields reflectively, so a JSON key that is absent may not get its Kotlin
 * default.
 */
class MirrorData(
    var mirror: String,
    var ip: String = "",
    var country: String = "",
)
