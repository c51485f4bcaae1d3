package tracking.audience.event.model

import com.google.gson.annotations.SerializedName

/** The audience events of one report. */
class EventBatch(@SerializedName("events") val events: List<AudienceEvent>)
