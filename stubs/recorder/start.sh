#!/usr/bin/env bash
# Starts the stand-in for the network video recorder's HTTPS API (used because the real
# recorder can't be had here). The program makes its self-signed certificate
# (nvr-keystore.p12, git-ignored) with keytool at first start.
# Settings via env: NVR_PORT NVR_HOST NVR_TOKEN_TTL NVR_DATA NVR_KEYSTORE
set -euo pipefail
exec java "$(dirname "$0")/NvrServer.java" "$@"
