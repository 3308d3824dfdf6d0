/*
 * Collects the callbacks for one pending activity result through chained setters, each returning
 * the same holder. Whoever reads resultHolder by request code later calls the internal functions:
 * before first, then one of onSuccess, onCanceled or onDefined.
 */
package com.dorviza.niua.utils.result

/**
 * Pending results by request code, until EmptyFragment hands each one to its holder.
 */
internal val resultHolder = HashMap<Int, LambdaHolder<*>>()

/**
 * The callbacks of one started activity: [success] runs on RESULT_OK with the returned data, the
 * others are set through the chained calls below.
 */
class LambdaHolder<T>(private val success: T.() -> Unit) {

    // Each default does nothing, so a callback left unset is skipped silently.
    private var beforeBlock: () -> Unit = {}
    private var canceledBlock: () -> Unit = {}
    private var definedBlock: (T?) -> Unit = {}

    /**
     * Runs before any of the result callbacks.
     */
    fun before(block: () -> Unit): LambdaHolder<T> {
        beforeBlock = block
        return this
    }

    fun onCanceled(block: () -> Unit): LambdaHolder<T> {
        canceledBlock = block
        return this
    }

    /**
     * Gets the data of a result code other than RESULT_OK and RESULT_CANCELED.
     */
    fun onDefined(block: (T?) -> Unit): LambdaHolder<T> {
        definedBlock = block
        return this
    }

    internal fun before() = beforeBlock()

    // Runs success with data as its receiver, so inside the block the result's members are
    // reachable without a prefix.
    internal fun onSuccess(data: T) = data.success()

    internal fun onCanceled() = canceledBlock()

    internal fun onDefined(data: T?) = definedBlock(data)
}
