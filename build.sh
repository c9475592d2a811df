#!/usr/bin/env bash
# Installs what the build needs (Debian packages, as root), starts the stand-ins in stubs/ and
# builds and runs the tests: the README's one command.
set -euo pipefail
cd "$(dirname "$0")"
packages="maven openjdk-17-jdk-headless gcc aapt android-framework-res libopus-dev libsrt-openssl-dev"
missing=$(for package in $packages; do dpkg -s "$package" >/dev/null 2>&1 || echo "$package"; done)
if [ -n "$missing" ]; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q --no-install-recommends $missing
fi
stubs/start
mvn -B test
