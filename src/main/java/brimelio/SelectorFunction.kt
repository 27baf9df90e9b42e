package brimelio

import com.brimelio.BrimeLioEvent

import java.util.UUID

import logging.LogEntry

/**
 * Selector lambdas; [kind] picks which one runs.
 */
public class SelectorFunction(val kind: Int) : (Any?) -> Any? {
    /**
     * Kinds 2-5, 9-12 and 16-19 read the same four config fields in the same order. Any kind above
     * 19 expects a LogEntry. A value of the wrong type throws ClassCastException.
     */
    override fun invoke(value: Any?): Any? {
        when (kind) {
            0 -> return value as UUID
            // Returns false whatever the value.
            1 -> return false
            2 -> return (value as BrimeLioConfig).queueLimit
            3 -> return (value as BrimeLioConfig).batchLimit
            4 -> return (value as BrimeLioConfig).flushThreshold
            5 -> return (value as BrimeLioConfig).flushInterval
            6 -> {
                val event = value as BrimeLioEvent
                return "Event " + event.event
            }
            7 -> return (value as BrimeLioEvent).isFatalExceptionEvent()
            8 -> return (value as BrimeLioEvent).uuid
            9 -> return (value as BrimeLioConfig).queueLimit
            10 -> return (value as BrimeLioConfig).batchLimit
            11 -> return (value as BrimeLioConfig).flushThreshold
            12 -> return (value as BrimeLioConfig).flushInterval
            13 -> {
                // The cast still checks the type, although the result is a fixed string.
                value as BrimeLioEvent
                return "snapshot"
            }
            14 -> return (value as BrimeLioEvent).isFatalExceptionEvent()
            15 -> return (value as BrimeLioEvent).uuid
            16 -> return (value as BrimeLioConfig).queueLimit
            17 -> return (value as BrimeLioConfig).batchLimit
            18 -> return (value as BrimeLioConfig).flushThreshold
            19 -> return (value as BrimeLioConfig).flushInterval
            else -> {
                value as LogEntry
                return "log"
            }
        }
    }
}
