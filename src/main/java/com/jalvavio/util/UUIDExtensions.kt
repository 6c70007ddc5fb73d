package com.jalvavio.util

import java.util.UUID

/** Gives back the UUID itself, so UUID.randomUUID().generate() is a fresh random UUID. */
fun UUID.generate(): UUID = this
