/*
 * Fetches a JSON list of news posts and builds one FXML card per post on the IO coroutine scope.
 * It then puts the finished cards into the given HBox on the FX scope. Each card's date label goes
 * into a shared list, and a timer task rewrites those labels once a minute with relative "time
 * ago" text. Each render call swaps in a new list, so only labels from the latest render keep
 * refreshing.
 */
package ru.ixmevan.launcher.services.news

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.time.temporal.ChronoUnit
import java.util.TimerTask
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import javafx.fxml.FXMLLoader
import javafx.scene.Group
import javafx.scene.Node
import javafx.scene.Parent
import javafx.scene.control.Hyperlink
import javafx.scene.control.Label
import javafx.scene.control.TextArea
import javafx.scene.control.Tooltip
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.layout.HBox
import javafx.scene.layout.Pane
import javafx.scene.layout.StackPane
import javafx.scene.shape.Rectangle
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import org.ocpsoft.prettytime.PrettyTime
import ru.ixmevan.launcher.Launcher
import ru.ixmevan.launcher.helpers.Constants.I18n
import ru.ixmevan.launcher.helpers.Constants.View
import ru.ixmevan.launcher.helpers.RequestHelper
import ru.ixmevan.launcher.services.Log

object NewsService {
    private val dateTimeFmt =
        DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM)
    private val prettyTime = PrettyTime()

    private var activePosts: List<Pair<LocalDateTime, Label>> = emptyList()
    /**
     * The task runs on the launcher timer thread but hands the label updates to the FX scope. It
     * reads whichever list render assigned last.
     */
    private val updateTimeAgoTask = object : TimerTask() {
        override fun run() {
            Launcher.scopeFX.launch {
                for (activePost in activePosts) {
                    activePost.second.text = prettyTime.format(activePost.first)
                }
            }
        }
    }

    init {
        // The task fires at once and then every 60000 ms. Until render assigns a list, each run
        // walks an empty list.
        Launcher.timer.scheduleAtFixedRate(updateTimeAgoTask, 0, TimeUnit.MINUTES.toMillis(1))
    }

    private val JSON = Json {
        // The post type matches enum names in any letter case, so "info" decodes to INFO.
        decodeEnumsCaseInsensitive = true
    }

    /**
     * Builds a clip from a rounded rectangle joined with a square one shifted 20 down. For a
     * 200-high pane the square spans y 20 to 200 and hides the bottom rounded corners, so only the
     * top corners stay rounded.
     */
    private fun createImageClip(parent: Pane): Node {
        val width = parent.prefWidth
        val height = parent.prefHeight
        val roundClip = Rectangle(width, height)
        roundClip.arcWidth = 20.0
        roundClip.arcHeight = 20.0
        val squareClip = Rectangle(width, height - 20.0)
        squareClip.y += 20.0
        return Group(squareClip, roundClip)
    }

    private fun loadImageFromURL(url: String): Image {
        // use closes the response once the image has been decoded from the body stream.
        RequestHelper.get(url).use { return Image(it.body.byteStream()) }
    }

    private fun createPost(post: NewsPost, activePosts: MutableList<Pair<LocalDateTime, Label>>): Deferred<Node> = Launcher.scopeIO.async {
        val fxmlLoader = FXMLLoader(View.NEWS_POST, I18n.bundle)
        val root = fxmlLoader.load<Parent>()
        val photoWrapper= root.lookup(".photo-wrapper") as StackPane
        val photo = root.lookup("#photo") as ImageView
        photoWrapper.clip = createImageClip(photoWrapper)
        // If the photo fails to load, the error is logged and the card is still built without an
        // image.
        if (post.photoUrl != null) try {
            photo.image = loadImageFromURL(post.photoUrl)
        } catch (ex: Exception) {
            Log.err(ex, "Failed to load image ${post.photoUrl}")
        }
        val title = root.lookup("#title") as Label
        title.text = post.fullTitle
        val text = root.lookup("#text") as TextArea
        text.text = post.text
        val postUrl = root.lookup("#postUrl") as Hyperlink
        postUrl.setOnMouseClicked {
            Launcher.showUriDocument(post.url)
        }
        val latestBadge = root.lookup("#latest-badge") as Label
        // Whole days are truncated, so a post 2 days and 23 hours old gives 2 and shows the badge.
        // A future date gives a negative count and also shows it.
        latestBadge.isVisible = post.dateObject.until(LocalDateTime.now(), ChronoUnit.DAYS) < 3
        val dateTime = root.lookup("#dateTime") as Label
        Tooltip.install(dateTime, Tooltip(dateTimeFmt.format(post.dateObject)))
        // The label is registered before its first text is set, and the timer may overwrite it
        // from then on.
        activePosts.add(Pair(post.dateObject, dateTime))
        dateTime.text = prettyTime.format(post.dateObject)
        return@async root
    }

    fun render(newsPane: HBox) {
        newsPane.children.clear()
        // Posts are built in parallel and the timer reads the list on the FX thread.
        val activePosts = CopyOnWriteArrayList<Pair<LocalDateTime, Label>>()
        try {
            val children = ArrayList<Deferred<Node>>()
            RequestHelper.get("https://launcher-news.example/resources/news.json").use {
                // A null body makes !! throw, which the catch below reports as a load error.
                val posts = JSON.decodeFromString<List<NewsPost>>(it.response.body!!.string())
                for (post in posts) children.add(createPost(post, activePosts))
            }
            // awaitAll suspends without blocking the FX thread. setAll then inserts every card at
            // once, so the pane stays empty until all cards are done.
            Launcher.scopeFX.launch {
                newsPane.children.setAll(children.awaitAll())
            }
        } catch (ex: Throwable) {
            Launcher.showError("view.mainTab.news.failedToLoadMessageText", ex)
        }
        // The list is assigned even after a failure, and labels from the previous render stop
        // refreshing.
        this.activePosts = activePosts
    }

    @Serializable
    class NewsPost(
        private val type: NewsPostType,
        private val date: Long,
        val title: String? = null,
        val text: String,
        val url: String,
        val photoUrl: String? = null // null — значит, нет фотографии на посте
    ) {
        @Transient
        val dateObject: LocalDateTime = LocalDateTime.ofInstant(Instant.ofEpochSecond(date), ZoneId.systemDefault())
        val fullTitle: String get() = title ?: type.translatedName
    }

    enum class NewsPostType(private val trKey: String) {
        INFO("view.mainTab.news.infoPostTitle"),
        UPDATE("view.mainTab.news.updatePostTitle");

        /**
         * The localized string is looked up again on each access.
         */
        val translatedName: String get() = I18n.string(trKey)
    }
}
