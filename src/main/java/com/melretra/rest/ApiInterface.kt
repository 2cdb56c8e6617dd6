/*
 * Declares the app's REST endpoints as a Retrofit interface. Retrofit builds the implementation,
 * and each method turns its annotations into one HTTP request wrapped in an RxJava stream that
 * runs the call on subscription. Observable methods emit the response body converted to the
 * declared model, while Completable methods report only success or failure. Every path starts with
 * a slash, so Retrofit resolves it against the host of the base URL rather than appending it to
 * any path the base URL has.
 */
package com.melretra.rest

import com.melretra.models.AccessToken
import com.melretra.models.Category
import com.melretra.models.Comment
import com.melretra.models.NotificationPia
import com.melretra.models.Podcast
import com.melretra.models.ProfileUser
import com.melretra.models.Reply
import com.melretra.models.ResponseCode
import com.melretra.models.Show
import com.melretra.models.User
import com.melretra.models.VersionApp
import io.reactivex.Completable
import io.reactivex.Observable
import java.util.ArrayList
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

@JvmSuppressWildcards
public interface ApiInterface {

    @FormUrlEncoded
    @POST("/auth/oauth/token")
    fun accessTokenPia(
            @Field("grant_type") type: String,
            @Field("username") username: String,
            @Field("password") password: String): Observable<AccessToken>

    /**
     * Both values are substituted into path segments and percent-encoded by Retrofit, so a token
     * containing "/" is sent as %2F and does not split the path.
     */
    @POST("/auth/{provider}/token/{token}")
    fun accessToken(@Path("provider") provider: String , @Path("token") token: String): Observable<AccessToken>

    /**
     * The first argument fills {token} and the second fills {secret}.
     */
    @POST("/auth/twitter/token/{token}/{secret}")
    fun accessTokenTwitter(@Path("token") token: String , @Path("secret") secret: String): Observable<AccessToken>

    /**
     * The email goes in a form-encoded body, not the query string.
     */
    @FormUrlEncoded
    @POST("/melretra/public/users/createcode")
    fun createCode(@Field("email") email : String): Observable<ResponseCode>

    /**
     * The username goes in a form-encoded body even though the path is under /private/.
     */
    @FormUrlEncoded
    @POST("/melretra/private/users/logout")
    fun logout(@Field("username") username : String): Observable<ResponseCode>

    /**
     * The username is placed directly in the path, so the returned User is for that name.
     */
    @GET("/melretra/private/users/{username}")
    fun getUserInfo(@Path("username") username : String): Observable<User>


    /**
     * Both the username and the provider fill path segments of a GET that answers with a
     * ResponseCode.
     */
    @GET("/melretra/public/users/{username}/authority/{provider}")
    fun userExist(@Path("username") username : String,
                  @Path("provider") provider : String): Observable<ResponseCode>

    /**
     * The map is serialized by the converter configured on the Retrofit instance, so its keys
     * reach the server exactly as the caller spells them.
     */
    @POST("/melretra/public/users")
    fun signup(@Body data: Map<String, Any>): Observable<User>

    /**
     * This is a POST with no body: email and code travel in the query string as
     * ?email=...&code=...
     */
    @POST("/melretra/public/users/validateaccount")
    fun validateCode(@Query("email") email: String, @Query("code") code: String): Observable<ResponseCode>

    /**
     * Same query-string shape as validateCode, but posted to the password-recovery path.
     */
    @POST("/melretra/public/users/account/password/validatecode")
    fun validateRecoverCode(@Query("email") email: String, @Query("code") code: String): Observable<ResponseCode>


    /**
     * The map body is serialized by the Retrofit converter, the same way as signup.
     */
    @POST("/melretra/public/users/account/password/update")
    fun updatePassword(@Body data: Map<String, Any>): Observable<ResponseCode>

    /**
     * Only the email is sent, as a query parameter.
     */
    @POST("/melretra/public/users/account/password/reset")
    fun recoverPassword(@Query("email") email: String): Observable<ResponseCode>

