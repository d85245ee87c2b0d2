#!/usr/bin/env bash
# Starts the app: MonitorApp and MainActivity in Robolectric; the first screen goes to target/start.png.
set -e
cd "$(dirname "$0")/.."
bash scripts/install.sh
bash scripts/stubs.sh
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
echo "first screen: target/start.png"
