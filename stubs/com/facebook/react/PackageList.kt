// Stand-in for the PackageList that React Native's autolinking generates; no autolinked package exists here.
package com.facebook.react

class PackageList(reactNativeHost: ReactNativeHost) {
    /** A fresh mutable list of the autolinked packages, to which the app adds its own. */
    val packages: ArrayList<ReactPackage>
        get() = arrayListOf()
}
