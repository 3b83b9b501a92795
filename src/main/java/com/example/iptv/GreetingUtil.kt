/*
 * Wraps a name in a fixed hello-greeting template.
 */
package com.example.iptv

fun sayHello(to: String): String = "Hello, $to!"
