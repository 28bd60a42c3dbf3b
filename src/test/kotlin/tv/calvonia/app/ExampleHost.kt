package tv.calvonia.app

import android.app.Activity
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.app.UiModeManager
import android.content.Intent
import android.content.res.Configuration
import android.media.MediaCodecInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.core.content.FileProvider
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.mediarouter.media.MediaRouter
import expo.modules.core.interfaces.ActivityProvider
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWebView
import tv.calvonia.app.tvshell.TvActivity
import tv.calvonia.app.tvshell.TvShellPackage
import java.io.File
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask
import kotlin.reflect.KType

/**
 * The example host: plays Expo's part under Robolectric. Creates the app's activity and every
 * module that expo-module.config.json registers, then runs calls files line by line (see README).
 * Run: mvn test -Dtest=ExampleHost -Dcalls=examples/calls.txt
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
  @Test
  fun run() {
    val host = Host()
    println("modules: ${host.modules.keys.joinToString(", ")}")
    File(System.getProperty("calls") ?: "examples/calls.txt").readLines()
      .filter { it.isNotBlank() && !it.startsWith("#") }
      .forEach { line ->
        println("> $line")
        host.run(line).forEach { println("  $it") }
      }
    // Expo drops the modules when the app's JS goes away.
    host.modules.values.forEach { it.second.onDestroy?.invoke() }
    host.idle()
  }
}

class Host {
  val app = RuntimeEnvironment.getApplication()!!
  val modules = linkedMapOf<String, Pair<Module, ModuleDefinitionData>>()
  private val events = java.util.Collections.synchronizedList(mutableListOf<String>())
  private val listeners = TvShellPackage().createReactActivityLifecycleListeners(app)
  private val context = AppContext(app, object : ActivityProvider {
    override val currentActivity get() = (tv ?: main).get()
  }) { module, name, body ->
    events += "event ${modules.entries.first { it.value.first === module }.key}.$name ${JSONObject.wrap(body)}"
  }
  lateinit var main: ActivityController<Activity>
  var tv: ActivityController<TvActivity>? = null
  var player: ExoPlayer? = null
  private val finished = mutableSetOf<Activity>()
  private var dialog: android.app.Dialog? = null
  private var notifications = 0
  private var logs = 0

  val root: File get() = File(app.getExternalFilesDir(null), "downloads")

  init {
    // The device: an unmetered Wi-Fi network and a few decoders.
    val cm = app.getSystemService(ConnectivityManager::class.java)!!
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
    val main10 = MediaCodecInfo.CodecProfileLevel().apply { profile = MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10 }
    listOf("video/avc" to null, "video/hevc" to main10, "audio/mp4a-latm" to null).forEach { (mime, level) ->
      val format = android.media.MediaFormat().apply { setString(android.media.MediaFormat.KEY_MIME, mime) }
      val caps = CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(false)
        .setProfileLevels(listOfNotNull(level).toTypedArray())
        .apply { if (mime.startsWith("video/")) setColorFormats(intArrayOf(0x7f420888)) }.build()
      ShadowMediaCodecList.addCodec(
        MediaCodecInfoBuilder.newBuilder().setName("decoder.$mime").setIsEncoder(false).setCapabilities(caps).build(),
      )
    }
    // A new app process: no media router and no file provider paths yet.
    MediaRouter::class.java.getDeclaredField("sGlobal").apply { isAccessible = true }.set(null, null)
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    launchApp()
    val names = JSONObject(File("expo-module.config.json").readText()).getJSONObject("android").getJSONArray("modules")
    for (i in 0 until names.length()) {
      val module = Class.forName(names.getString(i)).getDeclaredConstructor().newInstance() as Module
      module.appContext = context
      val definition = module.definition()
      modules[definition.name] = module to definition
    }
    report()
  }

  private fun launchApp() {
    val controller = Robolectric.buildActivity(Activity::class.java).create()
    // Expo's ReactActivityDelegate calls the packages' listeners from the activity's onCreate.
    listeners.forEach { it.onCreate(controller.get(), null) }
    if (!controller.get().isFinishing) controller.start().resume().visible()
    main = controller
  }

  fun idle() = shadowOf(Looper.getMainLooper()).idle()

  /** Keeps the main looper running until done() or 20 seconds. */
  fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!done()) {
      idle()
      check(System.currentTimeMillis() < end) { "timed out" }
      Thread.sleep(5)
    }
    idle()
  }

  private fun <T> offMain(block: () -> T): T {
    val task = FutureTask(block)
    Thread(task).start()
    waitFor { task.isDone }
    try {
      return task.get()
    } catch (e: ExecutionException) {
      throw e.cause!!
    }
  }

  /** Calls Module.function with JSON arguments as JS does. */
  fun call(module: String, function: String, args: JSONArray = JSONArray()): Any? {
    val entry = requireNotNull(modules[module]?.second?.functions?.get(function)) { "No function $module.$function" }
    var resolved: Any? = null
    var settled = false
    val promise = object : Promise {
      override fun resolve(value: Any?) {
        resolved = value
        settled = true
      }
    }
    val values = entry.params.mapIndexed { i, type ->
      if (type.classifier == Promise::class) promise else convert(args.opt(i), type)
    }.toTypedArray()
    val result =
      if (!entry.async || entry.queue == Queues.MAIN) entry.body(values) else offMain { entry.body(values) }
    if (entry.params.lastOrNull()?.classifier != Promise::class) return result
    waitFor { settled }
    return resolved
  }

  fun call(line: String): Any? {
    val (target, args) = line.split(' ', limit = 2).let { it[0] to JSONArray(it.getOrNull(1) ?: "[]") }
    return call(target.substringBefore('.'), target.substringAfter('.'), args)
  }

  private fun convert(value: Any?, type: KType): Any? {
    if (value == null || value == JSONObject.NULL) return null
    return when (type.classifier) {
      Float::class -> (value as Number).toFloat()
      Double::class -> (value as Number).toDouble()
      Int::class -> (value as Number).toInt()
      List::class -> (value as JSONArray).let { a -> List(a.length()) { convert(a.get(it), type.arguments[0].type!!) } }
      Map::class -> (value as JSONObject).let { o -> o.keys().asSequence().associateWith { convert(o.get(it), type.arguments[1].type!!) } }
      Any::class -> when (value) {
        is JSONArray -> List(value.length()) { convert(value.get(it), type) }
        is JSONObject -> value.keys().asSequence().associateWith { convert(value.get(it), type) }
        is Number -> value.toDouble()
        else -> value
      }
      else -> value
    }
  }

  private val web: WebView
    get() = tv!!.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

  private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
  }

  /** Runs one line of a calls file and returns what it printed. */
  fun run(text: String): List<String> {
    val line = text.trim().replace("\$ROOT", root.path)
    val out = mutableListOf<String>()
    val before = Thread.getAllStackTraces().keys
    try {
      val words = line.split(' ')
      val activity = (tv ?: main).get()
      when (words[0]) {
        "tv" -> {
          shadowOf(app.getSystemService(UiModeManager::class.java)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
          launchApp()
        }
        "file" -> File(words[1]).apply { parentFile?.mkdirs() }.writeBytes(ByteArray(words[2].toInt()) { it.toByte() })
        "player" -> {
          val p = ExoPlayer.Builder(activity).build()
          player = p
          activity.setContentView(PlayerView(activity).apply {
            this.player = p
            controllerShowTimeoutMs = 0
            setControllerAnimationEnabled(false)
          })
        }
        "play", "pause" -> {
          if (words[0] == "play") player!!.play() else player!!.pause()
          idle()
          val button = activity.findViewById<View>(androidx.media3.ui.R.id.exo_play_pause)!!
          out += "playWhenReady ${player!!.playWhenReady}, play/pause scale ${button.scaleX}"
        }
        "controls" -> (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as PlayerView)
          .let { if (words[1] == "show") it.showController() else it.hideController() }
        "tap" -> {
          val id = activity.resources.getIdentifier(words[1], "id", activity.packageName)
          out += if (activity.findViewById<View>(id)?.performClick() == true) "tapped" else "no view ${words[1]}"
        }
        "page" -> shadowOf(web).webViewClient.onPageStarted(web, words[1], null)
        "link", "frame" -> {
          val cancel = shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, request(words[1], words[0] == "link"))
          out += if (cancel) "cancelled" else "allowed"
          if (!cancel && words[0] == "link") web.loadUrl(words[1])
        }
        "offline" -> shadowOf(web).webViewClient.onReceivedError(web, request(web.url ?: ""), object : WebResourceError() {
          override fun getErrorCode() = -2
          override fun getDescription() = "net::ERR_INTERNET_DISCONNECTED"
        })
        "shell" -> {
          val bridge = shadowOf(web).getJavascriptInterface("CalvoniaShell")
          // Bridge methods run on a WebView background thread.
          val result = offMain { bridge.javaClass.getMethod(words[1]).invoke(bridge) }
          if (result is String) out += JSONObject.quote(result)
        }
        "key" -> {
          activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
          activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        }
        "pause-app" -> tv!!.pause()
        "resume-app" -> tv!!.resume()
        else -> out += JSONObject.wrap(call(line))?.toString() ?: "null"
      }
    } catch (e: Throwable) {
      out += "${e.javaClass.name}: ${e.message}"
    }
    settle(before)
    out += report()
    return out
  }

  /** Waits until the threads that the line started are done or waiting. */
  private fun settle(before: Set<Thread>) {
    var quiet = 0
    val end = System.currentTimeMillis() + 20_000
    while (quiet < 3 && System.currentTimeMillis() < end) {
      idle()
      Thread.sleep(10)
      val busy = Thread.getAllStackTraces().keys.any {
        it !in before && it.isAlive && (it.state == Thread.State.RUNNABLE || it.state == Thread.State.BLOCKED)
      }
      quiet = if (busy) 0 else quiet + 1
    }
  }

  private fun describe(i: Intent): String {
    val extras = i.extras?.let { b -> b.keySet().sorted().joinToString(", ") { "$it=${b.get(it)}" } }
    return "action=${i.action} type=${i.type} data=${i.data} component=${i.component?.className} extras={${extras ?: ""}}"
  }

  /** What happened: events, activities, web loads and JavaScript, dialogs, notifications. */
  fun report(): List<String> {
    val out = mutableListOf<String>()
    synchronized(events) {
      out += events
      events.clear()
    }
    while (true) {
      val started = shadowOf(app).nextStartedActivity ?: break
      out += "started ${describe(started)}"
      if (started.component?.className == TvActivity::class.java.name) {
        val before = Thread.getAllStackTraces().keys
        tv = Robolectric.buildActivity(TvActivity::class.java, started).setup()
        // The WebView loads what it is told: each load starts its page.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks()
        shadowOf(web).webViewClient.onPageStarted(web, shadowOf(web).lastLoadedUrl, null)
        settle(before)
      }
    }
    listOfNotNull(main.get(), tv?.get()).filter { it.isFinishing && finished.add(it) }
      .forEach { out += "finished ${it.javaClass.name}" }
    tv?.let {
      val shadow = shadowOf(web)
      take(shadow, "lastUrl")?.let { out += "web load $it" }
      take(shadow, "lastLoadDataWithBaseURL")?.let { out += "web load data (baseUrl ${(it as ShadowWebView.LoadDataWithBaseURL).baseUrl})" }
      take(shadow, "lastEvaluatedJavascript")?.let { out += "web js ${it.toString().replace(Regex("\\s+"), " ").trim()}" }
    }
    ShadowDialog.getLatestDialog()?.takeIf { it !== dialog && it.isShowing }?.let { d ->
      dialog = d
      out += if (d is AlertDialog) {
        val buttons = listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE).mapNotNull { d.getButton(it)?.text }
        "dialog ${shadowOf(d).title} / ${shadowOf(d).message} / $buttons"
      } else {
        "dialog ${shadowOf(d).title}"
      }
    }
    val all = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    all.drop(notifications).forEach {
      out += "notification ${it.extras.getCharSequence(Notification.EXTRA_TITLE)}: ${it.extras.getCharSequence(Notification.EXTRA_TEXT)} (tap: ${it.contentIntent?.let { p -> describe(shadowOf(p).savedIntent) }})"
    }
    notifications = all.size
    val cast = ShadowLog.getLogsForTag("CastReceiver")
    cast.drop(logs).forEach { out += "receiver ${it.msg}" }
    logs = cast.size
    return out
  }

  private fun take(shadow: ShadowWebView, field: String): Any? {
    val f = ShadowWebView::class.java.getDeclaredField(field).apply { isAccessible = true }
    return f.get(shadow).also { f.set(shadow, null) }
  }
}
