/*
 * Answers BroadcastTransactionFlow on each recipient: it receives the transaction, resolves and
 * checks it with its dependencies, and records it.
 */
package com.solrivik.flows

import co.paralleluniverse.fibers.Suspendable
import net.corda.core.flows.FlowLogic
import net.corda.core.flows.FlowSession
import net.corda.core.flows.InitiatedBy
import net.corda.core.flows.ReceiveTransactionFlow
import net.corda.core.node.StatesToRecord
import net.corda.core.transactions.SignedTransaction

@InitiatedBy(BroadcastTransactionFlow::class)
class BroadcastTransactionResponderFlow(val otherPartySession : FlowSession) : FlowLogic<SignedTransaction>() {

    @Suspendable
    override fun call() : SignedTransaction {
        // ALL_VISIBLE stores the states even though their participants list is empty; the default
        // ONLY_RELEVANT would keep none of them in the vault.
        return subFlow(ReceiveTransactionFlow(otherPartySession, statesToRecord = StatesToRecord.ALL_VISIBLE))
    }
}
