/*
 * Command-line start: shares one folder the way the phone's share screen would. It starts a
 * session on this machine's LAN address, prints the URL, writes its QR code as a PNG in the temp
 * directory, refreshes the list on each line of input and stops on "q" or end of input.
 */
package com.zenvibex.quickshare

import java.awt.image.BufferedImage
import java.io.File
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import javax.imageio.ImageIO
import kotlin.system.exitProcess

/** 快传命令行入口：`<folder> <invite-code> [port]`。 */
fun main(args: Array<String>) {
    if (args.size < 2) {
        System.err.println("用法 usage: <folder> <invite-code> [port]")
        exitProcess(2)
    }
    val folder = File(args[0])
    val session = QuickShareSession(args[1]) { QuickShareServer.listShareable(folder) }
    val started = session.start(lanAddress(), args.getOrNull(2)?.toInt() ?: 0)
    println(started.url)

    // 二维码写到临时目录（绝不写进分享目录），一格一像素
    val rows = QuickShareQr.encode(started.url)
    val image = BufferedImage(rows[0].size, rows.size, BufferedImage.TYPE_BYTE_BINARY)
    rows.forEachIndexed { y, row -> row.forEachIndexed { x, dark -> image.setRGB(x, y, if (dark) 0x000000 else 0xFFFFFF) } }
    val png = File.createTempFile("quickshare-qr-", ".png")
    ImageIO.write(image, "png", png)
    println("QR: ${png.absolutePath}")
    println("回车刷新列表 (Enter refreshes the list), q 退出 (q quits)")

    // 每读一行刷新清单；q 或输入结束即停
    while (true) {
        val line = readlnOrNull() ?: break
        if (line.trim() == "q") break
        session.updateFiles()
    }
    session.stop()
}

/** 本机第一个已启用接口的非回环 IPv4 地址；没有则用回环地址。 */
private fun lanAddress(): String =
    NetworkInterface.getNetworkInterfaces().asSequence()
        .filter { it.isUp }
        .flatMap { it.inetAddresses.asSequence() }
        .firstOrNull { it is Inet4Address && !it.isLoopbackAddress }
        ?.hostAddress ?: InetAddress.getLoopbackAddress().hostAddress
