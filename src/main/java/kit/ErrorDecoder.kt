package kit

/** The error codes of the MobileKit module: it declares none. */
enum class ErrorDecoder
