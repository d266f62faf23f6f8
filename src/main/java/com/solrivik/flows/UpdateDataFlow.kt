/*
 * Issues a new DataState holding a person's details for a named party, filling every blank
 * argument from the most recently recorded matching DataState in the vault, then broadcasts the
 * finalised transaction. The vault is read first and the fill-ins run before the state is built.
 * The state is then signed with this node's first legal identity key, verified, finalised with no
 * counterparty sessions and passed to BroadcastTransactionFlow. The matched states are only read;
 * none is added as an input, so they stay unconsumed.
 */
package com.solrivik.flows

import co.paralleluniverse.fibers.Suspendable
import com.datdyn.contract.DataContract
import com.datdyn.state.DataState
import net.corda.core.flows.FinalityFlow
import net.corda.core.flows.FlowLogic
import net.corda.core.flows.InitiatingFlow
import net.corda.core.flows.StartableByRPC
import net.corda.core.identity.CordaX500Name
import net.corda.core.node.services.vault.DEFAULT_PAGE_NUM
import net.corda.core.node.services.vault.MAX_PAGE_SIZE
import net.corda.core.node.services.vault.PageSpecification
import net.corda.core.node.services.vault.QueryCriteria
import net.corda.core.node.services.vault.Sort
import net.corda.core.node.services.vault.SortAttribute
import net.corda.core.transactions.SignedTransaction
import net.corda.core.transactions.TransactionBuilder

// ********
// * Flows *
// ********

@InitiatingFlow
@StartableByRPC
class UpdateDataFlow(private var name : String, private var address : String, private var email : String, private var mobileNo : String, private var gender : String, private var dob : String, private var profession : String, private val newParty1 : String) : FlowLogic<SignedTransaction>() {

    @Suspendable
    override fun call(): SignedTransaction {

        val notary = serviceHub.networkMapCache.notaryIdentities.first()

        // Obtain party details
        val x500Name1 = CordaX500Name.parse(newParty1)
        val party1 = serviceHub.networkMapCache.getPeerByLegalName(x500Name1)!!

        // Default criteria return unconsumed states. Only the first page, at most MAX_PAGE_SIZE
        // states, is read, sorted by recorded time in ascending order, so last() below is the
        // newest.
        val inputPage = serviceHub.vaultService.queryBy(DataState::class.java,
                criteria = QueryCriteria.VaultQueryCriteria(),
                paging = PageSpecification(DEFAULT_PAGE_NUM, MAX_PAGE_SIZE),
                sorting = Sort(setOf(Sort.SortColumn(SortAttribute.Standard(Sort.VaultStateAttribute.RECORDED_TIME)))))

        // A blank name or dob matches any state. For example, name "Ann" with a blank dob keeps
        // every state named Ann, and later steps copy dob from the newest of them.
        val inputStateList = inputPage.states.filter { (this.name.isBlank() || it.state.data.name == this.name) && (this.dob.isBlank() || it.state.data.dob == this.dob) }

        // Blank fields are taken over from the latest matching state.
        if (this.name.isBlank()) {
            // If any field is blank and nothing matched, last() throws NoSuchElementException;
            // with no blank fields, an empty list is never touched.
            this.name = inputStateList.last().state.data.name
        }

        if (this.address.isBlank()) {
            this.address = inputStateList.last().state.data.address
        }

        if (this.email.isBlank()) {
            this.email = inputStateList.last().state.data.email
        }

        if (this.mobileNo.isBlank()) {
            this.mobileNo = inputStateList.last().state.data.mobileNo
        }

        if (this.gender.isBlank()) {
            this.gender = inputStateList.last().state.data.gender
        }

        if (this.dob.isBlank()) {
            this.dob = inputStateList.last().state.data.dob
        }

        if (this.profession.isBlank()) {
            this.profession = inputStateList.last().state.data.profession
        }

        val outputstate = DataState(this.name, this.address, this.email,
                this.mobileNo, this.gender, this.dob, this.profession, party1)

        val txBuilder = TransactionBuilder(notary = notary)
                .addOutputState(outputstate)
                .addCommand(DataContract.Commands.Data(), serviceHub.myInfo.legalIdentities.first().owningKey)

        // Signing the transaction.
        val signedTx = serviceHub.signInitialTransaction(txBuilder)

        // Verifying the transaction.
        txBuilder.verify(serviceHub)

        // Finalising the transaction.
        val finalizedTransaction = subFlow(FinalityFlow(signedTx, emptyList()))

        // Each node's first identity minus all notary identities.
        val receivedParties = serviceHub.networkMapCache.allNodes.map { it.legalIdentities.first() } - serviceHub.networkMapCache.notaryIdentities
        subFlow(BroadcastTransactionFlow(finalizedTransaction, receivedParties))

        return finalizedTransaction
    }
}
