#!/usr/bin/env bash
# Starts the host stand-in (application stubs.host) on the given folders, each imported as an AUTOSAR
# project, e.g. ./run.sh example. Builds first when the runtime is missing (or with BUILD=1).
# Without a DISPLAY it starts its own Xvfb (:95). Other arguments go to the host as they are.
set -euo pipefail
args=(); prev=
for a in "$@"; do
  # folders become absolute paths, but not the values of -select / -script
  if [ -d "$a" ] && [ "$prev" != -select ] && [ "$prev" != -script ]; then args+=("$(readlink -f "$a")"); else args+=("$a"); fi
  prev=$a
done
cd "$(dirname "$0")"
if [ ! -d runtime/target/bundles ] || [ "${BUILD:-0}" = 1 ]; then
  mvn -B -q -DskipTests clean package
fi
if [ -z "${DISPLAY:-}" ]; then
  export DISPLAY=:95
  Xvfb "$DISPLAY" -screen 0 1280x900x24 -nolisten tcp >/dev/null 2>&1 &
  trap 'kill $!' EXIT
  sleep 1
fi
java -cp runtime/target/lib/launcher.jar:runtime/target/lib/org.eclipse.osgi.jar launcher.Main \
  --bundles runtime/target/bundles --application stubs.host \
  --data run/workspace --config run/configuration -- "${args[@]}"