    /**
     * The map body is serialized by the Retrofit converter, the same way as signup and
     * updatePassword.
     */
    @POST("/melretra/private/users/updateaccount")
    fun updateAccount(@Body data: Map<String, Any>): Observable<ResponseCode>

    /**
     * The response body is converted into a list of NotificationPia.
     */
    @GET("/melretra/private/notifications")
    fun getNotifications(): Observable<ArrayList<NotificationPia>>

    /**
     * No parameters are sent; the server chooses which profile to return.
     */
    @GET("/melretra/private/profiles/user")
    fun getProfileUser(): Observable<ProfileUser>

    /**
     * page and size become path segments, so getShowsByUser(2, 10) requests
     * /melretra/private/shows/user/page/2/size/10.
     */
    @GET("/melretra/private/shows/user/page/{page}/size/{size}")
    fun getShowsByUser(@Path("page") page: Int, @Path("size") size: Int): Observable<ArrayList<Show>>

    /**
     * Only orderBy has a default here, and no orderType parameter is sent. Kotlin callers that
     * omit orderBy get REPRODUCTIONS.
     */
    @GET("/melretra/private/episodes/user/page/{page}/size/{size}")
    fun getEpisodesByUser(@Path("page") page: Int, @Path("size") size: Int,
                          @Query("orderBy") orderBy: String = "REPRODUCTIONS"): Observable<ArrayList<Podcast>>

    /**
     * If both defaults are kept, getAllEpisodes(0, 20) requests
     * .../episodes/page/0/size/20?orderBy=REPRODUCTIONS&orderType=DESC.
     */
    @GET("/melretra/private/episodes/page/{page}/size/{size}")
    fun getAllEpisodes(@Path("page") page: Int, @Path("size") size: Int,
                       @Query("orderBy") orderBy: String = "REPRODUCTIONS",
                       @Query("orderType") orderType: String = "DESC"): Observable<ArrayList<Podcast>>

    /**
     * Unlike the other episode lists, this one defaults to ordering by CREATION_DATE, newest first
     * under DESC.
     */
    @GET("/melretra/private/episodes/show/{show}/page/{page}/size/{size}")
    fun getEpisodesByShow(@Path("show") show: String,
                          @Path("page") page: Int, @Path("size") size: Int,
                          @Query("orderBy") orderBy: String = "CREATION_DATE",
                          @Query("orderType") orderType: String = "DESC"): Observable<ArrayList<Podcast>>

    /**
     * getEpisodesByCategory("c1", 1, 5) with defaults requests
     * .../category/c1/page/1/size/5?orderBy=REPRODUCTIONS&orderType=DESC.
     */
    @GET("/melretra/private/episodes/category/{category}/page/{page}/size/{size}")
    fun getEpisodesByCategory(@Path("category") category: String,
                              @Path("page") page: Int, @Path("size") size: Int,
                              @Query("orderBy") orderBy: String = "REPRODUCTIONS",
                              @Query("orderType") orderType: String = "DESC"): Observable<ArrayList<Podcast>>

    /**
     * Uses the same default ordering pair as getAllEpisodes.
     */
    @GET("/melretra/private/shows/page/{page}/size/{size}")
    fun getAllShows(@Path("page") page: Int, @Path("size") size: Int,
                    @Query("orderBy") orderBy: String = "REPRODUCTIONS",
                    @Query("orderType") orderType: String = "DESC"): Observable<ArrayList<Show>>

    /**
     * The phrase is a path segment, so Retrofit percent-encodes it; a space becomes %20.
     */
    @GET("/melretra/private/episodes/search/{phrase}/page/{page}/size/{size}")
    fun searchEpisodes(@Path("phrase") phrase: String, @Path("page") page: Int, @Path("size") size: Int): Observable<ArrayList<Podcast>>

