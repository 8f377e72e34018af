/*
 * Plain JVM log: each call prints one line "<level>/<tag>: <message>" to standard error.
 */
package com.zenvibex.core.platform

/** 平台日志（纯 JVM 版：写标准错误）。 */
object PlatformLog {
    fun i(tag: String, message: String) = System.err.println("I/$tag: $message")
    fun w(tag: String, message: String) = System.err.println("W/$tag: $message")
    fun d(tag: String, message: String) = System.err.println("D/$tag: $message")
}
