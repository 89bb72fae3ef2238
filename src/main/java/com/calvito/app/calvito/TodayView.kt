/*
 * Chooses the today screen state and describes its bottom bar as flags.
 */
package com.calvito.app.calvito

object TodayView {
    fun state(rows: List<TodoRow>?, error: String? = null): ScreenState = when {
        // An error wins even when rows exist, and those rows are kept as cached data.
        error != null -> ScreenState.Error(error, rows.orEmpty())
        rows.isNullOrEmpty() -> ScreenState.Empty()
        else -> ScreenState.Content(TodoBoard.sorted(rows))
    }

    fun bottomBar(): Map<String, Any> = mapOf(
        "hasTitle" to false,
        "fullWidth" to true,
        "opensChat" to true,
        "showsSuggestedTopics" to false,
    )
}