    /**
     * Encodes the phrase the same way as searchEpisodes, but the path and result type are for
     * shows.
     */
    @GET("/melretra/private/shows/search/{phrase}/page/{page}/size/{size}")
    fun searchShows(@Path("phrase") phrase: String, @Path("page") page: Int, @Path("size") size: Int): Observable<ArrayList<Show>>

    @GET("/melretra/private/users/categories")
    fun getUserCategories(): Observable<ArrayList<Category>>

    /**
     * Completable: a 2xx response completes, and any body is ignored.
     */
    @POST("/melretra/private/users/categories")
    fun postUserCategories(@Body data: Map<String, Any>): Completable

    @GET("/melretra/private/categories")
    fun getCategories(): Observable<ArrayList<Category>>

    @GET("/melretra/private/profiles/subscribed/shows")
    fun getSubscribedShows(): Observable<ArrayList<Show>>

    /**
     * The trailing slash is part of the requested path.
     */
    @GET("/melretra/private/profiles/listenlater/episodes/")
    fun getListenerLaterEpisodes(): Observable<ArrayList<Podcast>>

    /**
     * Takes a category identifier as a path segment, with no paging.
     */
    @GET("/melretra/private/episodes/weeklytop/category/{category}")
    fun getTop(@Path("category") category: String): Observable<ArrayList<Podcast>>

    @GET("/melretra/private/profiles/downloaded/episodes")
    fun getDownloadedEpisodes(): Observable<ArrayList<Podcast>>

    /**
     * The trailing slash is part of the requested path, as in getFavoritesEpisodes.
     */
    @GET("/melretra/private/profiles/favorite/shows/")
    fun getFavoritesShows(): Observable<ArrayList<Show>>

    @GET("/melretra/private/profiles/favorite/episodes/")
    fun getFavoritesEpisodes(): Observable<ArrayList<Podcast>>

    /**
     * The contentUuid plus contentType query pair is shared by the favorite, subscribed,
     * listenlater, downloaded, like and dislike add and remove calls.
     */
    @POST("/melretra/private/profiles/favorite/add")
    fun addFavorite(@Query("contentUuid") contentId: String, @Query("contentType") contentType: String):Completable

    @POST("/melretra/private/profiles/favorite/remove")
    fun removeFavorite(@Query("contentUuid") contentId: String, @Query("contentType") contentType: String): Completable

    @POST("/melretra/private/profiles/subscribed/add")
    fun subscribe(@Query("contentUuid") contentId: String, @Query("contentType") contentType: String):Completable

    @POST("/melretra/private/profiles/subscribed/remove")
    fun unsubscribe(@Query("contentUuid") contentId: String, @Query("contentType") contentType: String): Completable

    /**
     * A GET that returns Completable, so the caller learns only whether the request succeeded.
     */
    @GET("/melretra/private/episodes/{episodeUuid}/reproductions/increase")
    fun playEpisode(@Path("episodeUuid") episodeId: String): Completable

    /**
     * The episode UUID fills the path, and the body is converted to a single Podcast.
     */
    @GET("/melretra/private/episodes/{episodeUuid}")
    fun getEpisode(@Path("episodeUuid") episodeId: String): Observable<Podcast>

    /**
     * The show UUID fills the path, and the body is converted to a single Show.
     */
    @GET("/melretra/private/shows/{showUuid}")
    fun getShow(@Path("showUuid") showId: String): Observable<Show>

    @POST("/melretra/private/profiles/listenlater/add")
    fun addListenerLater(@Query("contentUuid") contentId: String, @Query("contentType") contentType: String): Completable

    @POST("/melretra/private/profiles/listenlater/remove")
    fun removeListenerLater(@Query("contentUuid") contentId: String, @Query("contentType") contentType: String): Completable

    @POST("/melretra/private/profiles/downloaded/add")
    fun addDownloaded(@Query("contentUuid") contentId: String, @Query("contentType") contentType: String): Completable

