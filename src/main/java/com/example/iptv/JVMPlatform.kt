/*
 * Names the JVM platform by the running Java version property.
 */
package com.example.iptv

class JVMPlatform: Platform {
    override val name: String = "Java ${System.getProperty("java.version")}"
}
