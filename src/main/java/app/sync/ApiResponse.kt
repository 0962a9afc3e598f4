package app.sync

/**
 * A server answer: the HTTP status code and the body text.
 */
class ApiResponse(@JvmField val statusCode: Int, @JvmField val body: String)
