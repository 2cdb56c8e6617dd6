// Stand-in for the app's backend: a loopback HTTP server answering every path of
// com.melretra.rest.ApiInterface from the in-memory State, and serving a WAV tone as long as the episode for the audio URLs.
package com.melretra.stubserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** One request: path parameters, query and form arguments, the raw body and the signed-in account. */
class Call(val path: Map<String, String>, private val args: Map<String, String>, val body: ByteArray) {
    lateinit var user: Account
    var token: String? = null
    val json by lazy { Json.readMap(body) }

    fun arg(name: String): String = args[name] ?: throw ApiError(400, "invalid_request", "Falta el par\u00e1metro $name")
    fun int(name: String): Int = path[name]!!.toIntOrNull() ?: throw ApiError(400, "invalid_request", "$name no es un n\u00famero")
}

private class Route(val method: String, pattern: String, val handler: (Call) -> Any?) {
    val parts = pattern.trim('/').split('/')
    val params = parts.count { it.startsWith("{") }

    fun bind(segs: List<String>): Map<String, String>? =
        if (segs.size != parts.size || parts.indices.any { !parts[it].startsWith("{") && parts[it] != segs[it] }) null
        else parts.indices.filter { parts[it].startsWith("{") }.associate { parts[it].trim('{', '}') to segs[it] }
}

class StubServer(catalogue: InputStream) {
    constructor(catalogue: File) : this(catalogue.inputStream())

    private val state = State(Json.readMap(catalogue))
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    /** http://127.0.0.1:<port>, without a trailing slash; valid after start. */
    val baseUrl: String get() = "http://127.0.0.1:${server!!.address.port}"

