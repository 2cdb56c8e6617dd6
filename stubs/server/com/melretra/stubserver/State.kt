// Stand-in for the app's backend: the stub server's state (catalogue, accounts, tokens, per-user lists,
// comments, notifications), kept in memory, and its JSON views in the shapes the app's models read.
package com.melretra.stubserver

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Random
import java.util.UUID

/** A failure, answered as {"error": error, "error_description": description} with the HTTP status. */
class ApiError(val status: Int, val error: String, val description: String) : RuntimeException(description)

class Category(val uuid: String, val name: String, val avatarUrl: String?, val color: String)

/**
 * [date] is yyyy-MM-dd text fixed when the catalogue is read; that format sorts as text in date
 * order.
 */
class ShowItem(val uuid: String, val title: String, val author: String, val avatar: String, val categoryId: String,
               val description: String, val tags: List<String>, val date: String)

/** [recent]: published in the last 7 days, so a new subscriber is notified of it. */
class Episode(val uuid: String, val show: ShowItem, val title: String, val description: String, val number: Int,
              val season: Int, val duration: Int, val date: String, val recent: Boolean, val tags: List<String>,
              val audioFile: String) {
    var reproductions = 0
}

/**
 * [password] is kept and compared as given; signup upper-cases [provider], with MELRETRA for own
 * accounts.
 */
class Account(val memberId: String, val username: String, val email: String, var password: String, val provider: String) {
    /**
     * Profile fields from the signup body, as text or null; birthday is epoch milliseconds or
     * null.
     */
    val info = HashMap<String, Any?>()
    val createdAt = System.currentTimeMillis()
    /**
     * passwordGrant refuses the account while this is false; signup sets it true at once for any
     * provider other than MELRETRA.
     */
    var active = false
    /**
     * newCode sets this or [recoveryCode], by kind, and [lastCode] to the newest code of either
     * kind.
     */
    var code: String? = null
    var recoveryCode: String? = null
    var lastCode: String? = null
    var lastAccess: String? = null
    var deviceToken: String? = null
    var minutes = 0.0
    val categories = LinkedHashSet<String>()
    val heard = HashSet<String>()
    /** Keyed "list/TYPE", e.g. "favorite/EPISODE"; insertion order kept. */
    val lists = HashMap<String, LinkedHashSet<String>>()

    /**
     * Stores an empty set on first use, so the key then exists in [lists]; count reads [lists]
     * directly and creates nothing.
     */
    fun list(key: String): LinkedHashSet<String> = lists.getOrPut(key) { LinkedHashSet() }
}

/**
 * [contentUuid] is a show or episode uuid; commentCount matches on it alone, not on [contentType].
 */
class Comment(val uuid: String, val author: Account, val contentType: String, val contentUuid: String,
              val text: String, val date: String)

class Reply(val uuid: String, val commentUuid: String, val author: Account, val text: String,
            val toSomebody: Boolean, val replyTo: String, val date: String)

/**
 * [created] is the episode's own day text, as subscribed passes it, not the time the notification
 * was made.
 */
class Notification(val uuid: String, val user: Account, val episode: Episode, val created: String) {
    var readed = false
}

/**
 * Initializers run top to bottom: the formatters must precede the lists that call daysAgo, and
 * shows must precede episodes, which call show(uuid).
 */
class State(catalogue: Map<String, Any?>) {
    /** Base URL relative audio files are resolved against, set when the server starts. */
    var base = ""
    private val day = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    private val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
    private val random = Random()
    /**
     * The catalogue must have a version object; a missing one makes this cast throw and State
     * cannot be built.
     */
    @Suppress("UNCHECKED_CAST")
    val version = catalogue["version"] as Map<String, Any?>
    /**
     * uuid, name and color are required, so a missing one throws here; s turns numeric values into
     * text.
     */
    val categories = catalogue.maps("categories").map { Category(it.s("uuid")!!, it.s("name")!!, it.s("avatarUrl"), it.s("color")!!) }
    /**
     * author, avatar and description default to empty text and tags to an empty list; uuid, title
     * and categoryId are required.
     */
    val shows = catalogue.maps("shows").map {
        ShowItem(it.s("uuid")!!, it.s("title")!!, it.s("author") ?: "", it.s("avatar") ?: "", it.s("categoryId")!!,
            it.s("description") ?: "", it.strings("tags"), daysAgo(it))
    }
    val episodes = catalogue.maps("episodes").map {
        // A missing daysAgo counts as 0; up to 7 marks the episode recent, so daysAgo 7 is recent
        // and 8 is not.
        val ago = (it["daysAgo"] as Number?)?.toInt() ?: 0
        // An unknown showId throws ApiError 404 during construction; number defaults to 0, season
        // to 1 and duration to 0.
        Episode(it.s("uuid")!!, show(it.s("showId")!!), it.s("title")!!, it.s("description") ?: "",
            (it["episode"] as Number?)?.toInt() ?: 0, (it["season"] as Number?)?.toInt() ?: 1,
            (it["duration"] as Number?)?.toInt() ?: 0, daysAgo(it), ago <= 7, it.strings("tags"), it.s("audioFile")!!)
    }
    val accounts = ArrayList<Account>()
    /**
     * Bearer token to account; issue adds an entry per sign-in without dropping the account's
     * earlier tokens.
     */
    val tokens = HashMap<String, Account>()
    val comments = ArrayList<Comment>()
    val replies = ArrayList<Reply>()
    val notifications = ArrayList<Notification>()

