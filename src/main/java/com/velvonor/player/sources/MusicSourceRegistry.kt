/*
 * Manages music-source plugins, which are JavaScript scripts. Their metadata (id, name, version,
 * enabled flag, capabilities) lives in the store's "musicSources" array, and each script body is
 * kept as "<id>.js" under the store's "sources" directory. All installation routes (raw text, a
 * URL or subscription, built-ins) end in install, which hands the text to installScript. Lookups
 * such as search, details, media and recommendations find the source through list and then
 * dispatch through call, which reads the script file and runs one exported method via evaluate.
 * Every operation re-reads the store through list, so enable and remove take effect on the next
 * call. ensureBuiltinSources seeds the built-ins once per BUILTIN_SOURCES_VERSION.
 */
package com.velvonor.player.sources

import com.velvonor.player.features.MusicJsonStore
import com.velvonor.player.model.LyricsFetchResult
import com.velvonor.player.model.MusicSourceInfo
import com.velvonor.player.model.SourceSong
import com.velvonor.player.model.Track
import java.io.BufferedReader
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * The store supplies both the JSON root and the base directory; network is used directly here by
 * installUrl and lyrics.
 */
class MusicSourceRegistry(
  internal val store: MusicJsonStore,
  val network: SourceNetwork = PublicSourceNetwork(),
) {
  internal val directory = store.directory.resolve("sources")

  /**
   * Returns an empty list when the array is absent; non-object entries and entries with a
   * malformed id are silently dropped, and a missing "enabled" counts as true.
   */
  fun list(): List<MusicSourceInfo> {
    val array = store.read().optJSONArray("musicSources") ?: return emptyList()
    return (0 until array.length()).mapNotNull { index ->
      val item = array.optJSONObject(index) ?: return@mapNotNull null
      val id = item.optString("id")
      // This is the same 64-lowercase-hex rule that scriptPath enforces, so every id returned here
      // maps to a valid script file name.
      if (!id.matches(Regex("[a-f0-9]{64}"))) return@mapNotNull null
      MusicSourceInfo(
        id = id,
        name = item.optString("name"),
        version = item.optString("version"),
        enabled = item.optBoolean("enabled", true),
        capabilities = strings(item.optJSONArray("capabilities")),
      )
    }
  }

  /**
   * Runs installScript on the IO dispatcher.
   */
  suspend fun install(text: String): MusicSourceInfo = withContext(Dispatchers.IO) {
    installScript(text)
  }

  /**
   * A body that, after leading whitespace, starts with neither "{" nor "[" is installed as a
   * single script; otherwise it is a subscription, either an object with a "plugins" array or a
   * bare array, whose entries are URL strings or objects with "url". Plugins install one by one,
   * so a failure midway throws after the earlier ones are already installed.
   */
  suspend fun installUrl(url: String): List<MusicSourceInfo> {
    val response = network.request(JSONObject().put("url", PublicSourceNetwork.publicUrl(url)))
    val status = response.optInt("status")
    // optInt yields 0 when "status" is missing, which also fails this range check.
    if (status !in 200..299) error("歌源地址读取失败")
    val body = response.getString("body")
    val trimmed = body.trimStart()
    if (!trimmed.startsWith("{") && !trimmed.startsWith("[")) return listOf(install(body))
    val subscription = runCatching { JSONObject(body) }.getOrNull()
    // An object body without "plugins" falls through to JSONArray parsing, which fails for an
    // object, so it ends in the error below.
    val plugins = subscription?.optJSONArray("plugins") ?: runCatching { JSONArray(body) }.getOrNull()
      ?: error("订阅 JSON 需要 plugins 数组")
    // Both an empty list and more than 20 entries are rejected before any script is fetched.
    require(plugins.length() in 1..20) { "一次最多导入 20 个歌源" }
    return (0 until plugins.length()).map { index ->
      val script = plugins.get(index)
      // Any entry that is neither a String nor a JSONObject fails this cast with
      // ClassCastException.
      val scriptUrl = if (script is String) script else (script as JSONObject).getString("url")
      val scriptResponse =
        network.request(JSONObject().put("url", PublicSourceNetwork.publicUrl(scriptUrl)))
      val scriptStatus = scriptResponse.optInt("status")
      if (scriptStatus !in 200..299) error("订阅中的歌源读取失败")
      install(scriptResponse.getString("body"))
    }
  }

  /**
   * Missing resources and failed installs are both skipped, so the result can hold fewer than
   * BUILTIN_SCRIPTS.size entries.
   */
  suspend fun installBuiltinSources(): List<MusicSourceInfo> = withContext(Dispatchers.IO) {
    BUILTIN_SCRIPTS.mapNotNull { fileName ->
      val script = loadBuiltinScript(fileName) ?: return@mapNotNull null
      // A built-in source that fails to install is skipped.
      try {
        install(script)
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        null
      }
    }
  }

  /**
   * Returns at once when the stored version is at least BUILTIN_SOURCES_VERSION. A store with no
   * "musicSources" key gets every built-in, while an existing store only gets qq.js and
   * archive.js. The version is written only after the loop, so a missing resource throws first and
   * the whole pass repeats next time.
   */
  suspend fun ensureBuiltinSources(): Unit = withContext(Dispatchers.IO) {
    val root = store.read()
    if (root.optInt("builtinSourcesVersion") >= BUILTIN_SOURCES_VERSION) return@withContext
    val initialScripts = if (!root.has("musicSources")) BUILTIN_SCRIPTS else listOf("qq.js", "archive.js")
    val removedBuiltinIds = strings(root.optJSONArray("removedBuiltinSources")).toSet()
    initialScripts.forEach { fileName ->
      val script = loadBuiltinScript(fileName) ?: error("缺少内置歌源：$fileName")
      // Evaluating with the network disabled only reads the script's exported platform name.
      val platform = JSONObject(
        evaluate(script, "JSON.stringify({name:module.exports.platform})", networkEnabled = false),
      ).getString("name")
      // The hash of the platform name is what gets matched against removedBuiltinSources, so a
      // built-in the user removed is not reinstalled.
      val id = MusicJsonStore.hash(platform)
      // list() is re-read for each script, so a source installed earlier in this loop already
      // counts as present.
      if (id !in removedBuiltinIds && list().none { it.name == platform }) install(script)
    }
    store.update { it.put("builtinSourcesVersion", BUILTIN_SOURCES_VERSION) }
  }

  /**
   * Rewrites the whole "musicSources" array from the snapshot list() returned, so the written
   * array holds only entries list accepted.
   */
  fun enable(id: String, enabled: Boolean) {
    val current = list()
    if (current.none { it.id == id }) throw IllegalArgumentException("歌源不存在")
    store.update { root ->
      val array = current.map { source ->
        val updated = if (source.id == id) source.copy(enabled = enabled) else source
        encode(updated)
      }
      root.put("musicSources", JSONArray(array))
    }
  }

  /**
   * Every removed id is appended to removedBuiltinSources, built-in or not; distinct keeps that
   * array free of duplicates. The script file is deleted after the store update, and
   * deleteIfExists tolerates a file that is already gone.
   */
  fun remove(id: String) {
    val current = list()
    if (current.none { it.id == id }) throw IllegalArgumentException("歌源不存在")
    store.update { root ->
      val array = current.filterNot { it.id == id }.map { encode(it) }
      root.put("musicSources", JSONArray(array))
      val removed = strings(root.optJSONArray("removedBuiltinSources")) + id
      root.put("removedBuiltinSources", JSONArray(removed.distinct()))
    }
    Files.deleteIfExists(scriptPath(id))
  }

  suspend fun search(query: String, limit: Int = 40): List<SourceSong> {
    if (query.isBlank()) throw IllegalArgumentException("请输入歌曲或歌手")
    // A semaphore with three permits caps how many sources are searched at the same time.
    val semaphore = Semaphore(3)
    return coroutineScope {
      // Each outcome pairs a source's songs with a failure label that is blank on success. With no
      // eligible sources the result is simply an empty list.
      val outcomes = list()
        .filter { it.enabled && "search" in it.capabilities }
        .map { source ->
          async { searchOutcome(semaphore, source, query) }
        }.awaitAll()
      val songs = outcomes.flatMap { it.first }
      val failedSources = outcomes.map { it.second }.filter(String::isNotBlank)
      // The call throws only when nothing was found and at least one source failed; partial
      // failures are dropped silently.
      if (songs.isEmpty() && failedSources.isNotEmpty()) {
        throw IllegalStateException("这些歌源查询未完成，请检查插件或网络：${failedSources.joinToString("、")}")
      }
      // Interleave the results of each source round by round.
      songs.distinctBy { "${it.sourceId}:${it.id}" }
        .groupBy { it.sourceId }
        .values
        .toList()
        .let { groups ->
          buildList {
            // Example: groups A=[a1,a2,a3] and B=[b1] give 3 rounds and the order a1, b1, a2, a3,
            // before take(limit).
            val rounds = groups.maxOfOrNull { it.size } ?: 0
            for (index in 0 until rounds) {
              groups.forEach { group -> group.getOrNull(index)?.let { add(it) } }
            }
          }
        }
        .take(limit)
    }
  }

  /**
   * Uses up to four distinct artists, or three fixed queries when none are given. Each search is
   * capped at limit, so up to 4×limit songs gather before the final dedup and take. An exception
   * from search propagates, and top lists are consulted only when every search returned nothing.
   */
  suspend fun recommendations(artists: List<String>, limit: Int): List<SourceSong> {
    val songs = mutableListOf<SourceSong>()
    val queries = artists.distinct().take(4).ifEmpty { listOf("热歌", "流行", "经典") }
    for (query in queries) songs += search(query, limit)
    if (songs.isEmpty()) {
      val topListSources = list().filter {
        it.enabled && "getTopLists" in it.capabilities && "getTopListDetail" in it.capabilities
      }
      for (source in topListSources) {
        val topLists = asArray(call(source.id, "getTopLists", JSONArray()))
        // The first top-list entry may be a group whose "data" array holds lists; in that case its
        // first list is used, otherwise the entry itself is used.
        val selected = (topLists.optJSONObject(0)?.optJSONArray("data")?.optJSONObject(0)
          ?: topLists.optJSONObject(0))
        if (selected != null) {
          songs += parseSongs(source.id, call(source.id, "getTopListDetail", JSONArray().put(selected)))
        }
      }
    }
    return songs.distinctBy { "${it.sourceId}:${it.id}" }.take(limit)
  }

  /**
   * The lookup here ignores the enabled flag, but call requires it, so a disabled source with
   * getMusicInfo throws from call. Object detail fields overwrite same-named keys in song.raw; any
   * other detail result leaves raw unchanged before re-parsing.
   */
  suspend fun details(song: SourceSong): SourceSong {
    val source = list().firstOrNull { it.id == song.sourceId }
      ?: throw IllegalStateException("歌源已卸载")
    if ("getMusicInfo" !in source.capabilities) return song
    val detail = call(song.sourceId, "getMusicInfo", JSONArray().put(JSONObject(song.raw)))
    val merged = JSONObject(song.raw)
    when (detail) {
      is JSONObject -> {
        val keys = detail.keys()
        while (keys.hasNext()) {
          val key = keys.next()
          merged.put(key, detail.get(key))
        }
      }
    }
    return parseSong(song.sourceId, merged) ?: throw IllegalStateException("歌源返回的歌曲信息不完整")
  }

  suspend fun media(song: SourceSong): JSONObject {
    val source = list().firstOrNull { it.id == song.sourceId && it.enabled }
      ?: throw IllegalStateException("歌源已停用或卸载")
    // Always asks the plugin for "high" quality. Without getMediaSource, the URL comes from raw,
    // and optString gives "" when it is absent.
    val value = if ("getMediaSource" in source.capabilities) {
      call(song.sourceId, "getMediaSource", JSONArray().put(JSONObject(song.raw)).put("high"))
    } else {
      JSONObject().put("url", JSONObject(song.raw).optString("url"))
    }
    val media = when (value) {
      is JSONObject -> value
      is String -> JSONObject().put("url", value)
      else -> throw IllegalStateException("歌源未提供可用的完整音频")
    }
    // The return value is unused; only an exception thrown here prevents the media object from
    // being returned.
    PublicSourceNetwork.publicUrl(media.getString("url"))
    return media
  }

  /**
   * Returns null for an unknown source. A non-blank "rawLrc" wins and is capped at 300,000
   * characters; otherwise an http(s) "lrc" URL is fetched, and its body is returned only on status
   * exactly 200.
   */
  suspend fun lyrics(song: SourceSong): String? {
    val source = list().firstOrNull { it.id == song.sourceId } ?: return null
    val response = if ("getLyric" in source.capabilities) {
      call(song.sourceId, "getLyric", JSONArray().put(JSONObject(song.raw)))
    } else JSONObject(song.raw)
    val lyric = response as? JSONObject
    lyric?.optString("rawLrc")?.takeIf(String::isNotBlank)?.let { return it.take(300_000) }
    val url = lyric?.optString("lrc")?.takeIf { it.startsWith("https://") || it.startsWith("http://") }
      ?: return null
    val result = network.request(JSONObject().put("url", url))
    return result.optString("body").takeIf { result.optInt("status") == 200 }
  }

  suspend fun findLyrics(track: Track): LyricsFetchResult = coroutineScope {
    findLyricsAcrossSources(this@MusicSourceRegistry, track)
  }

  /**
   * Checks run in order: the method is in METHODS, the source is enabled, the capability is
   * declared, and the script is a regular non-symlink file within MAX_SCRIPT_BYTES. The JSON
   * result is parsed by JSONTokener, and JSON null becomes Kotlin null.
   */
  suspend fun call(id: String, method: String, args: JSONArray): Any? {
    if (method !in METHODS) throw IllegalArgumentException("歌源操作不支持")
    val source = list().firstOrNull { it.id == id && it.enabled }
      ?: throw IllegalStateException("歌源已停用或卸载")
    if (method !in source.capabilities) throw IllegalArgumentException("歌源未实现该功能：$method")
    val script = scriptPath(id)
    if (!Files.isRegularFile(script, LinkOption.NOFOLLOW_LINKS) ||
      Files.size(script) > MAX_SCRIPT_BYTES
    ) {
      throw IllegalArgumentException("歌源文件缺失或过大")
    }
    // args is interpolated as its JSON text, so [{"id":"1"},"high"] spreads into two arguments;
    // "?? null" turns an undefined result into null before stringifying.
    val expression = "JSON.stringify(await module.exports[${JSONObject.quote(method)}](...$args) ?? null)"
    return JSONTokener(
      evaluate(String(Files.readAllBytes(script), Charsets.UTF_8), expression, networkEnabled = true),
    ).nextValue()
      .takeIf { it != JSONObject.NULL }
  }

  internal suspend fun evaluate(script: String, expression: String, networkEnabled: Boolean): String =
    withTimeout(25_000) {
      evaluateScript(script, expression, networkEnabled, this@MusicSourceRegistry)
    }

  internal fun scriptPath(id: String): Path {
    // Restricting the id to hex keeps the resolved path a plain file name inside directory.
    if (!id.matches(Regex("[a-f0-9]{64}"))) throw IllegalArgumentException("歌源标识无效")
    return directory.resolve("$id.js")
  }

  companion object {
    const val MAX_SCRIPT_BYTES = 2_000_000
    /**
     * Raising this makes ensureBuiltinSources run again on stores that recorded a lower version.
     */
    private const val BUILTIN_SOURCES_VERSION = 2

    /**
     * call rejects any method outside this set, even when a plugin declares it as a capability.
     */
    val METHODS = setOf(
      "search",
      "getMediaSource",
      "getMusicInfo",
      "getLyric",
      "getAlbumInfo",
      "getMusicSheetInfo",
      "getTopLists",
      "getTopListDetail",
    )

    val BUILTIN_SCRIPTS = listOf(
      "netease.js",
      "kuwo.js",
      "kugou.js",
      "qq.js",
      "archive.js",
    )

    /**
     * Loaded on first access and then cached; a missing resource throws on access.
     */
    internal val cryptoScript: String by lazy {
      MusicSourceRegistry::class.java.classLoader?.getResourceAsStream("music-source/crypto-js-4.2.0.js")
        ?.bufferedReader(Charsets.UTF_8)?.use(BufferedReader::readText)
        ?: error("应用缺少 crypto-js 运行资源")
    }

    // JavaScript prelude giving source plugins console, crypto, axios, qs, require and fetch.
    internal const val SHIM =
      "var global = typeof globalThis !== 'undefined' ? globalThis : this;\n" +
        "var module={exports:{}}; var exports=module.exports;\n" +
        "if(!global.console) global.console={log:function(){},warn:function(){},error:function(){}};\n" +
        "global.btoa=__sourceBtoa; global.atob=__sourceAtob;\n" +
        "global.crypto={getRandomValues:function(array){var raw=global.atob(__sourceRandom(array.byteLength));var b=new Uint8Array(array.buffer,array.byteOffset,array.byteLength);for(var i=0;i<b.length;i++)b[i]=raw.charCodeAt(i);return array}};\n" +
        "async function __sourceRequestFn(config) {\n" +
        "  if(typeof config==='string') config={url:config};\n" +
        "  config=Object.assign({method:'GET'},config||{});\n" +
        "  if(config.params) {\n" +
        "    var q=Object.keys(config.params).map(k=>encodeURIComponent(k)+'='+encodeURIComponent(config.params[k])).join('&');\n" +
        "    config.url+=(config.url.includes('?')?'&':'?')+q;\n" +
        "  }\n" +
        "  if(config.data!==undefined) config.body=typeof config.data==='string'?config.data:JSON.stringify(config.data);\n" +
        "  var r=JSON.parse(await __sourceRequest(JSON.stringify(config)));\n" +
        "  var data=r.body; if(config.responseType!=='text') {try{data=JSON.parse(data)}catch(e){}}\n" +
        "  var result={data:data,status:r.status,headers:r.headers};\n" +
        "  if(r.status<200||r.status>=300) {var e=new Error('歌源 HTTP '+r.status);e.response=result;throw e;}\n" +
        "  return result;\n" +
        "}\n" +
        "var __sourceAxiosFn=function(config){return __sourceRequestFn(config)};\n" +
        "__sourceAxiosFn.request=__sourceRequestFn;\n" +
        "__sourceAxiosFn.get=(url,config)=>__sourceRequestFn(Object.assign({},config||{},{url:url,method:'GET'}));\n" +
        "__sourceAxiosFn.post=(url,data,config)=>__sourceRequestFn(Object.assign({},config||{},{url:url,data:data,method:'POST'}));\n" +
        "__sourceAxiosFn.create=(defaults)=>{var a=c=>__sourceRequestFn(Object.assign({},defaults,c));a.get=(u,c)=>a(Object.assign({},c,{url:u,method:'GET'}));a.post=(u,d,c)=>a(Object.assign({},c,{url:u,data:d,method:'POST'}));return a};\n" +
        "__sourceAxiosFn.all=Promise.all.bind(Promise);\n" +
        "global.axios=__sourceAxiosFn;\n" +
        "var __sourceQs={\n" +
        "  stringify:function(o){return Object.keys(o).map(k=>encodeURIComponent(k)+'='+encodeURIComponent(o[k])).join('&')},\n" +
        "  parse:function(s){return s.split('&').reduce((o,p)=>{var a=p.split('=');o[decodeURIComponent(a.shift())]=decodeURIComponent(a.join('='));return o},{})}\n" +
        "};\n" +
        "global.qs=__sourceQs;\n" +
        "global.require=function(name) {\n" +
        "  if(name==='axios')return global.axios;\n" +
        "  if(name==='crypto-js')return (typeof __cryptoModule!=='undefined'?__cryptoModule.exports:undefined);\n" +
        "  if(name==='qs')return global.qs;\n" +
        "  throw new Error('暂不支持插件依赖 '+name+'；请使用已打包依赖的 MusicFree 源');\n" +
        "};\n" +
        "global.fetch=async function(url,options){var r=await __sourceRequestFn(Object.assign({},options||{},{url:url,responseType:'text'}));return {ok:r.status>=200&&r.status<300,status:r.status,text:async()=>r.data,json:async()=>JSON.parse(r.data)}};"

    /**
     * Accepts an array, or an object's "data" array and then its "musicList" array; anything else
     * gives an empty array.
     */
    fun asArray(value: Any?): JSONArray = when (value) {
      is JSONArray -> value
      is JSONObject -> value.optJSONArray("data") ?: value.optJSONArray("musicList") ?: JSONArray()
      else -> JSONArray()
    }

    /**
     * Only the first 100 entries are read; non-object entries and incomplete songs are dropped.
     */
    fun parseSongs(source: String, value: Any?): List<SourceSong> {
      val array = asArray(value)
      return (0 until array.length().coerceAtMost(100)).mapNotNull { index ->
        array.optJSONObject(index)?.let { parseSong(source, it) }
      }
    }

    /**
     * id, title and artist must be non-blank, with title and artist trimmed and id not trimmed.
     * Duration is truncated and clamped to 0..86400, so 245.9 gives 245 and -3 gives 0. The full
     * JSON is kept as raw for details, media and lyrics to re-parse.
     */
    fun parseSong(source: String, value: JSONObject): SourceSong? {
      val id = value.optString("id").take(180)
      val title = value.optString("title").trim().take(180)
      val artist = value.optString("artist").trim().take(180)
      if (id.isBlank() || title.isBlank() || artist.isBlank()) return null
      return SourceSong(
        source,
        id,
        title,
        artist,
        value.optString("album").take(180),
        value.optString("albumId").take(180),
        value.optDouble("duration", 0.0).toInt().coerceIn(0, 86400),
        value.optString("artwork").take(3000),
        value.optString("versionName", value.optString("version")).take(80),
        value.toString(),
      )
    }

    /**
     * A null array yields an empty list.
     */
    internal fun strings(value: JSONArray?): List<String> =
      value?.let { array -> (0 until array.length()).map { array.optString(it) } } ?: emptyList()

    /**
     * Writes the same fields list reads back, so enable and remove round-trip entries through it.
     */
    internal fun encode(info: MusicSourceInfo): JSONObject =
      JSONObject()
        .put("id", info.id)
        .put("name", info.name)
        .put("version", info.version)
        .put("enabled", info.enabled)
        .put("capabilities", JSONArray(info.capabilities))

    /**
     * Returns null when the resource or the class loader is absent.
     */
    fun loadBuiltinScript(name: String): String? =
      MusicSourceRegistry::class.java.classLoader?.getResourceAsStream("music-source/builtin/$name")
        ?.bufferedReader(Charsets.UTF_8)?.use(BufferedReader::readText)

  }
}
