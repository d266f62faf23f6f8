package com.solrivik.flows

import co.paralleluniverse.fibers.Suspendable
import net.corda.core.flows.FlowLogic
import net.corda.core.flows.InitiatingFlow
import net.corda.core.flows.SendTransactionFlow
import net.corda.core.identity.Party
import net.corda.core.transactions.SignedTransaction

// Sends a finalised transaction to each recipient, the sender included, so that every vault records its states.
@InitiatingFlow
class BroadcastTransactionFlow(private val stx: SignedTransaction, private val recipients: List<Party>) : FlowLogic<Unit>() {

    @Suspendable
    override fun call() {
        for (recipient in recipients) {
            subFlow(SendTransactionFlow(initiateFlow(recipient), stx))
        }
    }
}