    /**
     * Today minus daysAgo whole days, as yyyy-MM-dd in the default time zone: daysAgo 3 subtracts
     * 3 × 86,400,000 = 259,200,000 ms; a missing daysAgo gives today.
     */
    private fun daysAgo(m: Map<String, Any?>) =
        day.format(Date(System.currentTimeMillis() - ((m["daysAgo"] as Number?)?.toLong() ?: 0L) * 86_400_000L))

    fun now(): String = stamp.format(Date())

    fun notFound(what: String): Nothing = throw ApiError(404, "not_found", "No se encontr\u00f3 $what")

    /**
     * Linear scans returning the first match; an unknown uuid throws ApiError 404.
     */
    fun show(uuid: String) = shows.firstOrNull { it.uuid == uuid } ?: notFound("el show $uuid")
    fun episode(uuid: String) = episodes.firstOrNull { it.uuid == uuid } ?: notFound("el episodio $uuid")
    fun category(uuid: String) = categories.firstOrNull { it.uuid == uuid } ?: notFound("la categor\u00eda $uuid")

    /** The account whose e-mail or username is [id]. */
    fun find(id: String) = accounts.firstOrNull { it.email.equals(id, true) || it.username == id }

    /* Accounts */

    fun rc(code: String, message: String) = mapOf("code" to code, "message" to message)

    /**
     * Six digits, zero-padded: nextInt(1_000_000) gives 0 to 999999, so 4271 becomes 004271; the
     * code is only printed here.
     */
    fun newCode(a: Account, recovery: Boolean): String {
        val c = "%06d".format(random.nextInt(1_000_000))
        if (recovery) a.recoveryCode = c else a.code = c
        a.lastCode = c
        println("[stub-server] ${if (recovery) "recovery" else "validation"} code for ${a.email}: $c")
        return c
    }

    fun signup(b: Map<String, Any?>): Map<String, Any?> {
        // The e-mail is trimmed; if it is absent or empty after trimming, the request gets 400.
        val email = b.s("electronicAddress")?.trim()
        if (email.isNullOrEmpty()) throw ApiError(400, "invalid_request", "Ingresa tu correo electr\u00f3nico")
        val username = b.s("username") ?: email
        // username defaults to the e-mail; each is checked against e-mails (case ignored) and
        // usernames alike, so reusing either gives 409.
        if (find(email) != null || find(username) != null)
            throw ApiError(409, "conflict", "El usuario $username ya est\u00e1 registrado")
        val a = Account(UUID.randomUUID().toString(), username, email, b.s("password") ?: "",
            (b.s("authProvider") ?: "MELRETRA").uppercase())
        for (k in listOf("firstName", "lastName", "gender", "nickname", "phoneNumber", "avatar")) a.info[k] = b.s(k)
        // dd-MM-yyyy becomes epoch milliseconds; an unparseable birthday becomes null instead of
        // failing the signup.
        a.info["birthday"] = b.s("birthday")?.let { runCatching { SimpleDateFormat("dd-MM-yyyy", Locale.US).parse(it).time }.getOrNull() }
        // A provider's sign-in already vouches for the e-mail; only own accounts are validated by code.
        a.active = a.provider != "MELRETRA"
        accounts += a
        // Only accounts still inactive, the MELRETRA ones, get a validation code.
        if (!a.active) newCode(a, false)
        return user(a)
    }

    /**
     * Each call maps a fresh token to the account and stamps lastAccess; refresh_token and jti are
     * random and not stored.
     */
    fun issue(a: Account): Map<String, Any?> {
        val token = UUID.randomUUID().toString()
        tokens[token] = a
        a.lastAccess = now()
        return mapOf("access_token" to token, "token_type" to "bearer", "refresh_token" to UUID.randomUUID().toString(),
            "expires_in" to 43199, "scope" to "read write", "jti" to UUID.randomUUID().toString())
    }

