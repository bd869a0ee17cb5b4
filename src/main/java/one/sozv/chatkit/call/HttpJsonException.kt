package one.sozv.chatkit.call

import java.io.IOException

/** A JSON request answered with a non-2xx status; [responseBody] is the server's reply as sent. */
class HttpJsonException(
    val statusCode: Int,
    val responseBody: String,
) : IOException("HTTP $statusCode: ${responseBody.take(200)}")
