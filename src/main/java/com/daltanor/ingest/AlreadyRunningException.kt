package com.daltanor.ingest

/**
 * A second invocation for a job that is already in flight.
 */
class AlreadyRunningException(val jobKey: String) : Exception("already_running")