    fun passwordGrant(type: String?, username: String, password: String): Map<String, Any?> {
        if (type != "password") throw ApiError(400, "unsupported_grant_type", "Tipo de autorizaci\u00f3n no soportado: $type")
        val a = find(username)
        // An unknown user and a wrong password give the same invalid_grant; the active check comes
        // only after the password matched.
        if (a == null || a.password != password) throw ApiError(400, "invalid_grant", "Usuario o contrase\u00f1a incorrectos")
        if (!a.active) throw ApiError(400, "invalid_grant", "La cuenta no ha sido validada")
        return issue(a)
    }

    /**
     * The sign-in stand-ins' tokens tell whose they are: "google-token-<e-mail>", "facebook-token-<Graph id>"
     * ("<provider>:<e-mail or username>" and a bare e-mail or username are taken too).
     */
    fun socialGrant(provider: String, token: String): Map<String, Any?> {
        // Keeps the text after the last colon, then drops the provider's lower-cased token prefix:
        // GOOGLE with google-token-ana yields ana; GOOGLE:ana also yields ana.
        val who = token.substringAfterLast(':').removePrefix("${provider.lowercase()}-token-")
        // Provider and e-mail match with case ignored, username exactly; a Facebook token's Graph
        // id must therefore equal the account's e-mail or username.
        val a = accounts.firstOrNull { it.provider.equals(provider, true) && (it.email.equals(who, true) || it.username == who) }
            ?: throw ApiError(400, "invalid_grant", "El token de $provider no corresponde a ninguna cuenta")
        return issue(a)
    }

    /* Counts */

    fun count(key: String, uuid: String) = accounts.count { it.lists[key]?.contains(uuid) == true }

    fun commentCount(uuid: String) = comments.count { it.contentUuid == uuid }

    /** Episodes of a subscribed show the user was notified of and has not played. */
    fun unheard(a: Account, showUuid: String): List<String> =
        if (a.lists["subscribed/SHOW"]?.contains(showUuid) != true) emptyList()
        else notifications.filter { it.user == a && it.episode.show.uuid == showUuid && it.episode.uuid !in a.heard }
            .map { it.episode.uuid }.distinct()

    /**
     * Adds a notification for each recent episode of the show unless the user already has one for
     * it, so subscribing again adds none.
     */
    fun subscribed(a: Account, showUuid: String) {
        for (e in episodes.filter { it.show.uuid == showUuid && it.recent })
            if (notifications.none { it.user == a && it.episode == e })
                notifications += Notification(UUID.randomUUID().toString(), a, e, e.date)
    }

    /* Ordering and paging */

    fun <T> ordered(items: List<T>, orderBy: String?, orderType: String?, key: (T, String) -> Comparable<*>): List<T> {
        // orderBy defaults to REPRODUCTIONS and ignores case; anything outside the four modes
        // gives 400.
        val by = (orderBy ?: "REPRODUCTIONS").uppercase()
        if (by !in listOf("REPRODUCTIONS", "CREATION_DATE", "TITLE", "LIKES"))
            throw ApiError(400, "invalid_request", "orderBy no v\u00e1lido: $orderBy")
        // Keys within one mode share a type, so they compare; the order is descending unless
        // orderType is ASC in any case.
        val c = compareBy<T> { key(it, by) }
        return items.sortedWith(if ("ASC".equals(orderType, true)) c else c.reversed())
    }

    /**
     * The else branch is LIKES, the only mode ordered lets through besides the three named.
     */
    fun episodeKey(e: Episode, by: String): Comparable<*> = when (by) {
        "REPRODUCTIONS" -> e.reproductions
        "CREATION_DATE" -> e.date
        "TITLE" -> e.title.lowercase()
        else -> count("like/EPISODE", e.uuid)
    }

    /**
     * REPRODUCTIONS here is the sum over the show's episodes.
     */
    fun showKey(s: ShowItem, by: String): Comparable<*> = when (by) {
        "REPRODUCTIONS" -> plays(s)
        "CREATION_DATE" -> s.date
        "TITLE" -> s.title.lowercase()
        else -> count("like/SHOW", s.uuid)
    }

    /**
     * Pages are zero-based: page 2 of size 10 drops 20 and takes 10; the Long product is capped at
     * Int.MAX_VALUE, and a negative page or a size of 0 or less gives an empty list.
     */
    fun <T> List<T>.page(page: Int, size: Int): List<T> =
        if (page < 0 || size <= 0) emptyList() else drop((page.toLong() * size).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()).take(size)

    fun plays(s: ShowItem) = episodes.filter { it.show == s }.sumOf { it.reproductions }

    /** Content in the user's chosen categories, or all of it when none are chosen. */
    fun inCategories(a: Account, categoryId: String) = a.categories.isEmpty() || categoryId in a.categories

    /* JSON views */