    @POST("/melretra/private/profiles/downloaded/remove")
    fun removeDownloaded(@Query("contentUuid") contentId: String, @Query("contentType") contentType: String): Completable

    @POST("/melretra/private/profiles/like/add")
    fun addLike(@Query("contentUuid") contentId: String, @Query("contentType") contentType: String): Completable

    @POST("/melretra/private/profiles/dislike/add")
    fun addDislike(@Query("contentUuid") contentId: String, @Query("contentType") contentType: String): Completable

    @POST("/melretra/private/profiles/like/remove")
    fun removeLike(@Query("contentUuid") contentId: String, @Query("contentType") contentType: String): Completable

    @POST("/melretra/private/profiles/dislike/remove")
    fun removeDislike(@Query("contentUuid") contentId: String, @Query("contentType") contentType: String): Completable

    /**
     * The map body creates a comment, and the response is converted to the resulting Comment.
     */
    @POST("/melretra/private/comments")
    fun sendComment(@Body data: Map<String, Any>): Observable<Comment>

    /**
     * Works like sendComment, but the response is converted to a Reply.
     */
    @POST("/melretra/private/replies")
    fun sendReply(@Body data: Map<String, Any>): Observable<Reply>

    /**
     * Comments are paged per content UUID, using the same page and size path scheme as the episode
     * lists.
     */
    @GET("/melretra/private/comments/content/{contentUuid}/page/{page}/size/{size}")
    fun getComments(@Path("contentUuid") contentUuid: String, @Path("page") page: Int, @Path("size") size: Int): Observable<ArrayList<Comment>>

    /**
     * Replies are paged per comment UUID, using the same page and size path scheme.
     */
    @GET("/melretra/private/replies/comment/{commentUuid}/page/{page}/size/{size}")
    fun getReplies(@Path("commentUuid") commentUuid: String, @Path("page") page: Int, @Path("size") size: Int): Observable<ArrayList<Reply>>

    /**
     * The delete is a POST with the comment UUID in the path and no body.
     */
    @POST("/melretra/private/comments/delete/{commentUuid}")
    fun deleteComment(@Path("commentUuid") commentUuid: String): Completable

    @POST("/melretra/private/replies/delete/{replyUuid}")
    fun deleteReply(@Path("replyUuid") replyUuid: String): Completable

    /**
     * The response body is converted to a single Int.
     */
    @GET("/melretra/private/notifications/count")
    fun notificationsCount(): Observable<Int>

    @GET("/melretra/private/notifications/unlistened/count")
    fun newsEpisodesCount(): Observable<Int>

    /**
     * Returns plain strings rather than Podcast models.
     */
    @GET("/melretra/private/notifications/unlistened/{showUuid}/episodes")
    fun episodesUnlistened(@Path("showUuid") showUuid: String): Observable<ArrayList<String>>

    /**
     * The Boolean is written into the query as readed=true or readed=false.
     */
    @POST("/melretra/private/notifications/setreaded")
    fun setNotificationReaded(@Query("readed") readed: Boolean, @Query("uuid") uuid: String): Completable

    /**
     * The device token is sent as a query parameter, not in a body.
     */
    @POST("/melretra/private/users/devicetoken")
    fun setDeviceToken(@Query("deviceToken") deviceToken: String): Completable

    /**
     * All three values are sent as query parameters of a POST with no body.
     */
    @POST("/melretra/private/accumulations")
    fun accumulations(@Query("episodeUuid") episodeUuid : String,
                      @Query("showUuid") showUuid : String,
                      @Query("minutes") minutes : Double): Completable

    @GET("/melretra/private/accumulations/byuser")
    fun accumulationsByUser(): Observable<Int>

    /**
     * The platform string is passed as a query parameter, and the body is converted to VersionApp.
     */
    @GET("/melretra/private/app/version")
    fun getVersionApp(@Query("platform") platform: String): Observable<VersionApp>
}
