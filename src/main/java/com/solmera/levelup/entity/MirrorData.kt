package com.solmera.levelup.entity

/**
 * Gson fills these fields reflectively; with a default for every field, Kotlin gives the class a
 * no-argument constructor, which Gson calls, so a JSON key that is absent keeps its default.
 */
class MirrorData(
    var mirror: String = "",
    var ip: String = "",
    var country: String = "",
)
