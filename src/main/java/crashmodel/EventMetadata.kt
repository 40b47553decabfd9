/*
 * Carries an event's session id, its time in seconds and its custom keys.
 */
package crashmodel

class EventMetadata(val sessionId: String, val timestampSeconds: Long, val customKeys: Map<*, *>)
