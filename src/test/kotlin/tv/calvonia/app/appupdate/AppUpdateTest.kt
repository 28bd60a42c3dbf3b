package tv.calvonia.app.appupdate

import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.calvonia.app.Host
import java.io.File
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
  private val apk = ByteArray(100_000) { it.toByte() }
  private var code = 2
  private var sent = apk.size
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    createContext("/release.json") { x ->
      val body = """{"version": "1.$code.0", "code": $code, "size": ${apk.size}, "url": "files/new.apk"}""".toByteArray()
      x.sendResponseHeaders(200, body.size.toLong())
      x.responseBody.use { it.write(body) }
    }
    createContext("/files/new.apk") { x ->
      x.sendResponseHeaders(200, 0)
      x.responseBody.use { it.write(apk, 0, sent) }
    }
    start()
  }
  private val host = Host()
  private val folder = File(host.app.cacheDir, "updates")

  init {
    System.setProperty("calvonia.update.url", "http://127.0.0.1:${server.address.port}/release.json")
  }

  @After
  fun stop() {
    server.stop(0)
    System.clearProperty("calvonia.update.url")
  }

  private fun ready() {
    host.run("AppUpdate.check")
    assertEquals(listOf("true"), host.run("AppUpdate.download"))
  }

  @Test
  fun installedAndNetwork() {
    assertEquals(listOf("""{"version":"1.0.0","code":1}"""), host.run("AppUpdate.installed"))
    assertEquals(listOf("true"), host.run("AppUpdate.onUnmetered"))
  }

  @Test
  fun checkFindsTheNewerRelease() {
    assertEquals(listOf("""{"version":"1.2.0","code":2,"size":100000,"newer":true,"ready":false}"""), host.run("AppUpdate.check"))
  }

  @Test
  fun aReleaseThatIsNotNewerCleansTheFolder() {
    code = 1
    File(folder, "calvonia-2.apk").apply { parentFile!!.mkdirs(); writeText("old") }
    assertEquals(listOf("""{"version":"1.1.0","code":1,"size":100000,"newer":false,"ready":false}"""), host.run("AppUpdate.check"))
    assertEquals(0, folder.list()!!.size)
    assertEquals(listOf("false"), host.run("AppUpdate.download"))
  }

  @Test
  fun downloadFetchesTheWholeApkAndReportsProgress() {
    assertEquals(listOf("false"), host.run("AppUpdate.download"))
    ready()
    assertEquals(listOf("""{"received":100000,"total":100000}"""), host.run("AppUpdate.progress"))
    assertTrue(host.run("AppUpdate.check")[0].endsWith(""""ready":true}"""))
  }

  @Test
  fun aDownloadCutShortLeavesNothingReady() {
    sent = 5_000
    host.run("AppUpdate.check")
    assertEquals(listOf("false"), host.run("AppUpdate.download"))
    assertEquals(0, folder.list()!!.size)
    assertEquals(listOf("false"), host.run("AppUpdate.install"))
  }

  @Test
  fun aFailedFetchResolvesNull() {
    server.stop(0)
    assertEquals(listOf("null"), host.run("AppUpdate.check"))
    assertEquals(listOf("false"), host.run("AppUpdate.download"))
  }

  @Test
  fun notifyPostsTheDecodedNotesOnlyWhenReadyAndBase64() {
    host.run("AppUpdate.check")
    assertEquals(listOf("false"), host.run("""AppUpdate.notify ["1.2.0", "Tm90ZXM="]"""))
    ready()
    assertEquals(listOf("false"), host.run("""AppUpdate.notify ["1.2.0", "%%%"]"""))
    val out = host.run("""AppUpdate.notify ["1.2.0", "0J3QvtCy0L7QtSDQsiAxLjI="]""")
    assertEquals("true", out[0])
    assertTrue(out[1], out[1].startsWith("notification 1.2.0: Новое в 1.2 (tap: action=android.intent.action.VIEW"))
  }

  @Test
  fun installStartsThePackageInstaller() {
    assertEquals(listOf("false"), host.run("AppUpdate.install"))
    ready()
    assertEquals(
      listOf("true", "started action=android.intent.action.VIEW type=application/vnd.android.package-archive data=content://tv.calvonia.app.appupdate/updates/calvonia-2.apk component=null extras={}"),
      host.run("AppUpdate.install"),
    )
  }

  @Test
  fun tvOffersTheUpdateOnResumeAndOnRequest() {
    host.run("tv")
    assertEquals(listOf("dialog Update 1.2.0 / A new version is ready to install. / [Install, Later]"), host.run("resume-app"))
    host.run("page https://tvportal.example/tv/")
    assertTrue(host.run("shell checkUpdate").contains("""web js window.calvoniaAppUpdate&&window.calvoniaAppUpdate("ok","1.2.0")"""))
    code = 1
    assertTrue(host.run("shell checkUpdate").contains("""web js window.calvoniaAppUpdate&&window.calvoniaAppUpdate("latest","1.0.0")"""))
    server.stop(0)
    assertTrue(host.run("shell checkUpdate").contains("""web js window.calvoniaAppUpdate&&window.calvoniaAppUpdate("failed","")"""))
  }
}
