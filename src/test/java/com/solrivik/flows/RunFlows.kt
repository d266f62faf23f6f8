package com.solrivik.flows

import net.corda.core.contracts.ContractState
import net.corda.core.flows.FlowLogic
import net.corda.core.identity.CordaX500Name
import net.corda.core.node.services.vault.DEFAULT_PAGE_NUM
import net.corda.core.node.services.vault.MAX_PAGE_SIZE
import net.corda.core.node.services.vault.PageSpecification
import net.corda.core.node.services.vault.QueryCriteria
import net.corda.core.transactions.SignedTransaction
import net.corda.core.utilities.getOrThrow
import net.corda.testing.core.singleIdentity
import net.corda.testing.node.MockNetwork
import net.corda.testing.node.MockNetworkParameters
import net.corda.testing.node.StartedMockNode
import net.corda.testing.node.internal.cordappWithPackages

// The host's part: Corda's own nodes (a notary, PartyA and PartyB) in one JVM, loaded with this CorDapp.
// MockNetwork stands in for the node jar, which refuses JDK 17.
class Nodes {
    val network = MockNetwork(MockNetworkParameters(cordappsForAllNodes = listOf(cordappWithPackages("com.solrivik.flows", "com.datdyn"))))
    val partyA: StartedMockNode = network.createNode(CordaX500Name.parse("O=PartyA,L=London,C=GB"))
    val partyB: StartedMockNode = network.createNode(CordaX500Name.parse("O=PartyB,L=New York,C=US"))

    // Starts the flow on PartyA; returns its transaction or throws the error it ended with.
    fun run(flow: FlowLogic<SignedTransaction>): SignedTransaction {
        val future = partyA.startFlow(flow)
        network.runNetwork()
        return future.getOrThrow()
    }

    fun <T : ContractState> vault(node: StartedMockNode, type: Class<T>): List<T> =
            node.transaction { node.services.vaultService.queryBy(type, QueryCriteria.VaultQueryCriteria(), PageSpecification(DEFAULT_PAGE_NUM, MAX_PAGE_SIZE)).states.map { it.state.data } }
}

private fun constructor(flowName: String) = Class.forName("com.solrivik.flows.$flowName").constructors.single()

// A flow of this CorDapp by its class name, given its String arguments in constructor order.
@Suppress("UNCHECKED_CAST")
fun flow(name: String, args: List<String>) = constructor(name).newInstance(*args.toTypedArray()) as FlowLogic<SignedTransaction>

// Arguments: flow calls one after another, each a flow's class name followed by its arguments.
fun main(args: Array<String>) {
    val nodes = Nodes()
    // The nodes stop even when the arguments are wrong, so that the JVM ends.
    try {
        var next = 0
        while (next < args.size) {
            val name = args[next]
            val count = constructor(name).parameterCount
            val arguments = args.toList().subList(next + 1, next + 1 + count)
            next += 1 + count
            println("$name $arguments")
            try {
                val stx = nodes.run(flow(name, arguments))
                println("  transaction ${stx.id}: ${stx.tx.outputStates}")
            } catch (e: Exception) {
                println("  failed: $e")
            }
        }
        for (node in listOf(nodes.partyA, nodes.partyB)) {
            println("vault of ${node.info.singleIdentity()}:")
            nodes.vault(node, ContractState::class.java).forEach { println("  $it") }
        }
    } finally {
        nodes.network.stopNodes()
    }
}
