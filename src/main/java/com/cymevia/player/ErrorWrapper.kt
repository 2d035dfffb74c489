package com.cymevia.player

/** Stands in for a value whose computation threw, so the caller can swap in a fallback. */
class ErrorWrapper(val error: Throwable)
