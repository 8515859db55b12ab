package io.privonor.wave

import com.squareup.wire.GrpcCall

/**
 * One gRPC call with its retry policy, run by [RetryExecutor]. [grpcCall] gives a fresh call for
 * each attempt; [timeoutMs] is the backoff base (retries after 0.5, 1 and 2 s with the default);
 * [retryCount] counts the retries made so far. [callback] receives the result or the last failure
 * of a call submitted in the background.
 */
open class RetryingGrpcCall<S : Any, R : Any>(
    val request: S,
    val grpcCall: () -> GrpcCall<S, R>,
    val shouldRetry: (Exception) -> Boolean = { true },
    val callback: (R?, Exception?) -> Unit = { _, _ -> },
    val timeoutMs: Long = 500,
) {
    var retryCount = 0
}
