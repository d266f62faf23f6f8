package com.solrivik.flows

import net.corda.core.contracts.CommandData
import net.corda.core.contracts.ContractState
import net.corda.core.contracts.requireThat
import net.corda.core.transactions.SignedTransaction

// What a responder signs: a transaction that only records new states of the kind its initiating flow builds, under that flow's command.
inline fun <reified S : ContractState, reified C : CommandData> checkRecordsOnly(stx: SignedTransaction) = requireThat {
    "The transaction must consume no states." using stx.tx.inputs.isEmpty()
    "Each output must be a ${S::class.qualifiedName}." using stx.tx.outputStates.all { it is S }
    "Each command must be a ${C::class.qualifiedName}." using stx.tx.commands.all { it.value is C }
}
