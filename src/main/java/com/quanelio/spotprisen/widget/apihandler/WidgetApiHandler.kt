package com.quanelio.spotprisen.widget.apihandler

/**
 * One ApiHandler per widget id, kept for the process. Only the call that creates a handler
 * returns it with justCreated set.
 */
object WidgetApiHandler {
    private val handlers = HashMap<Int, ApiHandler>()

    /**
     * Synchronized so that two callers for one id cannot both create a handler and both see
     * justCreated.
     */
    @Synchronized
    fun getHandler(appWidgetId: Int): ApiHandler {
        val handler = handlers[appWidgetId]
        if (handler != null) {
            // Cleared on every later lookup, so justCreated holds only until the next call for
            // this id.
            handler.justCreated = false
            return handler
        }
        return ApiHandler().also {
            it.justCreated = true
            handlers[appWidgetId] = it
        }
    }
}
