#!/usr/bin/env bash
# Installs the Debian packages the build and the tests use (aapt builds R; mosquitto is the push broker).
set -e
need=""
for p in aapt android-framework-res mosquitto mosquitto-clients python3; do
	dpkg -s "$p" >/dev/null 2>&1 || need="$need $p"
done
if [ -n "$need" ]; then
	export DEBIAN_FRONTEND=noninteractive
	apt-get update -qq
	apt-get install -y -qq $need
fi
