/*
 * Wraps a producer block as a ChannelFlow whose collection runs the block in a producer scope, so
 * each value it sends reaches the collector through a channel. The create override rebuilds the
 * flow with the same block when operators change context, capacity or overflow policy. With the
 * default unlimited capacity, sends do not suspend.
 */
@file:OptIn(InternalCoroutinesApi::class)

package flow

import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.internal.ChannelFlow
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

internal open class ChannelFlowBuilder<T>(
    private val block: suspend ProducerScope<T>.() -> Unit, context: CoroutineContext = EmptyCoroutineContext,
    capacity: Int = Channel.UNLIMITED,
    onBufferOverflow: BufferOverflow = BufferOverflow.SUSPEND
) : ChannelFlow<T>(context, capacity, onBufferOverflow) {
    override fun create(context: CoroutineContext, capacity: Int, onBufferOverflow: BufferOverflow): ChannelFlow<T> = ChannelFlowBuilder(block, context, capacity, onBufferOverflow)
    /**
     * The block runs once for each collection, so every collector gets its own producer.
     */
    override suspend fun collectTo(scope: ProducerScope<T>) = scope.block()
    override fun toString(): String = "block[$block] -> ${super.toString()}"

}

/**
 * A cold flow whose block sends what callbacks give; the block ends in awaitClose, which keeps it
 * running until the collector is cancelled.
 */
fun <T> callbackFlow(block: suspend ProducerScope<T>.() -> Unit): Flow<T> = ChannelFlowBuilder(block)
