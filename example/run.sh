#!/usr/bin/env bash
# Starts the model stand-in (stubs/model_stub.py), runs the example against it, then stops the stand-in.
set -euo pipefail
cd "$(dirname "$0")/.."
coproc STUB { exec python3 stubs/model_stub.py; }
trap 'kill $STUB_PID 2>/dev/null || true' EXIT
read -r line <&"${STUB[0]}"
mvn -B -q -Pexample compile exec:java -Dexec.args="http://127.0.0.1:${line#PORT }/v1"
