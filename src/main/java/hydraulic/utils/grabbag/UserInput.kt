package hydraulic.utils.grabbag

import hydraulic.utils.error.UserError
import java.net.URI
import java.net.URISyntaxException

object UserInput {
    /** Reads a URL that a user wrote; anything but a valid absolute URL is a [UserError]. */
    fun url(text: String): URI {
        val uri = try {
            URI(text.trim())
        } catch (e: URISyntaxException) {
            null
        }
        UserError.verify(uri != null && uri.isAbsolute, "'$text' is not a valid absolute URL.")
        return uri!!
    }
}
