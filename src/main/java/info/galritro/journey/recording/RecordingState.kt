/*
 * Mutable flows that carry the current recording's identity, timing, latest sample and running
 * totals, readable and writable from anywhere in the process.
 */
package info.galritro.journey.recording

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Process-wide recording state, exposed as StateFlows.
 */
object RecordingState {
    val isRecording = MutableStateFlow(false)
    val activeTripId = MutableStateFlow<Long?>(null)
    val tripName = MutableStateFlow<String?>(null)
    val startedAt = MutableStateFlow<Long?>(null)
    val activeSegmentId = MutableStateFlow<Long?>(null)
    val segmentName = MutableStateFlow<String?>(null)

    /**
     * Starts as a LiveSample with every field null.
     */
    val live = MutableStateFlow(LiveSample())
    /**
     * Counters start at zero, not null.
     */
    val pointCount = MutableStateFlow(0)
    val lastFixAt = MutableStateFlow<Long?>(null)
    val distanceMeters = MutableStateFlow(0.0)
}
