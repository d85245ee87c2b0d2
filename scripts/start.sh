#!/usr/bin/env bash
# Starts the app: MonitorApp and MainActivity in Robolectric; the first screen goes to target/start.png.
set -e
cd "$(dirname "$0")/.."
bash scripts/install.sh
bash scripts/stubs.sh
mvn -B -q test -Davseye.checkVersionUrl=http://127.0.0.1:8765/get_version.php -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
echo "first screen: target/start.png"
