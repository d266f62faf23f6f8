/*
 * As with DataContract, verify only demands exactly one command implementing this nested Commands
 * and never looks at the states.
 */
package com.datdyn.contract

import net.corda.core.contracts.CommandData
import net.corda.core.contracts.Contract
import net.corda.core.contracts.requireSingleCommand
import net.corda.core.transactions.LedgerTransaction

class FileProfileDataContract : Contract {

    override fun verify(tx: LedgerTransaction) {
        tx.commands.requireSingleCommand<Commands>()
    }

    interface Commands : CommandData {
        class Data : Commands
    }
}
