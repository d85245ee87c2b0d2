#!/usr/bin/env bash
# Installs what is needed, then builds and runs the tests.
set -e
cd "$(dirname "$0")/.."
bash scripts/install.sh
bash scripts/stubs.sh
mvn -B test
