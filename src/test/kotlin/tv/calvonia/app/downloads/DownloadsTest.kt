package tv.calvonia.app.downloads

import android.app.DownloadManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tv.calvonia.app.Host
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DownloadsTest {
  private val host = Host()
  private val root = host.root

  private fun file(name: String, size: Int = 10) = File(root, name).apply { parentFile?.mkdirs(); writeBytes(ByteArray(size)) }

  private fun enqueue(name: String, wifiOnly: String = "null") =
    host.run("""Downloads.enqueue ["https://cdn.example/$name", {"Referer": "app"}, "${'$'}ROOT/$name", "$name", $wifiOnly]""")[0]

  @Test
  fun rootIsTheDownloadsFolder() {
    assertEquals(listOf(root.path), host.run("Downloads.root"))
    assertTrue(root.isDirectory)
  }

  @Test
  fun enqueueSendsHeadersAndHoldsWifiOnlyDownloadsOffMeteredNetworks() {
    val id = enqueue("a.mp4", "true").toDouble().toLong()
    val request = shadowOf(host.app.getSystemService(DownloadManager::class.java)).getRequest(id)
    assertEquals(listOf("Referer" to "app"), shadowOf(request).requestHeaders.map { it.first to it.second })
    assertFalse(shadowOf(request).allowedOverMetered)
    assertTrue(shadowOf(shadowOf(host.app.getSystemService(DownloadManager::class.java)).getRequest(enqueue("b.mp4").toDouble().toLong())).allowedOverMetered)
  }

  @Test
  fun queryReturnsTheKnownIdsAndNothingForNoIds() {
    val id = enqueue("a.mp4")
    enqueue("b.mp4")
    assertEquals(listOf("""[{"id":${id.toDouble().toLong()},"status":0,"reason":0,"bytes":0,"total":0}]"""), host.run("Downloads.query [[$id, 99]]"))
    assertEquals(listOf("[]"), host.run("Downloads.query [[]]"))
  }

  @Test
  fun cancelRemovesTheDownload() {
    val id = enqueue("a.mp4")
    assertEquals(listOf("1"), host.run("Downloads.cancel [[$id]]"))
    assertEquals(listOf("0"), host.run("Downloads.cancel [[]]"))
    assertEquals(listOf("[]"), host.run("Downloads.queryAll"))
  }

  @Test
  fun queryAllListsEveryDownload() {
    enqueue("a.mp4")
    enqueue("b.mp4")
    assertEquals(listOf("""[{"id":0,"status":0},{"id":1,"status":0}]"""), host.run("Downloads.queryAll"))
  }

  @Test
  fun fileExistsAndFileSizeTellMissingFromEmpty() {
    file("empty.mp4", 0)
    assertEquals(listOf("true"), host.run("""Downloads.fileExists ["${'$'}ROOT/empty.mp4"]"""))
    assertEquals(listOf("0.0"), host.run("""Downloads.fileSize ["${'$'}ROOT/empty.mp4"]"""))
    assertEquals(listOf("false"), host.run("""Downloads.fileExists ["${'$'}ROOT/none.mp4"]"""))
    assertEquals(listOf("-1.0"), host.run("""Downloads.fileSize ["${'$'}ROOT/none.mp4"]"""))
  }

  @Test
  fun removePathDeletesOnlyBelowTheRoot() {
    val inside = file("show/ep.mp4").parentFile!!
    val sibling = File(root.path + "-old/keep.mp4").apply { parentFile!!.mkdirs(); writeText("x") }
    assertEquals(listOf("false"), host.run("""Downloads.removePath ["${sibling.path}"]"""))
    assertEquals(listOf("false"), host.run("""Downloads.removePath ["${'$'}ROOT/show/../.."]"""))
    assertEquals(listOf("false"), host.run("""Downloads.removePath ["${'$'}ROOT"]"""))
    assertEquals(listOf("true"), host.run("""Downloads.removePath ["${inside.path}"]"""))
    assertTrue(sibling.exists() && root.exists() && !inside.exists())
  }

  @Test
  fun sweepKeepsTheNamedEntries() {
    file("keep.mp4")
    file("old.mp4")
    file("show/ep.mp4")
    assertEquals(listOf("2"), host.run("""Downloads.sweep [["keep.mp4"]]"""))
    assertEquals(listOf("keep.mp4"), root.list()!!.toList())
  }

  @Test
  fun networkAndStorageChecks() {
    assertEquals(listOf("true"), host.run("Downloads.onWifi"))
    assertEquals(listOf("true"), host.run("Downloads.available"))
    assertTrue(host.run("Downloads.freeBytes")[0].toDouble() > 0)
  }

  @Test
  fun saveToGalleryInsertsVideosAndGifsAndRefusesMissingFiles() {
    file("a.mp4")
    file("a.gif")
    assertEquals(listOf("content://media/external_primary/video/media/1"), host.run("""Downloads.saveToGallery ["file://${'$'}ROOT/a.mp4", "a.mp4"]"""))
    assertEquals(listOf("content://media/external_primary/images/media/2"), host.run("""Downloads.saveGifToGallery ["${'$'}ROOT/a.gif", "a.gif"]"""))
    assertEquals(listOf("java.lang.IllegalStateException: The short is not on the phone."), host.run("""Downloads.saveToGallery ["${'$'}ROOT/none.mp4", "n.mp4"]"""))
    assertEquals(listOf("java.lang.IllegalStateException: The GIF is not on the phone."), host.run("""Downloads.saveGifToGallery ["${'$'}ROOT/none.gif", "n.gif"]"""))
  }

  @Test
  fun shareStartsTheChooser() {
    val file = host.run("""Downloads.shareFile ["content://x/a.gif", "Share", "image/gif"]""")
    val video = host.run("""Downloads.shareVideo ["content://x/a.mp4", "Share"]""")
    listOf(file to "image/gif", video to "video/mp4").forEach { (out, type) ->
      assertTrue(out[1], out[1].startsWith("started action=android.intent.action.CHOOSER"))
      assertTrue(out[1], out[1].contains("act=android.intent.action.SEND typ=$type flg=0x1"))
    }
  }
}
