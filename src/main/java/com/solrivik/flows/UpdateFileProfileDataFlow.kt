/*
 * Records a new file-profile state for an identifier, filling each blank argument from the most
 * recently recorded unconsumed state with that identifier, then finalises it with only this node's
 * signature and hands the result to BroadcastTransactionFlow. The call runs in a fixed order:
 * resolve notary and counterparty, scan the vault, merge fields, build, sign, verify, finalise,
 * broadcast. Earlier states are read but never added as inputs, so they stay unconsumed and each
 * update adds another state.
 */
package com.solrivik.flows

import co.paralleluniverse.fibers.Suspendable
import com.datdyn.contract.FileProfileDataContract
import com.datdyn.state.FileProfileDataState
import net.corda.core.contracts.ContractState
import net.corda.core.contracts.StateAndRef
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

/**
 * Every argument is a string; offChainHash and identifier are always written exactly as given,
 * while the var fields may be overwritten from the vault before the state is built, and newParty1
 * must parse as an X.500 name.
 */
@InitiatingFlow
@StartableByRPC
class UpdateFileProfileDataFlow (private var fileName: String, private var timeStamp: String, private val offChainHash: String, private val identifier: String, private var nasHost: String, private var symlink: String, private var uid: String,
                           private var userName: String, private var gid: String, private var groupName: String, private var unixUserPerm: String, private var unixGroupPerm: String, private var unixOtherPerm: String, private var winUserPerms: String,
                           private var winGroupPerms: String, private var winOtherPerms: String, private var cTime: String, private var aTime: String, private var mTime: String, private var bTime: String, private var size: String,
                           private var iNode: String, private var devName: String, private var devType: String, private var devMajor: String, private var devMinor: String, private var fsType: String, private var piiEntities: String, private val newParty1: String): FlowLogic<SignedTransaction>() {
    @Suspendable
    override fun call(): SignedTransaction {

        // Takes the first notary in the network map; with none, first() throws
        // NoSuchElementException.
        val notary = serviceHub.networkMapCache.notaryIdentities.first()
        val x500Name1 = CordaX500Name.parse(newParty1)
        // The !! turns an unknown legal name into a NullPointerException, and CordaX500Name.parse
        // already throws on a malformed string.
        val party1 = serviceHub.networkMapCache.getPeerByLegalName(x500Name1)!!

        // Default VaultQueryCriteria returns unconsumed states only, sorted here by recorded time
        // ascending, and only the first page of MAX_PAGE_SIZE rows is read, so the last element is
        // the newest state on that page.
        val fileDetails = serviceHub.vaultService._queryBy(QueryCriteria.VaultQueryCriteria(), PageSpecification(DEFAULT_PAGE_NUM, MAX_PAGE_SIZE), Sort(setOf(Sort.SortColumn(SortAttribute.Standard(Sort.VaultStateAttribute.RECORDED_TIME)))), FileProfileDataState::class.java).states

        val fileStates = ArrayList<StateAndRef<ContractState>>()
        for (element in fileDetails) {
            // Matching is done in memory over every file-profile state on the page, keeping
            // recording order; three recorded states for one identifier leave fileStates with
            // those three, oldest first.
            if(  element.state.data.identifier == identifier){
                fileStates.add(element)
            }
        }

        // Blank fields keep the value from the last state with this identifier
        if(fileName.isBlank()) fileName = (fileStates[fileStates.size-1].state.data as FileProfileDataState).fileName
        // Each line here reads index size-1, the newest match; with no match for the identifier,
        // any blank field makes that index -1 and the lookup throws. isBlank also treats
        // whitespace-only input such as "  " as blank.
        if(timeStamp.isBlank()) timeStamp = (fileStates[fileStates.size-1].state.data as FileProfileDataState).timeStamp
        if(nasHost.isBlank()) nasHost = (fileStates[fileStates.size-1].state.data as FileProfileDataState).nasHost
        if(symlink.isBlank()) symlink = (fileStates[fileStates.size-1].state.data as FileProfileDataState).symlink
        if(uid.isBlank()) uid = (fileStates[fileStates.size-1].state.data as FileProfileDataState).uid
        if(userName.isBlank()) userName = (fileStates[fileStates.size-1].state.data as FileProfileDataState).userName
        if(gid.isBlank()) gid = (fileStates[fileStates.size-1].state.data as FileProfileDataState).gid
        if(groupName.isBlank()) groupName = (fileStates[fileStates.size-1].state.data as FileProfileDataState).groupName
        if(unixUserPerm.isBlank()) unixUserPerm = (fileStates[fileStates.size-1].state.data as FileProfileDataState).unixUserPerm
        if(unixGroupPerm.isBlank()) unixGroupPerm = (fileStates[fileStates.size-1].state.data as FileProfileDataState).unixGroupPerm
        if(unixOtherPerm.isBlank()) unixOtherPerm = (fileStates[fileStates.size-1].state.data as FileProfileDataState).unixOtherPerm
        if(winUserPerms.isBlank()) winUserPerms = (fileStates[fileStates.size-1].state.data as FileProfileDataState).winUserPerms
        if(winGroupPerms.isBlank()) winGroupPerms = (fileStates[fileStates.size-1].state.data as FileProfileDataState).winGroupPerms
        if(winOtherPerms.isBlank()) winOtherPerms = (fileStates[fileStates.size-1].state.data as FileProfileDataState).winOtherPerms
        if(cTime.isBlank()) cTime = (fileStates[fileStates.size-1].state.data as FileProfileDataState).cTime
        if(aTime.isBlank()) aTime = (fileStates[fileStates.size-1].state.data as FileProfileDataState).aTime
        if(mTime.isBlank()) mTime = (fileStates[fileStates.size-1].state.data as FileProfileDataState).mTime
        if(bTime.isBlank()) bTime = (fileStates[fileStates.size-1].state.data as FileProfileDataState).bTime
        // Passing "" for size while the newest match holds "4096" keeps "4096", whereas passing
        // "8192" replaces it.
        if(size.isBlank()) size = (fileStates[fileStates.size-1].state.data as FileProfileDataState).size
        if(iNode.isBlank()) iNode = (fileStates[fileStates.size-1].state.data as FileProfileDataState).iNode
        if(devName.isBlank()) devName = (fileStates[fileStates.size-1].state.data as FileProfileDataState).devName
        if(devType.isBlank()) devType = (fileStates[fileStates.size-1].state.data as FileProfileDataState).devType
        if(devMajor.isBlank()) devMajor = (fileStates[fileStates.size-1].state.data as FileProfileDataState).devMajor
        if(devMinor.isBlank()) devMinor = (fileStates[fileStates.size-1].state.data as FileProfileDataState).devMinor
        if(fsType.isBlank()) fsType = (fileStates[fileStates.size-1].state.data as FileProfileDataState).fsType

        // piiEntities follows the same rule, so an empty string cannot clear it.
        if (piiEntities.isBlank()) piiEntities = (fileStates[fileStates.size-1].state.data as FileProfileDataState).piiEntities


        // party1 is stored in the state but is not a command signer, so its key is not needed
        // here.
        val dataState = FileProfileDataState(fileName, timeStamp, offChainHash, identifier, nasHost, symlink, uid,userName, gid, groupName, unixUserPerm, unixGroupPerm, unixOtherPerm, winUserPerms, winGroupPerms,
                winOtherPerms, cTime, aTime, mTime, bTime, size, iNode,devName, devType, devMajor, devMinor,fsType, piiEntities, party1)

        // With no inputs, the contract sees one output under the Data command, signed by this
        // node's first legal identity key.
        val transactionBuilder = TransactionBuilder(notary)
                .addOutputState(dataState)
                .addCommand(FileProfileDataContract.Commands.Data(), serviceHub.myInfo.legalIdentities.first().owningKey)
        // Signing comes before verify; verify runs the contracts on the builder, and a contract
        // failure throws before anything reaches the notary.
        val signedTransaction = serviceHub.signInitialTransaction(transactionBuilder)

        transactionBuilder.verify(serviceHub)
        // An empty session list means FinalityFlow notarises and records the transaction without
        // sending it to any counterparty through finality.
        val finalizedTransaction = subFlow(FinalityFlow(signedTransaction, emptyList()))
        // Share the transaction with every node except the notaries
        subFlow(
                BroadcastTransactionFlow(
                        finalizedTransaction,
                  serviceHub.networkMapCache.allNodes
                          .map{ it.legalIdentities.first() }
                          .minus(serviceHub.networkMapCache.notaryIdentities)
                )
        )
        // Returns the notarised transaction from FinalityFlow rather than the locally signed one.
        return finalizedTransaction
    }
}
