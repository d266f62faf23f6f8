/*
 * Answers HashFlow sessions by signing the proposed transaction after checkRecordsOnly runs with
 * HashState and the DataContract Data command as type arguments. It then records the finalised
 * transaction whose id matches the one it signed.
 */
package com.solrivik.flows

import co.paralleluniverse.fibers.Suspendable
import com.datdyn.contract.DataContract
import com.datdyn.state.HashState
import net.corda.core.flows.FlowLogic
import net.corda.core.flows.FlowSession
import net.corda.core.flows.InitiatedBy
import net.corda.core.flows.ReceiveFinalityFlow
import net.corda.core.flows.SignTransactionFlow
import net.corda.core.transactions.SignedTransaction

@InitiatedBy(HashFlow::class)
class HashFlowResponderFlow(val otherPartySession : FlowSession) : FlowLogic<SignedTransaction> () {

    @Suspendable
    override fun call() : SignedTransaction {
        val signTransactionFlow = object : SignTransactionFlow(otherPartySession) {
            override fun checkTransaction(stx: SignedTransaction) {
                checkRecordsOnly<HashState, DataContract.Commands.Data>(stx)
            }
        }
        val txWeJustSigned = subFlow(signTransactionFlow)
        // ReceiveFinalityFlow fails if the finalised transaction id differs from the one just
        // signed.
        val tx = subFlow(ReceiveFinalityFlow(otherPartySession, expectedTxId = txWeJustSigned.id))

        logger.info("Received transaction from finality")

        return tx
    }
}
