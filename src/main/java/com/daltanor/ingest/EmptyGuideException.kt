package com.daltanor.ingest

/**
 * A guide that carried no programmes.
 */
class EmptyGuideException(message: String) : IllegalStateException(message)
