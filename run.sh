#!/usr/bin/env bash
# Starts one program in the folder it is called from, building the project first when it has not been built:
#   run.sh PropertyPack                     the PropertyPack self-check (call it from 001_ui)
#   run.sh MakeColorPage [LIST [TEMPLATE [OUTSTEM]]]
#   run.sh ZBScrollPane
#   run.sh SamplePanel
# The draravik programs run with the stand-in web server stubs/WebStub.java as their HTTP proxy,
# on a free port; it is stopped when the program ends.
set -eu
top=$(cd "$(dirname "$0")" && pwd)
prog=${1:?usage: run.sh PropertyPack|MakeColorPage|ZBScrollPane|SamplePanel [ARGS]}
shift
[ -d "$top/002_draravik/target/lib" ] || mvn -q -B -f "$top/pom.xml" -DskipTests package
cp="$top/001_ui/target/classes:$top/002_draravik/target/classes:$top/002_draravik/target/lib/*"
if [ "$prog" = PropertyPack ]; then
    exec java -ea -Duser.language=en -Duser.country=US -cp "$cp" com.obroria.tools.ui.PropertyPack "$@"
fi
started=$(mktemp)
java "$top/stubs/WebStub.java" 0 "$top/stubs/web" > "$started" &
stub=$!
trap 'kill $stub; rm -f "$started"' EXIT
until port=$(sed -n 's/^WebStub serving .* on port //p' "$started") && [ -n "$port" ]; do
    kill -0 $stub 2>/dev/null || exit 1
    sleep 0.2
done
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$port" -cp "$cp" "draravik.$prog" "$@"