    fun start(port: Int = 0): StubServer {
        executor = Executors.newCachedThreadPool { Thread(it, "stub-server").apply { isDaemon = true } }
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/") { handle(it) }
            setExecutor(executor)
            start()
        }
        state.base = baseUrl
        return this
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
    }

    /* Read accessors for tests; [id] is the account's e-mail or username. */

    private fun <T> of(id: String, f: (Account) -> T): T? = synchronized(state) { state.find(id)?.let(f) }

    /** The last validation or recovery code that would have been e-mailed. */
    fun lastCode(id: String): String? = of(id) { it.lastCode }
    fun isActive(id: String): Boolean = of(id) { it.active } ?: false
    fun password(id: String): String? = of(id) { it.password }
    /** [list]: favorite, listenlater, like, dislike, subscribed or downloaded; [type]: EPISODE or SHOW. */
    fun list(id: String, list: String, type: String = "EPISODE"): List<String> = of(id) { it.list("$list/$type").toList() } ?: emptyList()
    fun categories(id: String): List<String> = of(id) { it.categories.toList() } ?: emptyList()
    fun minutes(id: String): Double = of(id) { it.minutes } ?: 0.0
    fun deviceToken(id: String): String? = of(id) { it.deviceToken }
    fun unreadNotifications(id: String): Int = of(id) { a -> state.notifications.count { it.user == a && !it.readed } } ?: 0
    fun reproductions(episodeUuid: String): Int = synchronized(state) { state.episode(episodeUuid).reproductions }
    /** Texts of the comments on a show or episode, newest first. */
    fun comments(contentUuid: String): List<String> = synchronized(state) { state.comments.filter { it.contentUuid == contentUuid }.map { it.text } }
    /** Texts of the replies to a comment, newest first. */
    fun replies(commentUuid: String): List<String> = synchronized(state) { state.replies.filter { it.commentUuid == commentUuid }.map { it.text } }
    /** Sets the app version the server announces (the catalogue's "version"). */
    @Suppress("UNCHECKED_CAST")
    fun setVersion(version: String, forceUpdate: Boolean) = synchronized(state) {
        (state.version as MutableMap<String, Any?>).putAll(mapOf("version" to version, "forceUpdate" to forceUpdate))
    }

    private val routes: List<Route> = with(state) {
        val p = "/melretra/private"
        val u = "/melretra/public/users"
        fun Call.episodes(items: List<Episode>, by: String? = null, type: String? = null) =
            ordered(items, by, type, state::episodeKey).page(int("page"), int("size")).map { episode(it, user) }
        fun Call.shows(items: List<ShowItem>, by: String? = null, type: String? = null) =
            ordered(items, by, type, state::showKey).page(int("page"), int("size")).map { show(it, user) }
        fun Call.query(name: String) = try { arg(name) } catch (e: ApiError) { null }
        fun matches(phrase: String, vararg texts: String) = texts.any { it.contains(phrase.trim(), true) }
        fun Call.ownComment(uuid: String) = comments.firstOrNull { it.uuid == uuid }
            ?.also { if (it.author != user) throw ApiError(403, "access_denied", "Solo puedes borrar tus comentarios") }
            ?: notFound("el comentario $uuid")
        listOf(
            Route("POST", "/auth/oauth/token") { passwordGrant(it.query("grant_type"), it.arg("username"), it.arg("password")) },
            Route("POST", "/auth/{provider}/token/{token}") { socialGrant(it.path["provider"]!!, it.path["token"]!!) },
            Route("POST", "/auth/{provider}/token/{token}/{secret}") { socialGrant(it.path["provider"]!!, it.path["token"]!!) },
            Route("POST", u) { signup(it.json) },
            Route("POST", "$u/createcode") { c ->
                find(c.arg("email"))?.let { newCode(it, false); rc("0", "Se envi\u00f3 un nuevo c\u00f3digo a tu correo electr\u00f3nico") }
                    ?: rc("1", "El correo no est\u00e1 registrado")
            },
            Route("POST", "$u/validateaccount") { c ->
                val a = find(c.arg("email"))
                when {
                    a == null -> rc("1", "El correo no est\u00e1 registrado")
                    a.code == null || a.code != c.arg("code") -> rc("2", "El c\u00f3digo no es v\u00e1lido")
                    else -> { a.active = true; a.code = null; rc("0", "Tu cuenta ha sido validada") }
                }
            },
            Route("POST", "$u/account/password/reset") { c ->
                find(c.arg("email"))?.let { newCode(it, true); rc("0", "Se envi\u00f3 el c\u00f3digo de recuperaci\u00f3n a tu correo electr\u00f3nico") }
                    ?: rc("1", "El correo no est\u00e1 registrado")
            },
            Route("POST", "$u/account/password/validatecode") { c ->
                val a = find(c.arg("email"))
                if (a?.recoveryCode != null && a.recoveryCode == c.arg("code")) rc("0", "C\u00f3digo v\u00e1lido")
                else rc("2", "El c\u00f3digo no es v\u00e1lido")
            },
            Route("POST", "$u/account/password/update") { c ->
                val a = c.json.s("email")?.let { find(it) }
                if (a?.recoveryCode == null || a.recoveryCode != c.json.s("code")) rc("2", "El c\u00f3digo no es v\u00e1lido")
                else { a.password = c.json.s("password") ?: ""; a.recoveryCode = null; rc("0", "Tu contrase\u00f1a ha sido actualizada") }
            },
            Route("GET", "$u/{username}/authority/{provider}") { c ->
                val a = find(c.path["username"]!!)
                if (a != null && a.provider.equals(c.path["provider"], true)) rc("0", "El usuario existe") else rc("1", "El usuario no existe")
            },
            Route("POST", "$p/users/logout") { c -> tokens.remove(c.token); rc("0", "Sesi\u00f3n cerrada") },
            Route("GET", "$p/users/{username}") { user(find(it.path["username"]!!) ?: notFound("el usuario ${it.path["username"]}")) },
            Route("POST", "$p/users/updateaccount") { c ->
                for (k in listOf("firstName", "lastName", "nickname")) c.json.s(k)?.let { c.user.info[k] = it }
                rc("0", "Tus datos han sido actualizados")
            },
            Route("GET", "$p/users/categories") { c -> c.user.categories.map { category(category(it)) } },
            Route("POST", "$p/users/categories") { c ->
                c.user.categories.clear()
                c.json.maps("userCategories").mapNotNull { it.s("uuid") }.filter { id -> categories.any { it.uuid == id } }
                    .forEach { c.user.categories += it }
            },
            Route("POST", "$p/users/devicetoken") { it.user.deviceToken = it.arg("deviceToken"); null },
            Route("GET", "$p/categories") { categories.map { category(it) } },
            Route("GET", "$p/profiles/user") { profile(it.user) },
            Route("POST", "$p/profiles/{list}/{op}") { c ->
                val list = c.path["list"]!!
                val type = c.arg("contentType").uppercase()
                val id = c.arg("contentUuid")
                if (list !in listOf("favorite", "subscribed", "listenlater", "downloaded", "like", "dislike")) notFound("la lista $list")
                if (type == "SHOW") show(id) else if (type == "EPISODE") episode(id)
                else throw ApiError(400, "invalid_request", "contentType no v\u00e1lido: $type")
                when (c.path["op"]) {
                    "add" -> { c.user.list("$list/$type") += id; if (list == "subscribed" && type == "SHOW") subscribed(c.user, id) }
                    "remove" -> { c.user.list("$list/$type") -= id }
                    else -> notFound(c.path["op"]!!)
                }
            },
            Route("GET", "$p/profiles/favorite/shows") { c -> c.user.list("favorite/SHOW").reversed().map { show(show(it), c.user) } },
            Route("GET", "$p/profiles/subscribed/shows") { c -> c.user.list("subscribed/SHOW").reversed().map { show(show(it), c.user) } },
            Route("GET", "$p/profiles/favorite/episodes") { c -> c.user.list("favorite/EPISODE").reversed().map { episode(episode(it), c.user) } },
            Route("GET", "$p/profiles/listenlater/episodes") { c -> c.user.list("listenlater/EPISODE").reversed().map { episode(episode(it), c.user) } },
            Route("GET", "$p/profiles/downloaded/episodes") { c -> c.user.list("downloaded/EPISODE").reversed().map { episode(episode(it), c.user) } },
            Route("GET", "$p/shows/page/{page}/size/{size}") { c -> c.shows(shows, c.query("orderBy"), c.query("orderType")) },
            Route("GET", "$p/shows/user/page/{page}/size/{size}") { c -> c.shows(shows.filter { inCategories(c.user, it.categoryId) }) },
            Route("GET", "$p/shows/search/{phrase}/page/{page}/size/{size}") { c ->
                val q = c.path["phrase"]!!
                c.shows(shows.filter { s -> matches(q, s.title, s.author, s.description, *s.tags.toTypedArray()) }, "TITLE", "ASC")
            },
            Route("GET", "$p/shows/{showUuid}") { show(show(it.path["showUuid"]!!), it.user) },
            Route("GET", "$p/episodes/page/{page}/size/{size}") { c -> c.episodes(episodes, c.query("orderBy"), c.query("orderType")) },
            Route("GET", "$p/episodes/user/page/{page}/size/{size}") { c ->
                c.episodes(episodes.filter { inCategories(c.user, it.show.categoryId) }, c.query("orderBy"))
            },
            Route("GET", "$p/episodes/show/{show}/page/{page}/size/{size}") { c ->
                val s = show(c.path["show"]!!)
                c.episodes(episodes.filter { it.show == s }, c.query("orderBy") ?: "CREATION_DATE", c.query("orderType"))
            },
            Route("GET", "$p/episodes/category/{category}/page/{page}/size/{size}") { c ->
                val cat = category(c.path["category"]!!)
                c.episodes(episodes.filter { it.show.categoryId == cat.uuid }, c.query("orderBy"), c.query("orderType"))
            },
            Route("GET", "$p/episodes/search/{phrase}/page/{page}/size/{size}") { c ->
                val q = c.path["phrase"]!!
                c.episodes(episodes.filter { e -> matches(q, e.title, e.description, e.show.title, *e.tags.toTypedArray()) }, "CREATION_DATE")
            },
            Route("GET", "$p/episodes/weeklytop/category/{category}") { c ->
                val cat = category(c.path["category"]!!)
                ordered(episodes.filter { it.show.categoryId == cat.uuid }, "REPRODUCTIONS", "DESC", state::episodeKey).take(10).map { episode(it, c.user) }
            },
            Route("GET", "$p/episodes/{episodeUuid}") { episode(episode(it.path["episodeUuid"]!!), it.user) },
            Route("GET", "$p/episodes/{episodeUuid}/reproductions/increase") { c ->
                val e = episode(c.path["episodeUuid"]!!)
                e.reproductions++
                c.user.heard += e.uuid
                null
            },
            Route("POST", "$p/comments") { c ->
                val id = c.json.s("contentUuid") ?: throw ApiError(400, "invalid_request", "Falta contentUuid")
                val type = (c.json.s("contentType") ?: "EPISODE").uppercase()
                if (type == "SHOW") show(id) else episode(id)
                val made = Comment(UUID.randomUUID().toString(), c.user, type, id, c.json.s("comment") ?: "", now())
                comments.add(0, made)
                comment(made)
            },
            Route("GET", "$p/comments/content/{contentUuid}/page/{page}/size/{size}") { c ->
                comments.filter { it.contentUuid == c.path["contentUuid"] }.page(c.int("page"), c.int("size")).map { comment(it) }
            },
            Route("POST", "$p/comments/delete/{commentUuid}") { c ->
                val comment = c.ownComment(c.path["commentUuid"]!!)
                comments.remove(comment)
                replies.removeAll { it.commentUuid == comment.uuid }
            },
            Route("POST", "$p/replies") { c ->
                val parent = c.json.s("commentUuid")?.let { id -> comments.firstOrNull { it.uuid == id } } ?: notFound("el comentario")
                val made = Reply(UUID.randomUUID().toString(), parent.uuid, c.user, c.json.s("reply") ?: "",
                    c.json["isReplyToSomebody"] == true, c.json.s("replyTo") ?: "", now())
                replies.add(0, made)
                reply(made)
            },
            Route("GET", "$p/replies/comment/{commentUuid}/page/{page}/size/{size}") { c ->
                replies.filter { it.commentUuid == c.path["commentUuid"] }.page(c.int("page"), c.int("size")).map { reply(it) }
            },
            Route("POST", "$p/replies/delete/{replyUuid}") { c ->
                val reply = replies.firstOrNull { it.uuid == c.path["replyUuid"] } ?: notFound("la respuesta")
                if (reply.author != c.user) throw ApiError(403, "access_denied", "Solo puedes borrar tus respuestas")
                replies.remove(reply)
            },
            Route("GET", "$p/notifications") { c ->
                notifications.filter { it.user == c.user }.sortedByDescending { it.created }.map { notification(it) }
            },
            Route("GET", "$p/notifications/count") { c -> notifications.count { it.user == c.user && !it.readed } },
            Route("GET", "$p/notifications/unlistened/count") { c -> c.user.list("subscribed/SHOW").sumOf { unheard(c.user, it).size } },
            Route("GET", "$p/notifications/unlistened/{showUuid}/episodes") { c -> unheard(c.user, show(c.path["showUuid"]!!).uuid) },
            Route("POST", "$p/notifications/setreaded") { c ->
                (notifications.firstOrNull { it.user == c.user && it.uuid == c.arg("uuid") } ?: notFound("la notificaci\u00f3n"))
                    .readed = c.arg("readed").toBoolean()
                null
            },
            Route("POST", "$p/accumulations") { c ->
                episode(c.arg("episodeUuid"))
                c.user.minutes += c.arg("minutes").toDoubleOrNull() ?: throw ApiError(400, "invalid_request", "minutes no es un n\u00famero")
                null
            },
            Route("GET", "$p/accumulations/byuser") { it.user.minutes.toInt() },
            Route("GET", "$p/app/version") { version }
        )
    }

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.rawPath.trimEnd('/')
            if (path.startsWith("/audio/")) return audio(ex)
            val segs = path.trim('/').split('/').map { URLDecoder.decode(it.replace("+", "%2B"), "UTF-8") }
            val found = routes.mapNotNull { r -> r.bind(segs)?.let { r to it } }
            if (found.isEmpty()) throw ApiError(404, "not_found", "No existe ${ex.requestURI.path}")
            val (route, params) = found.filter { it.first.method == ex.requestMethod }.minByOrNull { it.first.params }
                ?: throw ApiError(405, "method_not_allowed", "M\u00e9todo ${ex.requestMethod} no permitido")
            val body = ex.requestBody.readBytes()
            val args = HashMap<String, String>()
            for (raw in listOfNotNull(ex.requestURI.rawQuery, if (body.firstOrNull() == '{'.code.toByte()) null else String(body)))
                for (pair in raw.split('&').filter { it.isNotEmpty() })
                    args[URLDecoder.decode(pair.substringBefore('='), "UTF-8")] = URLDecoder.decode(pair.substringAfter('=', ""), "UTF-8")
            val call = Call(params, args, body)
            val result = synchronized(state) {
                if (path.startsWith("/melretra/private/")) {
                    call.token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
                    call.user = state.tokens[call.token] ?: throw ApiError(401, "invalid_token", "Token de acceso inv\u00e1lido o ausente")
                }
                route.handler(call)
            }
            send(ex, 200, if (result == Unit || result is Boolean) null else result)
        } catch (e: ApiError) {
            send(ex, e.status, mapOf("error" to e.error, "error_description" to e.description))
        } catch (e: Exception) {
            e.printStackTrace()
            send(ex, 500, mapOf("error" to "server_error", "error_description" to e.toString()))
        }
    }

    private fun send(ex: HttpExchange, status: Int, value: Any?) {
        if (value == null) {
            ex.sendResponseHeaders(status, -1)
        } else {
            val bytes = Json.write(value)
            ex.responseHeaders.set("Content-Type", "application/json;charset=UTF-8")
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.write(bytes)
        }
        ex.close()
    }

    /** Serves a WAV as long as the episode named in the /audio/ path (5 s for another name), honouring a single "bytes=" Range. */
    private fun audio(ex: HttpExchange) {
        val uuid = ex.requestURI.path.substringAfterLast('/').substringBefore('.')
        val seconds = synchronized(state) { state.episodes.firstOrNull { it.uuid == uuid }?.duration } ?: 5
        val body = synchronized(wavs) { wavs.getOrPut(seconds) { wav(seconds) } }
        val m = Regex("bytes=(\\d*)-(\\d*)").find(ex.requestHeaders.getFirst("Range") ?: "")
        var from = 0
        var to = body.size - 1
        if (m != null) {
            val (a, b) = m.destructured
            if (a.isEmpty()) from = body.size - (b.toIntOrNull() ?: 0) else { from = a.toInt(); if (b.isNotEmpty()) to = minOf(b.toInt(), to) }
        }
        ex.responseHeaders.set("Content-Type", "audio/wav")
        ex.responseHeaders.set("Accept-Ranges", "bytes")
        if (from < 0 || from > to) {
            ex.responseHeaders.set("Content-Range", "bytes */${body.size}")
            ex.sendResponseHeaders(416, -1)
            return ex.close()
        }
        if (m != null) ex.responseHeaders.set("Content-Range", "bytes $from-$to/${body.size}")
        val status = if (m != null) 206 else 200
        if (ex.requestMethod == "HEAD") {
            ex.responseHeaders.set("Content-Length", "${to - from + 1}")
            ex.sendResponseHeaders(status, -1)
        } else {
            ex.sendResponseHeaders(status, (to - from + 1).toLong())
            ex.responseBody.write(body, from, to - from + 1)
        }
        ex.close()
    }

    private val wavs = HashMap<Int, ByteArray>()

    companion object {
        /** [seconds] of a quiet 440 Hz tone: PCM 16-bit mono at 8 kHz, in a WAV container. */
        fun wav(seconds: Int): ByteArray {
            val rate = 8000
            val n = rate * seconds
            val b = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN)
            b.put("RIFF".toByteArray()).putInt(36 + n * 2).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
                .putInt(rate).putInt(rate * 2).putShort(2).putShort(16).put("data".toByteArray()).putInt(n * 2)
            for (i in 0 until n) b.putShort((Math.sin(2 * Math.PI * 440 * i / rate) * 1500).toInt().toShort())
            return b.array()
        }
    }
}

/** Starts the server on the port in args[0] (default 8080) with the catalogue in args[1] (default the sample). */
fun main(args: Array<String>) {
    val server = StubServer(File(args.getOrNull(1) ?: "stubs/server/catalogue.json")).start(args.getOrNull(0)?.toInt() ?: 8080)
    println("Stub server listening on ${server.baseUrl}")
    Thread.currentThread().join()
}
