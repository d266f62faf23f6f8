/*
 * Checks with Corda's ledger DSL that each contract accepts a transaction only once one of its own
 * Commands is present.
 */
package com.datdyn.contract

import com.datdyn.state.DataState
import com.datdyn.state.FileProfileDataState
import net.corda.core.identity.CordaX500Name
import net.corda.testing.core.DummyCommandData
import net.corda.testing.core.TestIdentity
import net.corda.testing.node.MockServices
import net.corda.testing.node.ledger
import org.junit.Test

class ContractTests {
    private val party = TestIdentity(CordaX500Name("PartyA", "London", "GB"))
    private val services = MockServices(listOf("com.datdyn"), party)

    @Test
    fun `a transaction needs its contract's command`() {
        val fields = (0 until 28).map { "value$it" }
        // Reflection fills the single constructor with 28 placeholder strings and then the party,
        // so no field has to be named.
        val file = FileProfileDataState::class.java.constructors.single().newInstance(*fields.toTypedArray(), party.party) as FileProfileDataState
        val data = DataState("Ann", "1 Road", "ann@example.com", "0700", "F", "1990-01-01", "Nurse", party.party)
        services.ledger {
            transaction {
                output(DataContract::class.java.name, data)
                command(party.publicKey, DummyCommandData)
                failsWith("Required com.datdyn.contract.DataContract.Commands command")
                // DummyCommandData stays in the transaction, and verification still passes because
                // requireSingleCommand looks only at commands of the Commands type.
                command(party.publicKey, DataContract.Commands.Data())
                verifies()
            }
            transaction {
                output(FileProfileDataContract::class.java.name, file)
                // A DataContract command does not count here, because each contract's Commands is
                // its own nested interface.
                command(party.publicKey, DataContract.Commands.Data())
                failsWith("Required com.datdyn.contract.FileProfileDataContract.Commands command")
                command(party.publicKey, FileProfileDataContract.Commands.Data())
                verifies()
            }
        }
    }
}
