/*
 * Records one file's profile as 28 Strings plus party1, in constructor order: name, timestamp,
 * off-chain hash, identifier, host, symlink, ownership, Unix and Windows permissions, file times,
 * size, inode, device details, filesystem type and PII entities. Nothing parses or checks these
 * strings, because the contract's verify looks only at the command. As a data class, its equality
 * and copy() cover every field, and the tests rely on both.
 */
package com.datdyn.state

import com.datdyn.contract.FileProfileDataContract
import net.corda.core.contracts.BelongsToContract
import net.corda.core.contracts.ContractState
import net.corda.core.identity.AbstractParty
import net.corda.core.identity.Party

@BelongsToContract(FileProfileDataContract::class)
data class FileProfileDataState(val fileName: String, val timeStamp: String, val offChainHash: String, val identifier: String, val nasHost: String, val symlink: String, val uid: String, val userName: String, val gid: String, val groupName: String, val unixUserPerm: String, val unixGroupPerm: String, val unixOtherPerm: String, val winUserPerms: String, val winGroupPerms: String, val winOtherPerms: String, val cTime: String, val aTime: String, val mTime: String, val bTime: String, val size: String, val iNode: String, val devName: String, val devType: String, val devMajor: String, val devMinor: String, val fsType: String, val piiEntities: String, val party1: Party) : ContractState {
    // No participants: the flows finalise with FinalityFlow(signedTx, emptyList()), which refuses any other node among them.
    override val participants: List<AbstractParty> get() = listOf()
}
