/*
 * Records an off-chain hash on the ledger as one new HashState held for the named party. It
 * resolves the first notary and the party and adds a DataContract Data command signed only by this
 * node's first legal identity key. It then signs the transaction, verifies it against the
 * contracts and finalises it with no counterparty sessions. Unlike the other issuing flows here,
 * it does not broadcast the result.
 */
package com.solrivik.flows

import co.paralleluniverse.fibers.Suspendable
import com.datdyn.contract.DataContract
import com.datdyn.state.HashState
import net.corda.core.flows.FinalityFlow
import net.corda.core.flows.FlowLogic
import net.corda.core.flows.InitiatingFlow
import net.corda.core.flows.StartableByRPC
import net.corda.core.identity.CordaX500Name
import net.corda.core.transactions.SignedTransaction
import net.corda.core.transactions.TransactionBuilder

// *********
// * Flows *
// *********
@InitiatingFlow
@StartableByRPC
class HashFlow(private val offchainHash : String, private val newParty1 : String) : FlowLogic<SignedTransaction>() {

    @Suspendable
    override fun call(): SignedTransaction {

        // Obtain a reference to the notary we want to use.
        val notary = serviceHub.networkMapCache.notaryIdentities.first()

        // Obtain party details
        val x500Name1 = CordaX500Name.parse(newParty1)
        // Throws if no node with this X.500 name is in the network map.
        val party1 = serviceHub.networkMapCache.getPeerByLegalName(x500Name1)!!

        val outputState = HashState(offchainHash, party1)

        val txBuilder = TransactionBuilder(notary = notary)
                .addOutputState(outputState)
                .addCommand(DataContract.Commands.Data(), serviceHub.myInfo.legalIdentities.first().owningKey)

        // Signing the transaction.
        val signedTx = serviceHub.signInitialTransaction(txBuilder)

        // Verifying the transaction.
        txBuilder.verify(serviceHub)

        // Finalising the transaction.
        val finalizedTransaction = subFlow(FinalityFlow(signedTx, emptyList()))
        return finalizedTransaction
    }
}
