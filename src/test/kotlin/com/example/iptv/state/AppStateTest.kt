/*
 * Exercises AppState against the one local server from TestPanel. `route` answers panel API calls
 * by action, serves an M3U playlist at /list.m3u, and sends every other request, such as the
 * backend's licence check, through `refused`. Tests sign in through `signedIn` or `loginM3u`, then
 * check the screen, the repository lists and settings that survive into a fresh AppState over the
 * same store. The last tests call the offline-grace and key-refusal helpers directly with chosen
 * times.
 */
package com.example.iptv.state

import com.example.iptv.PANEL_LOGIN
import com.example.iptv.TestPanel
import com.example.iptv.body
import com.example.iptv.data.BACKEND_URL_SETTING
import com.example.iptv.data.LicenseResult
import com.example.iptv.domain.Movie
import com.example.iptv.i18n.Language
import com.example.iptv.i18n.translate
import com.example.iptv.params
import com.example.iptv.refused
import com.example.iptv.reply
import com.sun.net.httpserver.HttpExchange
import java.util.concurrent.CountDownLatch
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/** The jobs of AppState as the program builds it: a real store in a temporary home, an Xtream
 *  panel, an M3U link and the app's backend served by one local server. */
class AppStateTest : TestPanel("iptv-state") {
    /**
     * TestPanel's server calls this for each request.
     */
    override fun route(ex: HttpExchange) {
        val q = ex.params()
        when (ex.requestURI.path) {
            "/player_api.php" -> ex.reply(when (q["action"]) {
                // A sign-in request carries no action and is told apart by username. "banned" is
                // refused with auth 0, "slow" blocks, and any other name gets PANEL_LOGIN.
                null -> when (q["username"]) {
                    "banned" -> """{"user_info":{"auth":0,"status":"Banned"}}"""
                    "slow" -> { signInHeld.countDown(); signInReleased.await(); PANEL_LOGIN }
                    else -> PANEL_LOGIN
                }
                "get_live_categories" -> """[{"category_id":"1","category_name":"News"},{"category_id":"2","category_name":"Kids"}]"""
                "get_live_streams" -> """[{"num":1,"name":"News One","stream_id":"11","category_id":"1"},
                    {"num":2,"name":"Cartoons","stream_id":"12","category_id":"2"}]"""
                "get_vod_categories" -> """[{"category_id":"5","category_name":"Films"}]"""
                "get_vod_streams" -> """[{"name":"Big Film","stream_id":21,"container_extension":"mp4","category_id":"5"}]"""
                "get_series_categories" -> """[{"category_id":"7","category_name":"Shows"}]"""
                "get_series" -> """[{"series_id":"31","name":"The Show","category_id":"7"}]"""
                else -> "[]"
            })
            "/list.m3u" -> ex.reply("""#EXTM3U
                |#EXTINF:-1 group-title="News",Radio News
                |http://127.0.0.1:$port/live/1.ts
                |#EXTINF:-1 group-title="Films",A Film
                |http://127.0.0.1:$port/movie/2.mp4
                |""".trimMargin())
            else -> ex.reply(refused(ex.body()))
        }
    }

    @Test
    fun xtreamSignInReachesHomeWithListsLoaded() = runBlocking {
        // signedIn comes from TestPanel and returns an AppState already signed in.
        val s = signedIn()
        assertEquals(Screen.Home, s.screen)
        assertTrue(s.loginState is LoginState.Success)
        val repo = s.repository!!
        assertEquals(listOf("News One", "Cartoons"), repo.liveStreams(null).map { it.name })
        assertEquals(listOf("Big Film"), repo.movies(null).map { it.name })
        assertEquals(listOf("The Show"), repo.series(null).map { it.name })
    }

    @Test
    fun m3uLinkSignInLoadsThePlaylist() = runBlocking {
        val s = AppState(scope)
        s.loginM3u("http://127.0.0.1:$port/list.m3u", "My list", rememberMe = true)
        // loginM3u works in the background, so the test waits until the state leaves Idle and
        // Loading.
        until("m3u sign-in") { s.loginState !is LoginState.Loading && s.loginState !is LoginState.Idle }
        assertEquals(Screen.Home, s.screen)
        assertEquals(listOf("Radio News"), s.repository!!.liveStreams(null).map { it.name })
        assertEquals(listOf("A Film"), s.repository!!.movies(null).map { it.name })
    }

    @Test
    fun refusedAccountShowsItsMessage() {
        val s = signedIn("banned")
        // A Banned refusal shows the err_account_banned text, and the screen stays on Login.
        assertEquals(LoginState.Error(translate(Language.EN, "err_account_banned")), s.loginState)
        assertEquals(Screen.Login, s.screen)
    }

    /**
     * The "slow" sign-in counts down `signInHeld` once the request has reached the server. It then
     * holds the server thread until `signInReleased` opens.
     */
    private val signInHeld = CountDownLatch(1)
    private val signInReleased = CountDownLatch(1)

    @Test
    fun leavingASignInWhileItRunsShowsNoError() = runBlocking {
        val s = AppState(scope)
        // The sign-in runs in its own job so it can be cancelled while the server holds the
        // request.
        val job = scope.launch { s.signInXtream("127.0.0.1", port, "slow", "pw", false, "Home", true) }
        signInHeld.await()
        // The job is cancelled first and the server is released after, so the sign-in ends by
        // cancellation. join waits for that to finish, and loginState must be back at Idle with no
        // Error.
        job.cancel()
        signInReleased.countDown()
        job.join()
        assertEquals(LoginState.Idle, s.loginState)
    }

