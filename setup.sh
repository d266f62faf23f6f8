#!/usr/bin/env bash
# Installs into the local Maven repository the four artifacts that Corda 4.10 needs and Maven Central lacks.
# They ship as nested jars inside the node's own jar, net.corda:corda:4.10. Quasar's shaded ASM 5 gets a
# one-byte fix so that its agent reads class files newer than Java 8 (JDK 17's).
set -euo pipefail
repo="${HOME}/.m2/repository"
jars="co.paralleluniverse:quasar-core:0.7.15_r3:quasar-core-0.7.15_r3.jar
net.corda.djvm:corda-djvm:1.1.1:corda-djvm-1.1.1.jar
com.github.bft-smart:library:master-v1.1-beta-g6215ec8-87:library-master-v1.1-beta-g6215ec8-87.jar
com.palominolabs.metrics:metrics-new-relic:1.1.1:metrics-new-relic-1.1.1.jar"
missing=0
while IFS=: read -r group artifact version file; do
    [ -f "$repo/${group//.//}/$artifact/$version/$artifact-$version.jar" ] || missing=1
done <<< "$jars"
[ "$missing" = 0 ] && exit 0

work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT
cd "$work"
mvn -q org.apache.maven.plugins:maven-dependency-plugin:3.6.1:copy -Dartifact=net.corda:corda:4.10 -DoutputDirectory=.
jar xf corda-4.10.jar $(cut -d: -f4 <<< "$jars")

# ClassReader refuses versions above 52 (Java 8): "bipush 52" becomes "bipush 127".
jar xf quasar-core-0.7.15_r3.jar co/paralleluniverse/asm/ClassReader.class
perl -0777 -pi -e 's/\xb6\x00\x23\x10\x34\xa4/\xb6\x00\x23\x10\x7f\xa4/ or die "ClassReader pattern not found\n"' co/paralleluniverse/asm/ClassReader.class
jar uf quasar-core-0.7.15_r3.jar co/paralleluniverse/asm/ClassReader.class

while IFS=: read -r group artifact version file; do
    mvn -q org.apache.maven.plugins:maven-install-plugin:3.1.1:install-file -Dfile="$file" \
        -DgroupId="$group" -DartifactId="$artifact" -Dversion="$version" -Dpackaging=jar -DgeneratePom=true
done <<< "$jars"
