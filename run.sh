#!/usr/bin/env bash
# Starts the flow calls given as arguments on Corda's own nodes in MockNetwork (see README.md).
set -euo pipefail
cd "$(dirname "$0")"
bash setup.sh
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
classpath="target/test-classes:target/classes:$(cat target/classpath.txt)"
agent=$(tr : '\n' < target/classpath.txt | grep quasar-core)
exec java -javaagent:"$agent" @jvm.args -cp "$classpath" com.solrivik.flows.RunFlowsKt "$@"