    fun user(a: Account) = linkedMapOf<String, Any?>("memberId" to a.memberId, "username" to a.username, "password" to null,
        "active" to a.active, "locked" to false, "expired" to false, "credentialExpired" to false, "createdAt" to a.createdAt,
        "firstName" to a.info["firstName"], "lastName" to a.info["lastName"], "optionalName" to null,
        "gender" to a.info["gender"], "birthday" to a.info["birthday"], "nickname" to a.info["nickname"],
        "avatar" to a.info["avatar"], "phoneNumber" to a.info["phoneNumber"], "electronicAddress" to a.email,
        "lastAccess" to a.lastAccess, "failAttempts" to 0, "lastFailAccess" to null)

    fun author(a: Account) = mapOf("active" to a.active, "avatar" to a.info["avatar"],
        "nickName" to (a.info["nickname"] ?: a.info["firstName"] ?: a.username), "userId" to a.memberId, "userName" to a.username)

    fun category(c: Category) = mapOf("uuid" to c.uuid, "name" to c.name, "avatarUrl" to c.avatarUrl, "color" to c.color,
        "active" to true, "expired" to false)

    /**
     * [a] only decides hasUnheardContent; an unmatched categoryId gives an empty category name.
     */
    fun show(s: ShowItem, a: Account) = linkedMapOf<String, Any?>("_id" to s.uuid, "uuid" to s.uuid, "title" to s.title,
        "author" to s.author, "avatar" to s.avatar, "category" to (categories.firstOrNull { it.uuid == s.categoryId }?.name ?: ""),
        "categoryId" to s.categoryId, "creationDateGMT" to s.date, "description" to s.description,
        "likes" to count("like/SHOW", s.uuid), "dislikes" to count("dislike/SHOW", s.uuid), "reproductions" to plays(s),
        "comments" to commentCount(s.uuid), "tags" to s.tags, "contentLink" to "", "hasUnheardContent" to unheard(a, s.uuid).isNotEmpty())

    /**
     * Relative audio paths join [base] with one slash, so audio/1.mp3 and /audio/1.mp3 both give
     * base/audio/1.mp3; paths starting with http are kept.
     */
    fun episode(e: Episode, a: Account) = linkedMapOf<String, Any?>("_id" to e.uuid, "uuid" to e.uuid, "title" to e.title,
        "author" to e.show.author, "audioFile" to (if (e.audioFile.startsWith("http")) e.audioFile else "$base/${e.audioFile.removePrefix("/")}"),
        "avatar" to e.show.avatar, "category" to (categories.firstOrNull { it.uuid == e.show.categoryId }?.name ?: ""),
        "categoryId" to e.show.categoryId, "creationDateGMT" to e.date, "description" to e.description,
        "duration" to e.duration, "episode" to e.number, "season" to e.season, "likes" to count("like/EPISODE", e.uuid),
        "dislikes" to count("dislike/EPISODE", e.uuid), "reproductions" to e.reproductions, "show" to show(e.show, a),
        "tags" to e.tags, "comments" to commentCount(e.uuid), "contentLink" to "$base/episodes/${e.uuid}")

    fun comment(c: Comment) = linkedMapOf<String, Any?>("author" to author(c.author), "comment" to c.text,
        "commentUuid" to c.uuid, "contentType" to c.contentType, "contentUuid" to c.contentUuid, "creationDate" to c.date,
        "dislikes" to 0, "likes" to 0, "replies" to replies.count { it.commentUuid == c.uuid })

    fun reply(r: Reply) = linkedMapOf<String, Any?>("author" to author(r.author), "commentUuid" to r.commentUuid,
        "creationDate" to r.date, "dislikes" to 0, "likes" to 0, "isReplyToSomebody" to r.toSomebody, "reply" to r.text,
        "replyTo" to r.replyTo, "replyUuid" to r.uuid)

    /**
     * The episode view is built for the notification's own user.
     */
    fun notification(n: Notification) = linkedMapOf<String, Any?>("uuid" to n.uuid, "userUuid" to n.user.memberId,
        "readed" to n.readed, "created" to n.created, "episode" to episode(n.episode, n.user))

    /**
     * The list name listenlater is lower case; each section creates, through Account.list, any
     * empty list it reads.
     */
    fun profile(a: Account) = mapOf("favorites" to section(a, "favorite"), "listenLater" to section(a, "listenlater"),
        "likes" to section(a, "like"), "dislikes" to section(a, "dislike"), "subscriptions" to section(a, "subscribed"))

    private fun section(a: Account, list: String) = mapOf(
        "episodes" to a.list("$list/EPISODE").map { mapOf("episodeUuid" to it) },
        "shows" to a.list("$list/SHOW").map { mapOf("showUuid" to it) })
}
