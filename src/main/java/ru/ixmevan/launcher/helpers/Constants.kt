package ru.ixmevan.launcher.helpers

import java.net.URL
import java.text.MessageFormat
import java.util.ResourceBundle

import ru.ixmevan.launcher.services.upgrade.StubChecker

object Constants {
    object App {
        const val VERSION = "1.0.0"
    }

    object I18n {
        val bundle: ResourceBundle = ResourceBundle.getBundle("i18n/strings")

        /** A key the bundle lacks is returned as it is: callers may pass text that is already shown. */
        fun string(key: String, vararg args: Any?): String =
            if (bundle.containsKey(key)) MessageFormat.format(bundle.getString(key), *args) else key
    }

    object View {
        val MAIN = resource("/views/main.fxml")
        val NEWS_POST = resource("/views/news_post.fxml")
        val ERROR = resource("/views/error.fxml")
        val LOADING = resource("/views/loading.fxml")
    }

    object Styles {
        val root = resource("/styles/root.css")
    }

    object Stub {
        /** The installed launcher runs from its jar; a development run from class folders is not one. */
        val IS_INSTALLATION = StubChecker.currentJarPath() != null
    }

    private fun resource(path: String): URL = Constants::class.java.getResource(path)
        ?: throw IllegalStateException("Missing resource $path")
}
