package com.solrifen.escaperope.ui.home

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.updateAndGet

/**
 * What has been *received*, kept in memory, plus the receipts waiting to be shown.
 *
 * Input may arrive on one scope and be read on another. A [StateFlow] is safe from every
 * thread by construction; every update is a `update { ... }` so two arrivals at once cannot
 * drop one another.
 */
class Inbox<F>(private val nameOf: (F) -> String) {

    private val ids = MutableStateFlow(0L)

    /**
     * The one place a [ReceivedFiles] keeps a pointer to the files themselves. It never
     * leaves this class except through [files].
     *
     * Keyed by the received files' id.
     */
    private val stored = MutableStateFlow<Map<String, List<F>>>(emptyMap())

    private val list = MutableStateFlow<List<ReceivedFiles>>(emptyList())
    private val waiting = MutableStateFlow<List<Receipt>>(emptyList())

    val received: StateFlow<List<ReceivedFiles>> = list.asStateFlow()
    val receipts: StateFlow<List<Receipt>> = waiting.asStateFlow()

    /**
     * Records a non-empty batch and puts it at the front of [received].
     */
    public fun add(deviceName: String, files: List<F>, bytes: Long): ReceivedFiles {
        // An empty batch throws IllegalArgumentException before an id is taken or anything is
        // stored.
        require(files.isNotEmpty())
        val received = ReceivedFiles(newId(), deviceName, files.map(nameOf), bytes)
        // Stored before the batch is listed, so anyone who sees it in [received] can already get
        // its files.
        stored.update { it + (received.id to files) }
        list.update { listOf(received) + it }
        return received
    }

    /**
     * The very values the received batch came in — not copies of it — or an empty list if
     * the batch is unknown.
     *
     * The i-th name in [ReceivedFiles] is the i-th file here, since the names were mapped
     * from this list in order.
     */
    public fun files(received: ReceivedFiles): List<F> = stored.value[received.id].orEmpty()

    public fun remove(received: ReceivedFiles) {
        // Only drops it from the list; its files stay in [stored], so [files] still returns them
        // afterwards.
        list.update { current -> current.filterNot { it.id == received.id } }
    }

    public fun clear() {
        // Plain assignment replaces the whole list at once; like remove, it leaves [stored]
        // untouched.
        list.value = emptyList()
    }

    public fun show(receipt: Receipt) {
        // Appended, so the oldest receipt is first; nothing stops a second receipt with the same
        // id.
        waiting.update { it + receipt }
    }

    public fun done(receipt: Receipt) {
        waiting.update { current -> current.filterNot { it.id == receipt.id } }
    }

    /**
     * Ids come from one shared counter starting at zero, so the first is "1"; updateAndGet keeps
     * two callers from getting the same id. Receipts built elsewhere may use these ids too.
     */
    public fun newId(): String = ids.updateAndGet { it + 1 }.toString()
}
