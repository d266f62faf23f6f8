package com.datdyn.state

import com.datdyn.contract.DataContract
import net.corda.core.contracts.BelongsToContract
import net.corda.core.contracts.ContractState
import net.corda.core.identity.AbstractParty
import net.corda.core.identity.Party

@BelongsToContract(DataContract::class)
data class DataState(val name: String, val address: String, val email: String, val mobileNo: String, val gender: String, val dob: String, val profession: String, val party1: Party) : ContractState {
    // No participants: the flows finalise with FinalityFlow(signedTx, emptyList()), which refuses any other node among them.
    override val participants: List<AbstractParty> get() = listOf()
}