    @Test
    fun licenceCheckStaysInForce() = runBlocking {
        val refused = AppState(scope)
        // The local server's fallback branch refuses the licence request, so the status becomes
        // "invalid" and activation is required.
        refused.checkLicense()
        assertEquals("invalid", refused.licenseStatus)
        assertTrue(refused.licenseActivationRequired)

        // No licence server at all, and never checked before: no grace, activation stays required.
        System.setProperty(BACKEND_URL_SETTING, "http://127.0.0.1:1")
        val unreachable = AppState(scope)
        unreachable.checkLicense()
        assertTrue(unreachable.licenseActivationRequired)
    }

    @Test
    fun backGoesWhereEachScreenSays() {
        val s = AppState(scope)
        val movie = Movie(21, "Big Film", null, null, null, "5", "mp4")
        // A Player screen's returnTo decides where Back leads.
        s.screen = Screen.Player("u", "Big Film", returnTo = Screen.MovieDetail(movie, Screen.Movies))
        assertTrue(s.popScreen())
        assertEquals(Screen.MovieDetail(movie, Screen.Movies), s.screen)
        assertTrue(s.popScreen())
        // Movies is top level in the Modern home style: Back is left to the window.
        assertFalse(s.popScreen())
        s.searchQuery = "film"
        s.screen = Screen.SearchResults(Screen.Home)
        // Leaving search results returns to its origin and clears the query.
        assertTrue(s.popScreen())
        assertEquals(Screen.Home to "", s.screen to s.searchQuery)
        s.screen = Screen.KidsMode
        // Back from KidsMode leads to Settings.
        assertTrue(s.popScreen())
        assertEquals(Screen.Settings, s.screen)
    }

    @Test
    fun favouriteIsKeptAfterARestart() = runBlocking {
        val s = signedIn()
        // Channel 11 becomes a favourite. A second signedIn builds a new AppState over the same
        // store and still sees it.
        s.toggleFavorite(s.repository!!.liveStreams(null).first())
        assertEquals(setOf(11), s.favoriteChannelIds)
        val again = signedIn()
        assertEquals(setOf(11), again.favoriteChannelIds)
    }

    @Test
    fun hiddenCategoryCanBeShownAgain() = runBlocking {
        val s = signedIn()
        // Hiding category 1 removes its stream from the repository's lists, and showing it again
        // restores both streams.
        s.hideLiveCategory("1", "News")
        assertEquals(listOf("Cartoons"), s.repository!!.liveStreams(null).map { it.name })
        s.showLiveCategory("1")
        assertEquals(2, s.repository!!.liveStreams(null).size)
    }

    @Test
    fun kidsModeNeedsThePin() = runBlocking {
        val s = signedIn()
        // With no PIN set, turning kids mode on is refused.
        s.updateKidsMode(true)
        assertFalse(s.kidsMode)
        s.setParentalPin("2468")
        s.updateKidsMode(true)
        // With the PIN set, kids mode turns on and live lists keep only the allowed category "2".
        s.updateKidsAllowed(KidsContentType.LIVE, setOf("2"))
        assertTrue(s.kidsMode)
        assertEquals(listOf("Cartoons"), s.repository!!.liveStreams(null).map { it.name })
        assertFalse(s.unlockKids("1111"))
        assertTrue(s.unlockKids("2468"))
    }

    @Test
    fun continueWatchingResumesWhereProgressWasSaved() {
        val s = signedIn()
        val url = "http://127.0.0.1:$port/movie/amy/pw/21.mp4"
        // Progress of 60 s out of 600 s is saved. A fresh state lists it under continue watching
        // and resumes at 60000 ms.
        s.recordWatchProgress(Screen.Player(url, "Big Film", returnTo = Screen.Home), 60_000, 600_000)
        val again = signedIn()
        val wp = again.continueWatchingDisplay().single()
        again.resumeWatching(wp)
        val player = again.screen as Screen.Player
        assertEquals(url to 60_000L, player.streamUrl to player.startPositionMs)
    }

    @Test
    fun offlineGraceAndKeyRefusalRules() {
        val day = 86_400L
        // Times are in seconds, and now is day 100.
        val now = 100 * day
        // For an active licence, a last check 29 days ago still works offline, while 30 days ago
        // needs the gate. For a trial the limit falls between 2 and 3 days. Expired, or nothing
        // known, always needs the gate.
        assertFalse(offlineGateRequired("active", now - 29 * day, now))
        assertTrue(offlineGateRequired("active", now - 30 * day, now))
        assertFalse(offlineGateRequired("trial", now - 2 * day, now))
        assertTrue(offlineGateRequired("trial", now - 3 * day, now))
        assertTrue(offlineGateRequired("expired", now, now))
        assertTrue(offlineGateRequired(null, null, now))
        // A lapsed key is kept for renewal; a refused key gives way to a usable trial.
        assertTrue(afterKeyRefusal(LicenseResult("expired", reason = KEY_LAPSED_REASON), null).keepKey)
        // A refused key with a usable trial answer yields that trial and drops the key.
        val trial = afterKeyRefusal(LicenseResult("invalid", reason = "invalid"), LicenseResult("trial"))
        assertEquals("trial" to false, trial.answer.status to trial.keepKey)
    }
}
