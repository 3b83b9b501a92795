/*
 * Builds a hello greeting naming the current platform via getPlatform.
 */
package com.example.iptv

class Greeting {
    private val platform = getPlatform()

    fun greet(): String {
        return sayHello(platform.name)
    }
}
