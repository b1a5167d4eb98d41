package com.solmera.levelup.utils

const val LOG_TAG = "LevelUp"
const val DEBUG_TAG = "LevelUpDebug"

/**
 * The intent extra with a link to open at once, without asking the mirror service.
 */
const val LINK_TO_LOAD = "LINK_TO_LOAD"
