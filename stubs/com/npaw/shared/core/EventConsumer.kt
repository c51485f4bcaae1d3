/*
 * Stand-in for the NPAW (Youbora) analytics SDK, which no registry serves. NPAW is an analytics
 * service and is not rebuilt: this file keeps only the members the project calls.
 */
package com.npaw.shared.core

/**
 * Where pushed data goes; [BLACK_HOLE] drops it.
 */
enum class EventConsumer { NQS, BLACK_HOLE }
