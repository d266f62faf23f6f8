/*
 * Runs the flows on PartyA of a mock network and checks what each node records. Each test gets
 * fresh nodes in setup and stops them in tearDown, so vaults never carry over between tests. The
 * file-profile flows are reached by class name through flow(), with the 28 profile strings and
 * then PartyB's name. Updates pass blank strings for the fields to keep.
 */
package com.solrivik.flows

import com.datdyn.contract.DataContract
import com.datdyn.state.DataState
import com.datdyn.state.FileProfileDataState
import com.datdyn.state.HashState
import net.corda.core.node.StatesToRecord
import net.corda.core.transactions.TransactionBuilder
import net.corda.testing.core.singleIdentity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class FlowTests {
    private val partyBName = "O=PartyB,L=New York,C=US"
    private lateinit var nodes: Nodes

    // A file profile's 28 fields in constructor order: offChainHash is [2], identifier [3], nasHost [4].
    private val profile = (0 until 28).map { "value$it" }

    @Before
    fun setup() {
        nodes = Nodes()
    }

    @After
    fun tearDown() = nodes.network.stopNodes()

    /**
     * Builds the expected state from its single constructor, with PartyB as party1, matching the
     * partyBName that every flow call here passes.
     */
    private fun fileState(fields: List<String>) =
            FileProfileDataState::class.java.constructors.single().newInstance(*fields.toTypedArray(), nodes.partyB.info.singleIdentity()) as FileProfileDataState

    @Test
    fun `HashFlow records the hash under the notary on the node that ran it`() {
        val stx = nodes.run(HashFlow("hash-1", partyBName))
        // With no inputs and no time window, Corda's FinalityFlow does not need the notary's signature.
        assertEquals(nodes.network.defaultNotaryIdentity, stx.notary)
        // Node services are read inside a database transaction, and the !! fails the test if
        // PartyA never stored the transaction.
        val kept = nodes.partyA.transaction { nodes.partyA.services.validatedTransactions.getTransaction(stx.id)!! }
        assertEquals(listOf(HashState("hash-1", nodes.partyB.info.singleIdentity())), kept.tx.outputStates)
    }

    @Test
    fun `UpdateDataFlow shares a person's data and takes blank fields from the latest record`() {
        val first = DataState("Ann", "1 Road, London", "ann@example.com", "0700", "F", "1990-01-01", "Nurse", nodes.partyB.info.singleIdentity())
        nodes.run(UpdateDataFlow("Ann", "1 Road, London", "ann@example.com", "0700", "F", "1990-01-01", "Nurse", partyBName))
        // Both vaults hold the state even though it lists no participants.
        for (node in listOf(nodes.partyA, nodes.partyB)) assertEquals(listOf(first), nodes.vault(node, DataState::class.java))

        val second = nodes.run(UpdateDataFlow("Ann", "", "", "", "", "1990-01-01", "Doctor", partyBName))
        // Blank fields come from the stored record: address '' becomes '1 Road, London', while
        // 'Doctor' replaces 'Nurse'.
        assertEquals(listOf(first.copy(profession = "Doctor")), second.tx.outputStates)

        // Past the vault's default page of 200 states, the flow still finds Ann's latest record.
        val others = (1..200).map { first.copy(name = "P$it") }
        // These 200 extra states are signed by PartyA alone and written straight to its vault, so
        // it holds more than 200 DataStates.
        val builder = TransactionBuilder(nodes.network.defaultNotaryIdentity).addCommand(DataContract.Commands.Data(), nodes.partyA.info.singleIdentity().owningKey)
        others.forEach { builder.addOutputState(it) }
        val stx = nodes.partyA.services.signInitialTransaction(builder)
        nodes.partyA.transaction { nodes.partyA.services.recordTransactions(StatesToRecord.ALL_VISIBLE, listOf(stx)) }
        val third = nodes.run(UpdateDataFlow("Ann", "2 Street", "", "", "", "1990-01-01", "", partyBName))
        // A profession of '' yields 'Doctor' from the second record, not 'Nurse' from the first,
        // so the latest record was the one chosen.
        assertEquals(listOf(first.copy(address = "2 Street", profession = "Doctor")), third.tx.outputStates)
    }

    @Test
    fun `FileProfileDataFlow shares the file profile with every node`() {
        nodes.run(flow("FileProfileDataFlow", profile + partyBName))
        for (node in listOf(nodes.partyA, nodes.partyB)) assertEquals(listOf(fileState(profile)), nodes.vault(node, FileProfileDataState::class.java))
    }

    @Test
    fun `UpdateFileProfileDataFlow keeps each field in place and finds the file again`() {
        nodes.run(flow("FileProfileDataFlow", profile + partyBName))
        // Index 3, the identifier, stays so that the file can be found; indices 2, 4 and 27 get
        // 'new2', 'new4' and 'new27'; all the others are blank.
        val update = profile.indices.map { if (it == 3) profile[3] else if (it in listOf(2, 4, 27)) "new$it" else "" }
        // Blanks fall back to the first profile: index 5 is '' and so expects 'value5', while
        // index 2 expects 'new2'.
        val updated = fileState(profile.indices.map { if (update[it].isBlank()) profile[it] else update[it] })
        assertEquals(listOf(updated), nodes.run(flow("UpdateFileProfileDataFlow", update + partyBName)).tx.outputStates)
        // The check uses membership rather than equality, so it does not depend on whether the
        // first profile is still in the vault.
        for (node in listOf(nodes.partyA, nodes.partyB)) assertTrue(updated in nodes.vault(node, FileProfileDataState::class.java))

        val again = profile.indices.map { if (it == 3) profile[3] else if (it == 2) "newer2" else "" }
        // This builds on the updated record: nasHost stays 'new4', not 'value4'.
        assertEquals(listOf(updated.copy(offChainHash = "newer2")), nodes.run(flow("UpdateFileProfileDataFlow", again + partyBName)).tx.outputStates)
    }

    @Test
    fun `updates of records that were never made fail and record nothing`() {
        assertThrows(NoSuchElementException::class.java) { nodes.run(UpdateDataFlow("Nobody", "", "", "", "", "2000-01-01", "", partyBName)) }
        val missing = profile.indices.map { if (it == 3) "missing" else "" }
        // Nodes.run rethrows the flow's own error, so these are the exceptions the flows end with.
        assertThrows(IndexOutOfBoundsException::class.java) { nodes.run(flow("UpdateFileProfileDataFlow", missing + partyBName)) }
        // Neither failed call leaves a state in either vault.
        for (node in listOf(nodes.partyA, nodes.partyB)) {
            assertEquals(emptyList<DataState>(), nodes.vault(node, DataState::class.java))
            assertEquals(emptyList<FileProfileDataState>(), nodes.vault(node, FileProfileDataState::class.java))
        }
    }
}
