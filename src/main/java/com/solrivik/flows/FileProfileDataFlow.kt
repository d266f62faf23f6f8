/*
 * Records a file's metadata profile on the ledger as one new FileProfileDataState, then hands the
 * finalised transaction to BroadcastTransactionFlow for the other nodes in the network map. The
 * flow resolves the first notary and the named party. It builds a transaction with that single
 * output and a Data command signed only by this node's first legal identity key. It then signs the
 * transaction, checks it against the contract and finalises it without counterparty sessions.
 * Every file attribute arrives as a string and is copied into the state unchanged.
 */
package com.solrivik.flows

import co.paralleluniverse.fibers.Suspendable
import com.datdyn.contract.FileProfileDataContract
import com.datdyn.state.FileProfileDataState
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
class FileProfileDataFlow(private val fileName : String, private val timeStamp : String, private val offChainHash : String, private val identifier : String, private val nasHost : String, private val symlink : String, private val uid : String, private val userName : String, private val gid : String, private val groupName : String, private val unixUserPerm : String, private val unixGroupPerm : String, private val unixOtherPerm : String, private val winUserPerms : String, private val winGroupPerms : String, private val winOtherPerms : String, private val cTime : String, private val aTime : String, private val mTime : String, private val bTime : String, private val size : String, private val iNode : String, private val devName : String, private val devType : String, private val devMajor : String, private val devMinor : String, private val fsType : String, private val piiEntities : String, private val newParty1 : String) : FlowLogic<SignedTransaction>() {

    @Suspendable
    override fun call(): SignedTransaction {

        // Obtain a reference to the notary we want to use.
        val notary = serviceHub.networkMapCache.notaryIdentities.first()

        // Obtain party details
        val x500Name1 = CordaX500Name.parse(newParty1)
        // The name must parse as an X.500 name, or parse throws. If no peer with that name is in
        // the network map, the !! throws and the flow stops before any transaction is built.
        val party1 = serviceHub.networkMapCache.getPeerByLegalName(x500Name1)!!

        val fileDataState = FileProfileDataState(fileName, timeStamp, offChainHash, identifier, nasHost, symlink, uid, userName, gid, groupName, unixUserPerm, unixGroupPerm, unixOtherPerm, winUserPerms, winGroupPerms, winOtherPerms, cTime, aTime, mTime, bTime, size, iNode, devName, devType, devMajor, devMinor, fsType, piiEntities, party1)

        val txBuilder = TransactionBuilder(notary = notary)
                .addOutputState(fileDataState)
                .addCommand(FileProfileDataContract.Commands.Data(), serviceHub.myInfo.legalIdentities.first().owningKey)

        // Signing the transaction.
        val signedTx = serviceHub.signInitialTransaction(txBuilder)

        // Verifying the transaction.
        txBuilder.verify(serviceHub)

        // Finalising the transaction.
        val finalizedTransaction = subFlow(FinalityFlow(signedTx, emptyList()))

        // Takes the first legal identity of each node and removes every notary identity, so
        // notaries are left out; this node's own identity is not removed here.
        val receivedParties = serviceHub.networkMapCache.allNodes.map { it.legalIdentities.first() } - serviceHub.networkMapCache.notaryIdentities
        subFlow(BroadcastTransactionFlow(finalizedTransaction, receivedParties))

        return finalizedTransaction

    }
}
