#!/usr/bin/env bash
# Starts the stand-ins the app talks to, unless something already listens on their ports:
# mosquitto (the push broker) on 127.0.0.1:1883 and the cloud stub server on 127.0.0.1:8765.
set -e
cd "$(dirname "$0")/.."
up() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
up 1883 || mosquitto -p 1883 -d # without a config file mosquitto listens on loopback only
if ! up 8765; then
	mkdir -p target
	nohup python3 stubs/server/server.py >target/stub-server.log 2>&1 &
fi
for i in $(seq 50); do
	up 1883 && up 8765 && exit 0
	sleep 0.2
done
echo "stubs.sh: mosquitto (1883) or the stub server (8765) did not start" >&2
exit 1
