#!/usr/bin/env bash
# Phone stand-in for flashing: links a pseudo-terminal pair with socat, one end at PORT,
# which the programs list as a serial port, and runs stubs/phone.py on the other end.
# Stops both on exit, or when it is stopped.
# usage: bash stubs/phone.sh IMAGE [PORT]   (PORT defaults to /dev/ttyS80)
set -u
image=$1
port=${2:-/dev/ttyS80}
peer=/tmp/phone-$(basename "$port")
socat pty,raw,echo=0,link="$port" pty,raw,echo=0,link="$peer" &
socat_pid=$!
trap 'kill $socat_pid $phone_pid 2>/dev/null; rm -f "$port" "$peer"' EXIT
trap 'exit 0' TERM INT
phone_pid=
for i in $(seq 50); do [ -e "$port" ] && [ -e "$peer" ] && break; sleep 0.1; done
python3 "$(dirname "$0")/phone.py" "$image" "$peer" &
phone_pid=$!
echo "phone stand-in on $port"
wait $phone_pid
