// Stand-in for React Native (the host, which does not run on a JVM): only what this project calls.
package com.facebook.react.bridge

object Arguments {
    /** The list's items as the array handed to JavaScript. */
    @JvmStatic
    fun fromList(list: List<*>): WritableArray {
        val items = ArrayList<Any?>(list)
        return object : WritableArray {
            override fun toArrayList(): ArrayList<Any?> = ArrayList(items)

            override fun toString(): String = items.toString()
        }
    }
}
