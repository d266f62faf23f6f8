/*
 * Responds to UpdateFileProfileDataFlow: it checks and co-signs the proposed transaction, then
 * records the finalised transaction whose id matches the one it signed, and returns it.
 */
package com.solrivik.flows

import co.paralleluniverse.fibers.Suspendable
import com.datdyn.contract.FileProfileDataContract
import com.datdyn.state.FileProfileDataState
import net.corda.core.flows.FlowLogic
import net.corda.core.flows.FlowSession
import net.corda.core.flows.InitiatedBy
import net.corda.core.flows.ReceiveFinalityFlow
import net.corda.core.flows.SignTransactionFlow
import net.corda.core.transactions.SignedTransaction

@InitiatedBy(UpdateFileProfileDataFlow::class)
class UpdateFileProfileDataResponderFlow (val otherPartySession: FlowSession) : FlowLogic<SignedTransaction>(){

    @Suspendable
    override fun call(): SignedTransaction {
        val txWeJustSigned = subFlow(object : SignTransactionFlow(otherPartySession) {
            override fun checkTransaction(stx: SignedTransaction) {
                // The check is typed to FileProfileDataState and its Data command; if it throws,
                // SignTransactionFlow returns no signature and the initiator's flow fails.
                checkRecordsOnly<FileProfileDataState, FileProfileDataContract.Commands.Data>(stx)
            }
        })
        // The expected id stops a different transaction from being recorded through this session.
        val tx =  subFlow(ReceiveFinalityFlow(otherPartySession, txWeJustSigned.id))

        logger.info("Received transaction from finality")

        return tx
    }
}
