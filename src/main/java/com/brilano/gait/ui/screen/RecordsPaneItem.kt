package com.brilano.gait.ui.screen

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import com.brilano.gait.data.GaitSession

/**
 * Adds one row per session in list order; an empty list adds no rows.
 */
internal fun LazyListScope.RecordsPaneItem(
    sessions: List<GaitSession>,
    open: (GaitSession) -> Unit,
    deleteTarget: MutableState<GaitSession?>
) = items(sessions) { session ->
    SessionRecordItem(
        session,
        { open(session) },
        // Deleting only marks the session; the confirmation dialog does the rest
        { deleteTarget.value = session }
    )
}
